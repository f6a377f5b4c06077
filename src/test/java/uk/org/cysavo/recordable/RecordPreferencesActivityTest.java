/*
 * Robolectric tests of the recording settings screen. Each test opens RecordPreferencesActivity
 * and drives its list options through the dialog each one opens. It then checks the summaries, the
 * stored values, and which options are present or enabled. choose() clicks the matching list row,
 * lets the main looper run so the dialog appears, picks an item, and idles again so the change is
 * stored. Some tests seed shared preferences or the CheckModes record before opening the screen,
 * because the screen reads them when it is built. Others change the Host app or device shadows and
 * open a fresh screen to see the result.
 */
package uk.org.cysavo.recordable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodecList;

import uk.org.cysavo.recorder.plugins.Manager;
import uk.org.cysavo.recorder.service.ServiceDefs;

@RunWith(RobolectricTestRunner.class)
public class RecordPreferencesActivityTest
{
    private static RecordPreferencesActivity open()
    {
        // setup() takes the activity through create, start, resume and visible, so the preference
        // list is laid out and can be clicked.
        return Robolectric.buildActivity(RecordPreferencesActivity.class).setup().get();
    }

    /** Taps the option in the settings list and, once its dialog is drawn, picks item there. */
    private static void choose(RecordPreferencesActivity settings, String key, int item)
    {
        ListView list = settings.getListView();
        // Rows are matched by identity against the preference object, so a key that is not on the
        // screen clicks nothing.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == settings.findPreference(key))
                list.performItemClick(null, i, i);
        // The 100 ms idle lets posted work run, so the list dialog is shown before
        // getLatestAlertDialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Idling after the click lets the dialog's posted work finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenGestureColourReachesTheRecordingService()
    {
        // The record screen opened next starts the service, and the stored choice must arrive as
        // the colour string extra of that service intent.
        choose(open(), "gesture_color", 1); // Red
        // The DIR extra is needed: without it RecordActivity finishes without starting any
        // service.
        Robolectric.buildActivity(RecordActivity.class,
            new Intent().putExtra("DIR", Host.app().getFilesDir().getPath())).setup();
        assertEquals("#ffff0000", shadowOf(Host.app()).getNextStartedService()
                     .getStringExtra(ServiceDefs.EXTRA_COLOUR_STRING));
    }

    @Test
    public void listsShowTheChosenEntry()
    {
        RecordPreferencesActivity settings = open();
        ListPreference stop = (ListPreference) settings.findPreference("record_stop");
        // Before any choice the summary shows the default entry. After item 2 it shows that entry,
        // and the stored value is "screen", so entries and values stay in step.
        assertEquals("By hand (back)", stop.getSummary());
        choose(settings, "record_stop", 2);
        assertEquals("When the screen turns off", stop.getSummary());
        assertEquals("screen", PreferenceManager.getDefaultSharedPreferences(settings)
                     .getString("record_stop", null));
    }

    @Test
    public void modeListHoldsOnlyTheWorkingModes()
    {
        // A stored mode "1" that is not among the working modes is planted first, to see what the
        // screen does with a stale value.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("video_mode", "1").commit();
        // Modes 3 and 5 are marked as working. The list then offers only their names in that
        // order, and the stale value is replaced by the first working one, "3".
        CheckModes.getModeSetting(Host.app()).edit().putBoolean("mode-3", true).putBoolean("mode-5", true).commit();
        ListPreference modes = (ListPreference) open().findPreference("video_mode");
        assertArrayEquals(new CharSequence[] { "NV12", "I420" }, modes.getEntries());
        assertEquals("3", modes.getValue());
        assertEquals("NV12", modes.getSummary());

        // With the history cleared no mode is known to work, so the list falls back to a single
        // Auto entry with value "0".
        CheckModes.clearHistory(Host.app());
        modes = (ListPreference) open().findPreference("video_mode");
        assertArrayEquals(new CharSequence[] { "Auto" }, modes.getEntries());
        assertEquals("0", modes.getValue());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void clampSummariesShowTheEncoderAndDisplaySizes()
    {
        // At 360x640 dp and the xhdpi scale of 2.0 the display is 720x1280 pixels. With no encoder
        // in the default codec list, the largest encoder size reads 0x0.
        CheckBoxPreference clamp = (CheckBoxPreference) open().findPreference("video_clamp");
        assertEquals("Clamped to the encoder's largest size (0x0)", clamp.getSummaryOn());
        assertEquals("Recorded at the display size (720x1280)", clamp.getSummaryOff());

        ShadowMediaCodecList.reset(); // the codec list as a device with an encoder gives it
        // The encoder advertises 1920x1088, so that is the largest size the clamp summary must
        // show.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1088);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder")
            .setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(true).setProfileLevels(new CodecProfileLevel[0])
                .setColorFormats(new int[] { CodecCapabilities.COLOR_FormatSurface }).build()).build());
        // A new screen is opened because the summary is worked out when the screen is built.
        clamp = (CheckBoxPreference) open().findPreference("video_clamp");
        assertEquals("Clamped to the encoder's largest size (1920x1088)", clamp.getSummaryOn());
    }

    @Test
    public void optionsThatDoNotApplyAreTrimmed()
    {
        RecordPreferencesActivity settings = open();
        // In the default state the gesture colour is enabled, the activation options are absent
        // and the mode option is present.
        assertTrue(settings.findPreference("gesture_color").isEnabled());
        assertNull(settings.findPreference("activate_ask_download"));
        assertNull(settings.findPreference("activate_always_use"));
        assertNotNull(settings.findPreference("video_mode"));

        // Gestures off, a manufacturer that has a plugin, and a stored projection grant together
        // change which options the screen keeps.
        Host.app().setGestures(false);
        ShadowBuild.setManufacturer("samsung");
        Host.app().setProjection(new Intent());
        settings = open();
        CheckBoxPreference gestures = (CheckBoxPreference) settings.findPreference("render_gestures");
        // The gesture box must be both disabled and unchecked.
        assertFalse(gestures.isEnabled() || gestures.isChecked());
        assertFalse(settings.findPreference("gesture_color").isEnabled());
        assertEquals("uk.org.cysavo.plugin.samsung", Manager.getPlugin(settings));
        assertNotNull(settings.findPreference("activate_ask_download"));
        assertNotNull(settings.findPreference("activate_always_use"));
        // The key is passed as the assertion message, so a failure names the option that remained.
        for (String key : new String[] { "video_hw", "video_mode", "rgb_swap", "xy_swap" })
            assertNull(key, settings.findPreference(key));
    }
}
