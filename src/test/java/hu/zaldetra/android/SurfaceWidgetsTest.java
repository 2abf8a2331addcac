package hu.zaldetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import hu.zaldetra.android.CLiquifyC.EffectType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceSurfaceView.class)
@GraphicsMode(NATIVE)
public class SurfaceWidgetsTest extends ActivityTestBase
{
	/**
	 * Opaque colours expected at an unselected and at a selected item.
	 */
	static final int OFF = 0xff8a8a8a, ON = 0xffff8c00;

	@Test
	public void brushButtonSlidesTheBrushDialogsInAndOut() throws Exception
	{
		tap(view.m_brushButton);
		waitFor(() -> view.m_brushSelectDialog.m_pos.m_posX == 0);
		assertTrue(view.m_strengthDialog.m_visible && view.m_radiusDialog.m_visible);
		// Move, x1.5 and 40 are shown selected
		SurfaceButton move = view.m_brushSelectDialog.m_items.get(5);
		assertColor(ON, screenPixel(move.GetX() + 1, move.GetY() + 1));
		// One pixel above the item reads OFF, so the highlight stops at the item's edge.
		assertColor(OFF, screenPixel(move.GetX() + 1, move.GetY() - 1));
		SurfaceButton strength = view.m_strengthDialog.m_items.get(1);
		assertColor(ON, screenPixel(strength.GetX() + 1, strength.GetY() + 1));
		assertColor(OFF, screenPixel(strength.GetX() - 1, strength.GetY() + 1));
		SurfaceButton radius = view.m_radiusDialog.m_items.get(1);
		assertColor(ON, screenPixel(radius.GetX() + 1, radius.GetY() + 1));

		tap(view.m_brushButton);
		waitFor(() -> !view.m_brushSelectDialog.m_visible);
		// A hidden dialog rests exactly one dialog width left of the screen.
		assertEquals(-view.m_dialogWidth, view.m_brushSelectDialog.m_pos.m_posX, 0);
		assertFalse(view.m_strengthDialog.m_visible || view.m_radiusDialog.m_visible);
		// With the dialogs gone, the spot where the strength item was drawn shows the colour
		// behind them.
		assertColor(0xff202830, screenPixel(strength.GetX() + 1, strength.GetY() + 1));
	}

	@Test
	public void brushStrengthAndRadiusItemsSelectAloneAndSetTheEngine() throws Exception
	{
		tap(view.m_brushButton);
		waitFor(() -> view.m_brushSelectDialog.m_pos.m_posX == 0);
		EffectType[] effects = { EffectType.ET_UNDO, EffectType.ET_SWIRL_CCW, EffectType.ET_SWIRL_CW, EffectType.ET_MINIFY, EffectType.ET_MAGNIFY, EffectType.ET_PIXELMOVE };
		float[] strengths = { 2.0f, 1.5f, 1.0f };
		int[] radii = { 60, 40, 20 };
		// Runs from the last item down: index 5 starts selected, so every later tap must move the
		// selection off the previous item.
		for (int i = effects.length - 1; i >= 0; i--)
		{
			tap(view.m_brushSelectDialog.m_items.get(i));
			assertEquals(effects[i], activity.m_liquifyC.m_selectedEffect);
			assertSelectedAlone(view.m_brushSelectDialog, i);
		}
		// Strength and radius taps interleave; index 1 gives 1.5 and 40, the defaults checked by
		// the first test.
		for (int i = 0; i < 3; i++)
		{
			tap(view.m_strengthDialog.m_items.get(i));
			assertEquals(strengths[i], activity.m_liquifyC.m_strength, 0);
			assertSelectedAlone(view.m_strengthDialog, i);
			tap(view.m_radiusDialog.m_items.get(i));
			assertEquals(radii[i], activity.m_liquifyC.m_radius);
			assertSelectedAlone(view.m_radiusDialog, i);
		}
	}

	@Test
	public void optionsDialogSlidesInAtTheRightEdgeAndItemsAreHitWhereDrawn() throws Exception
	{
		tap(view.m_optionsButton);
		waitFor(() -> view.m_optionsDialog.m_pos.m_posX == view.getRight() - view.m_dialogWidth);
		assertEquals(7, view.m_optionsDialog.m_items.size());
		int size = view.m_dialogWidth;
		for (int i = 0; i < 7; i++)
		{
			// stacked at the right edge, the last one on the options button
			float x = view.getWidth() - size;
			// With size 100 and the button at y 1000, item 0 sits at 300 and item 6 at 900.
			float y = view.m_optionsButton.m_pos.m_posY - (7 - i) * size;
			int colour = screenPixel(x + 1, y + 1);
			assertTrue(colour == OFF || colour == ON);
			// Tapping the centre checks that the hit area matches where the item is drawn.
			tap(x + size / 2, y + size / 2);
			assertSelectedAlone(view.m_optionsDialog, i);
		}
	}

	@Test
	public void surfaceCreatedAgainKeepsOneUpdateTimer() throws Exception
	{
		long timers = timerThreads();
		for (int i = 0; i < 3; i++)
		{
			view.surfaceDestroyed(view.getHolder());
			view.surfaceCreated(view.getHolder());
		}
		// Polls, as cancelled timer threads may end some time after the call.
		waitFor(() -> timerThreads() == timers);
		tap(view.m_brushButton);
		waitFor(() -> view.m_brushSelectDialog.m_pos.m_posX == 0);
	}

	static long timerThreads()
	{
		// Counts live threads whose names carry java.util.Timer's default prefix.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
	}

	static void assertSelectedAlone(SelectDialog dialog, int index)
	{
		// Every item is compared, so exactly one item, at index, is selected.
		for (int i = 0; i < dialog.m_items.size(); i++)
			assertEquals("item " + i, i == index, dialog.m_items.get(i).m_selected);
	}
}
