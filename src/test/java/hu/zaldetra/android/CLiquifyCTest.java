/*
 * Checks the warp engine on 101 by 101 bitmaps with the brush at (50, 50), a radius of 40 and a
 * strength of 2. load builds a picture from a colour function and passes it to SetBitmap; apply
 * selects an effect and calls Apply; the assertions read the working bitmap. Most tests use a
 * picture that is black on the left and white on the right, or a white disc on black. dark then
 * shows which side a sampled pixel came from, so the direction of each effect appears as a colour.
 */
package hu.zaldetra.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.graphics.Bitmap;
import android.graphics.Color;

import hu.zaldetra.android.CLiquifyC.EffectType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.IntBinaryOperator;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class CLiquifyCTest
{
	/**
	 * The odd size gives an exact middle pixel at 50.
	 */
	static final int SIZE = 101, CENTRE = 50, RADIUS = 40;
	final CLiquifyC liquify = new CLiquifyC();

	Bitmap load(IntBinaryOperator colourAt)
	{
		Bitmap picture = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++)
				picture.setPixel(x, y, colourAt.applyAsInt(x, y));
		// These are set on every load, so the tests do not depend on the defaults. Strength 2
		// turns every fade * strength / 2 factor into plain fade: fade radians of swirl, or a drag
		// of fade times (dx, dy).
		liquify.m_radius = RADIUS;
		liquify.m_strength = 2.0f;
		return liquify.SetBitmap(picture);
	}

	Bitmap apply(EffectType effect, float dx, float dy)
	{
		liquify.m_selectedEffect = effect;
		liquify.Apply(CENTRE, CENTRE, dx, dy);
		return liquify.m_bitmap;
	}

	static boolean dark(int colour)
	{
		return Color.red(colour) < 128;
	}

	@Test
	public void eachEffectChangesPixelsInsideTheRadiusOnly()
	{
		for (EffectType effect : EffectType.values())
		{
			// Six-pixel black and white squares, so almost any resampling inside the brush changes
			// some pixel.
			Bitmap bitmap = load((x, y) -> (x / 6 + y / 6) % 2 == 0 ? Color.BLACK : Color.WHITE);
			int[] before = ActivityTestBase.pixels(bitmap);
			// Undo needs a working bitmap that differs from the original, so the bitmap is painted
			// grey first; start records that grey state.
			if (effect == EffectType.ET_UNDO)
				bitmap.eraseColor(Color.GRAY);
			int[] start = ActivityTestBase.pixels(bitmap);
			// Only the pixel move reads the drag of (9, 5).
			apply(effect, 9, 5);
			int[] after = ActivityTestBase.pixels(bitmap);
			int changed = 0;
			for (int i = 0; i < after.length; i++)
			{
				if (after[i] == start[i])
					continue;
				changed++;
				// Apply skips every pixel at a distance of radius or more, so each change must lie
				// strictly within 40 pixels of the centre.
				assertTrue(effect + " changed a pixel outside", Math.hypot(i % SIZE - CENTRE, i / SIZE - CENTRE) < RADIUS);
			}
			// More than 100 changed pixels shows the effect really acted, beyond rounding at a few
			// pixels.
			assertTrue(effect + " changed nothing", changed > 100);
			// At the centre fade is 1, so the undo amount is min(1, 1 * 2 / 2) = 1 and the pixel
			// must be exactly the original again.
			if (effect == EffectType.ET_UNDO)
				assertEquals(before[CENTRE * SIZE + CENTRE], after[CENTRE * SIZE + CENTRE]);
		}
	}

	@Test
	public void brushAtTheEdgeChangesOnlyWhatIsInsideTheBitmap()
	{
		// One-pixel alternating columns, so any sideways shift in sampling changes the colour.
		Bitmap bitmap = load((x, y) -> x % 2 == 0 ? Color.BLACK : Color.WHITE);
		int[] before = ActivityTestBase.pixels(bitmap);
		liquify.m_selectedEffect = EffectType.ET_SWIRL_CW;
		// With the brush on the bottom-left corner pixel, the area is clamped to the bitmap and
		// only the quarter disc inside it may change.
		liquify.Apply(0, SIZE - 1, 0, 0);
		// With x = -45 the area's right edge is ceil(-45 + 40 + 1) + 1 = -3, while its left edge
		// is clamped to 0, so Apply returns without touching anything.
		liquify.Apply(-RADIUS - 5, 0, 0, 0);
		int[] after = ActivityTestBase.pixels(bitmap);
		for (int i = 0; i < after.length; i++)
			if (after[i] != before[i])
				assertTrue(Math.hypot(i % SIZE, i / SIZE - (SIZE - 1)) < RADIUS);
		// Pixel (3, 98) lies about 3.6 pixels from the corner brush, well inside its radius, so it
		// must change.
		assertNotEquals(before[(SIZE - 3) * SIZE + 3], after[(SIZE - 3) * SIZE + 3]);
	}

	@Test
	public void swirlsTurnOppositeWays()
	{
		// left half black, right half white: clockwise turns the edge's top part to the right
		load((x, y) -> x < CENTRE ? Color.BLACK : Color.WHITE);
		// At (54, 35) the offset is (4, -15) and the distance 15.5, so fade is about 0.67 and the
		// angle is -0.67. The source's x offset becomes 4 * 0.79 - 15 * 0.62 ≈ -6.1, which is
		// column 43.9, in the black half.
		assertTrue(dark(apply(EffectType.ET_SWIRL_CW, 0, 0).getPixel(CENTRE + 4, CENTRE - 15)));
		load((x, y) -> x < CENTRE ? Color.BLACK : Color.WHITE);
		// Mirrored case: the offset (-4, -15) with the angle +0.67 gives a source x offset of
		// about +6.1, which is column 56.1, in the white half.
		assertTrue(!dark(apply(EffectType.ET_SWIRL_CCW, 0, 0).getPixel(CENTRE - 4, CENTRE - 15)));
	}

	@Test
	public void pinchShrinksAndPushGrows()
	{
		IntBinaryOperator disc = (x, y) -> Math.hypot(x - CENTRE, y - CENTRE) < 15 ? Color.WHITE : Color.BLACK;
		load(disc);
		// At 13 pixels out fade is about 0.75, so the source lies 13 * (1 + 0.75 * 2 / 5) ≈ 16.9
		// pixels out, beyond the disc's radius of 15.
		assertTrue(dark(apply(EffectType.ET_MINIFY, 0, 0).getPixel(CENTRE + 13, CENTRE)));
		load(disc);
		// At 17 pixels out fade is about 0.61, so the source lies 17 * (1 - 0.61 * 2 / 5) ≈ 12.8
		// pixels out, inside the disc.
		assertTrue(!dark(apply(EffectType.ET_MAGNIFY, 0, 0).getPixel(CENTRE + 17, CENTRE)));
	}

	@Test
	public void moveDragsAlongTheDrag()
	{
		load((x, y) -> x < CENTRE ? Color.BLACK : Color.WHITE);
		// At (55, 50) fade is about 0.96, so the source x offset is 5 - 8 * 0.96 ≈ -2.7, which is
		// column 47.3, in the black half; the next assertion is the mirror image.
		assertTrue(dark(apply(EffectType.ET_PIXELMOVE, 8, 0).getPixel(CENTRE + 5, CENTRE)));
		load((x, y) -> x < CENTRE ? Color.BLACK : Color.WHITE);
		assertTrue(!dark(apply(EffectType.ET_PIXELMOVE, -8, 0).getPixel(CENTRE - 5, CENTRE)));
	}

	@Test
	public void restartCopiesTheOriginalIntoTheSameBitmap()
	{
		Bitmap bitmap = load((x, y) -> (x / 6 + y / 6) % 2 == 0 ? Color.BLACK : Color.WHITE);
		int[] original = ActivityTestBase.pixels(bitmap);
		apply(EffectType.ET_SWIRL_CW, 0, 0);
		liquify.Restart();
		// Restart writes into m_bitmap instead of replacing it, so a view that holds this object
		// shows the original again.
		assertSame(bitmap, liquify.m_bitmap);
		assertArrayEquals(original, ActivityTestBase.pixels(bitmap));
	}
}
