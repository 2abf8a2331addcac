package hu.zaldetra.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's part of a SurfaceView, which Robolectric lacks: once the view is laid
 * out its holder has a valid surface, a Canvas over a Bitmap of the view's size (what the screen
 * shows), and calls surfaceCreated and surfaceChanged. Register it with
 * {@code @Config(shadows = ShadowDeviceSurfaceView.class)}; drawing needs {@code @GraphicsMode(NATIVE)}.
 */
@Implements(SurfaceView.class)
public class ShadowDeviceSurfaceView extends ShadowSurfaceView
{
	// surfaces of the running test; the reset after it destroys them, as their timers live on
	private static final List<DeviceHolder> created = new ArrayList<>();

	@RealObject SurfaceView surfaceView;
	private final DeviceHolder holder = new DeviceHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder()
	{
		return holder;
	}

	@Implementation
	@Override
	protected void onAttachedToWindow()
	{
		surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(() -> holder.layout(surfaceView.getWidth(), surfaceView.getHeight()));
	}

	// what the screen shows now
	public Bitmap getScreen()
	{
		return holder.screen;
	}

	@Resetter
	public static void reset()
	{
		synchronized (created)
		{
			for (DeviceHolder holder : created)
				holder.valid = false;
			created.clear();
		}
	}

	static class DeviceHolder extends FakeSurfaceHolder
	{
		volatile boolean valid = false;
		Bitmap screen;
		private final Surface surface = new Surface()
		{
			@Override
			public boolean isValid()
			{
				return valid;
			}
		};

		void layout(int width, int height)
		{
			if (width == 0 || height == 0 || (screen != null && screen.getWidth() == width && screen.getHeight() == height))
				return;
			boolean first = screen == null;
			screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			if (first)
			{
				valid = true;
				synchronized (created)
				{
					created.add(this);
				}
				for (Callback callback : new ArrayList<>(getCallbacks()))
					callback.surfaceCreated(this);
			}
			emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
		}

		@Override
		public Surface getSurface()
		{
			return surface;
		}

		@Override
		public Canvas lockCanvas()
		{
			return valid ? new Canvas(screen) : null;
		}
	}
}
