package hu.zaldetra.android;

import android.graphics.Bitmap;

/**
 * The warp engine. It keeps the loaded picture's original and the working bitmap that the view
 * shows, and changes the working bitmap in place: each brush acts within m_radius pixels of a
 * point, fading smoothly to nothing at the radius, and scales with m_strength.
 */
public class CLiquifyC
{
	public enum EffectType { ET_UNDO, ET_SWIRL_CCW, ET_SWIRL_CW, ET_MINIFY, ET_MAGNIFY, ET_PIXELMOVE }

	// the values the brush, strength and radius dialogs show selected at start
	public EffectType m_selectedEffect = EffectType.ET_PIXELMOVE;
	public float m_strength = 1.5f;
	public int m_radius = 40;

	Bitmap m_original;
	Bitmap m_bitmap;

	/**
	 * Takes the picture as the original and returns the working bitmap made from it, a mutable
	 * copy.
	 */
	public Bitmap SetBitmap(Bitmap picture)
	{
		m_original = picture;
		m_bitmap = picture.copy(Bitmap.Config.ARGB_8888, true);
		return m_bitmap;
	}

	// copies the original back into the same working bitmap
	public void Restart()
	{
		int width = m_bitmap.getWidth();
		int height = m_bitmap.getHeight();
		int[] pixels = new int[width * height];
		m_original.getPixels(pixels, 0, width, 0, 0, width, height);
		m_bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	/**
	 * Applies the selected effect at (x, y) of the working bitmap. (dx, dy) is the finger's
	 * movement since the last event, in bitmap pixels, which only the pixel move uses.
	 */
	public void Apply(float x, float y, float dx, float dy)
	{
		int radius = m_radius;
		// how far from a changed pixel its source can lie beyond the radius
		int reach = m_selectedEffect == EffectType.ET_PIXELMOVE ? (int) Math.ceil(Math.hypot(dx, dy) * m_strength / 2) + 1 : 1;
		int left = Math.max(0, (int) Math.floor(x - radius - reach));
		int top = Math.max(0, (int) Math.floor(y - radius - reach));
		int right = Math.min(m_bitmap.getWidth(), (int) Math.ceil(x + radius + reach) + 1);
		int bottom = Math.min(m_bitmap.getHeight(), (int) Math.ceil(y + radius + reach) + 1);
		if (left >= right || top >= bottom)
			return;
		int width = right - left;
		int height = bottom - top;

		// the area as it was before this application, so it does not read its own output
		int[] source = new int[width * height];
		m_bitmap.getPixels(source, 0, width, left, top, width, height);
		int[] original = null;
		if (m_selectedEffect == EffectType.ET_UNDO)
		{
			original = new int[width * height];
			m_original.getPixels(original, 0, width, left, top, width, height);
		}
		int[] result = source.clone();

		for (int row = 0; row < height; row++)
		{
			for (int col = 0; col < width; col++)
			{
				float offsetX = left + col - x;
				float offsetY = top + row - y;
				float distance = (float) Math.hypot(offsetX, offsetY);
				if (distance >= radius)
					continue;
				float t = 1 - distance / radius;
				float fade = t * t * (3 - 2 * t);
				// where the pixel takes its colour from, relative to (x, y)
				float fromX = offsetX;
				float fromY = offsetY;
				switch (m_selectedEffect)
				{
					case ET_UNDO:
						result[row * width + col] = Blend(source[row * width + col], original[row * width + col], Math.min(1, fade * m_strength / 2));
						continue;
					case ET_SWIRL_CW:
					case ET_SWIRL_CCW:
						// y points down, so a growing angle turns clockwise on screen
						double angle = (m_selectedEffect == EffectType.ET_SWIRL_CW ? -1 : 1) * fade * m_strength / 2;
						fromX = (float) (offsetX * Math.cos(angle) - offsetY * Math.sin(angle));
						fromY = (float) (offsetX * Math.sin(angle) + offsetY * Math.cos(angle));
						break;
					case ET_MINIFY:
						fromX = offsetX * (1 + fade * m_strength / 5);
						fromY = offsetY * (1 + fade * m_strength / 5);
						break;
					case ET_MAGNIFY:
						fromX = offsetX * (1 - fade * m_strength / 5);
						fromY = offsetY * (1 - fade * m_strength / 5);
						break;
					case ET_PIXELMOVE:
						fromX = offsetX - dx * fade * m_strength / 2;
						fromY = offsetY - dy * fade * m_strength / 2;
						break;
				}
				result[row * width + col] = Sample(source, width, height, x + fromX - left, y + fromY - top);
			}
		}
		m_bitmap.setPixels(result, 0, width, left, top, width, height);
	}

	// bilinear sample of the area at (x, y), clamped to its edges
	static int Sample(int[] pixels, int width, int height, float x, float y)
	{
		x = Math.max(0, Math.min(width - 1, x));
		y = Math.max(0, Math.min(height - 1, y));
		int x0 = (int) x;
		int y0 = (int) y;
		int x1 = Math.min(width - 1, x0 + 1);
		int y1 = Math.min(height - 1, y0 + 1);
		int top = Blend(pixels[y0 * width + x0], pixels[y0 * width + x1], x - x0);
		int bottom = Blend(pixels[y1 * width + x0], pixels[y1 * width + x1], x - x0);
		return Blend(top, bottom, y - y0);
	}

	// mixes each channel of a toward b by amount (0 gives a, 1 gives b)
	static int Blend(int a, int b, float amount)
	{
		int color = 0;
		for (int shift = 0; shift < 32; shift += 8)
		{
			int from = (a >>> shift) & 0xff;
			int to = (b >>> shift) & 0xff;
			color |= Math.round(from + (to - from) * amount) << shift;
		}
		return color;
	}
}
