/*
 * Click handler for the Placarder button: it logs the click and, if that app has a launch intent,
 * saves the picture, passes the saved path as extra "fromPhotoWarp", starts the app and finishes
 * this activity; otherwise it shows the Placarder popup.
 */
package hu.zaldetra.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

// click handler that hands the current picture over to the Placarder app

class PlacarderClickListener implements ISurfaceWidgetOnTouchListener
{
	final CaricatureSurfaceView surfaceView;
	
	PlacarderClickListener(CaricatureSurfaceView surfaceView)
	{
		this.surfaceView = surfaceView;
	}
	
	
	@Override
	public void OnClick()
	{
		surfaceView.m_activity.TrackEvent("Click", "Button", "Placarder", 1);																
		// look up the launch intent of the other app
		Intent i = surfaceView.m_activity.getPackageManager().getLaunchIntentForPackage("hu.zaldetra.placarder");
		if (i!=null)
		{
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			Uri fileNameURI = surfaceView.m_activity.SaveFile(surfaceView.m_bitmap, true, true); 
			// A null Uri means saving failed; then nothing is launched and no popup is shown.
			if (fileNameURI!=null)
			{
				String fileName = fileNameURI.getPath();
				i.putExtra("fromPhotoWarp", fileName);
				try {
				    surfaceView.m_activity.startActivity(i);
				    surfaceView.m_activity.finish();
				} catch (ActivityNotFoundException e) {
					surfaceView.Placarder();
				}				
			}
		}
		else
		{
			surfaceView.Placarder();
		}
	}
	
}
