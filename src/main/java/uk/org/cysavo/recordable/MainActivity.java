/*
 * Decides at launch whether and how the screen recorder can run, then hands off to the file list
 * screen. onCreate checks the install source and RAM, then either asks about the activator plugin
 * through UseActivatorActivity or starts the Validator on a background thread. onActivityResult
 * routes the results of the activator, projection, download-install and plugin-install steps back
 * into startValidator. A successful validation asks the service for its version, then for an
 * output directory, then mModesActivity probes video modes and mTestHandler runs the swap and
 * virtual tests. Every path ends in startApp, which opens FilesActivity, or doSetup, which opens
 * the welcome screen; the timeout posted by startValidator forces startApp, and mTimeout makes
 * later replies be ignored.
 */
package uk.org.cysavo.recordable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.Scanner;

import uk.org.cysavo.recorder.RecorderDefs;
import uk.org.cysavo.recorder.RecorderUtils;
import uk.org.cysavo.recorder.ReportActivity;
import uk.org.cysavo.recorder.plugins.Manager;
import uk.org.cysavo.recorder.service.InstallActivity;
import uk.org.cysavo.recorder.service.ServiceDefs;

public class MainActivity extends Activity implements RecorderDefs {

    /**
     * Set once root setup succeeds in tryRoot; it is only read when doAlert builds the report
     * intent.
     */
    private boolean mGotRoot;
    /**
     * One instance is reused by every startValidator call, so once setShutdown has been called
     * every later run takes the shutdown path.
     */
    private Validator mValidator = new Validator();
    /**
     * Replaced on each startValidator call; earlier threads are not joined or stopped.
     */
    private Thread mValidatorThread;
    /**
     * Cleared in onPause and set in onResume; doAlert only shows its dialog while this is true.
     */
    private boolean mNotPaused;
    /**
     * True only for the paid package when a launcher activity of the free package exists; doSetup
     * then also opens UninstallActivity.
     */
    private boolean mUninstallFree;
    /**
     * Id returned by DownloadManager.enqueue; the completion receiver ignores broadcasts for any
     * other id.
     */
    private long mDownloadId;
    /**
     * Registered in downloadActivator; it unregisters itself on its matching broadcast, and
     * onDestroy tries again to cover the case where the download never finished.
     */
    private BroadcastReceiver mDownloadReceiver;
    /**
     * Points at the same file name that downloadActivator hands to the download request, so the
     * install intent opens the downloaded APK.
     */
    private File mDownloadFile;

    /**
     * Limits a version mismatch to one shutdown-and-revalidate cycle; a second mismatch goes to
     * doAlert instead.
     */
    private boolean mDoneShutdown;
    /**
     * Read from the launching intent's TEST_MODE extra and passed unchanged to FilesActivity.
     */
    private boolean mTestMode;
    /**
     * Set by useActivator. When the servers are not up, it makes the Validator go straight to mode
     * probing instead of projection or root, and it suppresses the virtual display test.
     */
    private boolean mUsePlugin;
    /**
     * Directory that holds hwtest and its libraries, as chosen by getExecPath, passed to
     * FilesActivity as EXEC.
     */
    private String mExecPath;
    /**
     * Set when mode 1 is among the detected modes and no plugin is in use; mTestHandler then runs
     * the Virtual test after the swap test.
     */
    private boolean mTestVirtual;
    private SharedPreferences mPrefs;
    /**
     * Detected mode bits after masking with CheckModes.CHECK_MODE_MASK, passed to FilesActivity as
     * MODES.
     */
    private int mVideoModes;
    private int mVersion=-1;
    /**
     * The service's native version as a string, set only when it matches the required version from
     * the assets.
     */
    private String mNative;

    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them.
     */
    final static int ACTIVITY_USE_ACTIVATOR_CODE=1;
    final static int ACTIVITY_PROJECT_CODE=3;
    final static int INSTALL_ACTIVATOR_CODE=4;
    final static int INSTALL_PLUGIN_CODE=5;
    /**
     * A plugin versionCode above this value leads to pluginNotSupported instead of using the
     * plugin.
     */
    final static int PLUGIN_VERSION_MAX=2415;

    /**
     * Created on the UI thread, so the timeout runnable posted to it runs there.
     */
    private Handler mTimeoutHandler;
    /**
     * Volatile because mTimeoutActivity writes it on the UI thread while the Validator thread
     * reads it.
     */
    private volatile boolean mTimeout;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTimeoutHandler = new Handler();
        mPrefs=PreferenceManager.getDefaultSharedPreferences(this);

        mNotPaused = true;

        // Install gate: the app continues only when the marker file exists, when a recorded
        // installer package differs from the one excluded here, or when the manufacturer is
        // reported as "amazon". A null installer, as with a sideloaded APK, fails unless one of
        // the other conditions holds.
        boolean allowed = false;
        String installer = getPackageManager().getInstallerPackageName(getPackageName());
        File forcePlay = new File("/sdcard/.forceplay");

        if (forcePlay.exists()
                || (installer != null && !installer.equals("cm.aptoide.pt"))
                || Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
            allowed = true;
        }
        // The dialog's OK button finishes the activity through mExitListener, so nothing else is
        // started.
        if (!allowed) {
            // launch alert
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.android_info)
            .setMessage("Recordable must be installed from Google Play or Amazon App Store")
            .setPositiveButton(R.string.ok, mExitListener)
            .show();
        } else {
            try {
                // The first line of /proc/meminfo is the total in kB. Splitting on runs of spaces
                // turns "MemTotal:   1945600 kB" into ["MemTotal:", "1945600", "kB"], and index 1
                // is the number. The limit 400*1024 is 409600 kB. Any read or parse failure only
                // logs and skips the check rather than blocking the launch.
                Scanner scanner = new Scanner(new File("/proc/meminfo"));
                String memLine=scanner.nextLine();
                int mem=Integer.parseInt(memLine.split("  *")[1]);
                scanner.close();
                Log.w("Recorder","Found memory " + mem);
                if (mem < 400*1024) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(R.string.android_info)
                    .setMessage("Recordable requires > 400MB RAM")
                    .setPositiveButton(R.string.ok, mExitListener)
                    .show();
                    return;
                }
            } catch (Exception e) {
                Log.w("Recorder","Unable to check system memory");
            }

            // FLAG_ACTIVITY_BROUGHT_TO_FRONT means an existing task was resumed, so this new
            // instance finishes without starting validation a second time.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                // We're already running, so just abort
                finish();
            } else {
                mTestMode = getIntent().getBooleanExtra("TEST_MODE", false);
                // The result stays canceled unless startApp later sets RESULT_OK.
                setResult(Activity.RESULT_CANCELED); // in case user presses back

                setContentView(R.layout.activity_main);
                getWindow().setWindowAnimations(0);

                boolean isPro=getPackageName().equals("uk.org.cysavo.recordable");

                try {
                    // Only launcher activities are listed, so the free package is detected only
                    // while it has a launcher entry.
                    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                    List<ResolveInfo> pkgAppsList =
                            getPackageManager().queryIntentActivities(mainIntent, 0);
                    for (ResolveInfo r: pkgAppsList) {
                        if (isPro && r.activityInfo.packageName.equals("uk.org.cysavo.recordablefree")) {
                            mUninstallFree=true;
                        }
                    }
                } catch (Exception e) {
                    Log.w("Recorder", "Package exception: " + e);
                }

                boolean setupValidation=true;

                // When the activator path is available, validation is deferred until
                // UseActivatorActivity returns with ACTIVITY_USE_ACTIVATOR_CODE.
                if (checkActivatorAvailable()) {
                    Intent intent = new Intent(this, UseActivatorActivity.class);
                    startActivityForResult(intent, ACTIVITY_USE_ACTIVATOR_CODE);
                    setupValidation=false;
                }
                if (setupValidation) {
                    startValidator();
                }
            }
        }
    }

    /**
     * True only when PackageManager knows the activator package; the not-found exception is
     * swallowed and reported as false.
     */
    private boolean checkActivatorInstalled() {
        boolean installed = false;
        try {
            getPackageManager().getPackageInfo("uk.org.cysavo.activator", PackageManager.GET_SERVICES);
            Log.w("Recorder", "Found manager");
            installed = true;
        } catch (Exception e) {
            // Ignore
        }
        return installed;
    }

    /**
     * Returns the versionCode of the package named by Manager.getPlugin, or -1 when that lookup
     * throws (for example when the package is not installed). Callers treat a value above 0 as
     * installed.
     */
    private int checkPluginVersion() {
        int version=-1;
        String plugin=Manager.getPlugin(this);
        try {
            PackageInfo info=getPackageManager().getPackageInfo(plugin, PackageManager.GET_SERVICES);
            Log.w("Recorder", "Found plugin");
            version=info.versionCode;
        } catch (Exception e) {
            // Ignore
        }
        return version;
    }

    /**
     * Only devices at or below KITKAT_WATCH (API 20) can offer the activator, and only when
     * Manager reports a plugin name.
     */
    private boolean checkActivatorAvailable() {
        boolean available=false;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            String plugin=Manager.getPlugin(this);
            if (plugin != null) {
                available=true;
            }
        }
        return available;
    }

    /**
     * Launches the activator's own main activity; its result returns as INSTALL_PLUGIN_CODE, which
     * always leads to validation unless the plugin is unsupported.
     */
    private void installPlugin() {
        Intent intent = new Intent();
        intent.setPackage("uk.org.cysavo.activator");
        intent.setClassName("uk.org.cysavo.activator","uk.org.cysavo.activator.MainActivity");
        startActivityForResult(intent, INSTALL_PLUGIN_CODE);
    }

    /**
     * Routes recording through the activator's PluginService and picks an output directory. Each
     * candidate is used when it already is a directory or can be created; otherwise the next one
     * is tried, ending at /sdcard/RecordableFiles, which is set even if mkdirs fails.
     */
    @SuppressLint("SdCardPath")
    private void useActivator() {
        app().setUseService("uk.org.cysavo.activator.PluginService");
        File external=new File(Environment.getExternalStorageDirectory() + "/Recordable");
        File shared=getDir("Recordable", MODE_WORLD_READABLE);
        File protect = new File("/sdcard/Recordable");

        if (external.isDirectory() || external.mkdir()) {
            Log.w("Recorder", "Using external: " + external.getPath());
            app().setDir(external.getPath());
        } else {
            if (shared.isDirectory() || external.mkdir()) {
                Log.w("Recorder", "Using shared: " + shared.getPath());
                app().setDir(shared.getPath());
            } else {
                if (protect.isDirectory() || protect.mkdir()) {
                    Log.w("Recorder", "Using sdcard");
                    app().setDir("/sdcard/Recordable");
                } else {
                    File def = new File("/sdcard/RecordableFiles");
                    Log.w("Recorder", "Using sdcard/RecordableFiles");
                    def.mkdirs();
                    app().setDir("/sdcard/RecordableFiles");
                }
            }
        }

        app().setGestures(false);

        // Must be set before startValidator so that the Validator takes the mode-probing branch.
        mUsePlugin=true;
    }

    /**
     * Chooses the output directory for the projection path; the last fallback is set without
     * creating or checking it.
     */
    private void useProjection() {
        File external=new File(Environment.getExternalStorageDirectory() + "/Recordable");
        File shared=getDir("Recordable", MODE_WORLD_READABLE);

        if (external.isDirectory() || external.mkdir()) {
            app().setDir(external.getPath());
        } else if (shared.isDirectory()) {
            app().setDir(shared.getPath());
        } else {
            app().setDir("/sdcard/Recordable");
        }
		
		app().setGestures(false);
    }

    /**
     * Each call starts a new thread and posts another timeout of 60*1024 = 61440 ms; startApp
     * removes every pending post of mTimeoutActivity.
     */
    private void startValidator() {
        // run validator on new thread (so we don't block view initialisation)
        mValidatorThread = new Thread(mValidator);
        mValidatorThread.start();
        // start timeout
        mTimeoutHandler.postDelayed(mTimeoutActivity, 60*1024);
    }

    /**
     * Blocks the calling thread: after a successful root setup it polls both servers every 100 ms
     * up to 200 times, roughly 20 seconds, and returns false if root setup fails or the servers
     * never answer. It must not run on the UI thread.
     */
    private boolean tryRoot() {
        boolean results=false;
        if (InstallActivity.attemptSetupWithRoot(this)) {
            mGotRoot = true;
            int count=200;
            while (count-- > 0) {
                results = checkServers();
                if (results) break;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        }
        return results;
    }

    /**
     * Both the video and the input port must report as set up.
     */
    boolean checkServers() {
        Resources res = getResources();
        return RecorderUtils.isSetup(res.getInteger(R.integer.video_port)) &&
                RecorderUtils.isSetup(res.getInteger(R.integer.input_port));
    }

    /**
     * Opens the report screen with the version and the root flag, then shows a dialog whose OK
     * finishes the activity. The dialog is skipped while the activity is paused.
     */
    void doAlert() {
        Intent intent = new Intent(this, ReportActivity.class);
        intent.putExtra("DESCRIPTION", "Automatically generated: bad version: " + mVersion);
        intent.putExtra("SUMMARY", "bad");
        intent.putExtra("ROOT", mGotRoot);
	intent.putExtra("EMAIL", "support@screenapp.example");
        startActivity(intent);

        if (mNotPaused) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.video_error)
            .setMessage(R.string.video_error_msg)
            .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            }).show();
        }
    }

    DialogInterface.OnClickListener mExitListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /**
     * The OK button goes through mSetupListener to doSetup, which opens the welcome screen and
     * finishes.
     */
    void pluginNotSupported() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.android_info)
        .setMessage("QS Add-On plugin version >= 10.x not supported")
        .setPositiveButton(R.string.ok, mSetupListener)
        .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code below continues the launch flow, so every branch must end in
        // startValidator, startApp, doSetup, an install step or a dialog.
        Log.w("Recorder", "Code: " + requestCode + " Result: " + resultCode);
        if (requestCode==ACTIVITY_USE_ACTIVATOR_CODE) {
            // A result code of 1 from UseActivatorActivity means the activator path was chosen.
            if (resultCode == 1) {
                if (checkActivatorInstalled()) {
                    // Version triage: above PLUGIN_VERSION_MAX is unsupported, a positive value
                    // means the plugin is usable, and -1 means it is absent and must be installed
                    // first.
                    int version=checkPluginVersion();
                    if (version > PLUGIN_VERSION_MAX) {
                        pluginNotSupported();
                        // Shouldn't get here, but just in case
                        return;
                    } else if (version > 0) {
                        useActivator();
                        startValidator();
                    } else {
                        installPlugin();
                    }
                } else {
                    // When the activator package is absent it is fetched by downloadActivator,
                    // whose receiver reports back through INSTALL_ACTIVATOR_CODE.
                    boolean gotGooglePlay=false;
                    if (gotGooglePlay) {
                        Intent downloadIntent=new Intent(Intent.ACTION_VIEW);
                        downloadIntent.setData(Uri.parse("market://details?id=uk.org.cysavo.activator"));
                        startActivityForResult(downloadIntent, INSTALL_ACTIVATOR_CODE);
                    } else {
                        downloadActivator();
                    }
                }
            } else {
                // Any other result validates without the plugin.
                startValidator();
            }
        } else if (requestCode==ACTIVITY_PROJECT_CODE) {
            Log.w("Recorder", "Activate result: " + resultCode);
            // When projection is granted the validator is skipped and the app starts at once;
            // otherwise root is tried.
            if (resultCode == Activity.RESULT_OK) {
                useProjection();
                startApp();
            } else{
                // the root attempt polls for the servers, so it runs off the UI thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(tryRoot() ? mStartActivity : mSetupActivity);
                    }
                }).start();
            }
        } else if (requestCode==INSTALL_ACTIVATOR_CODE) {
            // The package installer's result code is not used; whether the activator is now
            // installed is checked directly instead.
            if (checkActivatorInstalled()) {
                int version=checkPluginVersion();
                if (version > PLUGIN_VERSION_MAX) {
                    pluginNotSupported();
                    // Shouldn't get here, but just in case
                    return;
                } else if (version > 0) {
                    useActivator();
                    startValidator();
                } else {
                    installPlugin();
                }
            } else {
                // The activator is still missing, so validation continues without the plugin.
                startValidator();
            }
        } else if (requestCode==INSTALL_PLUGIN_CODE) {
            // Validation always follows here unless the plugin is unsupported; the plugin is used
            // only when both the activator and the plugin are present.
            int version=checkPluginVersion();
            if (version > PLUGIN_VERSION_MAX) {
                pluginNotSupported();
                // Shouldn't get here, but just in case
                return;
            } else {
                if (checkActivatorInstalled() && version > 0) {
                    useActivator();
                }
                startValidator();
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Picks an unused file name in Downloads: if RecordableActivator.apk exists it tries
     * RecordableActivator.apk-1.apk up to -99.apk. If all of those exist, the loop ends on the -99
     * name and that name is used.
     */
    void downloadActivator() {
        String fileName = "RecordableActivator.apk";
        File d = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        mDownloadFile=new File(d,fileName);
        if (mDownloadFile.exists()) {
            for (int i=1; i<100; i++) {
                fileName="RecordableActivator.apk-" + i + ".apk";
                mDownloadFile=new File(d,fileName);
                if (!mDownloadFile.exists()) {
                    break;
                }
            }
        }
        // Receives every completed download in the system, so it filters by mDownloadId.
        mDownloadReceiver = new BroadcastReceiver() {
            public void onReceive(Context context,
                    Intent intent) {
                long id=intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
                if (id != mDownloadId) {
                    Log.w("Recorder","Ignored: " + id);
                } else {
                    try {
                        // Unregistering here makes the receiver act only once; the exception is
                        // ignored because onDestroy may also unregister.
                        unregisterReceiver(mDownloadReceiver);
                    } catch (Exception e) {
                        // Ignore
                    }
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);

                    Cursor c = dm.query(query);
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // Only a successful status leads to install; the package installer's return
                    // comes back as INSTALL_ACTIVATOR_CODE.
                    if (c.moveToFirst() && c.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                        Log.w("Recorder", "Installing download");
                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                        intent2.setDataAndType(Uri.fromFile(mDownloadFile), "application/vnd.android.package-archive");
                        startActivityForResult(intent2, INSTALL_ACTIVATOR_CODE);
                    } else {
                        // failed or cancelled: carry on without the activator
                        Log.w("Recorder", "Download not successful");
                        // A failed or cancelled download still leads to validation, so launch does
                        // not stall.
                        startValidator();
                    }
                    c.close();
                }
            }
        };

        // The receiver is registered before enqueue so that a fast completion is not missed.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(mDownloadReceiver, intentFilter);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://screenapp.example/sites/default/files/RecordableActivator.apk"));
        request.setDescription("Downloading");
        request.setTitle("Recordable Activator plugin");
        request.allowScanningByMediaScanner();
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,fileName);
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Log.w("Recorder", "Starting download: " + fileName);
        mDownloadId = downloadManager.enqueue(request);
    }

    /**
     * Deletes the destination first, then copies and marks the result readable and executable for
     * all users (the false argument). IO errors are only logged, which can leave the destination
     * missing or partial.
     */
    private void copy(String src, String dst) {
        OutputStream out = null;
        FileInputStream in = null;
        try {
            File file=new File(dst);
            file.delete();
            out = new FileOutputStream(dst);
            in=new FileInputStream(new File(src));
            InstallActivity.copyFile(in, out);
            in.close();
            // Write the output file
            out.flush();
            out.close();

            file=new File(dst);
            file.setExecutable(true, false);
            file.setReadable(true, false);
        } catch (IOException e) {
            Log.e("Recorder", "Failed to copy asset file: " + src, e);
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Runs hwtest -v from the private files directory with LD_LIBRARY_PATH pointing there. An exit
     * status of 0 returns that directory. Otherwise the binary and its three libraries are copied
     * to /data/local/tmp/ and that path is returned without being tested again.
     */
    private String getExecPath() {
        String path=getFilesDir().getPath();
        String tmp="/data/local/tmp/";
        String libs="LD_LIBRARY_PATH=" + path;
        String exec=path + "/hwtest";
        String [] progAndArgs={"sh", "-c", libs + " " + exec + " -v 2>&1"};
        try {
            Process process=Runtime.getRuntime().exec(progAndArgs);
            BufferedReader reader=new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Output is drained before waitFor so the child cannot block on a full pipe.
            while ((line = reader.readLine()) != null ) {
                Log.w("Recorder", "getExecPath read: "+ line);
            }
            reader.close();
            int result=process.waitFor();
            Log.w("Recorder", "getExecPath exited with: " + result);
            // A second waitFor returns the same exit status as the first.
            result=process.waitFor();
            if (result == 0) return path;
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.w("Recorder", "getExecPath using alternative path");
        String[] copyFiles={"hwtest", "libscreen.so", "libhw.so", "libyuv.so"};
        for (String name : copyFiles) {
            String oldPath=path+"/"+name;
            String newPath=tmp+name;
            copy(oldPath, newPath);
        }
        return tmp;
    }

    /**
     * Runs one hwtest capture into modetest.mp4 and passes when the exit status is 0 or a positive
     * frame count was reported. Flags are appended to the mode number: mode 1 with half gives
     * "-f1qh", and mode 3 with clamp gives "-f3c". The output file is deleted afterwards; the log
     * file is deleted only beforehand.
     */
    private boolean checkMode(String path, int mode, boolean half, boolean clamp, int width, int height) {
        String out=path+"/modetest.mp4";
        String log=path+"/modetest.log";

        (new File(out)).delete();
        (new File(log)).delete();

        String libs="LD_LIBRARY_PATH=" + path;
        String exec=path + "/hwtest";
        boolean pass=false;

        String [] progAndArgs={"sh", "-c", libs + " " + exec + " " + 
                "-f" + mode + (mode == 1 ? "q" : "") +
                (half ? "h" : "") + (clamp ? "c" : "") +
                " 0 1000 -2 " + out + " " +
                width + " " + height + " " +
                "2>&1 "
        };
        try {
            Process process=Runtime.getRuntime().exec(progAndArgs);
            BufferedReader reader=new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            String match="videoOutputFrames: ";
            int frames=0;
            while ((line = reader.readLine()) != null ) {
                Log.w("Recorder", "Read: "  + line);
                if (line.startsWith(match)) {
                    // The last matching line wins; an unparsable count keeps the previous value.
                    String n=line.substring(match.length());
                    try {
                        frames=Integer.parseInt(n);
                    }
                    catch (NumberFormatException e){
                        Log.w("Recorder", "NumberFormatException");
                    }
                }
            }
            reader.close();
            int result=process.waitFor();
            Log.w("Recorder", "Test " + mode + " exited with: " + result + " (frames " + frames + ")");
            result=process.waitFor();
            if (result == 0 || frames > 0) pass=true;
        } catch (IOException e1) {
            Log.w("Recorder", "IOException");
            e1.printStackTrace();
        } catch (InterruptedException e) {
            Log.w("Recorder", "InterruptedException");
            e.printStackTrace();
        }
        (new File(out)).delete();
        return pass;
    }

    private RecordableApplication app() {
        return (RecordableApplication)getApplication();
    }

    /**
     * Runs on a thread started by startValidator and hands its outcome back through runOnUiThread
     * or the fallbacks below.
     */
    class Validator implements Runnable {

        Context mContext=MainActivity.this;

        boolean mShutdown;

        void setShutdown() {
            mShutdown=true;
        }

        @Override
        public void run() {
            boolean result=false;
            // Shutdown path: stops the service and both ports, then waits up to 50 × 100 ms = 5
            // seconds for them to go down. result ends as the last check, true only if the servers
            // are still up.
            if (mShutdown) {
                shutdownServers();
                // Give servers a chance to shutdown fully
                int count=50;
                while (count-- > 0 && (result = checkServers())) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
                if (result) {
                    Log.w("Recorder", "Unable to shutdown servers!");
                }
            } else {
                // Install state is read before installIfNeeded, so a fresh install this run counts
                // as not installed and skips the server check.
                boolean installed = checkInstalled();
                installIfNeeded();
                if (installed) {
                    result = checkVideoServer();
                }
            }
            
            // A failed check, or a successful shutdown, falls through to the fallbacks: the plugin
            // probes modes, Lollipop and later try projection, and older devices try root.
            if (!result) {
                if (mUsePlugin) {
                    // Check modes
                    mModesActivity.run();
                    return;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Log.w("Recorder", "Trying projection ...");
                    Intent intent = new Intent(MainActivity.this, ProjectActivity.class);
                    startActivityForResult(intent, ACTIVITY_PROJECT_CODE);
                    return;
                } else {
                    Log.w("Recorder", "Trying root");
                    result=tryRoot();
                }
            }

            // After the timeout, startApp has already run, so no further screen is opened.
            if (!mTimeout) {
                // A shutdown run or a failed check opens the welcome screen; running servers go on
                // to the version check.
                if (mShutdown || !result) {
                    runOnUiThread(mSetupActivity);
                } else {
                    runOnUiThread(mVersionActivity);
                }
            }
        }

        /**
         * Waits up to 10 × 1 s for the files directory before checking that the native files are
         * installed there.
         */
        public boolean checkInstalled() {
            boolean result=false;
            int count=10;
            while (MainActivity.this.getFilesDir() == null && count-- > 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
            result = RecorderUtils.isInstalled(MainActivity.this.getFilesDir().getPath());
            Log.w("Recorder", "Installed: " + result);
            return result;
        }

        void installIfNeeded() {
            if (InstallActivity.needInstall(mContext)) {
                InstallActivity.updateInstall(mContext);
            }
        }

        boolean checkServers() {
            Resources res = mContext.getResources();
            return RecorderUtils.isSetup(res.getInteger(R.integer.video_port)) &&
                    RecorderUtils.isSetup(res.getInteger(R.integer.input_port));
        }

        /**
         * Only the video port is checked on the first validation pass.
         */
        boolean checkVideoServer() {
            Resources res = mContext.getResources();
            return RecorderUtils.isSetup(res.getInteger(R.integer.video_port));
        }

        /**
         * The service is stopped before the ports are shut down.
         */
        void shutdownServers() {
            Intent i = RecordActivity.getService(MainActivity.this, MainActivity.this.getPackageName());
            MainActivity.this.stopService(i);

            Resources res = mContext.getResources();
            RecorderUtils.shutdown(res.getInteger(R.integer.video_port));
            RecorderUtils.shutdown(res.getInteger(R.integer.input_port));
        }
    }

    DialogInterface.OnClickListener mSetupListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            doSetup();
        }
    };

    /**
     * Posted to the UI thread by the Validator; the reply arrives at mVersionHandler.
     */
    private Runnable mVersionActivity = new Runnable() {
        @Override
        public void run() {
            getVersion();
        }
    };

    /**
     * Runs off the UI thread, either on the Validator thread in the plugin case or on a thread
     * from mScanHandler, because getExecPath and CheckModes can block.
     */
    private Runnable mModesActivity = new Runnable() {
        @Override
        public void run() {
            mExecPath=getExecPath();
            int modes = CheckModes.checkModes(MainActivity.this, true);

            Log.w("Recorder", "CheckModes result: " + String.format("0x%02x", modes));

            boolean swap=false;
            boolean clamp=false;
            // Swap and clamp flags are read only from a positive result; zero or a negative value
            // leaves both false.
            if (modes > 0) {
                if ((modes & CheckModes.CHECK_SWAP_BIT) != 0) {
                    swap=true;
                }
                if ((modes & CheckModes.CHECK_CLAMP_BIT) != 0) {
                    clamp=true;
                }
            }

            mVideoModes=modes & CheckModes.CHECK_MODE_MASK;
        
            int mode=0;
        
            // Picks the lowest detected mode above 1, with mode 1 only as a fallback. With bits 1
            // and 2 set, m=1 gives mode 1 and continues, then m=2 gives mode 2 and stops. With
            // only bit 1 set, the mode stays 1; with none set, it stays 0. Bit 0 is never
            // examined.
            for (int m=1; m <= CheckModes.CHECK_MODE_LAST_COUNT; m++) {
                if ((mVideoModes & (1<<m)) != 0) {
                    mode=m;
                    // Mode 1 is only a fallback; keep looking for a higher mode
                    if (m==1) {
                        if (!mUsePlugin) {
                            Log.w("Recorder", "Will test virtual");
                            mTestVirtual=true;
                        }
                        continue;
                    }
                    Log.w("Recorder", "Using mode: " + m);
                    break;
                }
            }

            app().setDetectedVideoMode(mode);
            app().setDetectedClamp(clamp);
            app().setDetectedSwap(swap);

            // Run swap test on video servers
            Intent service = RecordActivity.getService(MainActivity.this, getPackageName());
            // The service's reply goes to mTestHandler with TEST set to "Swap".
            service.setAction(ServiceDefs.ACTION_TEST);
            service.putExtra(ServiceDefs.EXTRA_MESSENGER, new Messenger(mTestHandler));
            service.putExtra(ServiceDefs.EXTRA_TEST, "Swap");
            startService(service);
        }
    };

    private Runnable mStartActivity = new Runnable() {
        @Override
        public void run() {
            startApp();
        }
    };

    private Runnable mSetupActivity = new Runnable() {
        @Override
        public void run() {
            doSetup();
        }
    };

    /**
     * Created on the UI thread, so replies from the service are handled there and can show
     * dialogs.
     */
    private Handler mTestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.w("Recorder","mTestHandler.handleMessage");
            if (mTimeout) {
                Log.w("Recorder","Test handler after timeout!");
            } else if (msg.getData().getString("TEST") == null) {
                Log.w("Recorder", "Missing TEST result");
            } else if (msg.getData().getString("TEST").equals("Swap")) {
                String response=msg.getData().getString("RESPONSE");
                // An "ERROR" response means the screen could not be read; the dialog's OK finishes
                // the activity.
                if (response != null && response.equals("ERROR")) {
                    // Alert can't read screen
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.video_error).setMessage(R.string.screen_not_read)
                    .setPositiveButton(R.string.ok, mExitListener).show();
                } else {
                    boolean swap=msg.getData().getBoolean("SWAP");
                    Log.w("Recorder","Swap test returned: \"" + swap +"\"");
                    mPrefs=PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    mPrefs.edit().putBoolean("rgb_swap", swap).commit();

                    // Test the virtual display mode when it was requested and is available
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mTestVirtual &&
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ||
                            getPackageName().equals("uk.org.cysavo.recordable") ) &&
                            !mUsePlugin)
                    {
                        Intent service = RecordActivity.getService(MainActivity.this, getPackageName());
                        service.setAction(ServiceDefs.ACTION_TEST);
                        service.putExtra(ServiceDefs.EXTRA_MESSENGER, new Messenger(mTestHandler));
                        service.putExtra(ServiceDefs.EXTRA_TEST, "Virtual");
                        startService(service);
                    } else {
                        // Clear mode 1
                        CheckModes.clearMode(MainActivity.this, 1);
                        startApp();
                    }
                }
            } else if (msg.getData().getString("TEST").equals("Virtual")) {
                String response=msg.getData().getString("RESPONSE");
                Log.w("Recorder","Virtual test returned: \"" + response +"\"");
                // Any response starting with "OK" enables mode 1 with half and clamp on, copying
                // mode-2-full into mode-1-full; each key is committed separately.
                if (response != null && response.startsWith("OK")) {
                    Log.w("Recorder","Enabling mode 1");
                    SharedPreferences modes = CheckModes.getModeSetting(MainActivity.this);
                    modes.edit().putBoolean("mode-1-half", true).commit();
                    modes.edit().putBoolean("mode-1-full", modes.getBoolean("mode-2-full", false)).commit();
                    modes.edit().putBoolean("mode-1-clamp", true).commit();
                    modes.edit().putBoolean("mode-1", true).commit();
                    app().setDetectedVideoMode(1);
                } else {
                    // Clear mode 1
                    CheckModes.clearMode(MainActivity.this, 1);
                }
                startApp();
            }
        }
    };

    /**
     * Fires if validation has not reached startApp within the delay. Every handler and the
     * Validator check mTimeout, so later replies are ignored.
     */
    private Runnable mTimeoutActivity = new Runnable() {
        @Override
        public void run() {
            Log.w("Recorder","Validation timeout!");
            mTimeout=true;
            startApp();
        }
    };

    private Handler mScanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mTimeout) {
                Log.w("Recorder","Scan handler after timeout!");
            } else {
                // A null DIR means the service found no output directory; that case files a report
                // and finishes on OK.
                String dir = msg.getData().getString("DIR");
                Log.w("Recorder","Got message, dir: "+dir);
                if (dir == null) {
                    Intent i = new Intent(MainActivity.this, ReportActivity.class);
                    i.putExtra("DESCRIPTION","Automatically generated: no directory");
                    i.putExtra("EMAIL","support@screenapp.example");
                    i.putExtra("SUMMARY","dir");
                    startActivity(i);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("No directory").setMessage("Unable to find output directory.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
                } else {
                    // The chosen directory is stored before mode probing, which runs on a new
                    // thread because it blocks.
                    app().setDir(dir);
                    Thread t = new Thread(mModesActivity);
                    t.start();
                }
            }
        }
    };

    private Handler mVersionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mTimeout) {
                Log.w("Recorder","Version handler after timeout!");
            } else {
                // The service's native version is compared with the first integer in the
                // version.txt asset; a missing or unreadable asset leaves required at 0.
                int version=msg.getData().getInt("VERSION");
                int required=0;

                try {
                    InputStream in = getAssets().open("version.txt");
                    Scanner sc = new Scanner(in);
                    if (sc.hasNextInt()) {
                        required=sc.nextInt();
                    }
                    sc.close();
                } catch (IOException e) {
                    Log.w("Recorder", "Unable to read assets version");
                }
                Log.w("Recorder", "Got version: " + version + " (required: " + required + ")");
                if (version != required) {
                    // On the first mismatch the Validator is switched to its shutdown path and
                    // rerun; the second mismatch shows the alert.
                    if (!mDoneShutdown) {
                        mValidator.setShutdown();
                        mDoneShutdown=true;
                        startValidator();
                    } else {
                        doAlert();
                    }
                } else {
                    mNative=""+version;
                    // The versions match, so the service is asked for the output directory; its
                    // reply continues in mScanHandler.
                    getDirAndModes();
                }
            }
        }
    };

    /**
     * Opens the welcome screen, adds the uninstall prompt when the free package was found, and
     * finishes this activity.
     */
    private void doSetup()
    {
        Intent i = new Intent(MainActivity.this, RecordableWelcomeActivity.class);
        startActivity(i);
        if (mUninstallFree) {
            i = new Intent(MainActivity.this, UninstallActivity.class);
            startActivity(i);
        }
        finish();
    }

    /**
     * The reply is delivered to mVersionHandler through the Messenger extra.
     */
    private void getVersion() {
        Intent i = RecordActivity.getService(this, getPackageName());
        i.setAction(ServiceDefs.ACTION_VERSION);
        i.putExtra(ServiceDefs.EXTRA_MESSENGER, new Messenger(mVersionHandler));

        startService(i);
    }

    /**
     * The reply, with a DIR string, is delivered to mScanHandler.
     */
    private void getDirAndModes() {
        Intent i = RecordActivity.getService(this, getPackageName());
        i.setAction(ServiceDefs.ACTION_SCAN_DIRS);
        i.putExtra(ServiceDefs.EXTRA_MESSENGER, new Messenger(mScanHandler));

        startService(i);
    }

    /**
     * Removing the timeout first stops mTimeoutActivity from starting FilesActivity a second time
     * after this call.
     */
    private void startApp() {
        mTimeoutHandler.removeCallbacks(mTimeoutActivity);
        Intent intent = new Intent(this, FilesActivity.class);
        intent.putExtra("TEST_MODE",mTestMode);
        intent.putExtra("MODES",mVideoModes);
        intent.putExtra("EXEC",mExecPath);
        intent.putExtra("NATIVE",mNative);
        // RESULT_OK replaces the canceled result set in onCreate.
        setResult(Activity.RESULT_OK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mNotPaused = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver may already have unregistered itself when its download finished, so the
        // exception is expected and ignored.
        if (mDownloadReceiver != null) {
            try {
                unregisterReceiver(mDownloadReceiver);
            } catch (Exception e) {
                // Already unregistered by the completed download
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mNotPaused = true;
    }
}
