package hu.zaldetra.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.jumbledsheep.funnyphoto.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's start: the surface view is the whole screen. Touches that no widget takes warp the
 * picture; pictures come in from the gallery and the camera and go out as JPEG files.
 */
public class CaricatureCreatorActivity extends Activity implements View.OnTouchListener
{
	CLiquifyC m_liquifyC;
	CaricatureSurfaceView m_view;
	// the previous touch, for the pixel move
	float m_lastX;
	float m_lastY;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_liquifyC = new CLiquifyC();
		m_view = new CaricatureSurfaceView(this);
		// surfaceCreated fits this first picture to the view
		m_view.m_bitmap = m_liquifyC.SetBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_picture));
		m_view.setOnTouchListener(this);
		setContentView(m_view);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();
		int action = event.getActionMasked();
		if (!m_view.onTouch(x, y, event) && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE))
		{
			// view pixels to bitmap pixels
			Rect dest = m_view.bitmapDest;
			float scale = (float) m_view.bitmapSrc.width() / dest.width();
			float dx = action == MotionEvent.ACTION_MOVE ? (x - m_lastX) * scale : 0;
			float dy = action == MotionEvent.ACTION_MOVE ? (y - m_lastY) * scale : 0;
			m_liquifyC.Apply((x - dest.left) * scale, (y - dest.top) * scale, dx, dy);
			m_view.Draw();
		}
		m_lastX = x;
		m_lastY = y;
		return true;
	}

	/**
	 * 1340 brings the gallery's pick, 1337 the camera's photo in getTempFile. The new picture,
	 * fitted to the screen, replaces the current one; a cancelled result or one that does not
	 * decode keeps it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode != RESULT_OK)
			return;
		Bitmap picture = null;
		if (requestCode == 1340 && data != null && data.getData() != null)
		{
			try (InputStream in = getContentResolver().openInputStream(data.getData()))
			{
				picture = BitmapFactory.decodeStream(in);
			}
			catch (IOException e)
			{
				Log.w("CaricatureCreator", "cannot read the picked picture", e);
			}
		}
		else if (requestCode == 1337)
			picture = BitmapFactory.decodeFile(getTempFile(this).getPath());
		if (picture == null)
			return;

		DisplayMetrics screen = getResources().getDisplayMetrics();
		float scale = Math.min((float) screen.widthPixels / picture.getWidth(), (float) screen.heightPixels / picture.getHeight());
		picture = Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * scale)), Math.max(1, Math.round(picture.getHeight() * scale)), true);
		m_view.setBitmap(m_liquifyC.SetBitmap(picture));
	}

	/**
	 * Writes the bitmap as a JPEG to a new file in the shared pictures folder and returns its file
	 * Uri, or null when there is nothing to save or it cannot be written. A picture saved for
	 * sharing goes on to another app, so the user is not told where it went; one saved for a
	 * hand-off is only read by the other app, so it is not added to the gallery.
	 */
	public Uri SaveFile(Bitmap bitmap, boolean forSharing, boolean forHandOff)
	{
		if (bitmap == null)
			return null;
		File file;
		try
		{
			File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			folder.mkdirs();
			file = File.createTempFile("photowarp", ".jpg", folder);
			try (OutputStream out = new FileOutputStream(file))
			{
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
					throw new IOException("JPEG encoding failed");
			}
		}
		catch (IOException e)
		{
			Log.w("CaricatureCreator", "cannot save the picture", e);
			return null;
		}
		if (!forHandOff)
			MediaScannerConnection.scanFile(this, new String[] { file.getPath() }, new String[] { "image/jpeg" }, null);
		if (!forSharing)
			Toast.makeText(this, file.getPath(), Toast.LENGTH_LONG).show();
		return Uri.fromFile(file);
	}

	// where the camera app writes the photo: shared storage, so that app can write it
	public File getTempFile(Context context)
	{
		return new File(Environment.getExternalStorageDirectory(), context.getPackageName() + ".camera.jpg");
	}

	/**
	 * Stand-in: the analytics service that these events were reported to cannot be had here, so
	 * each event is only logged.
	 */
	public void TrackEvent(String category, String action, String label, int value)
	{
		Log.i("TrackEvent", category + " / " + action + " / " + label + " / " + value);
	}
}
