/*
 * Runs the install update on the main thread during onCreate, then starts a thread that posts
 * finish back through a Handler. The activity therefore closes only after onCreate has returned
 * and the main thread reaches the posted task.
 */
package uk.org.cysavo.recordable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import uk.org.cysavo.recorder.RecorderDefs;
import uk.org.cysavo.recorder.service.InstallActivity;

public class UnitTestActivity extends Activity implements RecorderDefs
{
	@SuppressLint("NewApi") @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so it is bound to the main thread's looper and finish runs on the
        // UI thread.
        mHandler = new Handler();
        Log.w("Recorder", "TestActivity.onCreate");

        InstallActivity.updateInstall(this);

        Thread t = new Thread (new Runnable()
		{
			@Override public void run()
			{
				Log.w("Recorder", "done");
				mHandler.post (new Runnable ()
				{
					@Override public void run()
					{
						Log.w("Recorder", "finish");
						finish ();
					}
				});
			}
		});
		t.start();
    }

	private Handler mHandler;
}
