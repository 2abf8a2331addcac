/*
 * Drives the whole activity as a user would. It taps the surface's buttons, drags on the picture,
 * picks from the gallery and takes a photo. Saving, sharing and the hand-offs to two other apps
 * are followed through the intents the activity starts. Drawn pixels are read back through
 * ShadowDeviceSurfaceView, and options are reached by their index in the options dialog. Results
 * from other apps come back through receiveResult, which calls onActivityResult with the request
 * code of the recorded start.
 */
package hu.zaldetra.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.jumbledsheep.funnyphoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceSurfaceView.class)
@GraphicsMode(NATIVE)
public class CaricatureCreatorActivityTest extends ActivityTestBase
{
	/**
	 * The tests use these as indexes into m_optionsDialog.m_items.
	 */
	static final int RESET = 0, SAVE = 1, LOAD = 2, SHARE = 3, CAMERA = 4, FACE_OFF = 5, PLACARDER = 6;

	@Test
	public void startShowsPictureLetterboxedWithCornersAndButtons()
	{
		Rect dest = view.bitmapDest;
		// The picture fills the full width while dest.top is above 0, so the start picture is
		// letterboxed with bands above and below it.
		assertEquals(view.getWidth(), dest.width());
		assertTrue(dest.top > 0);
		// Samples the middle of the band above the picture and 5 pixels below it; both are
		// expected in the same background colour.
		assertColor(0xff202830, screenPixel(view.getWidth() / 2, dest.top / 2));
		assertColor(0xff202830, screenPixel(view.getWidth() / 2, dest.bottom + 5));
		assertColor(0xff87ceeb, screenPixel(70, dest.top + 30));
		// Each corner is checked 29 pixels inside the drawn picture and has its own colour, so a
		// flipped or rotated picture fails here.
		assertColor(Color.BLUE, screenPixel(dest.left + 29, dest.top + 29));
		assertColor(Color.RED, screenPixel(dest.right - 29, dest.top + 29));
		assertColor(Color.YELLOW, screenPixel(dest.left + 29, dest.bottom - 29));
		assertColor(0xff008000, screenPixel(dest.right - 29, dest.bottom - 29));
		assertColor(0xff8a8a8a, screenPixel(1, view.getHeight() - 1));
		assertColor(0xff8a8a8a, screenPixel(view.getWidth() - 1, view.getHeight() - 1));
	}

	@Test
	public void dragOnPictureWarpsAndTapOnButtonDoesNot()
	{
		int[] before = pixels(activity.m_liquifyC.m_bitmap);
		// The button is expected to claim the touch, so onTouch never reaches Apply and the bitmap
		// stays as it was.
		tap(view.m_brushButton);
		assertArrayEquals(before, pixels(activity.m_liquifyC.m_bitmap));

		float y = view.bitmapDest.centerY();
		// With the default pixel move, the down event passes a drag of 0 and changes nothing. Each
		// 15-pixel move passes 15 view pixels times the view-to-bitmap scale as dx, which does
		// warp; the up event calls nothing.
		touch(MotionEvent.ACTION_DOWN, 150, y);
		touch(MotionEvent.ACTION_MOVE, 165, y);
		touch(MotionEvent.ACTION_MOVE, 180, y);
		touch(MotionEvent.ACTION_UP, 180, y);
		assertFalse(Arrays.equals(before, pixels(activity.m_liquifyC.m_bitmap)));
	}

	@Test
	public void loadShowsPickedPicture() throws Exception
	{
		Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Any Uri serves, because the shadow resolver returns the registered PNG bytes for it.
		Uri uri = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));

		tapOption(LOAD);
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(1340, pick.requestCode);
		// The picked Uri arrives as the result's data, as it would from a gallery app.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

		// The view has to show the very bitmap the engine warps, not a copy, or later warps would
		// not appear.
		assertSame(activity.m_liquifyC.m_bitmap, view.m_bitmap);
		// The 200 by 100 picture is scaled to the screen but keeps its 2:1 ratio.
		assertEquals(2.0f, (float) view.m_bitmap.getWidth() / view.m_bitmap.getHeight(), 0.01f);
		assertColor(Color.RED, screenPixel(view.getWidth() / 2, view.bitmapDest.centerY()));
	}

	@Test
	public void cameraPhotoShowsAndCancelledResultChangesNothing() throws Exception
	{
		Bitmap shown = view.m_bitmap;
		tapOption(CAMERA);
		IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		assertEquals(1337, capture.requestCode);
		File photo = activity.getTempFile(activity);
		// onActivityResult decodes request 1337 from the file getTempFile names and never reads
		// the data intent, so the camera has to be told to write exactly there.
		assertEquals(Uri.fromFile(photo), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		// A cancelled result returns before decoding anything, so the same bitmap object stays in
		// the view.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
		assertSame(shown, view.m_bitmap);

		Bitmap picture = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GREEN);
		// The test writes the photo itself, doing what the camera app would do.
		try (FileOutputStream out = new FileOutputStream(photo))
		{
			picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// A null data intent is enough, because this request reads the photo from the file.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
		// The 120 by 160 photo keeps its 3:4 ratio after fitting.
		assertEquals(0.75f, (float) view.m_bitmap.getWidth() / view.m_bitmap.getHeight(), 0.01f);
		assertColor(Color.GREEN, screenPixel(view.getWidth() / 2, view.getHeight() / 2));
	}

	@Test
	public void saveWritesJpegTellsWhereAndLogsTheClick() throws Exception
	{
		tapOption(SAVE);
		// A plain save shows the file's path as a toast, and that toast is how the test learns the
		// file name.
		String path = ShadowToast.getTextOfLatestToast();
		File file = new File(path);
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), file.getParentFile());
		// decodeFile fills options with outHeight and outMimeType, which the next assertions read.
		BitmapFactory.Options options = new BitmapFactory.Options();
		assertEquals(view.m_bitmap.getWidth(), BitmapFactory.decodeFile(path, options).getWidth());
		assertEquals(view.m_bitmap.getHeight(), options.outHeight);
		assertEquals("image/jpeg", options.outMimeType);
		// A save that is not a hand-off passes the file to the media scanner, so it shows in the
		// gallery.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
		// The click is logged through TrackEvent as "category / action / label / value".
		assertTrue(ShadowLog.getLogsForTag("TrackEvent").stream().anyMatch(log -> log.msg.equals("Click / Button / Save / 1")));
	}

	@Test
	public void shareOffersSavedJpegInChooser() throws Exception
	{
		tapOption(SHARE);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(activity.getString(R.string.EmailSubject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.EmailBody), send.getStringExtra(Intent.EXTRA_TEXT));
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(view.m_bitmap.getWidth(), BitmapFactory.decodeFile(stream.getPath()).getWidth());
		// A save for sharing shows no toast.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void handOffStartsInstalledAppWithSavedPathAndFinishes() throws Exception
	{
		handOff(FACE_OFF, "hu.zaldetra.facechanger");
		// Each hand-off finishes the activity it ran in, so start() builds a fresh one before the
		// second.
		start();
		handOff(PLACARDER, "hu.zaldetra.placarder");
	}

	void handOff(int item, String app) throws Exception
	{
		ComponentName launcher = new ComponentName(app, app + ".Main");
		// Registers the app's activity under MAIN with LAUNCHER, so the package manager reports
		// the app as installed.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);

		tapOption(item);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(launcher, started.getComponent());
		// The saved file's path travels as the "fromPhotoWarp" string extra and must decode to the
		// working bitmap's width.
		String path = started.getStringExtra("fromPhotoWarp");
		assertEquals(view.m_bitmap.getWidth(), BitmapFactory.decodeFile(path).getWidth());
		// Hand-off saves are read only by the other app, so they must not reach the media scanner.
		assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(path));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void handOffWithoutAppOffersStoreListing() throws Exception
	{
		// No app is registered here, so each item has to fall back to a popup that offers the
		// app's market listing.
		offersListing(FACE_OFF, R.string.FaceOffPopup, "market://details?id=hu.zaldetra.facechanger");
		offersListing(PLACARDER, R.string.PlacarderPopup, "market://details?id=hu.zaldetra.placarder");
	}

	void offersListing(int item, int message, String listing) throws Exception
	{
		tapOption(item);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(message), shadowOf(popup).getMessage().toString());
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the button click's handling run before the started intent is
		// read.
		ShadowLooper.idleMainLooper();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse(listing), market.getData());
		// Opening the listing leaves the activity running, unlike a hand-off.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void resetAsksFirst() throws Exception
	{
		int[] original = pixels(activity.m_liquifyC.m_bitmap);
		activity.m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_SWIRL_CW;
		// With the swirl selected, a tap warps at once, because the down event alone calls Apply.
		tap(view.getWidth() / 2, view.bitmapDest.centerY());
		int[] warped = pixels(activity.m_liquifyC.m_bitmap);
		assertFalse(Arrays.equals(original, warped));

		tapOption(RESET);
		// The negative button leaves the warped picture as it was.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertArrayEquals(warped, pixels(activity.m_liquifyC.m_bitmap));

		tapOption(RESET);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The positive button brings back the original in view.m_bitmap, the object Restart writes
		// into.
		assertArrayEquals(original, pixels(view.m_bitmap));
	}
}
