/*
 * Runs one screen recording session: it reads the recording preferences into fields, then sends
 * them all to a recording service on every action, using an intent that also carries a file name
 * built from the DIR extra and the editable name field. A broadcast receiver gets status and
 * audio-peak broadcasts back from the service. Those broadcasts, together with window focus, pause
 * and resume events, decide when recording starts, stops or is aborted. The flags
 * mRecordingStarted, mRecordingStopped, mResumed, mHasFocus and mFailed are shared between the
 * lifecycle callbacks and the receiver. onCreate must set mDir and the name field before the first
 * runAction call, because runAction reads both.
 */
package uk.org.cysavo.recordable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import uk.org.cysavo.recorder.RecorderDefs;
import uk.org.cysavo.recorder.service.ServiceDefs;

public class RecordActivity extends Activity implements RecorderDefs {

	/**
	 * Bundle key for mRecordingStarted; it is read back both in onCreate and in
	 * onRestoreInstanceState.
	 */
	static final String RECORDING_STARTED = "RECORDING_STARTED";

	// Booleans
	private boolean mFailed;
	/**
	 * Set by startRecording and cleared by stopRecording; it survives activity recreation through
	 * the saved-state bundle.
	 */
	private boolean mRecordingStarted;
	/**
	 * Set only in stopRecording, so a status saying the service is still recording after a stop is
	 * not treated as a runaway recording.
	 */
	private boolean mRecordingStopped;
	/**
	 * Latest window focus, read by checkStopOnRecordingStatus.
	 */
	private boolean mHasFocus;
	/**
	 * Becomes true only when onResume runs after recording has started, that is, when the user
	 * comes back during a recording; it gates stop-on-focus and finishing when the service goes
	 * idle.
	 */
	private boolean mResumed;
	/**
	 * Taken from the TEST_MODE extra; it turns off the start triggers and, on each resume,
	 * schedules a start and a stop.
	 */
	private boolean mTestMode;

	// When to start recording
	private boolean mStartImmediate;
	/**
	 * Set by the "switch" start preference; startRecording clears it so that leaving the screen
	 * starts recording only once.
	 */
	private boolean mStartOnLoseFocus;
	private boolean mStartOnOrientation;

	// When to stop recording
	private boolean mStopOnGainFocus;
	private boolean mStopOnOrient;
	/**
	 * Set by the "screen" stop preference and sent to the service under two separate extras.
	 */
	private boolean mStopOnScreen;

	// User preferences
	private boolean mAudio;
	/**
	 * Parsed from string preferences; if parsing fails, the bit rates and the frame rate stay at
	 * 0.
	 */
	private int mVideoBitRate;
	private int mAudioBitRate;
	private int mFrameRate;
	private String mVideoResolution;
	private boolean mRecordCountdown;
	/**
	 * Display rotation captured in onCreate, compared against the current rotation in
	 * onConfigurationChanged.
	 */
	private int mOrientation;
	private boolean mPauseRotate;
	private boolean mShowTouches;
	private boolean mRenderGestures;
	private int mGestureColor;
	/**
	 * These four hold fixed tokens chosen from boolean preferences and are passed to the service
	 * unchanged.
	 */
	private String mHardware;
	private String mClampMode;
	private String mRGBSwap;
	private String mXYSwap;
	/**
	 * Parsed from the "video_mode" preference with a fallback of 0; in test mode the MODE extra
	 * replaces it.
	 */
	private int mVideoMode;
	private boolean mStealth;

	// Recording dir name, from intent extras
	private String mDir;
	
	// Controls & filter
	private Handler mTestHandler;
	private TextView mStartText;
	private TextView mStopText;
	/**
	 * Its current text is read on every runAction call, so editing it changes the file name sent
	 * with later actions.
	 */
	private EditText mFilename;
	private View mAudioView;
	private ProgressBar mLevel;

	// Service variables
	private IntentFilter mFilter = new IntentFilter();
	/**
	 * Null whenever it is unregistered, so onPause and the finish paths never unregister the same
	 * receiver twice.
	 */
	private RecordServiceReceiver mRecordServiceReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Relaxes the main-thread StrictMode policy before anything else runs.
		noStrict();
		
		// Parse intent for test mode parameter
		mTestMode = getIntent().getBooleanExtra("TEST_MODE", false);
		
		// Parse intent for directory extra
		mDir = getIntent().getStringExtra("DIR");
		if (mDir == null) {
			Log.w("Recorder", "RecordActivity: null directory, finishing!");
			setResult(RESULT_CANCELED);
			finish();
			// The framework requires super.onCreate even on this early exit, so it is called
			// before returning.
			super.onCreate(savedInstanceState);
			return;
		}

		super.onCreate(savedInstanceState);

		// Restore state if possible
		if (savedInstanceState != null) {
			// A recreated activity gets its started flag back, so the start branches below are
			// skipped and no second start is sent.
			mRecordingStarted = savedInstanceState.getBoolean(RECORDING_STARTED);
		}
		
		// Set up layout
		setContentView(R.layout.activity_record);

		// User preferences
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Every preference falls back to a resource default or a literal when it has never been
		// set.
		String recordStart = sharedPrefs.getString("record_start", sr(R.string.pref_start_default));
		mRecordCountdown = sharedPrefs.getBoolean("record_countdown", true);
		String recordStop = sharedPrefs.getString("record_stop", sr(R.string.pref_stop_default));
		mStealth = sharedPrefs.getBoolean("record_stealth", false);
		mPauseRotate = sharedPrefs.getBoolean("record_rotate_pause", false);
		String videoFPS = sharedPrefs.getString("video_fps_mode", sr(R.string.pref_fps_default));
		mVideoResolution = sharedPrefs.getString("video_resolution", sr(R.string.pref_resolution_default));
		String videoQuality = sharedPrefs.getString("video_quality", sr(R.string.pref_video_quality_default));
		mAudio = sharedPrefs.getBoolean("audio", true);
		String audioQuality = sharedPrefs.getString("audio_quality", sr(R.string.pref_audio_quality_default));
		mShowTouches = sharedPrefs.getBoolean("show_touches", false);
		mRenderGestures = sharedPrefs.getBoolean("render_gestures", true);
		boolean renderScreen = sharedPrefs.getBoolean("render_screen", true);
		mGestureColor = sharedPrefs.getInt("gesture_color", ir(R.integer.magenta));
		boolean hardware = sharedPrefs.getBoolean("video_hw", true);
		mVideoMode = 0;
		// Any parse failure, not only a number format error, leaves the mode at 0.
		try { mVideoMode = Integer.parseInt(sharedPrefs.getString("video_mode", "0")); }
		catch (Exception e) { }
		boolean swapRGB = sharedPrefs.getBoolean("rgb_swap", false);
		boolean swapXY = sharedPrefs.getBoolean("xy_swap", false);
		boolean clamp = sharedPrefs.getBoolean("video_clamp", false);
		
		// Handle FPS setting
		try { mFrameRate = Integer.parseInt(videoFPS); }
		catch (NumberFormatException e) { e.printStackTrace(); }
		
		// Parse bit rates
		try { mVideoBitRate = Integer.parseInt(videoQuality); }
		catch (NumberFormatException e) { e.printStackTrace(); }
		// As with the frame rate and video rate above, a non-numeric string leaves the field at 0
		// and only prints the stack trace.
		try { mAudioBitRate = Integer.parseInt(audioQuality); }
		catch (NumberFormatException e) { e.printStackTrace(); }
		
		mClampMode = "CLAMP_NONE";
		if (clamp) mClampMode = "CLAMP_MAX";
		
		if (hardware) {
			mHardware = "HARDWARE_YES";
		} else {
			mHardware = "HARDWARE_NO";
		}
		
		if (swapRGB) {
			mRGBSwap = "SWAP";
		} else {
			mRGBSwap = "NONE";
		}
		
		if (swapXY) {
			mXYSwap = "SWAP";
		} else {
			mXYSwap = "NONE";
		}

		Log.w("Recorder", "recordStart: " + recordStart);
		Log.w("Recorder", "recordCountdown: " + mRecordCountdown);
		Log.w("Recorder", "recordStop: " + recordStop);
		Log.w("Recorder", "pauseRotate: " + mPauseRotate);
		Log.w("Recorder", "frameRate: " + mFrameRate);
		Log.w("Recorder", "videoResolution: " + mVideoResolution);
		Log.w("Recorder", "audio: " + mAudio);
		Log.w("Recorder", "videoBitrate: " + mVideoBitRate);
		Log.w("Recorder", "audioBitrate: " + mAudioBitRate);
		Log.w("Recorder", "showTouches: " + mShowTouches);
		Log.w("Recorder", "renderGestures: " + mRenderGestures);
		// For example, 0xFF00FF prints as "#ff00ff"; a negative int such as 0xFFFF00FF prints all
		// eight hex digits, "#ffff00ff".
		Log.w("Recorder", "gestureColor: " + String.format("#%06x", mGestureColor));
		Log.w("Recorder", "hardware: " + mHardware);
		Log.w("Recorder", "clamp: " + mClampMode);
		Log.w("Recorder", "videoMode: " + mVideoMode);
		Log.w("Recorder", "stealth: " + mStealth);
		Log.w("Recorder", "swapRGB: " + mRGBSwap);
		Log.w("Recorder", "swapXY: " + mXYSwap);
		Log.w("Recorder", "testMode: " + mTestMode);
		
		// UI
		mStartText = (TextView) findViewById(R.id.start);
		mStopText = (TextView) findViewById(R.id.stop);
		mFilename = (EditText) findViewById(R.id.filename);
		mLevel = (ProgressBar) findViewById(R.id.monitor);
		mAudioView = findViewById(R.id.audio);
		getResources().getDrawable(R.drawable.recording);
		
		if (mAudio == false) {
			mAudioView.setVisibility(View.GONE);
		}
		
		// Initial filename is using current date/ time
		DateFormat dForm = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		// Slashes, spaces and colons become hyphens, so the default name adds no path separator
		// when runAction joins it to the directory with "/".
		String date = dForm.format(new Date()).replace('/', '-').replace(' ', '-').replace(':', '-');

		mFilename.setText(date);
		
		Display d = getWindowManager().getDefaultDisplay();
		mOrientation = d.getRotation();

		// Process intent settings & apply defaults
		if (mRecordingStarted) {
			// A restored recording only shows the note and sets no start trigger; any start value
			// other than "immediate" or "switch" also sets none.
			mStartText.setText(R.string.note_recording);
		} else if (recordStart.equals("immediate")) {
			mStartText.setText(R.string.note_recording);
			mStartImmediate = true;
		} else if (recordStart.equals("switch")) {
			mStartText.setText(R.string.note_wait_switch);
			mStartOnLoseFocus = true;
		}
		// The manual note is the default; a stop value other than the three below keeps it and
		// sets no stop flag.
		mStopText.setText(R.string.note_stop_manual);

		if (recordStop.equals("manual")) {
			mStopText.setText(R.string.note_stop_manual);
		} else if (recordStop.equals("switch")) {
			mStopText.setText(R.string.note_stop_switch);
			mStopOnGainFocus = true;
		} else if (recordStop.equals("screen")) {
			mStopText.setText(R.string.note_stop_screen);
			mStopOnScreen = true;
		}

		// The receiver acts only on peak and status broadcasts; a tick matches neither branch and
		// is dropped.
		mFilter.addAction(ServiceDefs.BROADCAST_STATUS);
		mFilter.addAction(ServiceDefs.BROADCAST_PEAK);
		mFilter.addAction(ServiceDefs.BROADCAST_TICK);

		// Create receiver & tell the service whether to monitor audio
		mRecordServiceReceiver = new RecordServiceReceiver();
		registerReceiver(mRecordServiceReceiver, mFilter);

		// This is the first action sent, so the service receives the full settings and file name
		// before any recording starts.
		if (mAudio) {
			// We want to "listen" so the audio recorder runs
			runAction(ServiceDefs.ACTION_LISTEN);
		} else {
			// No audio, so we need to tell the service not to listen
			runAction(ServiceDefs.ACTION_NO_LISTEN);
		}

		// Test mode, or enable "render" if showing gestures or touches
		if (mTestMode) {
			// Get video mode from startup intent, choose hardware accordingly
			mVideoMode = getIntent().getIntExtra("MODE", 0);
			// Mode 0 means HARDWARE_NO and any other mode means HARDWARE_YES; MODE 2, for example,
			// names the file "test-2", sent as "<dir>/test-2.mp4".
			mHardware = (mVideoMode == 0)? "HARDWARE_NO" : "HARDWARE_YES";
			mStartImmediate = false;
			mStartOnLoseFocus = false;
			mRecordCountdown = false;
			
			mFilename.setText("test-" + mVideoMode);
			runAction(ServiceDefs.ACTION_RENDER_TEST);
		} else if (mRenderGestures || mShowTouches) {
			// The "render_screen" preference selects between the screen and capture render
			// actions.
			if (renderScreen) {
				runAction(ServiceDefs.ACTION_RENDER_SCREEN);
			} else {
				runAction(ServiceDefs.ACTION_RENDER_CAPTURE);
			}
		}
	}

	/**
	 * Shorthand for string and integer resources, used for the preference defaults.
	 */
	private String sr(int id)
	{
		return getResources().getString(id);
	}
	
	private int ir(int id)
	{
		return getResources().getInteger(id);
	}
	
	public Intent getService()
	{
		return getService(this, getPackageName());
	}

	/**
	 * Only the package "uk.org.cysavo.recordable" gets AppService; any other package
	 * addresses FreeService by class name.
	 */
	public static Intent getService(Activity activity, String packageName)
	{
		Intent i;
		
		if (packageName.equals("uk.org.cysavo.recordable")) {
			i = new Intent(activity, AppService.class);
		} else {
			// setClassName with a Context takes the package from that context, so the component is
			// this app's package plus the fixed FreeService class name.
			i = new Intent();
			i.setClassName(activity, "uk.org.cysavo.recordablefree.FreeService");
		}
		return i;
	}

	private void runAction(String action)
	{
		Log.w("Recorder", "runAction: " + action);

		// With mDir "videos" and the text "clip", the name becomes "videos/clip.mp4"; "clip.MP4"
		// is left as is, but "clip.Mp4" becomes "clip.Mp4.mp4".
		String filename = mDir + "/" + mFilename.getText();
		if ((!filename.endsWith(".mp4")) && (!filename.endsWith(".MP4"))) {
			filename += ".mp4";
		}
		// Every action carries the complete settings, so each intent on its own describes the
		// session.
		Intent i = getService();
		i.setAction(action);
		i.putExtra(ServiceDefs.EXTRA_FILENAME, filename);
		i.putExtra(ServiceDefs.EXTRA_STOP_SCREEN, mStopOnScreen);
		i.putExtra(ServiceDefs.EXTRA_PAUSE_ORIENT, mPauseRotate);
		i.putExtra(ServiceDefs.EXTRA_FRAME_RATE, mFrameRate);
		i.putExtra(ServiceDefs.EXTRA_VIDEO_RESOLUTION, mVideoResolution);
		i.putExtra(ServiceDefs.EXTRA_VIDEO_BITRATE, mVideoBitRate);
		i.putExtra(ServiceDefs.EXTRA_AUDIO_BITRATE, mAudioBitRate);
		i.putExtra(ServiceDefs.EXTRA_SHOW_GESTURES, mRenderGestures);
		i.putExtra(ServiceDefs.EXTRA_SHOW_TOUCHES, mShowTouches);
		i.putExtra(ServiceDefs.EXTRA_AUDIO, mAudio);
		i.putExtra(ServiceDefs.EXTRA_COLOUR_STRING, String.format("#%06x", mGestureColor));
		i.putExtra(ServiceDefs.EXTRA_HARDWARE, mHardware);
		i.putExtra(ServiceDefs.EXTRA_CLAMP_MODE, mClampMode);
		i.putExtra(ServiceDefs.EXTRA_RGB_SWAP, mRGBSwap);
		i.putExtra(ServiceDefs.EXTRA_XY_SWAP, mXYSwap);
		i.putExtra(ServiceDefs.EXTRA_VIDEO_MODE, mVideoMode);
		i.putExtra(AppService.EXTRA_STEALTH_MODE, mStealth);
		i.putExtra(AppService.EXTRA_STOP_ON_BLANK, mStopOnScreen);
		// Each action is delivered as a start command; the service is not bound.
		startService(i);
	}

	/**
	 * The dialog cannot be cancelled, so OK is the only way out, and it cancels the result and
	 * aborts.
	 */
	private void showError(String status, String detail)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(status);
		alertDialogBuilder
			.setMessage(detail)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					setResult(RESULT_CANCELED);
					finishWithAbort();
				}
			});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Unlike finishWithAbort, this sends no abort action; the result must already be set by the
	 * caller.
	 */
	private void finishWithStop()
	{
		Log.w("Recorder", "RecordActivity: finishWithStop");

		stopService(getService());

		if (mRecordServiceReceiver != null) {
			unregisterReceiver(mRecordServiceReceiver);
			mRecordServiceReceiver = null;
		}

		finish();
	}

	private void finishWithAbort()
	{
		Log.w("Recorder", "RecordActivity: finishWithAbort");

		// The abort action is sent before stopService and reuses the current file name.
		runAction(ServiceDefs.ACTION_ABORT);
		stopService(getService());

		if (mRecordServiceReceiver != null) {
			unregisterReceiver(mRecordServiceReceiver);
			mRecordServiceReceiver = null;
		}

		finish();
	}

	private void startRecording()
	{
		Log.w("Recorder", "RecordActivity: startRecording");

		// The flags are set before the action is sent, so the next status broadcast sees a started
		// recording; clearing the triggers stops onPause from starting it again.
		mRecordingStarted = true;
		mStartOnLoseFocus = false;
		mStartOnOrientation = false;

		mStartText.setText(R.string.note_recording);

		// The countdown preference chooses between a countdown action and an immediate record
		// action.
		if (mRecordCountdown) {
			// Normal recording with countdown
			runAction(ServiceDefs.ACTION_COUNTDOWN);
		} else {
			// Normal recording without countdown
			runAction(ServiceDefs.ACTION_RECORD);
		}
	}

	private void stopRecording()
	{
		Log.w("Recorder", "RecordActivity: stopRecording");

		// Recording, listening and rendering are all stopped before the service itself is stopped
		// in finishWithStop.
		runAction(ServiceDefs.ACTION_STOP);
		runAction(ServiceDefs.ACTION_NO_LISTEN);
		runAction(ServiceDefs.ACTION_NO_RENDER);
		// Clearing started and setting stopped keeps a late "still recording" status from
		// triggering a runaway abort.
		mRecordingStarted = false;
		mRecordingStopped = true;

		setResult(RESULT_OK);

		finishWithStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		Display d = getWindowManager().getDefaultDisplay();
		// Recording starts only when the orientation trigger is set and the rotation differs from
		// the one captured in onCreate.
		if (mStartOnOrientation && (mOrientation != d.getRotation())) {
			startRecording();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Clearing mStartOnLoseFocus matters because the onPause that follows leaving the screen
		// would otherwise start a recording.
		super.onBackPressed();
		runAction(ServiceDefs.ACTION_NO_RENDER);

		// Stop any running recording on back
		if (mRecordingStarted) {
			stopRecording();
		}

		mStartOnLoseFocus = false;
		stopService(getService());
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Only stored here; it is acted on when the next status broadcast arrives.
		mHasFocus = hasFocus;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.w("Recorder", "RecordActivity: onNewIntent");

		super.onNewIntent(intent);
	}

	public void onPause()
	{
		Log.w("Recorder", "RecordActivity: onPause / mStartOnLoseFocus: " + mStartOnLoseFocus);

		super.onPause();

		// Start recording when the user switches away
		if (mStartOnLoseFocus && !mRecordingStarted && !mFailed) {
			// Recording starts only when the switch trigger is set, no recording has started and
			// no fatal status has been received.
			startRecording();
		}

		// Nulled like the finish paths, so a later finish does not unregister it again; onResume
		// registers a new one.
		if (mRecordServiceReceiver != null) {
			unregisterReceiver(mRecordServiceReceiver);
			mRecordServiceReceiver = null;
		}
	}

	public void onResume()
	{
		Log.w("Recorder", "RecordActivity: onResume");

		super.onResume();

		// Resuming during a recording arms the stop-on-focus and idle-service checks in the
		// receiver.
		if (mRecordingStarted) {
			mResumed = true;
		}

		// onPause releases the receiver, so a new one is made here and registered with the same
		// filter.
		if (mRecordServiceReceiver == null) {
			mRecordServiceReceiver = new RecordServiceReceiver();
		}
		registerReceiver(mRecordServiceReceiver, mFilter);

		// Each resume in test mode starts recording after 2000 ms and stops it at 4000 ms, giving
		// about 2 s of video; stopRecording then finishes the activity.
		if (mTestMode) {
			mTestHandler = new Handler();

			mTestHandler.postDelayed(new Runnable() {
				@Override public void run()
				{
					startRecording();
				}
			}, 2000);

			mTestHandler.postDelayed(new Runnable() {
				@Override public void run()
				{
					stopRecording();
				}
			}, 4000);
		}
	}

	@Override
	protected void onDestroy()
	{
		Log.w("Recorder", "RecordActivity: onDestroy");
		super.onDestroy();
	}

	/**
	 * Called for each status broadcast while both sides are recording; it stops recording only
	 * after a resume with focus, and only if the stop preference was "switch".
	 */
	private void checkStopOnRecordingStatus()
	{
		if (mResumed && mRecordingStarted) {
			if (mStopOnGainFocus && mHasFocus) {
				stopRecording();
			}
		}
	}

	public class RecordServiceReceiver extends BroadcastReceiver {

		private int mCount = 0;

		@SuppressLint("DefaultLocale") @Override
		public void onReceive(Context context, Intent intent)
		{
			// Once a fatal status has arrived, every later broadcast is ignored, so the error
			// dialog appears only once.
			if (!mFailed) {
				if (intent.getAction().equals(ServiceDefs.BROADCAST_PEAK)) {
					float v = intent.getFloatExtra(ServiceDefs.EXTRA_PEAK, 0.0f);
					if (mLevel != null) {
						// The peak is scaled by 256; a peak of 0.5, for example, sets progress
						// 128.
						mLevel.setProgress((int) (256.0f * v));
						mLevel.invalidate();
					}
				} else if (intent.getAction().equals(ServiceDefs.BROADCAST_STATUS)) {
					boolean recording = intent.getBooleanExtra(ServiceDefs.EXTRA_RECORDING, false);
					boolean counting = intent.getBooleanExtra(ServiceDefs.EXTRA_COUNTING, false);
					// The service counts as recording while it is counting down as well as while
					// it is recording.
					boolean serverRecording = (recording | counting);
					boolean complete = intent.getBooleanExtra(ServiceDefs.EXTRA_COMPLETE, false);
					// Overwritten by each status broadcast; the branches below are tested in
					// order, so a fatal status wins over completion.
					mFailed = intent.getBooleanExtra(ServiceDefs.EXTRA_FATAL, false);

					if (mFailed) {
						Log.w("Recorder", "Failed recording");
						String status = intent.getStringExtra(ServiceDefs.EXTRA_STATUS);
						String detail = intent.getStringExtra(ServiceDefs.EXTRA_DETAIL);

						showError(status, detail);
					} else if (complete) {
						Log.w("Recorder", "Complete recording");
						finishWithStop();
					} else if ((!mRecordingStarted) && (!mRecordingStopped) && serverRecording) {
						Log.w("Recorder", "Runaway recording");
						finishWithAbort();
					} else if ((!mRecordingStarted) && (!serverRecording)) {
						if (mStartImmediate) {
							startRecording();
						}
					} else if (mRecordingStarted && serverRecording) {
						checkStopOnRecordingStatus();
					} else if (mRecordingStarted && (!serverRecording) && mResumed) {
						RecordActivity.this.setResult(RESULT_OK);
						finishWithStop();
					}
				}
			}
		}
	}
	
	/**
	 * Saves only the started flag; the other fields are rebuilt from preferences in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Save the flag!
		outState.putBoolean(RECORDING_STARTED, mRecordingStarted);
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Restore state members from saved instance
		mRecordingStarted = savedInstanceState.getBoolean(RECORDING_STARTED, false);
		Log.w("Recorder", "onRestoreInstanceState, mRecordingStarted: " + mRecordingStarted);
		
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void noStrict()
	{
		// StrictMode appeared in API 9, and this check applies the policy only above that level.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
					.build();
			StrictMode.setThreadPolicy(policy);
		}
	}
}
