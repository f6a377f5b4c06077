/*
 * Extends a recording service with command dispatch, capture settings, notifications and a timed
 * countdown before recording. Commands arrive as intents in executeCommand, which picks one action
 * and calls the matching record, pause, render, countdown or teardown step. Status extras are kept
 * in mStatusIntent and broadcast again on every timer tick. A one-second Timer runs a Countdown
 * task that lowers mCount and, once it reaches zero while mCounting is set, queues the saved start
 * intent as a record command. Notification title and text live in mNoteMode and mNoteStatus, and
 * updateNoteTicker rebuilds the notification whenever either changes.
 */
package uk.org.cysavo.recordable;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

import uk.org.cysavo.recorder.service.RecordService;
import uk.org.cysavo.recorder.service.VideoEncoderCaps;

public class AppService extends RecordService
{
    /**
     * Set by startCountdown(Intent) and lowered by Countdown on the Timer thread; volatile so each
     * thread sees the other's writes.
     */
    private volatile int mCount;
    /**
     * Null when no timer is running; only read and written inside the synchronized
     * startCountdown() and stopCountdown().
     */
    private Timer mTimer;
    /**
     * One intent reused for every status broadcast, so each broadcast carries the latest status,
     * detail and fatal flag.
     */
    private Intent mStatusIntent = new Intent();
    private String mNoteMode = "Recordable";
    private String mNoteStatus = "Ready to record";
    /**
     * When false, an overlay bitmap is decoded on the first command, shown when recording starts
     * and cleared when it stops.
     */
    protected boolean mPro = true;
    private VideoEncoderCaps mCaps = new VideoEncoderCaps();
    /**
     * Kept from the countdown command so Countdown can send it again as ACTION_RECORD when the
     * count reaches zero.
     */
    private Intent mStartIntent;
    protected int NOTIFICATION_ID = 1;
    private BroadcastReceiver mScreenReceiver;
    /**
     * Chooses the low-priority notification with no ticker; set by ACTION_LISTEN and again from
     * the record intent's capture options.
     */
    private boolean mStealth;
    private Bitmap mOverlay;
    
    public static final String EXTRA_VIDEO_MODE = 
            "uk.org.cysavo.recorder.action.EXTRA_VIDEO_MODE";
    public static final String EXTRA_CLAMP_MODE = 
            "uk.org.cysavo.recorder.action.EXTRA_CLAMP_MODE";
    public static final String EXTRA_COUNT =
            "uk.org.cysavo.recorder.action.EXTRA_COUNT";
    public static final String EXTRA_STOP_ON_BLANK = 
            "uk.org.cysavo.recorder.action.EXTRA_STOP_ON_BLANK";
    public static final String EXTRA_STEALTH_MODE = 
            "uk.org.cysavo.recorder.action.EXTRA_STEALTH_MODE";
    
    @Override
    protected void broadcastStatus()
    {
        broadcastStatus(mStatusIntent);
    }
    
    @Override 
    public void updateStatus(String what, String detail, boolean fatal)
    {
        // Stores the status in the shared intent so later broadcastStatus calls, including each
        // countdown tick, resend it.
        mStatusIntent.putExtra(EXTRA_STATUS, what);
        mStatusIntent.putExtra(EXTRA_DETAIL, detail);
        mStatusIntent.putExtra(EXTRA_FATAL, fatal);
        super.updateStatus(what, detail, fatal);
    }

    @Override 
    protected void executeCommand(Intent intent)
    {
        // Decoded once and only in non-pro mode, so the bitmap is ready before startRecord shows
        // it.
        if (!mPro && (mOverlay == null))
        {
            mOverlay = BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.ic_recordable_mobi);
        }
        String action = intent.getAction();
        if (action == null)
        {
            return;
        }        
        
        Log.w("Recorder", "action: " + action);
        boolean scan = action.equals(ACTION_SCAN_DIRS);
        boolean version = action.equals(ACTION_VERSION);
        boolean listen = action.equals(ACTION_LISTEN);
        boolean noListen = action.equals(ACTION_NO_LISTEN);
        boolean record = action.equals(ACTION_RECORD);
        boolean stop = action.equals(ACTION_STOP);
        boolean abort = action.equals(ACTION_ABORT);
        boolean pause  = action.equals(ACTION_PAUSE);
        boolean unpause  = action.equals(ACTION_CONTINUE);
        boolean renderScreen = action.equals(ACTION_RENDER_SCREEN);
        boolean renderCapture = action.equals(ACTION_RENDER_CAPTURE);
        boolean renderTest = action.equals(ACTION_RENDER_TEST);
        boolean noRender = action.equals(ACTION_NO_RENDER);
        boolean countdown = action.equals(ACTION_COUNTDOWN);
        boolean test = action.equals(ACTION_TEST);
        boolean bench = action.equals(ACTION_BENCH);
        
        // Only the first matching branch runs. Guarded actions that fail their guard fall through
        // to the final else: for example, ACTION_PAUSE while already paused, or ACTION_RECORD
        // while recording, is logged as an unknown action.
        if (version)
        {
            getVersion(intent);
        }
        else if (scan)
        {
            scanDirs(intent);
        }
        else if (listen)
        {
            mStealth = intent.getBooleanExtra(EXTRA_STEALTH_MODE, false);
            startListen();
        }
        else if (noListen)
        {
            updateNoteTicker(null);
            stopListen();
        }
        else if (record && !mRecording)        
        {
            startRecord(intent);
        }
        else if (stop)
        {
            if (mRecording)
            {
                if (stopRecord())
                {
                    updateNoteMode("Finished Recording", "Stopped recording");    
                }
            }
            // Cleared even when not recording, so a stop during the countdown keeps Countdown from
            // queuing the record command.
            mCounting = false;
            stopCountdown();
        }
        else if (pause && mRecording && !mPaused)
        {
            if (pauseRecord())
            {
                updateNoteMode("Paused", "Paused recording");
            }
        }
        else if (unpause && mRecording && mPaused)
        {
            if (continueRecord())
            {
                updateNoteMode("Recording", "Resumed recording");
            }
        }
        else if (abort)
        {
            // The countdown is stopped first so no record command is queued, then recording,
            // rendering and notifications are torn down before the service stops itself.
            stopCountdown();
            abortRecord();
            stopScreenRendering(intent);
            cancelAll();
            stopSelf();
        }
        else if (renderScreen)
        {
            startScreenRendering(intent);
        }
        else if (renderCapture)
        {
            startCaptureRendering(intent);
        }
        else if (renderTest)
        {
            startTestRendering(intent);
        }
        else if (noRender)
        {
            stopScreenRendering(intent);
        }
        else if (countdown)
        {
            startCountdown(intent);
        }
        else if (test)
        {
            runTest(intent);
        }
        else if (bench)
        {
            runBenchmark();
        }
        else
        {
            Log.w("Recorder", "Unknown action: " + intent.getAction());
        }
    }

    @Override
    protected String getActivationService()
    {
        return app().getActivationService();
    }
    
    @Override
    protected Intent getProjectionIntent()
    {
        return app().getProjectionIntent();
    }

    @Override
    protected void startListen()
    {
        super.startListen();
        updateNoteStatus("Ready to record");
    }
    
    /**
     * Starts the timer only if none is running, so calling it again (as startRecord does after a
     * countdown) keeps the same timer ticking.
     */
    private synchronized void startCountdown()
    {
        if (mTimer == null)
        {
            mTimer = new Timer();
            // The first tick runs at once, then one every 1000 ms.
            mTimer.scheduleAtFixedRate(new Countdown(), 0, 1000);
        }        
    }
    
    // Synchronized: onDestroy stops the timer on the main thread, the commands on theirs.
    private synchronized void stopCountdown()
    {
        if (mTimer != null)
        {
            // A cancelled Timer cannot be rescheduled, so the field is cleared and the next
            // startCountdown() creates a new one.
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }
    
    // Values containing line breaks fall back to the default
    private String getOption(Intent intent, String option, String def)
    {
        // A missing extra yields the default; so does a value with a line break, for example
        // "720\n" for the resolution becomes "-1".
        String opt = intent.getStringExtra(option);
        if (opt == null)
        {
            opt = def;
        }
        if (opt.contains("\n") || opt.contains("\r"))
        {
            opt = def;
        }
        return opt;
    }

    @SuppressWarnings("deprecation")
    private void updateCaptureOptions(Intent intent)
    {
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The rotation is read when recording starts and passed on as the Orientation option.
        int orientation = display.getRotation();      

        mStealth = intent.getBooleanExtra(EXTRA_STEALTH_MODE, false);

        // Zero means unset for these numeric extras; only positive values are written below, so
        // otherwise no option is written for them.
        int frameRate = intent.getIntExtra(EXTRA_FRAME_RATE, 0);
        int audioBitRate = intent.getIntExtra(EXTRA_AUDIO_BITRATE, 0);
        int videoBitRate = intent.getIntExtra(EXTRA_VIDEO_BITRATE, 0);
        int videoMode = intent.getIntExtra(EXTRA_VIDEO_MODE, 0);
        boolean longGop = intent.getBooleanExtra(EXTRA_VIDEO_LONG_GOP, false);
        boolean frameDiff = intent.getBooleanExtra(EXTRA_VIDEO_FRAME_DIFF, false);
        int res = Integer.parseInt(
                getOption(intent, EXTRA_VIDEO_RESOLUTION, "-1"));

        String videoScale = "SCALE_HALF";
        // Maps a height to a scale name: 720, 480, 1080 and 360 map to named sizes, 0 to
        // SCALE_FULL, and anything else, including the missing-value "-1", or for example 540,
        // keeps SCALE_HALF.
        switch (res)
        {
            case 720:
                videoScale = "720P";
                break;
            case 480:
                videoScale = "480P";
                break;
            case 1080:
                videoScale = "1080P";
                break;
            case 360:
                videoScale = "360P";
                break;
            case 0:
                videoScale = "SCALE_FULL";
                break;
            default:
                break;
        }
        
        writeCaptureOption("VideoScale", videoScale);
        // The encoder's maximum width and height are written on every start.
        writeCaptureOption("MaxWidth", "" + mCaps.getMaxWidth());
        writeCaptureOption("MaxHeight", "" + mCaps.getMaxHeight());

        if (frameRate > 0)
        {
            writeCaptureOption("FrameRate", "" + frameRate);
        }
        
        if (videoBitRate > 0)
        {
            writeCaptureOption("VideoBitrate", "" + videoBitRate);
        }
        
        if (audioBitRate > 0)
        {
            writeCaptureOption("AudioBitrate", "" + audioBitRate);
        }
        
        // Audio defaults to on, and an option is written only when it is turned off.
        boolean audio = intent.getBooleanExtra(EXTRA_AUDIO, true);
        if (!audio)
        {
            writeCaptureOption("Audio", "AUDIO_OFF");
        }
        
        writeCaptureOption("GestureColor", 
                getOption(intent, EXTRA_COLOUR_STRING, "#ff00ff"));
        
        writeCaptureOption("UseHW", 
                getOption(intent, EXTRA_HARDWARE, "HARDWARE_NO"));
        
        writeCaptureOption("ClampMode", 
                getOption(intent, EXTRA_CLAMP_MODE, "CLAMP_NONE"));
        
        writeCaptureOption("VideoMode", "" + videoMode);
        
        writeCaptureOption("RGBSwap", 
                getOption(intent, EXTRA_RGB_SWAP, "NONE"));
        
        writeCaptureOption("XYSwap", 
                getOption(intent, EXTRA_XY_SWAP, "NONE"));
        
        writeCaptureOption("VideoDiff", frameDiff ? "TRUE" : "FALSE");
        
        writeCaptureOption("LongGOP", longGop ? "TRUE" : "FALSE");
        
        writeCaptureOption("Orientation", "" + orientation);
    }
    
    private void cancelAll()
    {
        // Resets the title before foreground is dropped and every notification of this app is
        // cancelled.
        mNoteMode = "Recorder";
        stopForeground(true);
        NotificationManager notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.w("Recorder", "Service.onDestroy");
        cancelAll();
        // Counting is cleared before the timer is stopped, so a tick already running does not
        // queue a record command; the screen receiver is then unregistered.
        mCounting = false;
        stopCountdown();
        if (mScreenReceiver != null)
        {
            unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }
    }

    @Override
    protected void startCountdown(Intent intent)
    {
        // The gesture colour and screen renderer are set up before the count starts. With mCount
        // at 6 the immediate first tick shows 5, then 4, 3, 2, 1, and the tick about five seconds
        // in reaches 0 and queues ACTION_RECORD.
        setupGestureColour(intent);
        setupScreenRenderer();
        mStartIntent = intent;       
        mCount = 6;
        super.startCountdown(intent);
        startCountdown();
    }

    @Override
    protected boolean startRecord(Intent intent)
    {
        boolean started = false;
        if (!mRecording)
        {
            boolean stopOnBlank = intent.getBooleanExtra(EXTRA_STOP_ON_BLANK, false);
            // The receiver is created only once. Its filter also includes SCREEN_ON, but only
            // SCREEN_OFF is acted on.
            if (stopOnBlank && mScreenReceiver == null)
            {
                mScreenReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                        {
                            // stopped on the command thread, like every other stop
                            addCommand(new Intent(ACTION_STOP));
                        }
                    }                  
                };
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                // Registered before super.startRecord. If that fails, the receiver stays
                // registered until stopRecord or onDestroy removes it, and a retry reuses it.
                registerReceiver(mScreenReceiver, filter);
            }
            
            // The filename is set before capture options are written and before the base class
            // starts recording.
            setFilename(intent);
            // Capture options are written only when getProjectionIntent() returns null.
            if (getProjectionIntent() == null)
            {
                updateCaptureOptions(intent);
            }
            if (super.startRecord(intent))
            {
                if (!mPro)
                {
                    showOverlay(mOverlay);
                }
                // After a successful start the timer keeps ticking once a second so status keeps
                // being broadcast during recording.
                startCountdown();
                updateNoteMode("Recording", "Started recording");
                started = true;
            }
        }
        // False when already recording or when the base class fails to start.
        return started;
    }
    
    @Override
    protected boolean stopRecord()
    {
        // The receiver and timer are removed before the base stop, so they are gone even when
        // super.stopRecord() returns false.
        if (mScreenReceiver != null)
        {
            unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }
        stopCountdown();
        boolean stopped;
        if (!super.stopRecord())
        {
            stopped = false;
        }
        else
        {
            updateNoteMode("Finished Recording", "Stopped recording");
            if (!mPro)
            {
                showOverlay(null);
            }
            stopped = true;
        }            
        return stopped;
    }
    
    protected void updateNoteMode(String mode, String ticker)
    {
        // The ticker also becomes the content text, so title and text change together.
        mNoteMode = "Recordable: " + mode;
        mNoteStatus = ticker;
        updateNoteTicker(ticker);
    }
    
    protected void updateNoteTicker(String ticker)
    {
        // Tapping the notification opens RecordActivity as a launcher entry; request code 0 with
        // FLAG_UPDATE_CURRENT reuses one pending intent.
        Intent intent = new Intent(getApplicationContext(), RecordActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification note;
        // Stealth mode uses its own icon and minimum priority, and sets no ticker.
        if (mStealth)
        {
            note = new NotificationCompat.Builder(this)
                 .setContentTitle(mNoteMode)
                 .setContentText(mNoteStatus)
                 .setOngoing(mRecording)
                 .setSmallIcon(R.drawable.ic_stealth)
                 .setContentIntent(pendingIntent)
                 .setPriority(Notification.PRIORITY_MIN)
                 .build();
        }
        else
        {
            note = new NotificationCompat.Builder(this)
                 .setContentTitle(mNoteMode)
                 .setContentText(mNoteStatus)
                 .setTicker(ticker)
                 .setOngoing(mRecording)
                 .setSmallIcon(R.drawable.ic_status)
                 .setContentIntent(pendingIntent)
                 .build();
        }
        // While recording the notification is attached to the foreground service and marked
        // ongoing; otherwise foreground is dropped and the same id is posted as an ordinary
        // notification, replacing the previous one.
        if (mRecording)
        {
            startForeground(NOTIFICATION_ID, note);  
        }
        else
        {
            stopForeground(true);
            NotificationManager notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, note);
        }    
    }

    protected void updateNoteStatus(String status)
    {
        // Passes no ticker, so only the content text changes.
        mNoteStatus = status;
        updateNoteTicker(null);
    }

    @SuppressLint("SdCardPath")
    @Override
    protected String getVideoOutputDir()
    {
        String outputDir = getFilesDir().getPath();
        outputDir = "/sdcard";
        Log.w("Recorder", "logOutputDir: " + outputDir);
        return outputDir;
    }
    
    @Override
    protected String getFilename()
    {
        // Every recording uses the same name in the output directory, for example
        // /sdcard/recording.mp4.
        return getVideoOutputDir() + "/recording.mp4";
    }
    
    /**
     * Runs on the Timer thread. The count stops at zero, and status is broadcast on every tick, so
     * during recording it acts as a once-a-second status update.
     */
    class Countdown extends TimerTask
    {
        
        @SuppressLint("DefaultLocale")
        @Override
        public void run() 
        {
            if (mCount > 0)
            {
                Log.w("Recorder", "Tick: " + mCount);
                setCount(--mCount);
            }
            if ((mCount == 0) && mCounting)
            {
                mStartIntent.setAction(ACTION_RECORD);
                // The record is queued as a command rather than started on the Timer thread; the
                // saved intent is reused with its action changed.
                addCommand(mStartIntent);
            }
            broadcastStatus();
        }
    }
    
    private RecordableApplication app()
    {
        // The cast requires the application object to be a RecordableApplication.
        return (RecordableApplication)getApplication();
    }
}
