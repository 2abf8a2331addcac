package hu.zaldetra.android;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * A group of buttons placed relative to m_pos, of which one is selected. It draws and takes
 * touches only while m_visible.
 */
class SelectDialog
{
	boolean m_visible = true;
	SurfacePosition m_pos = new SurfacePosition();
	ArrayList<SurfaceButton> m_items = new ArrayList<SurfaceButton>();

	void AddMenuItem(SurfaceButton button)
	{
		m_items.add(button);
	}

	// only marks the item; its listener is not called
	void SetSelected(int index, boolean selected)
	{
		m_items.get(index).m_selected = selected;
	}

	void Draw(Canvas canvas)
	{
		if (!m_visible)
			return;
		for (SurfaceButton item : m_items)
			item.Draw(canvas);
	}

	// a tap on an item selects that item alone and calls its listener
	boolean OnTouch(float x, float y, MotionEvent event)
	{
		if (!m_visible)
			return false;
		for (SurfaceButton item : m_items)
		{
			if (item.OnTouch(x, y, event))
			{
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
					for (SurfaceButton other : m_items)
						other.m_selected = other == item;
				return true;
			}
		}
		return false;
	}
}
