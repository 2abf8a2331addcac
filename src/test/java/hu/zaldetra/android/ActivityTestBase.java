/*
 * Gives each activity test a freshly started activity and finger-like input. Before every test a
 * new media provider is registered under the "media" authority and the activity is built through
 * its full start-up. The tests then drive the activity with down, move and up events sent through
 * the surface view's dispatchTouchEvent. Screen reads and condition checks hold view.mLock, which
 * UpdateTimeTask also holds while it slides dialogs, so they never interleave with a timer step.
 * tapOption joins these steps: it opens the options dialog, waits for the timer to slide it fully
 * in, then taps one of its items.
 */
package hu.zaldetra.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

import java.util.function.BooleanSupplier;

// Starts the app as the launcher does and touches it as a finger would.
abstract class ActivityTestBase
{
	CaricatureCreatorActivity activity;
	CaricatureSurfaceView view;

	/**
	 * Runs before each test, so every test gets its own provider and activity; setup() takes the
	 * activity through create, start and resume.
	 */
	@Before
	public void start()
	{
		// Registered before the activity is built, so the provider is in place for any call the
		// activity makes from its start onward.
		Robolectric.buildContentProvider(MediaProvider.class).create("media");
		activity = Robolectric.buildActivity(CaricatureCreatorActivity.class).setup().get();
		view = activity.m_view;
	}

	/**
	 * Reads one pixel of the shadow's screen; the coordinates are truncated, so x 70.9 reads
	 * column 70.
	 */
	int screenPixel(float x, float y)
	{
		synchronized (view.mLock)
		{
			return ((ShadowDeviceSurfaceView) Shadow.extract(view)).getScreen().getPixel((int) x, (int) y);
		}
	}

	void touch(int action, float x, float y)
	{
		// Down time, event time and meta state are all 0, because the code under test reads only
		// the action and the position.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	void tap(float x, float y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Aims at the button's centre: a 64-pixel icon at x 10 is tapped at x 42.
	 */
	void tap(SurfaceButton button)
	{
		tap(button.GetX() + button.GetWidth() / 2, button.GetY() + button.GetHeight() / 2);
	}

	// waits, under the drawing lock, for the update timer to bring the condition about
	void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// 100 tries 20 ms apart give the 2 s the failure names; the lock is released during the
		// sleep so the timer can take its step.
		for (int i = 0; i < 100; i++)
		{
			synchronized (view.mLock)
			{
				if (condition.getAsBoolean())
					return;
			}
			Thread.sleep(20);
		}
		fail("not within 2 s");
	}

	// taps an item of the options dialog once it has slid in
	void tapOption(int index) throws InterruptedException
	{
		// UpdateTimeTask slides the options dialog in only while this button is selected, so the
		// button is tapped only when it is not selected yet.
		if (!view.m_optionsButton.m_selected)
			tap(view.m_optionsButton);
		// The dialog has to reach Slide's target, getRight() minus m_dialogWidth, before its items
		// sit where the tap is aimed.
		waitFor(() -> view.m_optionsDialog.m_pos.m_posX == view.getRight() - view.m_dialogWidth);
		tap(view.m_optionsDialog.m_items.get(index));
	}

	/**
	 * Row-major with a stride equal to the width, so pixel (x, y) is at index y * width + x, the
	 * form the tests index by.
	 */
	static int[] pixels(Bitmap bitmap)
	{
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	/**
	 * Allows for JPEG and scaling loss by summing the red, green and blue differences and ignoring
	 * alpha: against red 0xff0000, 0xf50a05 sums 10 + 10 + 5 = 25 and fails, while 0xf80808 sums 7
	 * + 8 + 8 = 23 and passes.
	 */
	static void assertColor(int expected, int actual)
	{
		int difference = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual)) + Math.abs(Color.blue(expected) - Color.blue(actual));
		assertTrue(String.format("expected %08x, was %08x", expected, actual), difference < 24);
	}

	/**
	 * Stand-in for the device's media provider. For apps that target below 30 Android hands a
	 * camera's file:// output through its "scan_file" call; this one keeps the file Uri.
	 */
	public static class MediaProvider extends ContentProvider
	{
		@Override
		public Bundle call(String method, String path, Bundle extras)
		{
			// Answers every method the same way and ignores the extras: the path comes back as a
			// file Uri under EXTRA_STREAM.
			Bundle result = new Bundle();
			result.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(path)));
			return result;
		}

		/**
		 * The remaining operations change nothing and return null or 0.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}
}
