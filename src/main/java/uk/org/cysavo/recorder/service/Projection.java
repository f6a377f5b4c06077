/*
 * Records the device screen, and optionally audio read from a local socket, into an MPEG-4 file
 * using a media projection, a virtual display drawing into an H.264 encoder's input surface, an
 * AAC encoder and a muxer. Construction picks size rounding from the system build properties and
 * encoder limits, and starts a private looper thread. startRecord and stopRecord post their work
 * to that thread, where setup, a 10 ms polling loop and teardown all run. Polling feeds audio
 * bytes into the audio encoder, drains both encoders and adds each track to the muxer, starting
 * the muxer only once every expected track exists. Pause and resume update shared timing fields so
 * paused time is cut out of presentation timestamps, and they suspend the video encoder in
 * between.
 */
package uk.org.cysavo.recorder.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Scanner;

import uk.org.cysavo.recorder.RecorderDefs;
import uk.org.cysavo.recorder.core.R;

/**
 * Holds the state of one recording at a time; startRecord resets the fields and
 * stopProjectionOnHandler releases them, both on the handler thread.
 */
@SuppressLint("NewApi")
public class Projection
	implements RecorderDefs, ServiceDefs
{
	/**
	 * Each whitespace-separated token of the build properties file is matched by startsWith
	 * against this key joined with "=" and a value prefix, as in the constants below.
	 */
	private static final String STRING_PLATFORM = "ro.board.platform";
	/**
	 * Matches a token whose value is empty; it gets the same rounding as the "mt" prefix.
	 */
	private static final String STRING_PLATFORM_NULL = STRING_PLATFORM + "=";
	private static final String STRING_PLATFORM_MSM = STRING_PLATFORM + "=msm";
	private static final String STRING_PLATFORM_RK = STRING_PLATFORM + "=rk";
	private static final String STRING_PLATFORM_MTK = STRING_PLATFORM + "=mt";
	private static final String STRING_PLATFORM_BC = STRING_PLATFORM + "=hawaii";

	private RecordService mRecordService;

	private int mVideoBitrate;
	private int mAudioBitrate;
	private int mFPS;

	/**
	 * Written by pauseRecord and resumeRecord on the caller's thread and read by the polling loop
	 * on the handler thread, hence volatile.
	 */
	private volatile boolean mPaused;
	/**
	 * Total microseconds spent paused; subtracted from every timestamp that is queued or written.
	 */
	private long mPauseUSec;
	private long mPauseStart;

	/**
	 * Microsecond clock origin; zero means unset, so the next getSystemPTS call fixes the origin
	 * and returns 0.
	 */
	private long mBasePTS;

	/**
	 * Whether the suspend bundle was the last one sent to the video encoder, so the poll loop
	 * sends suspend or resume only when the state changes.
	 */
	private boolean mSuspended;
	private Bundle mSuspend;
	private Bundle mResume;

	private int mDisplayWidth;
	private int mDisplayHeight;
	private int mDisplayRotation;
	private int mDisplayDensity;

	/**
	 * Encoder maximum size, lowered to a multiple of the rounding in calcRounding; a value of zero
	 * or less turns off clamping checks.
	 */
	private int mClampWidth;
	private int mClampHeight;
	private boolean mClamp;

	/**
	 * Set for "msm" platforms other than 8x74; doAlign then pads to 64x32 when the pixel count
	 * isn't a multiple of 2048.
	 */
	private boolean mAlignLuma2K;
	private int mRoundingWidth;
	private int mRoundingHeight;

	/**
	 * Minimum microseconds between encoded video frames; 0 means no limit.
	 */
	private long mVideoInterval;
	/**
	 * Raw time, not pause-adjusted, of the last written video sample; 0 means none yet.
	 */
	private long mLastVideoPTS;

	private boolean mMuxerStarted;
	/**
	 * Stays -1 until the encoder reports its output format and the track is added to the muxer.
	 */
	private int mVideoTrackIndex = -1;
	private int mAudioTrackIndex = -1;

	static final String VIDEO_MIME_TYPE = "video/avc";
	static final String AUDIO_MIME_TYPE = "audio/mp4a-latm";

	private MediaProjectionManager mProjectionManager;
	private MediaProjection        mMediaProjection;
	private VirtualDisplay         mVirtualDisplay;

	private MediaCodec             mVideoEncoder;
	private MediaCodec             mAudioEncoder;
	private Surface                mSurface;
	private MediaMuxer             mMuxer;

	/**
	 * Native socket descriptor for audio input; -1 means this recording has no audio track.
	 */
	private int mAudioFd = -1;
	private int mAudioInputIndex;
	/**
	 * Bytes already read into the held audio input buffer; later polls resume reading at this
	 * offset.
	 */
	private int mAudioInputRead = 0;
	/**
	 * Encoder input buffer currently being filled; null means none is held, so a new one must be
	 * dequeued.
	 */
	private ByteBuffer mAudioInputBuffer;

	/**
	 * Reused by every dequeueOutputBuffer call on both encoders, so its contents hold only until
	 * the next call.
	 */
	private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

	/**
	 * Permission result passed to getMediaProjection whenever a projection has to be created.
	 */
	private Intent mProjectionIntent;
	private Handler mProjectHandler;
	private Thread mProjectThread;

	/**
	 * Construction blocks until the looper thread has created mProjectHandler, because every
	 * public recording call posts to that handler.
	 */
	Projection(RecordService recordService, Intent projectionIntent)
	{
		mRecordService = recordService;
		mProjectionIntent = projectionIntent;

		// Build properties and encoder caps are read once here; the results apply to every later
		// recording.
		calcRounding();

		// Parameter bundles that suspend or resume encoding of the frames arriving on the video
		// encoder's surface.
		mSuspend = new Bundle();
		mSuspend.putInt(MediaCodec.PARAMETER_KEY_SUSPEND, 1);

		mResume = new Bundle();
		mResume.putInt(MediaCodec.PARAMETER_KEY_SUSPEND, 0);

		// encoder polling runs on its own looper thread

		mProjectThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Looper.prepare();
					// The handler binds to this thread's looper, so everything posted to it runs
					// here, one task at a time in order.
					mProjectHandler = new Handler();

					// Wakes the constructor only after mProjectHandler has been assigned.
					synchronized (mProjectThread)
					{
						mProjectThread.notify();
					}

					Looper.loop();
				}
			});

		// wait for thread to start before returning...
		synchronized (mProjectThread)
		{
			// The thread starts while the lock is held, so its notify blocks until wait has
			// released the lock and cannot be missed.
			mProjectThread.start();

			try
			{
				mProjectThread.wait();
			}
			catch (InterruptedException e) {}
		}
	}

	/**
	 * Rounds num up to a multiple of roundup, which must be a power of two for the mask to work;
	 * ROUNDUP(1080, 16) adds 15 to get 1095 and clears the low four bits, giving 1088.
	 */
	int ROUNDUP(int num, int roundup) { return (num + (roundup - 1)) & (~(roundup - 1)); }

	/**
	 * The last matching platform token decides the rounding; defaults are 16 wide and 1 high. If
	 * the file can't be opened, the method returns before the clamp limits are read, so they stay
	 * 0 and clamping is skipped later.
	 */
	private void calcRounding()
	{
		mRoundingWidth = 16;
		mRoundingHeight = 1;

		Scanner s;

		try
		{
			s = new Scanner(new FileInputStream("/system/build.prop"));
		}
		catch (FileNotFoundException e)
		{
			Log.w("Recorder", "/system/build.prop not found");
			return;
		}

		while (s.hasNext())
		{
			String platform = s.next();

			if (platform.startsWith(STRING_PLATFORM))
			{
				Log.i("Recorder", "Found: "+platform);

				if (platform.startsWith(STRING_PLATFORM_MSM))
				{
					int msmlen = STRING_PLATFORM_MSM.length();

					mRoundingWidth = 16;
					mAlignLuma2K = true;

					if (platform.length() >= msmlen + 4)
					{
						// Joins the first, third and fourth characters after "msm" with an "x":
						// for a value of "msm8974" the characters at offsets 0, 2 and 3 are 8, 7
						// and 4, giving "8x74".
						String msmstr = platform.charAt(msmlen) + "x" + platform.charAt(msmlen + 2) + platform.charAt(msmlen + 3);

						if (msmstr.startsWith("8x74"))
						{
							// 8x74
							mAlignLuma2K = false;
							// These chips get larger rounding instead of the 2K luma padding.
							mRoundingWidth  = 128;
							mRoundingHeight = 32;
						}
					}

					if (mAlignLuma2K)
						Log.i("Recorder", "Using Snapdragon A settings");
					else
						Log.i("Recorder", "Using Snapdragon B settings");
				}
				else if (platform.startsWith(STRING_PLATFORM_RK))
				{
					Log.i("Recorder", "Using RK settings");

					mRoundingWidth  = 32;
					mRoundingHeight = 16;
				}
				else if (platform.startsWith(STRING_PLATFORM_BC))
				{
					mRoundingWidth  = 32;
					mRoundingHeight = 32;
				}
				else if (platform.equals(STRING_PLATFORM_NULL) || platform.startsWith(STRING_PLATFORM_MTK))
				{
					Log.i("Recorder", "Using MTK settings");

					mRoundingWidth  = 32;
					mRoundingHeight = 16;
				}
			}
		}

		s.close();

		// get the media codec limits
		VideoEncoderCaps videoEncoderCaps = new VideoEncoderCaps();

		mClampWidth = videoEncoderCaps.getMaxWidth();
		mClampHeight = videoEncoderCaps.getMaxHeight();

		// Rounding the limits down keeps sizes within the encoder maximum once they are rounded
		// up; a max width of 1900 with rounding 16 becomes 1888.
		int clampWidth = mClampWidth & ~(mRoundingWidth - 1);
		int clampHeight = mClampHeight & ~(mRoundingHeight - 1);

		if (mAlignLuma2K)
		{
			// With 2K alignment the limits also drop to multiples of 64 wide and 32 high, matching
			// doAlign's padding.
			clampWidth &= ~63;
			clampHeight &= ~31;
		}

		if (clampWidth != mClampWidth)
		{
			Log.i("Recorder", "Clamping max width to "+clampWidth);

			mClampWidth = clampWidth;
		}

		if (clampHeight != mClampHeight)
		{
			Log.i("Recorder", "Clamping max height to "+clampHeight);

			mClampHeight = clampHeight;
		}
	}

	/**
	 * Returns microseconds since the first call after a reset. Both encoders, pause tracking and
	 * the video frame limiter share this clock.
	 */
	private long getSystemPTS()
	{
		long newPTS;

		if (mBasePTS == 0)
		{
			mBasePTS     = SystemClock.elapsedRealtimeNanos() / 1000;
			newPTS       = 0;
		}
		else
		{
			newPTS       = (SystemClock.elapsedRealtimeNanos() / 1000) - mBasePTS;
		}

		return newPTS;
	}

	/**
	 * A frame is due when there is no rate limit, no frame has been written yet, or at least one
	 * interval has passed, and never while paused. At 30 fps the interval is 33333, so with the
	 * last frame at 100000 a poll at 120000 is not ready.
	 */
	private boolean videoReady(long newPTS)
	{
		return (mVideoInterval <= 0  ||
			mLastVideoPTS <= 0   ||
			newPTS - mLastVideoPTS >= mVideoInterval) &&
		!mPaused;
	}

	/**
	 * State is reset on the handler thread, after any stop posted before this start has run, so
	 * that stop still finishes the previous file and the new recording starts from fresh values.
	 */
	public void startRecord(final Intent intent)
	{
		mProjectHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mSurface = null;
					mVideoTrackIndex = -1;
					mAudioTrackIndex = -1;
					mMuxerStarted = false;
					mAudioFd = -1;
					mAudioInputRead = 0;

					mBasePTS = 0;
					mPaused = false;
					mPauseStart = 0;
					mPauseUSec = 0;

					mVideoInterval = 0;
					mLastVideoPTS = 0;

					recordProjectionOnHandler(intent);
				}
			});
	}

	/**
	 * Posted, so teardown runs after any work already queued on the handler thread, such as a
	 * pending start.
	 */
	public void stopRecord()
	{
		mProjectHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					stopProjectionOnHandler();
				}
			});
	}

	/**
	 * The pause start uses the timestamp clock; if no timestamp exists yet, this call sets the
	 * origin. Suspending the encoder means surface frames are not encoded until resume.
	 */
	public void pauseRecord()
	{
		Log.w("Recorder", "pause");

		mPaused = true;
		mPauseStart = getSystemPTS();

		if (mVideoEncoder != null)
			mVideoEncoder.setParameters(mSuspend);

		mSuspended = true;
	}

	public void resumeRecord()
	{
		// Adds this pause's length to the total offset: pausing at 5000000 and resuming at 7000000
		// adds 2000000, so a frame polled at 8000000 is written at 6000000.
		mPauseUSec += (getSystemPTS() - mPauseStart);

		Log.w("Recorder", "resumed: " + mPauseUSec);

		mPauseStart = 0;
		mPaused = false;

		if (mVideoEncoder != null)
			mVideoEncoder.setParameters(mResume);

		mSuspended = false;
	}

	/**
	 * The rotation value is not read; each call toggles between paused and resumed.
	 */
	public void updateRotation(int rotation)
	{
		if (!mPaused)
			pauseRecord();
		else
			resumeRecord();
	}

	/**
	 * Both checks test the size passed in, so when both dimensions exceed the limits the height
	 * branch runs last and overwrites the width result. A 1440x2560 size with a height limit of
	 * 1920 gives 1920*1440/2560 = 1080 wide. When neither dimension exceeds its limit, the display
	 * size fields are left unchanged.
	 */
	private void doClamp(int width, int height)
	{
		// lower the resolution to the clamp limits while preserving aspect ratio
		// careful with longs to avoid possible overflow

		if (mClampWidth > 0 && width > mClampWidth)
		{
			Log.i("Recorder", "Clamping width from " + width + " to " + mClampWidth);

			mDisplayWidth = mClampWidth;
			mDisplayHeight = (int) (((long) mClampWidth * height) / width);
		}

		if (mClampHeight > 0 && height > mClampHeight)
		{
			Log.i("Recorder", "Clamping height from " + height + " to " + mClampHeight);

			mDisplayWidth = (int) (((long) mClampHeight * width) / height);
			mDisplayHeight = mClampHeight;
		}

		Log.i("Recorder", "Using " + mDisplayWidth + "x" + mDisplayHeight + " @" + mFPS);
	}

	private void doAlign()
	{
		// Nonzero when the pixel count is not a multiple of 2048: 1080x1920 is 2073600 and leaves
		// 1024, so the width pads to 1088, while 720x1280 leaves 0 and takes the platform
		// rounding.
		int stupidLuma = (mDisplayWidth * mDisplayHeight) & 2047;

		if (mAlignLuma2K && stupidLuma > 0)
		{
			// pad to 64 pixels in width and 32 in height for 2K luma alignment

			mDisplayWidth  = ROUNDUP(mDisplayWidth, 64);
			mDisplayHeight = ROUNDUP(mDisplayHeight, 32);

			Log.i("Recorder", "Padding width to " + mDisplayWidth + " pixels for 2K alignment");
			Log.i("Recorder", "Padding height to " + mDisplayHeight + " pixels for 2K alignment");
		}
		else
		{
			// pad to the platform rounding
			mDisplayWidth  = ROUNDUP(mDisplayWidth,  mRoundingWidth);
			mDisplayHeight = ROUNDUP(mDisplayHeight, mRoundingHeight);
		}
	}

	/**
	 * Derives the output size, creates the video encoder and projection, then the optional audio
	 * encoder, then the muxer, and starts polling. Any failure reports an error status and returns
	 * without polling, leaving the objects already created for stopProjectionOnHandler to release.
	 */
	private void recordProjectionOnHandler(Intent intent)
	{
		int width;
		int height;
		int maxVideoResolution;

		WindowManager window = (WindowManager) mRecordService.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();

		window.getDefaultDisplay().getRealMetrics(metrics);

		// pull some parameters we care about from the intent

		String filename          = intent.getStringExtra(EXTRA_FILENAME);

		String maxVideoResolutionStr = intent.getStringExtra(EXTRA_VIDEO_RESOLUTION);

		// A missing resolution behaves like a negative value, which halves both dimensions.
		if (maxVideoResolutionStr == null)
			maxVideoResolutionStr = "-1";

		maxVideoResolution       = Integer.parseInt(maxVideoResolutionStr);
		// The extras are in kbit/s, while the media formats take bit/s.
		mVideoBitrate            = intent.getIntExtra(EXTRA_VIDEO_BITRATE, 0) * 1000;
		mAudioBitrate            = intent.getIntExtra(EXTRA_AUDIO_BITRATE, 0) * 1000;

		// if a frame rate is set then set an interval between frames

		mFPS = intent.getIntExtra(EXTRA_FRAME_RATE, 0);

		if (mFPS > 0)
		{
			// Interval in microseconds; 30 fps gives 33333.
			mVideoInterval = 1000000 / mFPS;
		}
		else
		{
			// otherwise use the display refresh rate
			mFPS = (int)(window.getDefaultDisplay().getRefreshRate() + 0.5);
			mVideoInterval = 0;
		}

		// get display parameters

		width             = metrics.widthPixels;
		height            = metrics.heightPixels;

		// make the resolution sane
		Log.i("Recorder", "Display " + width + "x" + height);

		// A positive value sets the output height and scales the width to keep the display's
		// aspect: 1080x2340 at 720 gives 1080*720/2340 = 332 wide before rounding. Zero keeps the
		// full size.
		if (maxVideoResolution > 0)
		{
			width  = (width  * maxVideoResolution) / height;
			height = maxVideoResolution;
		}
		else if (maxVideoResolution < 0)
		{
			width  /= 2;
			height /= 2;
		}

		// Rounded up to the platform multiple before clamping or alignment; 332 with a width
		// rounding of 16 becomes 336.
		mDisplayWidth  = ROUNDUP(width,  mRoundingWidth);
		mDisplayHeight = ROUNDUP(height, mRoundingHeight);

		mDisplayRotation  = window.getDefaultDisplay().getRotation();
		mDisplayDensity   = metrics.densityDpi;

		String clampMode = intent.getStringExtra(EXTRA_CLAMP_MODE);

		mClamp = (clampMode != null && clampMode.equals("CLAMP_MAX"));

		if (mClamp)
		{
			// Clamping starts from the already rounded size, and doAlign then pads the clamped
			// result again.
			doClamp(mDisplayWidth, mDisplayHeight);		
		}

		doAlign();

		Log.i("Recorder", "Using " + mDisplayWidth + "x" + mDisplayHeight + " @" + mFPS);

		// now we're ready to create the encoder

		if (!createProjection(width, height))
		{
			mRecordService.updateStatus("Error", "Can't start recording", true);

			return;
		}

		// connect to the audio port after the video encoder is open

		if (intent.getBooleanExtra(EXTRA_AUDIO, true))
		{
			// The video encoder and projection are already running here, so an audio failure
			// returns with them in place until a stop.
			mAudioFd = RecordService.openSocket("127.0.0.1", mRecordService.getResources().getInteger(R.integer.audio_port));

			// retry once after a short delay

			if (mAudioFd == -1)
			{
				try         { Thread.sleep(1000); }
				catch (InterruptedException e) {}

				mAudioFd = RecordService.openSocket("127.0.0.1", mRecordService.getResources().getInteger(R.integer.audio_port));

				if (mAudioFd == -1)
				{
					mRecordService.updateStatus("Error", "Can't start audio", true);

					return;
				}
			}

			MediaFormat audioFormat;

			// 44.1 kHz mono AAC-LC.
			audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME_TYPE, 44100, 1);

			audioFormat.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE);
			audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, mAudioBitrate);
			audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

			try
			{
				mAudioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);
				mAudioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				mAudioEncoder.start();
			}
			catch (Exception e)
			{
				mRecordService.updateStatus("Error", "Can't configure audio", true);

				return;
			}
		}
		else
		{
			mAudioFd = -1;
		}

		try
		{
			// Tracks are added later, from the poll loop, as each encoder reports its format.
			mMuxer = new MediaMuxer(filename, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		}
		catch (IOException e)
		{
			mRecordService.updateStatus("Error", "Can't start Muxer", true);

			return;
		}

		// The first poll runs at once; it then reschedules itself.
		pollEncodersOnHandler();
	}

	/**
	 * Builds the H.264 format from the current display size and frame rate, with surface input and
	 * a key frame every 10 seconds.
	 */
	MediaFormat getVideoFormat()
	{
		MediaFormat displayVideoFormat;
		displayVideoFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, mDisplayWidth, mDisplayHeight);

		displayVideoFormat.setString(MediaFormat.KEY_MIME, VIDEO_MIME_TYPE);
		displayVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		displayVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, mVideoBitrate);
		displayVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFPS);
		displayVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

		return displayVideoFormat;
	}

	/**
	 * Tries the computed size first. If that fails, clamping wasn't requested and the size exceeds
	 * the encoder limits, it tries the size clamped to those limits. Last it tries 1280x720 in the
	 * display's orientation. Returns false if that last attempt fails or the surface, projection
	 * or virtual display can't be set up. A projection is requested only when none exists.
	 */
	@SuppressLint("NewApi")
	private boolean createProjection(int width, int height)
	{
		try
		{
			MediaFormat displayVideoFormat = getVideoFormat();
			mVideoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
			mVideoEncoder.configure(displayVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		}
		catch (Exception e0)
		{
			// A half-built encoder is released so the checks below see null.
			if (mVideoEncoder != null)
			{
				mVideoEncoder.release();
				mVideoEncoder = null;
			}
		}

		// retry within the encoder's limits
		if (mVideoEncoder == null && !mClamp && mClampHeight > 0 && mClampWidth > 0 &&
			(mDisplayHeight > mClampHeight || mDisplayWidth > mClampWidth))
		{
			Log.w("Recorder", "Trying encoder limits");

			try
			{
				doClamp(width, height);
				doAlign();

				MediaFormat displayVideoFormat = getVideoFormat();
				mVideoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
				mVideoEncoder.configure(displayVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			}
			catch (Exception e1)
			{
				if (mVideoEncoder != null)
				{
					mVideoEncoder.release();
					mVideoEncoder = null;
				}
			}
		}

		// last attempt at 720p

		if (mVideoEncoder == null)
		{
			Log.w("Recorder", "Trying 720p");

			if (width > height)
			{
				mDisplayWidth  = 1280;
				mDisplayHeight = 720;
			}
			else
			{
				mDisplayWidth  = 720;
				mDisplayHeight = 1280;
			}

			try
			{
				MediaFormat displayVideoFormat = getVideoFormat();
				mVideoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
				mVideoEncoder.configure(displayVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			}
			catch (Exception e2)
			{
				if (mVideoEncoder != null)
				{
					mVideoEncoder.release();
					mVideoEncoder = null;
				}

				return false;
			}
		}

		try
		{
			// The input surface must be created after configure and before start, as MediaCodec
			// requires.
			mSurface = mVideoEncoder.createInputSurface();

			mProjectionManager = (MediaProjectionManager) mRecordService.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

			if (mMediaProjection == null)
			{
				mMediaProjection = mProjectionManager.getMediaProjection(Activity.RESULT_OK, mProjectionIntent);
				// The callback runs on the handler thread, so its teardown stays in order with
				// polling.
				mMediaProjection.registerCallback(new MediaProjectionCallback(), mProjectHandler);
			}

			// The virtual display mirrors the screen into the encoder's input surface at the
			// chosen size and density.
			mVirtualDisplay = mMediaProjection.createVirtualDisplay("Recorder",
										mDisplayWidth, mDisplayHeight,
										mDisplayDensity,
										DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
										mSurface,
										new VirtualDisplayCallback(), mProjectHandler);

			mVideoEncoder.start();
		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}

	/**
	 * A single instance, so removeCallbacks can cancel the pending poll.
	 */
	private Runnable mPollRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			pollEncodersOnHandler();
		}
	};

	private void pollEncodersOnHandler()
	{
		// Cancels any pending poll so a direct call doesn't start a second chain of repeats.
		mProjectHandler.removeCallbacks(mPollRunnable);

		boolean ok = true;

		// Runs audio input, then audio output, then video output; the first failure skips the rest
		// and stops the recording.
		ok = ok && pollAudioEncoderInput();
		ok = ok && pollEncoderOutput(false);
		ok = ok && pollEncoderOutput(true);

		if (!ok)
			stopProjectionOnHandler();
		else
			mProjectHandler.postDelayed(mPollRunnable, 10);
	}

	@SuppressLint("NewApi")
	private boolean pollAudioEncoderInput()
	{
		// Polls only when the socket has data; here a descriptor of 0 counts as no audio.
		if (mAudioFd > 0 && RecordService.nativeReady(mAudioFd))
		{
			// A held buffer keeps its index across polls; a new index is dequeued only when no
			// buffer is held.
			if (mAudioInputBuffer == null)
			{
				mAudioInputIndex = mAudioEncoder.dequeueInputBuffer(0);
	
				if (mAudioInputIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
				{
					// no input buffer available yet
					Log.w("Recorder", "pollAudioEncoderInput try again");
	
					return true;
				}
			}
	
			// The buffer is fetched again even for a held index, and the read continues at
			// mAudioInputRead inside it.
			mAudioInputBuffer = mAudioEncoder.getInputBuffer(mAudioInputIndex);
	
			int read = RecordService.nativeReadBuffer(mAudioFd, mAudioInputBuffer, mAudioInputRead, mAudioInputBuffer.capacity() - mAudioInputRead);
	
			if (read == -1)
			{
				// When the socket has no more data, what was read is queued as end of stream, and
				// returning false stops polling and tears down.
				mAudioEncoder.queueInputBuffer(mAudioInputIndex, 0, mAudioInputRead, getSystemPTS() - mPauseUSec, MediaCodec.BUFFER_FLAG_END_OF_STREAM); 
				mRecordService.updateStatus("Error", "Can't read audio", true);
	
				return false;
			}
	
			mAudioInputRead += read;
	
			// A buffer is queued only when it is completely full; partial reads wait for later
			// polls.
			if (mAudioInputRead == mAudioInputBuffer.capacity())
			{
				// drop audio while paused

				if (mPaused)
				{
					// While paused, a full buffer's data is discarded, but the buffer is kept and
					// refilled from offset 0.
					mAudioInputRead = 0;
				}
				else
				{
					// The timestamp is the pause-adjusted time at the moment the buffer fills.
					mAudioEncoder.queueInputBuffer(mAudioInputIndex, 0, mAudioInputBuffer.capacity(), getSystemPTS() - mPauseUSec, 0);

					mAudioInputRead = 0;
					mAudioInputBuffer = null;
					mAudioInputIndex = -1;
				}
			}
		}

		return true;
	}

	/**
	 * Drains one encoder until it has no more output, or until the video frame limiter or a
	 * pending muxer start holds it back. Returns false on a repeated format change or a missing
	 * output buffer.
	 */
	@SuppressLint("NewApi")
	private boolean pollEncoderOutput(boolean isVideo)
	{
		// Without an audio socket there is no audio encoder to drain.
		if (!isVideo && mAudioFd == -1)
			return true;

		MediaCodec encoder;

		if (isVideo)
			encoder = mVideoEncoder;
		else
			encoder = mAudioEncoder;

		while (true)
		{
			long newPTS = getSystemPTS();

			if (isVideo)
			{
				if (!videoReady(newPTS))
				{
					// While no frame is due, the encoder is suspended so surface frames in between
					// are not encoded, and draining waits for the next poll.
					if (!mSuspended)
					{
						mVideoEncoder.setParameters(mSuspend);

						mSuspended = true;
					}

					break;
				}

				if (mSuspended)
				{
					mVideoEncoder.setParameters(mResume);

					mSuspended = false;
				}

				// Once this track is added but the muxer still waits for the other track, output
				// stays in the encoder instead of being dropped.
				if (!mMuxerStarted && mVideoTrackIndex != -1)
					break;
			}
			else
			{
				if (!mMuxerStarted && mAudioTrackIndex != -1)
					break;
			}

			int index = encoder.dequeueOutputBuffer(mBufferInfo, 0);

			if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
			{
				break;
			}

			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
			{
				// A second format change for a track already in the muxer can't be handled, so
				// recording stops.
				if (isVideo && mVideoTrackIndex != -1 || !isVideo && mAudioTrackIndex != -1)
				{
					Log.w("Recorder", "Duplicate format changed?");

					return false;
				}

				int trackIndex = mMuxer.addTrack(encoder.getOutputFormat());

				if (isVideo)
					mVideoTrackIndex = trackIndex;
				else
					mAudioTrackIndex = trackIndex;

				// The muxer starts only after the video track is added and, when audio is on, the
				// audio track too.
				if (!mMuxerStarted && mVideoTrackIndex != -1 && (mAudioFd == -1 || mAudioTrackIndex != -1))
				{
					mMuxer.start();

					mMuxerStarted = true;
				}
			}
			else if (index >= 0)
			{
				ByteBuffer encodedData = encoder.getOutputBuffer(index);

				if (encodedData == null)
				{
					Log.w("Recorder", "Couldn't get output buffer");
					return false;
				}

				encodedData.position(mBufferInfo.offset);
				// Limits the buffer to the valid bytes the encoder reported.
				encodedData.limit(mBufferInfo.offset + mBufferInfo.size);

				// Codec config buffers and empty buffers are not written.
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mBufferInfo.size > 0)
				{
					// Both tracks are stamped with the poll time minus paused time, not with the
					// encoder's own timestamp.
					mBufferInfo.presentationTimeUs = newPTS - mPauseUSec;

					// only write once the muxer has started
					if (mMuxerStarted)
					{
						mMuxer.writeSampleData(isVideo ? mVideoTrackIndex : mAudioTrackIndex, encodedData, mBufferInfo);
					}
					else
					{
						Log.e("Recorder", "Buffer dropped!");
					}

					// The limiter keeps raw time, the same clock as newPTS in videoReady.
					if (isVideo)
						mLastVideoPTS = newPTS;
				}

				// The buffer goes back to the encoder whether or not it was written, so the
				// encoder can reuse it.
				encoder.releaseOutputBuffer(index, false);

				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
				{
					Log.w("Recorder", "Projection: end of stream");
				}
			}
		}

		return true;
	}

	/**
	 * Releases the audio socket, virtual display, projection, encoders, surface and muxer in that
	 * order. Each is checked for null first, so teardown can run after a partial start or a second
	 * time. The muxer is stopped only if it started, because MediaMuxer throws when an unstarted
	 * muxer is stopped.
	 */
	@SuppressLint("NewApi")
	private void stopProjectionOnHandler()
	{
		mProjectHandler.removeCallbacks(mPollRunnable);

		if (mAudioFd != -1)
			RecordService.closeSocket(mAudioFd);

		mAudioFd = -1;

		if (mVirtualDisplay != null)
		{
			mVirtualDisplay.release();
		}

		mVirtualDisplay = null;

		if (mMediaProjection != null)
		{
			mMediaProjection.stop();
		}

		mMediaProjection = null;

		if (mVideoEncoder != null)
		{
			mVideoEncoder.stop();
			mVideoEncoder.release();
		}

		mVideoEncoder = null;

		if (mAudioEncoder != null)
		{
			mAudioEncoder.stop();
			mAudioEncoder.release();
		}

		mAudioEncoder = null;

		if (mSurface != null)
		{
			mSurface.release();
		}

		mSurface = null;

		if (mMuxer != null && mMuxerStarted)
		{
			mMuxer.stop();
		}

		if (mMuxer != null)
		{
			mMuxer.release();
		}

		mMuxer = null;
		mMuxerStarted = false;

		// Drops any held audio input buffer so the next recording dequeues a fresh one.
		mAudioInputBuffer = null;
		mAudioInputIndex = -1;
	}

	/**
	 * Registered on the handler, so onStop tears down directly on that thread.
	 */
	@SuppressLint("NewApi")
	private class MediaProjectionCallback extends MediaProjection.Callback
	{
		@Override
		public void onStop()
		{
			Log.w("Recorder", "Projection: onStop");

			stopProjectionOnHandler();
		}
	}

	/**
	 * Registered on the handler as well; onStopped posts the teardown instead of running it inside
	 * the callback.
	 */
	@SuppressLint("NewApi")
	private class VirtualDisplayCallback extends VirtualDisplay.Callback
	{
		@Override
		public void onPaused()
		{
			Log.w("Recorder", "Projection: onPaused");
		}

		@Override
		public void onResumed()
		{
			Log.w("Recorder", "VirtualDisplayCallback.onResumed");
		}

		@Override
		public void onStopped()
		{
			Log.w("Recorder", "Projection: onStopped");

			stopRecord();
		}
	}
}
