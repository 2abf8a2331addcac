package hu.zaldetra.android;

// click handler of a widget drawn on the surface

interface ISurfaceWidgetOnTouchListener
{
	void OnClick();
}
