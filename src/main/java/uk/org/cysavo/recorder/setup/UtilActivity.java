/*
 * Shows a setup screen when the recorder is installed in the app's files directory. Otherwise it
 * shows a download screen whose upload button zips device and package details and posts them to a
 * report server on a background thread. onResume closes the activity once the recorder is both
 * installed and set up on the configured video port.
 */
package uk.org.cysavo.recorder.setup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import uk.org.cysavo.recorder.RecorderDefs;
import uk.org.cysavo.recorder.RecorderUtils;
import uk.org.cysavo.recorder.core.R;
import uk.org.cysavo.recorder.service.PostFile;

public class UtilActivity extends Activity implements RecorderDefs
{
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);

	// On API levels above Gingerbread, this thread's StrictMode policy is replaced with one that
	// permits all operations.
	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
	{
	    StrictMode.ThreadPolicy policy
		= new StrictMode.ThreadPolicy.Builder().
		    permitAll().build();
	    StrictMode.setThreadPolicy(policy);
	}

	if (RecorderUtils.isInstalled(getFilesDir().toString()) == true)
	    setContentView(R.layout.activity_util_setup);
	else
	{
	    setContentView(R.layout.activity_util_download);
	    findViewById(R.id.upload).setOnClickListener(new View.OnClickListener()
	    {
		@Override
		public void onClick(View view)
		{
		    // Each click starts a new thread running the same runnable.
		    new Thread(mUpload).start();
		}
	    });
	}
    }

    @Override
    protected void onResume()
    {
	super.onResume();

	// This check runs on every resume, so coming back after setup completes closes this screen.
	if (RecorderUtils.isInstalled(getFilesDir().getPath()) &&
	    RecorderUtils.isSetup(getResources().getInteger(R.integer.video_port)))
	    finish();
    }

    Runnable mUpload = new Runnable()
    {
	// The archive stream is held by the runnable and reassigned on each run.
	ZipOutputStream mZip;

	@Override
	public void run()
	{
	    /* Create a compressed archive of device hardware and software
	     * version and send it to the report server for analysis.
	     */
	    String path = getFilesDir().getPath() + "/note.zip";
	    try
	    {
		mZip = new ZipOutputStream(new FileOutputStream(path));
	    }
	    catch (FileNotFoundException ex)
	    {
		Log.w("Recorder", "Error creating note");
		// If the archive file can't be opened, nothing is written or sent.
		return;
	    }

	    ZipEntry ent = new ZipEntry("install.txt");
	    try
	    {
		mZip.putNextEntry(ent);
		// The writer is flushed rather than closed, because closing it would close the zip stream
		// before closeEntry and finish.
		PrintWriter wr = new PrintWriter(mZip);
		wr.println("Device: " + Build.DEVICE);
		wr.println("Manufacturer: " + Build.MANUFACTURER);
		wr.println("Model: " + Build.MODEL);
		wr.println("Version: " + Build.VERSION.RELEASE);
		wr.println("API: " + Build.VERSION.SDK_INT);
		wr.println("Package: " + getPackageName());
		try
		{
		    // If the package lookup fails, only the app version line is left out.
		    PackageInfo pinf = getPackageManager().getPackageInfo(getPackageName(), 0);
		    wr.println("Version: " + pinf.versionName);
		}
		catch (PackageManager.NameNotFoundException px)
		{
		    /* ignore */
		}
		wr.flush();
		mZip.closeEntry();
	    }
	    catch (IOException ex)
	    {
		// After a write failure, the archive is still finished and posted with whatever was
		// written.
		Log.e("Recorder", "Report: can't create entry for note");
	    }

	    try
	    {
		mZip.finish();
		mZip.close();
	    }
	    catch (IOException ex)
	    {
		Log.w("Recorder", "Error closing zip");
	    }

	    // The URL stays null if it can't be formed, and then the post is skipped.
	    URL report = null;
	    try
	    {
		report = new URL("https://www.recorder-reports.example/cgi-bin/report.cgi");
	    }
	    catch (MalformedURLException ex)
	    {
		Log.w("Recorder", "Error forming URL");
	    }

	    if (report != null)
	    {
		try
		{
		    PostFile.post(report, "report", path);
		}
		catch (IOException ex)
		{
		    Log.w("Recorder", "Error posting note");
		}
	    }
	}
    };
}
