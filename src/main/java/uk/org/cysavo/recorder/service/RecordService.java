/*
 * Runs a background recording service that drives a separate video capture server through a
 * line-based text protocol, either over a native loopback socket or through descriptors from a
 * bound activation service, or hands the work to a Projection object when a projection intent is
 * supplied. Start intents are queued and executed one at a time on a single command thread, which
 * also connects to and disconnects from the video server and tears everything down when a quit
 * intent arrives. An audio helper process is launched, and AudioMonitor parses its output into
 * peak-level broadcasts. A Watchdog pings the video server every second while recording. A system
 * overlay (ScreenRenderer) draws gestures, countdowns and test patterns, and a Timer broadcasts
 * status every second during a recording.
 */
package uk.org.cysavo.recorder.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import uk.org.cysavo.recorder.RecorderDefs;
import uk.org.cysavo.recorder.RecorderUtils;
import uk.org.cysavo.recorder.core.R;

/**
 * Subclasses supply behaviour through hook methods that default to doing nothing or returning null
 * here: executeCommand, getActivationService, getProjectionIntent and broadcastStatus(). With
 * these defaults only the socket path is used, and the command thread handles nothing but the quit
 * intent.
 */
public class RecordService extends Service implements RecorderDefs, AppService, ServiceDefs {

    private static final String ACTION_CONFIG_CHANGED = Intent.ACTION_CONFIGURATION_CHANGED;
    private static final String ACTION_SCREEN_OFF = Intent.ACTION_SCREEN_OFF;
    /**
     * These flags are volatile because the audio monitor, the status ticker and the main-thread
     * handler read them while the command thread writes them.
     */
    protected volatile boolean mComplete;
    protected volatile boolean mCounting;
    protected EventReader mEventReader;
    /**
     * One intent is reused for every peak broadcast. Its action is set once in onCreate, and its
     * extras are overwritten for each level line.
     */
    private Intent mPeakIntent = new Intent();
    private Process mAudioServ;
    private InputStreamReader mAudioReader;
    private InputStreamReader mAudioErrors;
    private AudioMonitor mAudioMonitor;
    private PaintServ mPaintServ;
    private GestureRenderer mPaintRenderer;
    private String mKey;
    private String mDir;
    /**
     * -1 means not connected. On the socket path both descriptors hold the same socket. On the
     * binder path they come separately from the bound service. The Watchdog stops when the write
     * descriptor returns to -1.
     */
    private int mVideoReadFd = -1;
    private int mVideoWriteFd = -1;
    protected String mFilename;
    /**
     * Colour components range from 0 to 255. Alpha starts opaque and changes only when a
     * nine-character colour string is received.
     */
    private int mColourAlpha = 255, mColourBlue, mColourGreen, mColourRed;
    /**
     * A single Watchdog object is reused for every recording. startRecord clears its done flag and
     * runs it on a fresh thread each time.
     */
    private Watchdog mWatchdog = new Watchdog();
    /**
     * This unbounded queue is fed from onStartCommand, the broadcast receiver, configChanged and
     * onDestroy, and only mCommandThread drains it, so commands run strictly in arrival order.
     */
    private LinkedBlockingQueue<Intent> mCommandQueue = new LinkedBlockingQueue<Intent>();
    private volatile VideoServerBinder mVideoServerBinder;
    private volatile Thread mCommandThread;
    private boolean mFailed;
    private boolean mShowTouches;
    private Bitmap mOverlay;
    protected int mRotation;
    /**
     * When non-null, every video operation is routed to the Projection instead of the video
     * server. It is only assigned in onCreate.
     */
    private Projection mProjection;
    private ParcelFileDescriptor mParcelDescriptor;
    private boolean mPauseOnOrient;
    private boolean mStopOnOrient;
    private boolean mStopOnScreen;
    private boolean mRenderingGestures;
    /**
     * Timer for the status ticker only; the overlay keeps its own separate timer.
     */
    private Timer mTimer;
    private Handler mServiceHandler;
    private volatile Thread mProjectThread;
    protected volatile boolean mRecording;
    protected volatile boolean mPaused;
    protected volatile boolean mStopping;
    protected ScreenRenderer mScreenRenderer;

    static {
        // Loads the library that backs the native socket, pipe and exec methods declared near the
        // end of the class, before any of them can be called.
        System.loadLibrary("RecorderCore");
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();

        // A Handler created here is bound to the thread running onCreate, so fatal status toasts
        // and overlay window changes posted through it run on that thread.
        mServiceHandler = new Handler();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // Lifts StrictMode checks on this thread, so file reads such as readKey below and
            // other blocking work done here are not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        if (getProjectionIntent() != null) {
            mProjection = new Projection(this, getProjectionIntent());
        }

        InstallActivity.updateInstall(this);

        // Must run before the EventReader is built, because the key is passed to it, and before
        // any socket connection sends AUTH with it.
        readKey();

        mPeakIntent.setAction(BROADCAST_PEAK);

        // The event reader is only started when the input port reports as set up. Otherwise
        // mEventReader stays null, which is why the overlay and teardown code checks it before
        // use.
        if (RecorderUtils.isSetup(getResources().getInteger(R.integer.input_port))) {
            mEventReader = new EventReader(this, mKey, getResources().getInteger(R.integer.input_port));
            Thread thread = new Thread(mEventReader);
            thread.start();
        } else {
            Log.w("Recorder", "No event reader");
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CONFIG_CHANGED);
        intentFilter.addAction(ACTION_SCREEN_OFF);
        registerReceiver(mBroadcastReceiver, intentFilter);

        // Only this thread executes queued commands. It connects first so the first command finds
        // a live connection, and it leaves the loop only on ACTION_QUIT.
        mCommandThread = new Thread(new Runnable() {
            public void run() {
                // make sure we're connected
                connectVideoServer();

                while (true) {
                    Intent intent;
                    try {
                        intent = mCommandQueue.take();
                    } catch (InterruptedException e) {
                        // An interrupt does not end the loop; only a quit intent does.
                        continue;
                    }
                    Log.w("Recorder", "executing: " + intent.getAction());
                    // Teardown order: the audio helper is killed and awaited, then its monitor is
                    // flagged and the readers are dropped. The overlay, paint server and event
                    // reader follow. The video server is disconnected last, because
                    // disconnectVideoServer expects to run on this thread.
                    if (intent.getAction().equals(ACTION_QUIT)) {
                        if (mAudioServ != null) {
                            try {
                                mAudioServ.destroy();
                                mAudioServ.waitFor();
                            } catch (InterruptedException e) {
                                Log.w("Recorder", "Can't destroy helper: " + e);
                            }
                        }
                        stopAudioServer();

                        if (mScreenRenderer != null) {
                            mScreenRenderer.quit();
                            mScreenRenderer = null;
                        }

                        if (mPaintServ != null) {
                            mPaintServ.quit();
                            // The paint renderer is detached from the event reader before the
                            // reader itself is stopped.
                            mEventReader.removeListener(mPaintRenderer);
                            mPaintServ = null;
                        }

                        if (mEventReader != null) {
                            mEventReader.quit();
                            mEventReader = null;
                        }

                        disconnectVideoServer();
                        break;
                    } else {
                        executeCommand(intent);
                    }
                }
            }
        });
        mCommandThread.start();
    }

    /**
     * A restarted service can receive a null intent, which is ignored. START_NOT_STICKY means the
     * system will not recreate the service after it is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            addCommand(intent);
        }

        return START_NOT_STICKY;
    }

    // queue a command for the command thread
    protected void addCommand(Intent intent) {
        // Adding to an unbounded LinkedBlockingQueue never blocks, so receivers and the main
        // thread can call this without waiting for the command in progress.
        mCommandQueue.add(intent);
    }

    // called in command thread
    protected void executeCommand(Intent intent) {
    }

    /**
     * A null name selects the socket path with key authentication in connectVideoServerInner. A
     * non-null name selects binding to that service.
     */
    protected String getActivationService() {
        return null;
    }

    /**
     * Returning null leaves mProjection unset, so the video server path is used.
     */
    protected Intent getProjectionIntent() {
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * This default is used by setFilename when the intent carries no filename extra.
     */
    protected String getFilename() {
        return getVideoOutputDir() + "/userrecording.mp4";
    }

    // does nothing by default
    protected void broadcastStatus() {
    }

    /**
     * Fills the given intent with every status flag plus the chosen directory, and adds the
     * filename only once one has been set. The no-argument hook is expected to call this with a
     * fresh intent.
     */
    protected void broadcastStatus(Intent i) {
        i.setAction(BROADCAST_STATUS);
        i.putExtra(EXTRA_RECORDING, mRecording);
        i.putExtra(EXTRA_COUNTING, mCounting);
        i.putExtra(EXTRA_COMPLETE, mComplete);
        i.putExtra(EXTRA_FATAL, mFailed);
        i.putExtra(EXTRA_DIR, mDir);
        if (mFilename != null) {
            i.putExtra(EXTRA_FILENAME, mFilename);
        }
        sendBroadcast(i);
    }

    // can be called from any thread
    public void updateStatus(String status, final String detail, boolean fatal) {
        // Non-fatal statuses are only logged. Fatal ones are posted to the main-thread handler,
        // because Toast needs a Looper thread, so a worker such as AudioMonitor can report
        // failures.
        Log.w("Recorder", "Status: " + status + " detail: " + detail);
        if (fatal) {
            mServiceHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(RecordService.this, detail, Toast.LENGTH_LONG).show();

                    // Forces a finished, failed state, so the broadcast that follows reports
                    // neither recording nor counting, but complete with the fatal flag set.
                    mFailed = true;
                    mRecording = false;
                    mCounting = false;
                    mComplete = true;

                    if (mProjection != null) {
                        mProjection.stopRecord();
                    }

                    broadcastStatus();
                }
            });
        }
    }

    /**
     * Synchronized on the service, the same lock the Watchdog takes around its own PING write, so
     * a command and a ping are never written interleaved. On the server path it may first spend up
     * to about 10 s connecting. A native return of zero or less is turned into an IOException.
     */
    protected synchronized void videoWrite(String command) throws IOException {
        if (mProjection != null) {
            Log.w("Recorder", "videoWrite while using projection");
        } else {
            connectVideoServer();

            int ret = nativeWrite(mVideoWriteFd, command);

            if (ret <= 0) {
                throw new IOException("Error writing to socket (" + ret + ")");
            }
        }
    }

    /**
     * A non-blocking poll that returns null when not connected or when nativeReady reports no data
     * waiting. Every caller loops on it with 100 ms sleeps.
     */
    protected synchronized String videoRead() throws IOException {
        String readValue = null;
        if (mVideoReadFd != -1 && nativeReady(mVideoReadFd)) {
            readValue = nativeRead(mVideoReadFd);
        }
        return readValue;
    }

    // command arguments must not contain line breaks, which end a command
    private static String singleLine(String value) throws IOException {
        // Protocol commands end at a newline, so an argument holding \n or \r would split into a
        // second command and is refused with an IOException. A null value passes through
        // unchanged.
        if (value != null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)) {
            throw new IOException("Line break in command argument");
        }
        return value;
    }

    protected void writeCaptureOption(String option, String value) {
        try {
            // Sends a line of the form SET option value. Any failure, including a refused line
            // break, clears the recording flags and reports a fatal status.
            videoWrite("SET " + singleLine(option) + " " + singleLine(value) + "\n");
        } catch (IOException e) {
            Log.w("Recorder", "writeCaptureOption: IOException: " + e);
            mRecording = false;
            mCounting = false;
            updateStatus("Error", "Unable to set video server options", true);
        }
    }

    /**
     * Replies to the sender's Messenger with BUSY and VERSION. The version stays 0 when the
     * Watchdog is mid-cycle, when there is no reply, or when the reply is not an integer. The
     * query is skipped while busy because the Watchdog reads replies from the same descriptor.
     */
    protected void getVersion(Intent intent) {
        if (mProjection != null) {
            Log.w("Recorder", "ERROR: getVersion while using projection!");
        } else {
            int version = 0;
            boolean busy = mWatchdog.isRunning();
            if (busy == false) {
                try {
                    videoWrite("VERSION\n");
                    String response = null;
                    int count = 0;
                    // Polls at most 50 times with 100 ms sleeps, so it waits about 5 s for a
                    // reply.
                    while (response == null && count < 50) {
                        response = videoRead();
                        count++;
                        if (response == null) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Log.w("Recorder", "getVersion: version: " + response + " (count: " + count + ")");
                    if (response != null) {
                        try {
                            // The reply is trimmed before parsing, so " 3\n" yields version 3. A
                            // NumberFormatException leaves the version at 0.
                            version = Integer.parseInt(response.trim());
                        } catch (NumberFormatException e) {
                            // ignore
                        }
                    }
                } catch (IOException e) {
                    Log.w("Recorder", "getVersion: IOException: " + e);
                    // continue
                }
            }
            if (busy) {
                Log.w("Recorder", "Can't check version: busy");
            }
            // No reply is sent when the intent has no extras. The Messenger is read from
            // EXTRA_MESSENGER, and a RemoteException is logged and dropped.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Messenger messenger = (Messenger) extras.get(EXTRA_MESSENGER);
                Message msg = Message.obtain();
                msg.getData().putBoolean("BUSY", busy);
                msg.getData().putInt("VERSION", version);
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    Log.w("Recorder", "version: exception sending message", e);
                    // ignore
                }
            }
        }
    }

    // called in command thread
    protected void runTest(Intent intent) {
        // Running off the command thread is only logged with a stack trace; the test proceeds
        // anyway.
        if (Thread.currentThread() != mCommandThread) {
            Log.w("Recorder", "ERROR: runTest: not command thread");
            new IOException().printStackTrace();
        }

        if (mProjection != null) {
            Log.w("Recorder", "runTest while using projection");
        } else {
            String test = intent.getStringExtra(EXTRA_TEST);
            Log.w("Recorder", "runTest: " + test);
            boolean busy = mWatchdog.isRunning();
            // While the Watchdog is mid-cycle, the test is not run, and the reply carries only the
            // test name and BUSY.
            if (busy) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Messenger messenger = (Messenger) extras.get(EXTRA_MESSENGER);
                    Message msg = Message.obtain();
                    msg.getData().putString("TEST", test);
                    msg.getData().putBoolean("BUSY", busy);
                    try {
                        messenger.send(msg);
                    } catch (RemoteException e) {
                        Log.w("Recorder", "runTest: exception sending message", e);
                        // ignore
                    }
                }
            } else {
                connectVideoServer();

                // Brings up the overlay and turns on its border test pattern before sending TEST,
                // then sleeps 100 ms so the pattern can be drawn first.
                startScreenRendering(null);
                mScreenRenderer.setBorderTestPattern(true);

                try {
                    Thread.sleep(100); // give it a chance to update
                } catch (InterruptedException e) {
                    // ignore
                }

                try {
                    videoWrite("TEST " + singleLine(test) + "\n");
                    String response = null;
                    int count = 0;
                    while (response == null && count < 50) {
                        response = videoRead();
                        count++;
                        if (response == null) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            response = response.trim();
                        }
                    }
                    Log.w("Recorder", "test response: \"" + response + "\"");
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        Messenger messenger = (Messenger) extras.get(EXTRA_MESSENGER);
                        Message msg = Message.obtain();
                        msg.getData().putString("TEST", test);
                        if (response != null) {
                            // SWAP is true only when the trimmed reply equals "SWAP" exactly. If
                            // no reply arrives within about 5 s, the message carries only the TEST
                            // key.
                            msg.getData().putBoolean("SWAP", response.equals("SWAP"));
                            msg.getData().putString("RESPONSE", response);
                        }
                        try {
                            messenger.send(msg);
                        } catch (RemoteException e) {
                            Log.w("Recorder", "runTest: exception sending message", e);
                            // ignore
                        }
                    }
                } catch (IOException e) {
                    Log.w("Recorder", "runTest: IOException: " + e);
                    // continue
                }

                // Cleanup runs whatever the test outcome, because IOExceptions are caught above:
                // the pattern is turned off, the overlay is torn down, and the connection is
                // closed.
                mScreenRenderer.setBorderTestPattern(false);
                doStopRender(intent);

                disconnectVideoServer();
            }
        }
    }

    @SuppressLint("SdCardPath")
    protected void scanDirs(Intent intent) {
        // Tries candidate mount points in order: $EXTERNAL_STORAGE, each entry of
        // $SECONDARY_STORAGE, then a fixed list of paths. The first one whose Recordable
        // subdirectory exists or can be made, and which the server answers with OK to PROBE, wins.
        // The result goes to mDir and is sent back as DIR.
        if (mProjection == null) {
            connectVideoServer();
            String dir = null;
            String response;
            ArrayList<String> dirs = new ArrayList<String>();

            /*
             * check each possible mount point to see if we can write to it
             */
            String ext = System.getenv("EXTERNAL_STORAGE");
            if (ext != null) {
                dirs.add(ext);
            }
            String sec = System.getenv("SECONDARY_STORAGE");
            if (sec != null) {
                // A colon-separated value such as "/a:/b" adds "/a" and then "/b" as separate
                // candidates.
                for (String p : sec.split(":")) {
                    dirs.add(p);
                }
            }

            dirs.add("/sdcard");
            dirs.add("/storage/extSdCard");
            dirs.add("/mnt/ext_card");
            dirs.add("/mnt/extSdCard");
            dirs.add("/mnt/sdcard2/");
            dirs.add("/mnt/sdcard/external_sd/");
            dirs.add("/mnt/sdcard/external_sdcard");
            dirs.add("/Removable/SD/OMN/");
            dirs.add("/sdcard1");
            dirs.add("/sdcard/external_sd");
            dirs.add("/data/local/tmp");

            for (String d: dirs) {
                int count;

                if (new File(d).exists() == false) {
                    Log.w("Recorder", "scanDir: does not exist: " + d);
                    continue;
                }

                String r = d + "/Recordable";
                Log.w("Recorder", "scanDir: testing path: " + r);

                File mkdir = new File(r);
                // The result of mkdir is ignored. The existence check that follows covers both a
                // directory that already existed and one just created.
                mkdir.mkdir();
                if (new File(r).exists() == false) {
                    Log.w("Recorder", "scanDir: Recordable directory does not exist");
                    continue;
                }

                try {
                    // The server decides whether the Recordable path is usable. Only a reply
                    // beginning with "OK" within about 5 s accepts the mount point.
                    videoWrite("PROBE " + r + "\n");
                    response = null;
                    count = 0;
                    while (response == null && count < 50) {
                        response = videoRead();
                        count++;
                        if (response == null) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Log.w("Recorder", "scanDir: response: " + response);
                    if (response != null && response.startsWith("OK")) {
                        dir = d;
                        break;
                    }
                } catch (IOException e) {
                    Log.w("Recorder", "scanDir: IOException: " + e);
                    // ignore
                }
            }

            // On success the Recordable suffix is appended. Otherwise the output of df is logged
            // line by line to help diagnose storage layout, and mDir keeps its previous value.
            if (dir != null) {
                dir = dir + "/Recordable";
            } else {
                try {
                    Process process = Runtime.getRuntime().exec("df");
                    BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;

                    while ((line = input.readLine()) != null) {
                        Log.w("Recorder", line);
                    }

                    input.close();
                    process.waitFor();
                } catch (IOException e) {
                    Log.w("Recorder", "IOException running df");
                } catch (InterruptedException e) {
                    Log.w("Recorder", "InterruptedException running df");
                }
            }

            // mDir is set to the chosen path even if mkdirs still has not produced it after a 200
            // ms wait; that case is only logged.
            if (dir != null) {
                File mkdir = new File(dir);
                mkdir.mkdirs();
                if (mkdir.exists()) {
                    mDir = dir; // success
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // ignore
                    }

                    mDir = dir;

                    if (mkdir.exists() == false) {
                        Log.w("Recorder", "scanDir: can't create directory (IGNORED!!!)");
                    }
                }
            }

            // The DIR reply holds mDir, which is the previous value, or null, when no candidate
            // was accepted.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Messenger messenger = (Messenger) extras.get(EXTRA_MESSENGER);
                Message msg = Message.obtain();
                msg.getData().putString("DIR", mDir);
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    Log.w("Recorder", "scanDir: exception sending message", e);
                    // ignore
                }
            }
        } else {
            Log.w("Recorder", "ERROR: scanDirs while using projection");
        }
    }

    /**
     * The helper and its monitor start only once. Repeated calls only rebroadcast status. The
     * monitor thread reads the helper's output streams set up by startAudioServer.
     */
    protected void startListen() {
        if (mAudioMonitor == null) {
            startAudioServer();
            mAudioMonitor = new AudioMonitor();
            Thread thread = new Thread(mAudioMonitor);
            thread.start();
        }
        broadcastStatus();
    }

    protected void startPaintServ() {
        Log.w("Recorder", "Starting paint server on port " + getResources().getInteger(R.integer.painter_port));

        // The gesture renderer is created once and registered with the event reader before the
        // paint server is given it. This requires mEventReader to have been started in onCreate.
        if (mPaintRenderer == null) {
            mPaintRenderer = new GestureRenderer(this, mEventReader);
            mEventReader.addListener(mPaintRenderer);
        }

        if (mPaintServ == null) {
            mPaintServ = new PaintServ(mPaintRenderer, getResources().getInteger(R.integer.painter_port));
            Thread paintThread = new Thread(mPaintServ);
            paintThread.start();
        }
        broadcastStatus();
    }

    protected void stopListen() {
        stopAudioServer();
        broadcastStatus();
    }

    protected void setFilename(Intent intent) {
        // Falls back to the default path when the intent carries no filename extra.
        mFilename = intent.getStringExtra(EXTRA_FILENAME);
        Log.w("Recorder", "Got filename: " + mFilename);
        if (mFilename == null) {
            mFilename = getFilename();
        }
    }

    protected void startCountdown(Intent intent) {
        // Only sets the flag and broadcasts it. Countdown numbers are drawn through setCount.
        mCounting = true;
        broadcastStatus();
    }

    protected boolean startRecord(Intent intent) {
        Log.w("Recorder", "startRecord");

        mFailed = false;

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Records the starting rotation, which configChanged compares against to detect
        // orientation changes during the recording.
        mRotation = display.getRotation();
        mStopOnOrient = false;
        mPauseOnOrient = intent.getBooleanExtra(EXTRA_PAUSE_ORIENT, false);
        mStopOnScreen = intent.getBooleanExtra(EXTRA_STOP_SCREEN, false);

        if (mProjection != null) {
            mProjection.startRecord(intent);
        } else {
            connectVideoServer();

            try {
                // On the server path, the output filename sent as a bare line starts capture, so
                // setFilename must have run first. A write failure reports a fatal status and
                // stops the service.
                videoWrite(singleLine(mFilename) + "\n");
            } catch (IOException e) {
                updateStatus("Error starting capture", getString(R.string.status_video_error), true);
                stopSelf();
                return false;
            }

            // start watchdog after we complete commands which would block it; a stop from here on
            // finishes it, even before its first ping
            mWatchdog.mDone = false;
            // Each recording starts a new thread on the same Watchdog object. Its first ping comes
            // after a one-second delay.
            Thread watchdog = new Thread(mWatchdog);
            watchdog.start();
        }
        // These flags are set on both the projection and the server path. The status ticker then
        // broadcasts them every second until a stop or abort.
        mRecording = true;
        mCounting = false;
        mComplete = false;
        mStopping = false;
        updateStatus("Recording to: " + mFilename, "", false);
        startStatusTicker();
        return true;
    }

    protected boolean stopRecord() {
        if (mProjection != null) {
            mProjection.stopRecord();
        } else {
            // mStopping is set first so AudioMonitor does not report the helper's exit as an
            // error. The Watchdog is finished before STOP, which blocks until any ping cycle ends,
            // so its pings and reads cannot mix with STOP and the final ping.
            mStopping = true;
            mWatchdog.finish();

            Log.w("Recorder", "stopRecord");
            try {
                videoWrite("STOP\n");
            } catch (IOException e) {
                updateStatus("Error stopping capture", getString(R.string.status_video_error), true);
                stopSelf();
                return false;
            }
            mRecording = false;

            mPaused = false;

            updateStatus("Finished recording", "", false);

            // Waits up to 5 s for the server to answer a ping after STOP. A failure is reported as
            // fatal, but the recording is still marked complete and the method returns true.
            if (pingServer(5000) == false) {
                updateStatus("Error completing capture", getString(R.string.status_video_error), true);
            }

            mComplete = true;
            updateStatus("Completed recording", "", false);

            // The audio helper is stopped only after the video server has confirmed the stop.
            stopAudioServer();

            disconnectVideoServer();
        }
        stopStatusTicker();
        return true;
    }

    /**
     * The paused flag changes only after the PAUSE write succeeds. A failed write reports a fatal
     * status and stops the service.
     */
    protected boolean pauseRecord() {
        if (mProjection != null) {
            mProjection.pauseRecord();
        } else {
            try {
                videoWrite("PAUSE\n");
            } catch (IOException e) {
                updateStatus("Error pausing capture", getString(R.string.status_video_error), true);
                stopSelf();
                return false;
            }
        }
        mPaused = true;
        updateStatus("Paused recording", "", false);
        return true;
    }

    protected boolean continueRecord() {
        if (mProjection != null) {
            mProjection.resumeRecord();
        } else {
            try {
                videoWrite("CONT\n");
            } catch (IOException e) {
                updateStatus("Error continuing capture", getString(R.string.status_video_error), true);
                stopSelf();
                return false;
            }
        }

        mPaused = false;

        updateStatus("Continuing recording", "", false);
        return true;
    }

    protected boolean pingServer() {
        return pingServer(1500);
    }

    /**
     * Writes PING and then polls every 100 ms until a line arrives or the timeout runs out; with
     * the default 1500 ms that is at most 15 polls. A reply not starting with "ping" gives false.
     * A failed write is fatal and stops the service.
     */
    protected boolean pingServer(int timeout) {
        boolean result = true;
        String s = null;
        int time = 0;
        try {
            videoWrite("PING\n");
        } catch (IOException e) {
            updateStatus("Error", getString(R.string.status_video_error), true);
            stopSelf();
            return false;
        }

        while (time < timeout) {
            try {
                s = videoRead();
            } catch (IOException e) {
                Log.w("Recorder", "pingServer: IOException on read");
                result = false;
                break;
            }
            if (s == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // continue
                }
                time += 100;
            } else {
                if (s.startsWith("ping") == false) {
                    Log.w("Recorder", "pingServer: unexpected output: " + s);
                    result = false;
                }
                break;
            }
        }
        // After a reply arrives, time is always below the timeout, so this fires only when polling
        // ran out. A timeout of 0 skips the loop and returns false.
        if (time >= timeout) {
            Log.w("Recorder", "pingServer: timed out");
            result = false;
        }
        return result;
    }

    /**
     * Only sends BENCH. No reply is read here, so any output stays queued for the next reader.
     */
    protected boolean runBenchmark() {
        connectVideoServer();

        try {
            videoWrite("BENCH\n");
        } catch (IOException e) {
            updateStatus("Capture Error", getString(R.string.status_video_error), true);
            stopSelf();
            return false;
        }

        return true;
    }

    /**
     * Stops a live recording only when there is something to stop: a connected server or a
     * projection. Teardown then proceeds regardless: disconnect, the audio helper, touch display
     * and the ticker, and finally the service itself.
     */
    protected boolean abortRecord() {
        mCounting = false;
        if (mRecording && (mVideoReadFd != -1 || mProjection != null)) {
            stopRecord();
        }
        disconnectVideoServer();
        stopAudioServer();
        broadcastStatus();
        if (mShowTouches) {
            setShowTouches(false);
            mShowTouches = false;
        }
        // The failure flag is cleared only after the broadcast above, so that broadcast still
        // reports an earlier fatal error.
        mFailed = false;

        stopStatusTicker();

        stopSelf();

        return true;
    }

    /**
     * The overlay is created lazily. setup posts the window add to the main thread, so the overlay
     * may not be on screen yet when this returns.
     */
    protected void setupScreenRenderer() {
        if (mScreenRenderer == null) {
            Log.w("Recorder", "setupScreenRenderer");
            mScreenRenderer = new ScreenRenderer(this);
            mScreenRenderer.setup();
        }
    }

    protected void setupGestureColour(Intent intent) {
        // The colour index picks a primary: 0 is blue, 1 is red, 2 is green, and any other value
        // leaves black. A colour string, when present, overrides the index.
        int colour = intent.getIntExtra(EXTRA_COLOUR_INDEX, 0);
        mColourRed = mColourGreen = mColourBlue = 0;
        if (colour == 0) {
            mColourBlue = 255;
        } else if (colour == 1) {
            mColourRed = 255;
        } else if (colour == 2) {
            mColourGreen = 255;
        }

        String s = intent.getStringExtra(EXTRA_COLOUR_STRING);
        // A seven-character string such as "#FF8000" gives red 255, green 128 and blue 0; the
        // first character is skipped without being checked. A nine-character string "#AARRGGBB"
        // also sets alpha. Other lengths leave the index colour and the previous alpha in place.
        if (s != null && s.length() == 7) {
            mColourRed = Integer.parseInt(s.subSequence(1, 3).toString(), 16);
            mColourGreen = Integer.parseInt(s.subSequence(3, 5).toString(), 16);
            mColourBlue = Integer.parseInt(s.subSequence(5, 7).toString(), 16);
        } else if (s != null && s.length() == 9) {
            mColourAlpha = Integer.parseInt(s.subSequence(1, 3).toString(), 16);
            mColourRed = Integer.parseInt(s.subSequence(3, 5).toString(), 16);
            mColourGreen = Integer.parseInt(s.subSequence(5, 7).toString(), 16);
            mColourBlue = Integer.parseInt(s.subSequence(7, 9).toString(), 16);
        }
        // The new colour and settings are pushed to each renderer that currently exists, the
        // paint-server one and the overlay one.
        if (mPaintRenderer != null) {
            updateRenderer(intent, mPaintRenderer);
        }
        if (mScreenRenderer != null && mScreenRenderer.getRenderer() != null) {
            updateRenderer(intent, mScreenRenderer.getRenderer());
        }
    }

    /**
     * update renderer with parameters from intent
     */
    void updateRenderer(Intent intent, GestureRenderer renderer) {
        // The colour is always applied. Every other setting changes only when its extra is
        // present, so omitted extras keep the renderer's current values.
        renderer.setColour(mColourAlpha, mColourRed, mColourGreen, mColourBlue);
        if (intent.hasExtra(EXTRA_GESTURE_MAX_ALPHA)) {
            renderer.setGestureMaxAlpha(intent.getIntExtra(EXTRA_GESTURE_MAX_ALPHA, 0));
        }
        if (intent.hasExtra(EXTRA_GESTURE_MOVE_STROKE_WIDTH)) {
            renderer.setGestureMoveStrokeWidth(intent.getIntExtra(EXTRA_GESTURE_MOVE_STROKE_WIDTH, 0));
        }
        if (intent.hasExtra(EXTRA_GESTURE_MOVE_JOINT_RADIUS)) {
            renderer.setGestureMoveJointRadius(intent.getIntExtra(EXTRA_GESTURE_MOVE_JOINT_RADIUS, 0));
        }
        if (intent.hasExtra(EXTRA_GESTURE_TOUCH_DOWN_STROKE_WIDTH)) {
            renderer.setGestureTouchDownStrokeWidth(intent.getIntExtra(EXTRA_GESTURE_TOUCH_DOWN_STROKE_WIDTH, 0));
        }
        if (intent.hasExtra(EXTRA_GESTURE_TOUCH_UP_STROKE_WIDTH)) {
            renderer.setGestureTouchUpStrokeWidth(intent.getIntExtra(EXTRA_GESTURE_TOUCH_UP_STROKE_WIDTH, 0));
        }
        if (intent.hasExtra(EXTRA_GESTURE_TOUCH_DOWN_BASE_RADIUS)) {
            renderer.setGestureTouchDownBaseRadius(intent.getIntExtra(EXTRA_GESTURE_TOUCH_DOWN_BASE_RADIUS, 0));
        }
        if (intent.hasExtra(EXTRA_GESTURE_TOUCH_UP_BASE_RADIUS)) {
            renderer.setGestureTouchUpBaseRadius(intent.getIntExtra(EXTRA_GESTURE_TOUCH_UP_BASE_RADIUS, 0));
        }
        if (intent.hasExtra(EXTRA_GESTURE_TOUCH_DOWN_EXPAND_RADIUS)) {
            renderer.setGestureTouchDownExpandRadius(intent.getIntExtra(EXTRA_GESTURE_TOUCH_DOWN_EXPAND_RADIUS, 0));
        }
        if (intent.hasExtra(EXTRA_GESTURE_TOUCH_UP_EXPAND_RADIUS)) {
            renderer.setGestureTouchUpExpandRadius(intent.getIntExtra(EXTRA_GESTURE_TOUCH_UP_EXPAND_RADIUS, 0));
        }
        if (intent.hasExtra(EXTRA_GESTURE_FADE_MS)) {
            renderer.setGestureFadeMs(intent.getIntExtra(EXTRA_GESTURE_FADE_MS, 0));
        }
        if (intent.hasExtra(EXTRA_GESTURE_TOP_STRIP_HEIGHT)) {
            renderer.setGestureTopStripHeight(intent.getIntExtra(EXTRA_GESTURE_TOP_STRIP_HEIGHT, 0));
        }
        if (intent.hasExtra(EXTRA_GESTURE_TOUCH_DOWN_FILL)) {
            renderer.setGestureTouchDownFill(intent.getBooleanExtra(EXTRA_GESTURE_TOUCH_DOWN_FILL, false));
        }
        if (intent.hasExtra(EXTRA_GESTURE_TOUCH_UP_FILL)) {
            renderer.setGestureTouchUpFill(intent.getBooleanExtra(EXTRA_GESTURE_TOUCH_UP_FILL, false));
        }
        if (intent.hasExtra(EXTRA_GESTURE_TOUCH_FADE)) {
            renderer.setGestureTouchFade(intent.getBooleanExtra(EXTRA_GESTURE_TOUCH_FADE, false));
        }
        if (intent.hasExtra(EXTRA_GESTURE_DENSITY_SCALE)) {
            renderer.setGestureDensityScale(intent.getBooleanExtra(EXTRA_GESTURE_DENSITY_SCALE, false));
        }
    }

    /**
     * Capture rendering runs through the paint server fed by the event reader, not through the
     * on-screen overlay.
     */
    protected void startCaptureRendering(Intent intent) {
        Log.w("Recorder", "startCaptureRendering");
        setupGestureColour(intent);
        startPaintServ();
    }

    /**
     * A null intent only ensures the overlay exists. mRenderingGestures prevents registering the
     * overlay renderer with the event reader twice.
     */
    protected void startScreenRendering(Intent intent) {
        setupScreenRenderer();

        if (intent != null) {
            if (intent.getBooleanExtra(EXTRA_SHOW_TOUCHES, false)) {
                mShowTouches = true;
                setShowTouches(true);
            }
            setupGestureColour(intent);
            if (intent.getBooleanExtra(EXTRA_SHOW_GESTURES, false) && !mRenderingGestures) {
                if (mEventReader != null) {
                    mEventReader.addListener(mScreenRenderer.getRenderer());
                }
                mRenderingGestures = true;
            }
        }
    }

    protected void startTestRendering(Intent intent) {
        setupScreenRenderer();
        startScreenRendering(null);
        mScreenRenderer.setScreenTestPattern(true);
    }

    /**
     * Undoes only the touch and gesture settings. The overlay window stays up until doStopRender
     * quits it.
     */
    protected void stopScreenRendering(Intent intent) {
        if (mShowTouches) {
            mShowTouches = false;
            setShowTouches(false);
        }
        if (mRenderingGestures) {
            mRenderingGestures = false;
            if (mEventReader != null) {
                mEventReader.removeListener(mScreenRenderer.getRenderer());
            }
        }
    }

    /**
     * Ensures the overlay exists and hands the countdown number to its renderer for drawing.
     */
    protected void setCount(int count) {
        setupScreenRenderer();
        startScreenRendering(null);
        mScreenRenderer.setCount(count);
    }

    protected void showOverlay(Bitmap overlay) {
        setupScreenRenderer();
        mScreenRenderer.setOverlay(overlay);
    }

    protected void hideOverlay() {
        setupScreenRenderer();
        mScreenRenderer.setOverlay(null);
    }

    /**
     * Writes the system show_touches setting, 1 or 0, only on JELLY_BEAN and later. Earlier
     * versions are left unchanged.
     */
    protected void setShowTouches(boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Settings.System.putInt(getContentResolver(), "show_touches", show ? 1 : 0);
        }
    }

    /**
     * quit only posts the window removal to the main thread, while the field is cleared at once,
     * so a later setupScreenRenderer builds a fresh overlay.
     */
    protected boolean doStopRender(Intent intent) {
        stopScreenRendering(intent);
        if (mScreenRenderer != null) {
            mScreenRenderer.quit();
        }
        mScreenRenderer = null;
        return true;
    }

    /**
     * Polls the helper's stdout and stderr without blocking, using ready(), with 50 ms sleeps
     * between rounds. It runs until quit is flagged, the helper exits or an exception occurs.
     */
    class AudioMonitor implements Runnable {
        private char[] mLevelBuffer = new char[256];
        private char[] mErrorBuffer = new char[256];
        private int mLevelIndex;
        private int mErrorIndex;
        boolean mQuit;

        public void quit() {
            mQuit = true;
        }

        public void run() {
            char c;

            Log.w("Recorder", "AudioMonitor started");

            if (mAudioReader != null) {
                try {
                    while (true) {
                        if (mQuit)
                            break;
                        // mAudioReader is re-read on every pass because stopAudioServer can null
                        // it from another thread.
                        InputStreamReader reader = mAudioReader;
                        while (reader != null && reader.ready()) {
                            c = (char) reader.read();
                            // Only digits and '.' are kept. For example, "0.42\r\n" becomes "0.42"
                            // and is broadcast as 0.42, while a value such as 1.7 is clamped to
                            // 1.0.
                            if ((c >= '0' && c <= '9') || c == '.') {
                                mLevelBuffer[mLevelIndex++] = c;
                            }

                            // only the digits of this line are parsed; an empty line (as
                            // between \r and \n) has none
                            if ((c == '\n' || c == '\r') && mLevelIndex > 0) {
                                // The terminator is never part of the parsed string, which uses
                                // mLevelIndex as its length. The reset after 256 kept characters
                                // keeps this write inside the array.
                                mLevelBuffer[mLevelIndex] = '\0';
                                float level = Float.parseFloat(new String(mLevelBuffer, 0, mLevelIndex));
                                if (level > 1.0f) level = 1.0f;
                                if (level < 0.0f) level = 0.0f;
                                mPeakIntent.putExtra(EXTRA_PEAK, level);
                                mPeakIntent.putExtra(EXTRA_RECORDING, mRecording);
                                mPeakIntent.putExtra(EXTRA_COUNTING, mCounting);
                                sendBroadcast(mPeakIntent);
                                // Sleeping 200 ms after each broadcast limits peak updates to
                                // about five per second. Faster output waits in the pipe.
                                Thread.sleep(200);

                                mLevelIndex = 0;
                            }
                            if (mLevelIndex >= mLevelBuffer.length) {
                                Log.w("Recorder", "Junk output from audio helper");
                                mLevelIndex = 0;
                            }
                        }

                        reader = mAudioErrors;
                        while (reader != null && reader.ready()) {
                            c = (char) reader.read();
                            // Error text is collected until \r, \n or a full buffer, and the
                            // terminating character is left out of the logged text. Lines starting
                            // with the linker warning prefix are ignored; anything else is
                            // reported as fatal.
                            mErrorBuffer[mErrorIndex] = c;
                            if (c == '\n' || c == '\r' || mErrorIndex == mErrorBuffer.length - 1) {
                                String err = new String(mErrorBuffer, 0, mErrorIndex);
                                if (!err.startsWith("WARNING: linker:")) {
                                    Log.w("Recorder", "Audio Error: " + err);
                                    updateStatus("Audio Error", "Please try again or restart device", true);
                                }
                                mErrorIndex = 0;
                            } else {
                                mErrorIndex++;
                            }
                        }

                        try {
                            // exitValue throws IllegalThreadStateException while the process runs,
                            // so returning normally means it exited. That exit is reported as
                            // fatal unless a stop or quit is under way. A null process also ends
                            // the loop, silently.
                            if (mAudioServ != null) {
                                mAudioServ.exitValue();
                                if (!mStopping && !mQuit) {
                                    updateStatus("Audio Error", "Unable to record audio.", true);
                                }
                            }
                            break; // terminated if exitValue succeeded
                        } catch (IllegalThreadStateException e) {
                            // still running, so continue
                        }
                        Thread.sleep(50);
                    }
                } catch (Exception e) {
                    updateStatus("Error from audio server", e.toString(), true);
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * shows taps, gestures, etc.
     */
    public class ScreenRenderer extends ViewGroup {
        /**
         * Assigned in setup's posted runnable, and used by onDraw, quit and the visibility check.
         */
        private WindowManager mWindowManager;
        private GestureRenderer mRenderer;
        private PaintTicker mPaintTicker;
        private Point mSize = new Point();
        private int[] mPosition = new int[2];
        private Timer mTimer = new Timer();
        private boolean mHidden;
        private boolean mQuit;

        /**
         * Runs every 2 s on the overlay's own timer thread, below LOLLIPOP only. It removes the
         * overlay while the top task belongs to a fixed set of packages and re-adds it once
         * another app is on top.
         */
        private TimerTask mCheck = new TimerTask() {
            @Override
            public void run() {
                boolean blocked = false;
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
                if (cn.getPackageName().equals("com.android.packageinstaller") || cn.getPackageName().equals("com.amazon.cloud9") || cn.getPackageName().equals("com.android.vpndialogs") || cn.getPackageName().equals("com.google.android.googlequicksearchbox")) {
                    blocked = true;
                }
                if (blocked && !mHidden) {
                    mWindowManager.removeView(ScreenRenderer.this);
                    Log.w("Recorder", "Hiding screen rendering");
                    mHidden = true;
                } else if (!blocked && mHidden) {
                    // Re-adding goes through setup on the main thread. Because mHidden is still
                    // true at that point, setup does not schedule this task a second time, which a
                    // TimerTask does not allow.
                    mServiceHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setup();
                        }
                    });
                }
            }
        };

        /**
         * The renderer is bound to the service's current event reader. PaintTicker is set as its
         * listener so the renderer can request repaints.
         */
        public ScreenRenderer(Context context) {
            super(context);

            mRenderer = new GestureRenderer(RecordService.this, mEventReader);
            mPaintTicker = new PaintTicker();
            mRenderer.setListener(mPaintTicker);

            // A ViewGroup skips onDraw by default; this turns drawing back on so the renderer's
            // output appears.
            setWillNotDraw(false);
        }

        GestureRenderer getRenderer() {
            return mRenderer;
        }

        void setup() {
            mServiceHandler.post(new Runnable() {
                public void run() {
                    // A full-screen translucent system overlay that is neither focusable nor touch
                    // modal, so input goes to the windows beneath it.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams
                            (WindowManager.LayoutParams.MATCH_PARENT,
                                    WindowManager.LayoutParams.MATCH_PARENT,
                                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                    PixelFormat.TRANSLUCENT);

                    params.gravity = Gravity.TOP;
                    params.setTitle("Recorder Render Overlay");

                    mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    mWindowManager.addView(ScreenRenderer.this, params);

                    // The check task is scheduled only on the first setup, never on a re-add after
                    // hiding.
                    if (!mHidden && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        mTimer.scheduleAtFixedRate(mCheck, 0, 2000);
                    }

                    mHidden = false;
                }
            });
        }

        /**
         * All teardown is posted to the main thread: detaching from the event reader, removing the
         * window unless hidden, stopping repaints and cancelling the check timer.
         */
        public void quit() {
            mServiceHandler.post(new Runnable() {
                public void run() {
                    if (mEventReader != null)  mEventReader.removeListener(mRenderer);

                    if (!mHidden) {
                        mWindowManager.removeView(ScreenRenderer.this);
                    }

                    mPaintTicker.quit();

                    mTimer.cancel();
                }
            });
        }

        @SuppressLint("NewApi")
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Uses the real display size on JELLY_BEAN_MR1 and later, and the older width and
            // height otherwise. Both are passed with the rotation and the overlay's screen
            // position, so drawing lines up with the physical screen.
            Display d = mWindowManager.getDefaultDisplay();
            int r = d.getRotation();
            int w = d.getWidth();
            int h = d.getHeight();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                d.getRealSize(mSize);
                w = mSize.x;
                h = mSize.y;
            }

            getLocationOnScreen(mPosition);
            // The colour is reapplied from the service fields every frame, so setupGestureColour
            // changes show on the next draw.
            mRenderer.setColour(mColourAlpha, mColourRed, mColourGreen, mColourBlue);
            mRenderer.render(canvas, r, mPosition[0], mPosition[1], w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Every layout pass requests a redraw.
            postInvalidate();
        }

        public void setTopStrip(int h) {
            mRenderer.setTopStrip(h);
        }

        public void setCount(int count) {
            mRenderer.setCount(count);
        }

        public void setOverlay(Bitmap overlay) {
            mRenderer.setOverlay(overlay);
        }

        public void setBorderTestPattern(boolean pattern) {
            mRenderer.setBorderTestPattern(pattern);
        }

        public void setScreenTestPattern(boolean pattern) {
            mRenderer.setScreenTestPattern(pattern);
        }

        /**
         * When the renderer signals that it needs painting, this posts itself to the main thread.
         * It then invalidates and re-posts every 33 ms, about 30 frames per second, until the
         * renderer stops needing paint or the overlay quits.
         */
        class PaintTicker implements Runnable, GestureRenderer.GestureRendererListener {

            public void quit() {
                mQuit = true;
            }

            public void run() {
                if (mRenderer.needsPaint() && !mQuit) {
                    postInvalidate();
                    mServiceHandler.postDelayed(this, 33);
                }
            }

            @Override
            public void notifyNeedsPaint() {
                mServiceHandler.post(this);
            }
        }
    }

    /**
     * Runs on the status Timer's thread every second and delegates to the broadcastStatus hook.
     */
    private class StatusTicker extends TimerTask {
        @SuppressLint("DefaultLocale")
        @Override
        public void run() {
            RecordService.this.broadcastStatus();
        }
    }

    /**
     * Make sure the video server is still alive.
     */
    private class Watchdog implements Runnable {
        /**
         * mDone is set by finish and cleared by startRecord. mRunning is true while a ping cycle
         * is in progress, which is what finish waits on and what getVersion and runTest report as
         * busy.
         */
        private volatile boolean mDone;
        private volatile boolean mRunning;

        public void run() {
            Log.w("Recorder", "Watchdog: started");

            try {
                // The first ping comes one second after the thread starts.
                Thread.sleep(1000); // wait a bit before we start
            } catch (InterruptedException e) {
                // ignore
            }

            mRunning = true;

            while (true) {
                // The loop also ends quietly once the connection is dropped, since
                // disconnectVideoServer resets the write descriptor to -1.
                if (mDone || mVideoWriteFd == -1) {
                    Log.w("Recorder", "Watchdog: finished");
                    mRunning = false;
                    return;
                }

                boolean fatal = false;

                synchronized (RecordService.this) {
                    // Writes directly under the service lock rather than through videoWrite, which
                    // would call connectVideoServer, and that expects the command thread. "PING\n"
                    // is five characters, so any shorter write counts as fatal.
                    if (nativeWrite(mVideoWriteFd, "PING\n") < 5) {
                        fatal = true;
                    }
                }
                int count = 0;
                String s = null;
                try {
                    // Polls up to 50 times with 100 ms sleeps, about 5 s, and stops early once
                    // finish sets mDone.
                    for (count = 0; count < 50 && !mDone; count++) {
                        s = videoRead();
                        if (s == null) {
                            Thread.sleep(100);
                        } else {
                            /*
                             * output should be ping; anything else is drained
                             * and treated as fatal
                             */
                            if (s.startsWith("ping") == false) {
                                do {
                                    Log.w("Recorder", "Watchdog: unexpected output: " + s);
                                    s = videoRead();
                                } while (s != null);
                                fatal = true;
                            }
                            break;
                        }
                    }
                } catch (IOException e) {
                    Log.w("Recorder", "Watchdog: IOException on read");
                    fatal = true;
                } catch (InterruptedException e) {
                    // ignore
                }

                // count reaches 50 only when every poll returned nothing, because a reply breaks
                // out earlier.
                if (count >= 50) {
                    Log.w("Recorder", "Watchdog: timed out");
                    fatal = true;
                }

                // mRunning is cleared between cycles so finish can return during the one-second
                // sleep.
                mRunning = false;

                // Failures seen after finish was called are ignored. Only an unfinished watchdog
                // leaves the loop to report an error.
                if (fatal && !mDone) {
                    break;
                }

                try {
                    if (!mDone) {
                        Thread.sleep(1000); // ping every second
                    }
                } catch (InterruptedException e) {
                    // ignore
                }
                // Set again before the loop re-checks mDone. If finish already returned, the check
                // sees mDone, clears the flag and exits.
                mRunning = true;

            }

            // Reached only on a fatal ping failure. The status is posted to the main thread, where
            // updateStatus posts its own fatal handling.
            mServiceHandler.post(new Runnable() {
                public void run() {
                    updateStatus("Error", getString(R.string.status_video_error), true);
                }
            });
        }

        public boolean isRunning() {
            return mRunning;
        }

        /**
         * Blocks the caller until any ping cycle in progress ends, which can take about 5 s of
         * reads.
         */
        public void finish() {
            mDone = true;
            while (mRunning) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // continue
                }
            }
        }
    }

    /**
     * Runs the helper once with -b as a test from the app's files directory. Exit codes 0 and 1
     * are accepted as is, while any other code, such as 127, repeats the test from
     * /data/local/tmp. Code 1 is fatal. Any other final code launches the helper with -h from the
     * directory last tried and keeps its stdout and stderr readers.
     */
    private void startAudioServer() {
        if (mAudioServ == null) {
            try {
                String dir = getFilesDir().toString();
                String[] cmd = new String[] {dir + "/" + "audioserv", "-b"};
                Process testProc = Runtime.getRuntime().exec(cmd);
                int code = testProc.waitFor();
                Log.w("Recorder", "audio test exited with: " + code);
                if (code < 0 || code > 1) {
                    dir = "/data/local/tmp/";
                    cmd[0] = dir + "/" + "audioserv";
                    testProc = Runtime.getRuntime().exec(cmd);
                    code = testProc.waitFor();
                    Log.w("Recorder", "second audio test exited with: " + code);
                }
                if (code == 1) {
                    updateStatus("Audio Error", "Please try again or restart device", true);
                } else {
                    mAudioServ = Runtime.getRuntime().exec(dir + "/" + "audioserv" + " -h");
                    mAudioReader = new InputStreamReader(mAudioServ.getInputStream());
                    mAudioErrors = new InputStreamReader(mAudioServ.getErrorStream());
                }
            } catch (Exception e) {
                Log.w("Recorder", "Audio start exception: " + e);
                updateStatus(getString(R.string.status_not_setup), getString(R.string.status_run_setup), true);
            }
        }
    }

    /**
     * Can be called repeatedly: it flags the monitor to quit, kills the helper and drops the
     * readers, and nulls are skipped.
     */
    private void stopAudioServer() {
        if (mAudioMonitor != null) {
            mAudioMonitor.quit();
        }
        mAudioMonitor = null;

        if (mAudioServ != null) {
            mAudioServ.destroy();
        }
        mAudioServ = null;
        mAudioReader = null;
        mAudioErrors = null;
    }

    /**
     * Retries the inner connect every 100 ms for 100 attempts, so at least about 10 s, then
     * reports a fatal timeout. It does nothing when a projection is in use.
     */
    private void connectVideoServer() {
        if (mProjection == null) {
            boolean result = false;
            for (int i = 0; i < 10000; i += 100) {
                result = connectVideoServerInner();
                if (result) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
            if (!result) {
                updateStatus("Video server timed out", null, true);
            }
        }
    }

    private boolean connectVideoServerInner() {
        boolean result = false;

        // The thread check only logs. Callers such as videoWrite can reach this from other
        // threads.
        if (Thread.currentThread() != mCommandThread) {
            Log.w("Recorder", "ERROR: connectVideoServerInner: not command thread!");
            new IOException().printStackTrace();
        }

        String serviceName = getActivationService();
        if (serviceName != null) {
            // The binder is created and bound once and then reused on every call until
            // disconnectVideoServer drops it. A failed bind is reported as fatal at once.
            if (mVideoServerBinder == null) {
                mVideoServerBinder = new VideoServerBinder(getActivationService());

                long start = System.currentTimeMillis();
                if (!mVideoServerBinder.bind(this)) {
                    Log.w("Recorder", "Bind failed after " + (System.currentTimeMillis() - start) + "ms");
                    updateStatus("Unable to start video server", null, true);
                    return result;
                }
            }

            // A bound but not yet ready service returns false, so connectVideoServer retries after
            // 100 ms.
            if (!mVideoServerBinder.isServerReady(this)) {
                return false;
            }

            mVideoReadFd = mVideoServerBinder.getServerReadFd();
            mVideoWriteFd = mVideoServerBinder.getServerWriteFd();
            result = true;
        }

        else {
            try {
                if (mVideoReadFd == -1) {
                    Log.w("Recorder", "Connecting to video server");
                    // Opens a loopback socket to the port from the resources and authenticates
                    // with the key read by readKey.
                    mVideoReadFd = openSocket("127.0.0.1", getResources().getInteger(R.integer.video_port));
                    if (mVideoReadFd != -1) {
                        // mVideoWriteFd is still -1 here, but videoWrite first calls
                        // connectVideoServer. That nested pass sees the open read descriptor,
                        // copies it into mVideoWriteFd and returns, so AUTH and the key go out on
                        // the new socket.
                        videoWrite("AUTH ");
                        videoWrite(mKey + "\n");
                    }
                }
            } catch (IOException e) {
                Log.w("Recorder", "connectVideoServer: IOException");
                updateStatus(getString(R.string.status_not_setup), getString(R.string.status_run_setup), true);
            }

            // On the socket path the single socket serves both directions.
            mVideoWriteFd = mVideoReadFd;

            result = mVideoReadFd != -1;
        }

        return result;
    }

    /**
     * Sends EXIT, then unbinds or closes the socket. Resetting both descriptors to -1 stops the
     * Watchdog and makes the next connect start over.
     */
    private void disconnectVideoServer() {
        if (Thread.currentThread() != mCommandThread) {
            Log.w("Recorder", "ERROR: disconnectVideoServer not command thread!");
            new IOException().printStackTrace();
        }

        if (mVideoReadFd != -1) {
            Log.w("Recorder", "Exiting video server");
            try {
                videoWrite("EXIT\n");
            } catch (IOException e) {
                Log.w("Recorder", "Can't disconnect socket: " + e);
            }

            String serviceName = getActivationService();
            if (serviceName != null) {
                mVideoServerBinder.unbind();
                mVideoServerBinder.finish();
                mVideoServerBinder = null;
            } else {
                closeSocket(mVideoReadFd);
            }
            mVideoWriteFd = -1;
            mVideoReadFd = -1;
        }
    }

    /**
     * Teardown is queued as a quit command so it runs on the command thread after any pending
     * commands. The receiver is unregistered immediately.
     */
    public void onDestroy() {
        Log.w("Recorder", "RenderService: onDestroy");
        mCommandQueue.add(new Intent().setAction(ACTION_QUIT));
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread. Rotation handling and the one-shot screen-off stop both
            // reach the command thread through the queue.
            if (intent.getAction().equals(ACTION_CONFIG_CHANGED)) {
                Log.d("Recorder", "RecordService: Broadcast: ConfigChanged");
                configChanged();
            } else if (intent.getAction().equals(ACTION_SCREEN_OFF)) {
                Log.d("Recorder", "RecordService: SCREEN_OFF");
                if (mStopOnScreen) {
                    // once, and on the command thread like every other stop
                    mStopOnScreen = false;
                    addCommand(new Intent(ACTION_STOP));
                }
            }
        }
    };

    // native stuff

    static native int openSocket(String addr, int port);
    /**
     * videoRead calls nativeRead only after nativeReady reports data on the descriptor.
     * nativeWrite returns zero or less on failure, as checked by videoWrite.
     */
    static native boolean nativeReady(int fd);
    static native String nativeRead(int fd) throws IOException;
    static native int nativeReadBuffer(int fd, ByteBuffer buffer, int offset, int length);
    static native int nativeWrite(int fd, String buffer);
    static native int closeSocket(int fd);
    static native int getFd(FileDescriptor fileDescriptor);
    static native void openPipe(int[] fds) throws IOException;
    static native int nativeExec(String[] argv, int[] pipes);

    /**
     * The key is only needed on the socket path without projection. Up to 16 bytes of the .key
     * file become mKey. A missing or unreadable file is reported as fatal.
     */
    private void readKey() {
        if (getActivationService() == null && mProjection == null) {
            try {
                byte[] buf = new byte[16];
                FileInputStream key = new FileInputStream(getFilesDir() + "/.key");
                key.read(buf);
                mKey = new String(buf);
                key.close();
            } catch (IOException e) {
                updateStatus(getString(R.string.status_not_setup), getString(R.string.status_run_setup), true);
            }
        }
    }

    @SuppressLint("SdCardPath")
    protected String getVideoOutputDir() {
        // Uses the internal files directory unless external storage is mounted. If it is mounted,
        // the canonical external path is used, or the literal /sdcard when that directory does not
        // exist. A canonical-path failure keeps the internal directory.
        String dir = getFilesDir().getPath();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (Environment.getExternalStorageDirectory().exists()) {
                try {
                    dir = Environment.getExternalStorageDirectory().getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                dir = "/sdcard";
            }
        }
        return dir;
    }

    public long now() {
        return System.currentTimeMillis();
    }

    public void postStatus(String title, String detail, boolean fatal) {
        updateStatus(title, detail, fatal);
    }

    public void logError(String err) {
        Log.e("Recorder", err);
    }

    /**
     * Called from both the broadcast receiver and onConfigurationChanged. Updating mRotation means
     * the second call for the same rotation sees no change, so one turn queues one command. For
     * example, rotation 0 to 1 while unpaused queues ACTION_PAUSE, and 1 back to 0 queues
     * ACTION_CONTINUE.
     */
    private void configChanged() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int r = display.getRotation();
        if (mRotation != r) {
            // A projection is told the new rotation only when orientation changes are not meant to
            // pause the recording.
            if (mProjection != null && !mPauseOnOrient) {
                mProjection.updateRotation(r);
            }
            if (mPauseOnOrient) {
                Intent intent = new Intent();
                if (!mPaused) {
                    intent.setAction(ACTION_PAUSE);
                } else {
                    intent.setAction(ACTION_CONTINUE);
                }
                addCommand(intent);
            }
        }
        mRotation = r;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("Recorder", "RecordService: call: ConfigChanged");
        configChanged();
    }

    /**
     * Does nothing if the ticker is already running. The first broadcast comes at once, then one
     * every 1000 ms.
     */
    protected void startStatusTicker() {
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(new StatusTicker(), 0, 1000);
        }
    }

    protected void stopStatusTicker() {
        if (mTimer != null) {
            // A cancelled Timer cannot be reused, so the field is cleared and the next
            // startStatusTicker creates a new one.
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }
}
