/*
 * Probes which recording modes the device supports by running a native test program, hwtest,
 * through the shell and grading each run, then caches the outcome as a bitmask in
 * SharedPreferences. checkModes is the entry point: if the cached "done" key is absent, it gets a
 * runnable directory from getExecPath, which falls back to copying the native files into
 * /data/local/tmp. It then calls checkMode up to three times per mode (half, clamp, full) and
 * stores the per-mode booleans, the final bitmask, and lastly "done". checkMode starts a Timeout
 * watchdog thread beside each test and, for modes above 1, also runs checkvideo on the recorded
 * file. Later calls just return the stored "result".
 */
package uk.org.cysavo.recordable;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import uk.org.cysavo.recorder.RecorderDefs;
import uk.org.cysavo.recorder.service.InstallActivity;
import uk.org.cysavo.recorder.service.VideoEncoderCaps;

public class CheckModes implements RecorderDefs
{
    /**
     * Each *_BIT equals 1 << its *_COUNT (mode 3: 1<<3 = 8), and checkModes sets bit 1<<mode for
     * each supported mode, so mode bits 2..64 fit under the 255 mask while the swap (256) and
     * clamp (512) flags lie above it.
     */
    public static final int CHECK_MODE_MASK = 255;
    public static final int CHECK_MODE_VIRTUAL_BIT = 2;
    public static final int CHECK_MODE_VIRTUAL_COUNT = 1;
    public static final int CHECK_MODE_SURFACE_BIT = 4;
    public static final int CHECK_MODE_SURFACE_COUNT = 2;
    public static final int CHECK_MODE_NV12_BIT = 8;
    public static final int CHECK_MODE_NV12_COUNT = 3;
    public static final int CHECK_MODE_NV21_BIT = 16;
    public static final int CHECK_MODE_NV21_COUNT = 4;
    public static final int CHECK_MODE_I420_BIT = 32;
    public static final int CHECK_MODE_I420_COUNT = 5;
    public static final int CHECK_MODE_MTK_BIT = 64;
    public static final int CHECK_MODE_MTK_COUNT = 6;
    public static final int CHECK_MODE_LAST_BIT = 64;
    public static final int CHECK_MODE_LAST_COUNT = 6;
    public static final int CHECK_SWAP_BIT = 256;
    public static final int CHECK_CLAMP_BIT = 512;

    /**
     * checkMode returns one of these. checkModes treats any non-zero value as a pass, and
     * RESULT_SWAPPED arises only when checkvideo exits with 2.
     */
    private static final int RESULT_FAIL = 0;
    private static final int RESULT_PASS = 1;
    private static final int RESULT_SWAPPED = 2;

    /**
     * Watchdog run on its own thread for each test: it sleeps 10 seconds and, unless abort() was
     * called by then, destroys the test process and runs killall on the same directory. abort does
     * not interrupt the sleep; the thread simply finds the flag set when it wakes.
     */
    static class Timeout implements Runnable
    {
        /**
         * Volatile so that an abort set on the calling thread is seen by the sleeping watchdog
         * thread.
         */
        private volatile boolean mAbort;
	private Process mProcess;
	private String mPath;

	Timeout(Process process, String path)
	{
	    mPath = path;
	    mProcess = process;
	}

	public void abort()
	{
	    mAbort = true;
	}

	public void run()
	{
	    try
	    {
		Thread.sleep(10000);
		if (!mAbort)
		{
		    Log.w("Recorder", "Timeout");
		    mProcess.destroy();
		    killall(mPath);
		}
	    }
	    catch (Exception ex)
	    {
		Log.w("Recorder", "Timeout Exception: " + ex);
	    }
	}
    }

    /**
     * Runs hwtest -k from the given directory, with LD_LIBRARY_PATH pointing there so its shared
     * libraries load. Stderr goes to /dev/null and both pipes are closed before waiting, so only
     * the exit code is logged. Failures are logged and swallowed.
     */
    private static void killall(String path)
    {
	String cmd[] =
	{
	    "sh", "-c",
	    "LD_LIBRARY_PATH=" + path + " " + path + "/hwtest -k 2> /dev/null",
	};

        try
        {
	    Process process = Runtime.getRuntime().exec(cmd);

	    process.getInputStream().close();
	    process.getErrorStream().close();

	    int ret = process.waitFor();

            Log.w("Recorder", "killall exited with: " + ret);
        }
        catch (IOException e)
        {
	    Log.w("Recorder", "killall: IOException");
	    e.printStackTrace();
        }
        catch (InterruptedException e)
        {
	    Log.w("Recorder", "killall: InterruptedException");
	    e.printStackTrace();
        }
    }

    /**
     * Runs hwtest -v from the app files directory and returns that directory if the run exits with
     * 0. On a non-zero exit or an exception, it copies the five native files into /data/local/tmp/
     * and returns that path without running them again to check.
     */
    private static String getExecPath(String path)
    {
	String tmp = "/data/local/tmp/";

	String cmd[] =
	{
	    "sh", "-c",
	    "LD_LIBRARY_PATH=" + path + " " + path +
					    "/hwtest -v 2>&1",
	};

        try
        {
            Process process = Runtime.getRuntime().exec(cmd);

	    // Stderr is merged into stdout by 2>&1, so draining this one stream to end of file keeps
	    // the child from blocking on a full pipe before waitFor.
	    BufferedReader reader =
		new BufferedReader(new InputStreamReader(process.getInputStream()));

            while (true)
            {
                String line = reader.readLine();
		if (line == null)
		{
		    break;
		}

		Log.w("Recorder", "getExecPath read: " + line);
            }

	    reader.close();

	    int ret = process.waitFor();

	    Log.w("Recorder", "getExecPath exited with: " + ret);

	    ret = process.waitFor();
	    if (ret == 0)
	    {
		return path;
	    }
        }
        catch (IOException e)
        {
	    e.printStackTrace();
        }
        catch (InterruptedException e)
        {
	    e.printStackTrace();
        }

	Log.w("Recorder", "getExecPath using alternative path");

	// Copy assets to alternative path.
	//
	String assets[] =
	{
	    "hwtest",
	    "checkvideo",
	    "libscreen.so",
	    "libhw.so",
	    "libyuv.so"
	};

	// tmp ends with a slash, so callers that append "/hwtest" build /data/local/tmp//hwtest, which
	// the file system resolves the same way.
	for (String asset: assets)
	{
	    copy(path + "/" + asset, tmp + asset);
	}

	return tmp;
    }

    /**
     * Runs one hwtest pass and grades it. The pass counts as supported if the process exits with 0
     * or reports a videoOutputFrames count above zero. For modes above 1, the recorded
     * modetest.mp4 is then checked by checkvideo: exit 2 marks the result swapped, and any other
     * non-zero exit turns it into a failure. The output file is deleted before and after, so a
     * stale file from an earlier run is never checked.
     */
    private static int checkMode(String path, String log, int mode, boolean half,
						boolean clamp, int max_width, int max_height, boolean verbose)
    {
	boolean supported = false;
	boolean swapped = false;
	String out = path + "/modetest.mp4";

	new File(out).delete();

	// The flag is built from the mode number plus letters. For example, mode 3 with half set and
	// clamp clear gives -ft3h, and mode 1 also adds q, giving -ft1qh for its half test. The
	// maximum encoder width and height come last.
	String cmd[] =
	{
	    "sh", "-c",
	    "cd " + path + "; " + "LD_LIBRARY_PATH=" + path + " " + path +
	    			    "/hwtest -ft" + mode
	    			    + (mode == CHECK_MODE_VIRTUAL_COUNT ? "q": "")
	    			    + (half ? "h" : "")
	    			    + (clamp ? "c" : "")
				    + " 0 " +
				    "1000 " +
				    "-2 " +
				    out + " " + max_width + " " + max_height
	};

	// Run the main app
	//
        try
        {
            Process process = Runtime.getRuntime().exec(cmd);
	    Timeout timeout = new Timeout(process, path);
	    // The watchdog starts before the output is read, because readLine blocks until the process
	    // writes or ends; killing a hung process ends the stream so the loop below can finish.
	    new Thread(timeout).start();

	    BufferedReader reader =
		new BufferedReader(new InputStreamReader(process.getInputStream()));
	    String match = "videoOutputFrames: ";
	    int frames = 0;
            while (true)
            {
                String line = reader.readLine();
		if (line == null)
		{
		    break;
		}

		Log.w("Recorder", "Read: " + line);

		// Each matching line overwrites frames, so the last parsable count wins; a suffix that
		// isn't an integer leaves the earlier value.
		if (line.startsWith(match))
		{
		    String count = line.substring(match.length());
		    try
		    {
			frames = Integer.parseInt(count);
		    }
		    catch (NumberFormatException ex)
		    {
			Log.w("Recorder", "NumberFormatException");
		    }
		}
            }

	    reader.close();

	    int ret = process.waitFor();
	    // abort is called only after waitFor returns, so a test that ends within 10 seconds is
	    // never killed.
	    timeout.abort();

	    Log.w("Recorder", "Test " + mode +
			      " exited with: " + ret +
			      " (frames " + frames + ")");

	    ret = process.waitFor();
	    // A non-zero exit still passes when frames were produced, e.g. exit 1 after
	    // "videoOutputFrames: 30".
	    supported = (ret == 0 || frames > 0);
        }
        catch (IOException ex)
        {
	    Log.w("Recorder", "IOException");
	    ex.printStackTrace();
        }
        catch (InterruptedException ex)
        {
	    Log.w("Recorder", "InterruptedException");
	    ex.printStackTrace();
        }

	// Check result if necessary
	//
	String ccmd[] =
	{
	    "sh", "-c",
	    "LD_LIBRARY_PATH=" + path + " " + path + "/checkvideo" +  " " + out
	};

	// Mode 1 skips the video check, so it can only pass or fail, never come back swapped.
	if (supported && mode > 1)
	{
	    // Run checker
	    //
	    try
	    {
		Process process = Runtime.getRuntime().exec(ccmd);

		BufferedReader reader =
		    new BufferedReader(new InputStreamReader(process.getInputStream()));
		while (true)
		{
		    String line = reader.readLine();
		    if (line == null)
		    {
			break;
		    }

		    Log.w("Recorder", "Check read: " + line);
		}

		reader.close();

		int ret = process.waitFor();

		Log.w("Recorder", "Check exited with: " + ret);
		if (ret == 2)
		{
		    swapped = true;
		}
		else if (ret != 0)
		{
		    supported = false;
		}
	    }
	    catch (IOException ex)
	    {
		Log.w("Recorder", "IOException");
		ex.printStackTrace();
	    }
	    catch (InterruptedException ex)
	    {
		Log.w("Recorder", "InterruptedException");
		ex.printStackTrace();
	    }
        }

	new File(out).delete();

	return supported ?
	    (swapped ? RESULT_SWAPPED : RESULT_PASS)
	    : RESULT_FAIL;
    }

    /**
     * Removes every key, including done, so the next checkModes call reruns all tests.
     */
    public static void clearHistory(Context ctx)
    {
	SharedPreferences settings = getModeSetting(ctx);

	settings.edit().clear().commit();
    }

    /**
     * Removes only the half, full and clamp keys for one mode. mode-N, result and done stay, so
     * checkModes keeps returning the cached bitmask.
     */
    public static void clearMode(Context ctx, int mode)
    {
	SharedPreferences settings = getModeSetting(ctx);

	settings.edit().remove("mode-" + mode + "-half").commit();
	settings.edit().remove("mode-" + mode + "-full").commit();
	settings.edit().remove("mode-" + mode + "-clamp").commit();
    }

    /**
     * The preference file is named modes-<versionName>-<SDK_INT>, so a new app version or OS level
     * starts with an empty file and the tests run again. If the package lookup fails, the version
     * part is left empty.
     */
    public static SharedPreferences getModeSetting(Context ctx)
    {
	String version = "";
	try
	{
	    version = ctx.getPackageManager()
				    .getPackageInfo(ctx.getPackageName(), 0)
		.versionName;
	}
	catch (PackageManager.NameNotFoundException ex)
	{
	    // Do nothing
	}

	return ctx.getSharedPreferences("modes-" + version +
					"-" + Build.VERSION.SDK_INT, Context.MODE_PRIVATE);
    }

    /**
     * Returns the mode bitmask, running the tests only when the done key is absent. Below Jelly
     * Bean it returns 0 without testing or storing anything.
     */
    public static int checkModes(Context ctx, boolean verbose)
    {
	int results = 0;

	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	{
	    return 0;
	}

	// Try and read the modes from saved settings. If they aren't there
	// then run the test. N.B. this depends on the app version, so install
	// a new version to re-run.
	//
	SharedPreferences settings = getModeSetting(ctx);
	if (!settings.contains("done"))
	{
	    long start = System.currentTimeMillis();

	    // Delete previous modes
	    //
	    String mf = ctx.getFilesDir() + "/modes.txt";
	    new File(mf).delete();

	    // Determine path to executable
	    //
	    String path = getExecPath(ctx.getFilesDir().getPath());

	    // Check all the modes: half then, if that passes, clamp and then
	    // if that passes, full.
	    //
	    VideoEncoderCaps caps = new VideoEncoderCaps();
	    // For each mode, half is tested first; clamp runs only if half passed, and full only if
	    // clamp passed, so one failure skips the later tests for that mode. Mode 1 is skipped
	    // below KitKat, which leaves its keys unset.
	    for (int mode = 1; mode <= CHECK_MODE_LAST_COUNT; mode++)
	    {
		// Mode 1 is only tested on KITKAT or later.
		//
		if (mode == CHECK_MODE_VIRTUAL_COUNT && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
		    continue;
		}

		int half = checkMode(path, mf, mode, true, false, caps.getMaxWidth(),
			    caps.getMaxHeight(), verbose);
		int full = RESULT_FAIL, clamp = RESULT_FAIL;
		if (half != RESULT_FAIL)
		{
		    clamp = checkMode(path, mf, mode, false, true, caps.getMaxWidth(),
				caps.getMaxHeight(), verbose);
		}

		if (clamp != RESULT_FAIL)
		{
		    full = checkMode(path, mf, mode, false, false, caps.getMaxWidth(),
				caps.getMaxHeight(), verbose);
		}

		// Record the actual results
		//
		settings.edit().putBoolean("mode-" + mode + "-half", half != RESULT_FAIL).commit();
		settings.edit().putBoolean("mode-" + mode + "-full", full != RESULT_FAIL).commit();
		settings.edit().putBoolean("mode-" + mode + "-clamp", clamp != RESULT_FAIL).commit();
		Log.w("Recorder", "mode: " + mode + ": half: " + half +
						    " full: " + full + " clamp: " + clamp);

		// If any pass then the mode is supported
		//
		if (half != RESULT_FAIL || full != RESULT_FAIL || clamp != RESULT_FAIL)
		{
		    // Swap is taken from the half run alone. The clamp flag marks a mode where clamp
		    // passed but full failed: half PASS, clamp PASS, full FAIL for mode 2 adds 4 and 512.
		    // Both flags are shared by all modes, so one such mode sets them.
		    boolean swap = half == RESULT_SWAPPED;
		    boolean clmp = full == RESULT_FAIL && clamp != RESULT_FAIL;

		    results |= 1 << mode;
		    settings.edit().putBoolean("mode-" + mode, true).commit();

		    if (swap)
		    {
			results |= CHECK_SWAP_BIT;
		    }

		    if (clmp)
		    {
			results |= CHECK_CLAMP_BIT;
		    }
		}
	    }

	    // done is written last, so if the process dies mid-run the tests run again next time
	    // instead of a partial result being returned.
	    settings.edit().putInt("result", results).commit();
	    settings.edit().putBoolean("done", true).commit();

	    Log.w("Recorder", "checkModes: result: " + results +
				" in: " + (System.currentTimeMillis() - start) + "ms");
	}
	else
	{
	    results = settings.getInt("result", 0);
	    Log.w("Recorder", "CheckModes: returning: " + results);
	}

	return results;
    }

    /**
     * Replaces dest with a copy of name and marks it readable and executable for all users, so the
     * shell-launched tests can load it from /data/local/tmp. An IOException is logged and whatever
     * was written stays; the finally block closes any stream still open.
     */
    private static void copy(String name, String dest)
    {
	OutputStream out = null;
	FileInputStream in = null;
	try
	{
	    // Remove the destination file
	    //
	    File file = new File(dest);
	    file.delete();

	    // Open source file
	    //
	    out = new FileOutputStream(dest);
	    in = new FileInputStream(new File(name));

	    InstallActivity.copyFile(in, out);

	    in.close();

	    // Write the output file
	    //
	    out.flush();
	    out.close();

	    // Ensure that it is executable.
	    //
	    File exec = new File(dest);
	    exec.setExecutable(true, false);

	    // Ensure that it is readable.
	    //
	    File read = new File(dest);
	    read.setReadable(true, false);
	}
	catch (IOException ex)
	{
	    Log.e("Recorder", "Failed to copy asset file: " + name, ex);
	}
	finally
	{
	    try
	    {
		if (in != null) in.close();
		if (out != null) out.close();
	    }
	    catch (IOException ex)
	    {
		// Ignore
	    }
	}
    }
}
