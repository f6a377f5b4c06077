package uk.org.cysavo.recorder.service;

/**
 * Intent actions and extras used to communicate with the recording service.
 */
public interface ServiceDefs {
    // check service state
    String ACTION_PING = "uk.org.cysavo.recorder.action.ACTION_PING";

    // activity has become visible/active
    String ACTION_OPEN = "uk.org.cysavo.recorder.action.ACTION_OPEN";

    // activity has become hidden/inactive
    String ACTION_CLOSE = "uk.org.cysavo.recorder.action.ACTION_CLOSE";

    // start recording
    String ACTION_RECORD = "uk.org.cysavo.recorder.action.ACTION_RECORD";

    // note about the session
    String ACTION_NOTE = "uk.org.cysavo.recorder.action.ACTION_NOTE";

    // pause recording
    String ACTION_PAUSE = "uk.org.cysavo.recorder.action.ACTION_PAUSE";

    // continue recording
    String ACTION_CONTINUE = "uk.org.cysavo.recorder.action.ACTION_CONTINUE";

    // stop recording
    String ACTION_STOP = "uk.org.cysavo.recorder.action.ACTION_STOP";

    // kill the service
    String ACTION_QUIT = "uk.org.cysavo.recorder.action.ACTION_QUIT";

    // abort the current session
    String ACTION_ABORT = "uk.org.cysavo.recorder.action.ACTION_ABORT";

    // get recording app version name
    String ACTION_VERSION = "uk.org.cysavo.recorder.action.ACTION_VERSION";

    // scan the directory given in EXTRA_DIR
    String ACTION_SCAN_DIRS = "uk.org.cysavo.recorder.action.ACTION_SCAN_DIRS";

    // run performance benchmark
    String ACTION_BENCH = "uk.org.cysavo.recorder.action.ACTION_BENCH";

    // run test named in EXTRA_TEST
    String ACTION_TEST = "uk.org.cysavo.recorder.action.ACTION_TEST";

    // response to ACTION_PING
    String ACTION_RESPONSE = "uk.org.cysavo.recorder.action.ACTION_RESPONSE";

    // countdown to recording starting
    String ACTION_COUNTDOWN = "uk.org.cysavo.recorder.action.ACTION_COUNTDOWN";

    // listen for apps starting
    String ACTION_LISTEN = "uk.org.cysavo.recorder.action.ACTION_LISTEN";

    // don't listen for apps starting
    String ACTION_NO_LISTEN = "uk.org.cysavo.recorder.action.ACTION_NO_LISTEN";

    // render capture
    String ACTION_RENDER_CAPTURE = "uk.org.cysavo.recorder.action.ACTION_RENDER_CAPTURE";

    // render screen
    String ACTION_RENDER_SCREEN = "uk.org.cysavo.recorder.action.ACTION_RENDER_SCREEN";

    // stop rendering
    String ACTION_NO_RENDER = "uk.org.cysavo.recorder.action.ACTION_NO_RENDER";

    // general status broadcast
    String BROADCAST_STATUS = "uk.org.cysavo.recorder.action.BROADCAST_UPDATE";

    // bring status activity to the top
    String ACTION_POPOVER = "uk.org.cysavo.recorder.action.ACTION_POPOVER";

    // timer tick broadcast
    String BROADCAST_TICK = "uk.org.cysavo.recorder.action.BROADCAST_TICK";

    // current peak value, data is EXTRA_PEAK
    String BROADCAST_PEAK = "uk.org.cysavo.recorder.action.BROADCAST_PEAK";

    // render test
    String ACTION_RENDER_TEST = "uk.org.cysavo.recorder.action.ACTION_RENDER_TEST";

    // colour clamp mode
    String EXTRA_CLAMP_MODE = "uk.org.cysavo.recorder.action.EXTRA_CLAMP_MODE";

    // colour conversion index
    String EXTRA_COLOUR_INDEX = "uk.org.cysavo.recorder.action.EXTRA_COLOUR_INDEX";

    // colour conversion name
    String EXTRA_COLOUR_STRING = "uk.org.cysavo.recorder.action.EXTRA_COLOUR_STRING";

    // swap x & y axes
    String EXTRA_XY_SWAP = "uk.org.cysavo.recorder.action.EXTRA_XY_SWAP";

    // swap red and blue
    String EXTRA_RGB_SWAP = "uk.org.cysavo.recorder.action.EXTRA_RGB_SWAP";

    // text parameter or result
    String EXTRA_TEXT = "uk.org.cysavo.recorder.action.EXTRA_TEXT";

    // name of test for ACTION_TEST
    String EXTRA_TEST = "uk.org.cysavo.recorder.action.EXTRA_TEST";

    // return result
    String EXTRA_STATUS = "uk.org.cysavo.recorder.action.EXTRA_STATUS";

    // return result
    String EXTRA_COMPLETE = "uk.org.cysavo.recorder.action.EXTRA_COMPLETE";

    // return result
    String EXTRA_FATAL = "uk.org.cysavo.recorder.action.EXTRA_FATAL";

    // return result
    String EXTRA_RECORDING = "uk.org.cysavo.recorder.action.EXTRA_RECORDING";

    // return result
    String EXTRA_RENDERING = "uk.org.cysavo.recorder.action.EXTRA_RENDERING";

    // return result
    String EXTRA_PAUSED = "uk.org.cysavo.recorder.action.EXTRA_PAUSED";

    // return result
    String EXTRA_PENDING = "uk.org.cysavo.recorder.action.EXTRA_PENDING";

    // return result
    String EXTRA_PROFILE = "uk.org.cysavo.recorder.action.EXTRA_PROFILE";

    // return result
    String EXTRA_RESPONSE_INT = "uk.org.cysavo.recorder.action.EXTRA_RESPONSE_INT";

    // return result
    String EXTRA_RESPONSE_STRING = "uk.org.cysavo.recorder.action.EXTRA_RESPONSE_STRING";

    // peak value
    String EXTRA_PEAK = "uk.org.cysavo.recorder.action.EXTRA_PEAK";

    /**
     * Extras are looked up by their exact string, so changing any value here breaks every intent
     * built with the old one. The ".action." prefix on extras is part of the key, the same as on
     * the actions.
     */
    String EXTRA_LOG = "uk.org.cysavo.recorder.action.EXTRA_LOG";

    String EXTRA_DETAIL = "uk.org.cysavo.recorder.action.EXTRA_DETAIL";

    // directory to scan
    String EXTRA_DIR = "uk.org.cysavo.recorder.action.EXTRA_DIR";

    // record audio as well as video
    String EXTRA_AUDIO = "uk.org.cysavo.recorder.action.EXTRA_AUDIO";

    // use hardware acceleration
    String EXTRA_HARDWARE = "uk.org.cysavo.recorder.action.EXTRA_HARDWARE";

    // format of the filename
    String EXTRA_FORMAT = "uk.org.cysavo.recorder.action.EXTRA_FORMAT";

    // - this is the filename part, not the entire path
    String EXTRA_FILENAME = "uk.org.cysavo.recorder.action.EXTRA_FILENAME";

    String EXTRA_COUNTING = "uk.org.cysavo.recorder.action.EXTRA_COUNTING";

    /**
     * The name gives no unit, unlike EXTRA_GESTURE_FADE_MS, so sender and receiver must agree on
     * one. The same holds for EXTRA_WARN_TIME.
     */
    String EXTRA_ABORT_TIME = "uk.org.cysavo.recorder.action.EXTRA_ABORT_TIME";

    String EXTRA_WARN_TIME = "uk.org.cysavo.recorder.action.EXTRA_WARN_TIME";

    String EXTRA_STOP_SCREEN = "uk.org.cysavo.recorder.action.EXTRA_STOP_SCREEN";

    // show touches / gestures while recording
    String EXTRA_SHOW_TOUCHES = "uk.org.cysavo.recorder.action.EXTRA_SHOW_TOUCHES";

    String EXTRA_SHOW_GESTURES = "uk.org.cysavo.recorder.action.EXTRA_SHOW_GESTURES";

    // recording param
    String EXTRA_AUDIO_BITRATE = "uk.org.cysavo.recorder.action.EXTRA_AUDIO_BITRATE";

    // recording param
    String EXTRA_VIDEO_BITRATE = "uk.org.cysavo.recorder.action.EXTRA_VIDEO_BITRATE";

    // recording param
    String EXTRA_VIDEO_RESOLUTION = "uk.org.cysavo.recorder.action.EXTRA_VIDEO_RESOLUTION";

    // recording param
    String EXTRA_FRAME_RATE = "uk.org.cysavo.recorder.action.EXTRA_FRAME_RATE";

    // recording param
    String EXTRA_VIDEO_CODEC = "uk.org.cysavo.recorder.action.EXTRA_VIDEO_CODEC";

    // recording param
    String EXTRA_AUDIO_CODEC = "uk.org.cysavo.recorder.action.EXTRA_AUDIO_CODEC";

    // recording param
    String EXTRA_VIDEO_LONG_GOP = "uk.org.cysavo.recorder.action.EXTRA_VIDEO_LONG_GOP";

    // recording param
    String EXTRA_VIDEO_FRAME_DIFF = "uk.org.cysavo.recorder.action.EXTRA_VIDEO_FRAME_DIFF";

    // recording param
    String EXTRA_VIDEO_MODE = "uk.org.cysavo.recorder.action.EXTRA_VIDEO_MODE";

    // gesture drawing params
    String EXTRA_GESTURE_FADE_MS = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_FADE_MS";

    /**
     * The keys from here on continue the gesture drawing params begun with EXTRA_GESTURE_FADE_MS.
     */
    String EXTRA_GESTURE_TOUCH_FADE = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_TOUCH_FADE";

    /**
     * The touch-down keys and the touch-up keys below match each other one for one: base radius,
     * expand radius, stroke width and fill. Keep the two sets in step when adding to either.
     */
    String EXTRA_GESTURE_TOUCH_DOWN_BASE_RADIUS = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_TOUCH_DOWN_BASE_RADIUS";

    String EXTRA_GESTURE_TOUCH_DOWN_EXPAND_RADIUS = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_TOUCH_DOWN_EXPAND_RADIUS";

    String EXTRA_GESTURE_TOUCH_DOWN_STROKE_WIDTH = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_TOUCH_DOWN_STROKE_WIDTH";

    String EXTRA_GESTURE_TOUCH_DOWN_FILL = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_TOUCH_DOWN_FILL";

    String EXTRA_GESTURE_TOUCH_UP_BASE_RADIUS = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_TOUCH_UP_BASE_RADIUS";

    String EXTRA_GESTURE_TOUCH_UP_EXPAND_RADIUS = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_TOUCH_UP_EXPAND_RADIUS";

    String EXTRA_GESTURE_TOUCH_UP_STROKE_WIDTH = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_TOUCH_UP_STROKE_WIDTH";

    String EXTRA_GESTURE_TOUCH_UP_FILL = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_TOUCH_UP_FILL";

    String EXTRA_GESTURE_MOVE_STROKE_WIDTH = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_MOVE_STROKE_WIDTH";

    String EXTRA_GESTURE_MOVE_JOINT_RADIUS = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_MOVE_JOINT_RADIUS";

    String EXTRA_GESTURE_TOP_STRIP_HEIGHT = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_TOP_STRIP_HEIGHT";

    String EXTRA_GESTURE_DENSITY_SCALE = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_DENSITY_SCALE";

    // maximum alpha value for gesture drawn items
    String EXTRA_GESTURE_MAX_ALPHA = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_MAX_ALPHA";

    // media projection data
    String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";

    // orientation at pause
    String EXTRA_PAUSE_ORIENT = "uk.org.cysavo.recorder.action.EXTRA_PAUSE_ORIENT";

    String EXTRA_TIME = "uk.org.cysavo.recorder.action.EXTRA_TIME";

    String EXTRA_ID = "uk.org.cysavo.recorder.action.EXTRA_ID";

    String EXTRA_NOT_SETUP = "uk.org.cysavo.recorder.action.EXTRA_NOT_SETUP";

    String EXTRA_MESSENGER = "uk.org.cysavo.recorder.action.EXTRA_MESSENGER";

}
