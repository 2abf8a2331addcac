package hu.zaldetra.android;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.FileOutputStream;

/**
 * Starts the app as a device would, with the stand-in surface, lets the update timer tick and
 * writes what the screen shows to target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceSurfaceView.class)
@GraphicsMode(NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		CaricatureCreatorActivity activity = Robolectric.buildActivity(CaricatureCreatorActivity.class).setup().get();
		Thread.sleep(500);
		View view = activity.m_view;
		ShadowDeviceSurfaceView surface = Shadow.extract(view);
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			synchronized (activity.m_view.mLock)
			{
				surface.getScreen().compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		System.out.println("screen " + view.getWidth() + " x " + view.getHeight() + " written to target/screen.png");
	}
}
