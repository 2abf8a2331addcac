package hu.zaldetra.android;

import java.util.TimerTask;

/**
 * Runs every 50 ms on the timer's thread. Slides the brush dialog in from the left edge while the
 * brush button is selected and the options dialog in from the right edge while the options button
 * is, and back out otherwise; a dialog fully out is hidden (the brush dialog together with the
 * strength and radius dialogs).
 */
class UpdateTimeTask extends TimerTask
{
	final CaricatureSurfaceView m_view;

	UpdateTimeTask(CaricatureSurfaceView view)
	{
		m_view = view;
	}

	@Override
	public void run()
	{
		CaricatureSurfaceView v = m_view;
		synchronized (v.mLock)
		{
			boolean changed = Slide(v.m_brushSelectDialog, v.m_brushButton.m_selected ? 0 : -v.m_dialogWidth);
			if (!v.m_brushButton.m_selected && v.m_brushSelectDialog.m_pos.m_posX <= -v.m_dialogWidth && v.m_brushSelectDialog.m_visible)
			{
				v.m_brushSelectDialog.m_visible = false;
				v.m_strengthDialog.m_visible = false;
				v.m_radiusDialog.m_visible = false;
				changed = true;
			}

			changed |= Slide(v.m_optionsDialog, v.m_optionsButton.m_selected ? v.getRight() - v.m_dialogWidth : v.getRight());
			if (!v.m_optionsButton.m_selected && v.m_optionsDialog.m_pos.m_posX >= v.getRight() && v.m_optionsDialog.m_visible)
			{
				v.m_optionsDialog.m_visible = false;
				changed = true;
			}

			if (changed)
				v.Draw();
		}
	}

	// moves the dialog a quarter of a button width toward x; true when it moved
	boolean Slide(SelectDialog dialog, float x)
	{
		float step = Math.max(1, m_view.m_dialogWidth / 4);
		float posX = dialog.m_pos.m_posX;
		if (posX == x)
			return false;
		dialog.m_pos.Set(posX < x ? Math.min(x, posX + step) : Math.max(x, posX - step), dialog.m_pos.m_posY);
		return true;
	}
}
