package hu.zaldetra.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Icon button drawn on the surface. Its place is its parent dialog's m_pos plus its own m_pos, or
 * its own alone without a parent. It never changes m_selected itself.
 */
class SurfaceButton
{
	Bitmap m_icon;
	Bitmap m_iconOn;
	SurfacePosition m_pos = new SurfacePosition();
	boolean m_selected = false;
	SelectDialog m_parent = null;
	ISurfaceWidgetOnTouchListener m_listener = null;

	SurfaceButton(Bitmap icon, Bitmap iconOn)
	{
		m_icon = icon;
		m_iconOn = iconOn;
	}

	void SetParent(SelectDialog parent)
	{
		m_parent = parent;
	}

	void SetOnTouchListener(ISurfaceWidgetOnTouchListener listener)
	{
		m_listener = listener;
	}

	float GetWidth()
	{
		return m_icon.getWidth();
	}

	float GetHeight()
	{
		return m_icon.getHeight();
	}

	float GetX()
	{
		return m_parent == null ? m_pos.m_posX : m_parent.m_pos.m_posX + m_pos.m_posX;
	}

	float GetY()
	{
		return m_parent == null ? m_pos.m_posY : m_parent.m_pos.m_posY + m_pos.m_posY;
	}

	void Draw(Canvas canvas)
	{
		canvas.drawBitmap(m_selected ? m_iconOn : m_icon, GetX(), GetY(), null);
	}

	/**
	 * Claims every touch that lands on the button; the listener hears only the down event, once
	 * per tap.
	 */
	boolean OnTouch(float x, float y, MotionEvent event)
	{
		if (x < GetX() || y < GetY() || x >= GetX() + GetWidth() || y >= GetY() + GetHeight())
			return false;
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && m_listener != null)
			m_listener.OnClick();
		return true;
	}
}
