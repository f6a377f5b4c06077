/*
 * Asks the user for screen-capture permission through MediaProjectionManager. onCreate starts the
 * system request, and onActivityResult handles the answer. On approval, the returned intent goes
 * to RecordableApplication and the activity finishes with RESULT_OK; on refusal, it finishes with
 * RESULT_CANCELED.
 */
package uk.org.cysavo.recordable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import uk.org.cysavo.recorder.RecorderDefs;
import uk.org.cysavo.recorder.service.InstallActivity;

// Requests the screen capture permission.
//
public class ProjectActivity extends Activity implements RecorderDefs
{
    private static final int PERMISSION_CODE = 1;

    private MediaProjectionManager mProjectionManager;

    /**
     * MediaProjectionManager and createScreenCaptureIntent exist only from API 21, and nothing
     * here checks the SDK level before using them.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

	// Cancelled is set first, so any finish before a grant, including the refusal branch, reports
	// RESULT_CANCELED to the caller.
	setResult(RESULT_CANCELED);

	// Show the activating message.
	//
        setContentView(R.layout.activity_main);

	TextView about = (TextView) findViewById(R.id.examining);
	about.setText(R.string.activating);

	// Request the projection capability.
	//
	mProjectionManager = (MediaProjectionManager)
					getSystemService(MEDIA_PROJECTION_SERVICE);
	startActivityForResult(mProjectionManager.createScreenCaptureIntent(),
								PERMISSION_CODE);
    }

    // Handle result from capture activity.
    //
    @Override
    public void onActivityResult(int code, int result, Intent data)
    {
	Log.e("Recorder", "onActivityResult: " + code + " " + result);

        switch(code)
	{
	    case PERMISSION_CODE:
		if (result != RESULT_OK)
		{
    		    Log.e("Recorder", "No permission");
		    finish();
		}
		else
		{
		    // On a grant, updateInstall runs before the system dialog's returned intent is stored
		    // and RESULT_OK is set.
		    InstallActivity.updateInstall(this);

		    app().setProjection(data);
		    setResult(RESULT_OK);

		    finish();
		}
	        break;

	    default:
		Log.e("Recorder", "Unknown request code: " + code);
	        break;
	}
    }

    // Return the application
    //
    private RecordableApplication app()
    {
         // The cast requires the application object to be a RecordableApplication; anything else
         // throws ClassCastException.
         return (RecordableApplication) getApplication();
    }
}
