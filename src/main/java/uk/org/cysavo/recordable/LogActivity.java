package uk.org.cysavo.recordable;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import uk.org.cysavo.recorder.RecorderDefs;
import uk.org.cysavo.recorder.service.PostFile;

/**
 * Zips the logs and a device description into log.zip in the files directory, posts it, then
 * finishes.
 */
public class LogActivity extends Activity implements RecorderDefs
{
    /**
     * Must match the RESULT0.. extras sent by the caller. A missing extra is written as "null".
     */
    public static int MAX_RESULTS = 7;
    private String mNative;
    private String mModes;
    private String mResults[];

    // Upload the logs (on a non-GUI thread)
    //
    Runnable mUpload = new Runnable()
    {
	// The buffer and zip are shared state. This is safe only because the runnable runs on a single
	// upload thread.
	byte mBuf[] = new byte[4096];
	ZipOutputStream mZip;

	void copy(InputStream in, OutputStream out) throws IOException
	{
	    while (true)
	    {
		int len = in.read(mBuf);
		if (len < 0)
		{
		    break;
		}

		out.write(mBuf, 0, len);
	    }
	}

	void addStream(String path, InputStream in)
	{
	    ZipEntry entry = new ZipEntry(path);
	    try
	    {
		// Open the zip entry
		//
		mZip.putNextEntry(entry);

		// Copy the stream into the entry
		//
		copy(in, mZip);

		mZip.closeEntry();
	    }
	    catch (IOException ex)
	    {
		Log.e("Recorder", "Report: can't create entry for " + path);
	    }
	    finally
	    {
		try
		{
		    in.close();
		}
		catch (IOException ex)
		{
		    // Ignore
		}
	    }
	}

	public void run()
	{
	    String file = getFilesDir().getPath() + "/log.zip";
	    try
	    {
		// Assemble the files.
		//
		mZip = new ZipOutputStream(new FileOutputStream(file));
		// The log in the tmp directory is tried first, then /sdcard. If neither exists, the log is
		// left out and modes.txt is still added.
		try
		{
		    addStream("videoserv.log", new FileInputStream(
						new File("/data/local/tmp/videoserv.log")));
		}
		catch (FileNotFoundException ex)
		{
		    Log.w("Recorder", "Looking for video server log in /sdcard");

		    try
		    {
			addStream("videoserv.log", new FileInputStream(
						new File("/sdcard/videoserv.log")));
		    }
		    catch (FileNotFoundException ex2)
		    {
			Log.w("Recorder", "No video server log");
		    }
		}

		// Add modes if they exist.
		//
		if (mModes != null && isInFilesDir(mModes))
		{
		    addStream("modes.txt", new FileInputStream(new File(mModes)));
		}
	    }
	    catch (FileNotFoundException ex)
	    {
		Log.w("Recorder", "Error reading files");
		if (mZip == null)
		{
		    // No zip to fill or post
		    runOnUiThread(mComplete);
		    return;
		}
	    }

	    String version = "";
	    try
	    {
		version = getPackageManager()
					.getPackageInfo(getPackageName(), 0)
		    .versionName;
	    }
	    catch (PackageManager.NameNotFoundException ex)
	    {
		// Do nothing
	    }

	    // Assemble a description of the phone.
	    //
	    ZipEntry entry = new ZipEntry("description.txt");
	    try
	    {
		// Open the zip entry
		//
		mZip.putNextEntry(entry);

		// Add the description
		//
		PrintWriter out = new PrintWriter(mZip);

		out.println("Native: " + mNative);

		out.println("App: " + version);
		out.println("Manufacturer: " + Build.MANUFACTURER);
		out.println("Device: " + Build.DEVICE);
		out.println("Model: " + Build.MODEL);
		out.println("Board: " + Build.BOARD);
		out.println("OS: " + Build.VERSION.RELEASE);
		out.println("API: " + Build.VERSION.SDK_INT);

		for (int i = 0; i < MAX_RESULTS; ++i)
		{
		    out.println("Result-" + i + ": " + mResults[i]);
		}

		out.flush();

		mZip.closeEntry();
	    }
	    catch (IOException ex)
	    {
		Log.e("Recorder", "Report: can't create entry for description");
	    }

	    // Close the zip.
	    //
	    try
	    {
		mZip.finish();
		mZip.close();
	    }
	    catch (IOException ex)
	    {
		Log.w("Recorder", "Error closing zip");
	    }

	    // Upload the zip file
	    //
	    URL url = null;
	    try
	    {
		url = new URL("https://logs.example/cgi-bin/log.cgi");
	    }
	    catch (MalformedURLException ex)
	    {
		Log.w("Recorder", "Error forming URL");
	    }

	    if (url != null)
	    {
		// Post the log file
		//
		try
		{
		    PostFile.post(url, "log.zip", file);
		}
		catch (IOException ex)
		{
		    Log.w("Recorder", "Error posting: " + ex);
		}
	    }

	    // finish() must run on the UI thread. It runs even if the upload failed.
	    runOnUiThread(mComplete);
	}
    };

    // Check that a path lies within the application files directory.
    //
    private boolean isInFilesDir(String path)
    {
	try
	{
	    // The canonical path resolves ".." and links. The trailing separator stops a sibling such
	    // as "files2" from matching.
	    String base = getFilesDir().getCanonicalPath() + File.separator;
	    return new File(path).getCanonicalPath().startsWith(base);
	}
	catch (IOException ex)
	{
	    Log.w("Recorder", "Error resolving path: " + path);
	    return false;
	}
    }

    // Complete function on UI thread.
    //
    Runnable mComplete = new Runnable()
    {
	public void run()
	{
	    finish();
	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

	// Read the native description passed in the intent.
	//
	mNative = getIntent().getStringExtra("NATIVE");
	Log.w("Recorder", "Log: native: " + mNative);

	mResults = new String[MAX_RESULTS];
	for (int i = 0; i < MAX_RESULTS; ++i)
	{
	    // Reads extras RESULT0 to RESULT6.
	    mResults[i] = getIntent().getStringExtra("RESULT" + i);
	    Log.w("Recorder", "Log: result-" + i + ": " + mResults[i]);
	}

	// Check to see if there is a modes.txt file generated by the
	// individual modes check.
	//
	mModes = getIntent().getStringExtra("MODES");

	// Start the upload thread and work there.
	//
        Thread thread = new Thread(mUpload);
	thread.start();
    }
}
