/*
 * Drives FilesActivity under Robolectric, with Host playing the system's part. Before each test
 * the app is marked as installed from the store, given the pass-through audio encoder and a
 * screen-capture grant, and pointed at a fresh Recordable directory. When FilesActivity starts
 * RecordActivity for a result, record() builds that activity from the started intent. It lets the
 * activity record, waits for both the activity and AppService to end, then hands the result code
 * back. The tests check the listed recordings, the test mode's hand-off to LogActivity, and a test
 * recording cut short by a pause.
 */
package uk.org.cysavo.recordable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** The home screen: its recordings, Record, and the test mode, recording through MediaProjection. */
@RunWith(RobolectricTestRunner.class)
public class FilesActivityTest
{
    /**
     * The output directory the app is given; RecordActivity must receive this path as its DIR
     * extra.
     */
    private File mDir;

    @Before
    public void start()
    {
        // These three steps let recording go through MediaProjection: the installer record, an AAC
        // encoder that copies its input through, and a stored projection grant.
        Host.storeInstall();
        Host.encoders();
        Host.app().setProjection(Host.projectionGrant());
        mDir = new File(Host.app().getFilesDir(), "Recordable");
        mDir.mkdirs();
        Host.app().setDir(mDir.getPath());
        // Every test starts with record_countdown off; commit() writes it before the activity
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
            .putBoolean("record_countdown", false).commit();
    }

    @After
    public void end()
    {
        // Stops the service, joins its command threads and ends any helper left running, so the
        // next test starts with no AppService.
        Host.end();
    }

    /** Runs the RecordActivity that the home screen started and hands its result back. */
    private void record(FilesActivity files, String name)
    {
        // Takes the intent FilesActivity started for a result; this fails if nothing was started,
        // so Record must have been pressed or test mode must be running first.
        ShadowActivity.IntentForResult started = shadowOf(files).getNextStartedActivityForResult();
        assertEquals(mDir.getPath(), started.intent.getStringExtra("DIR"));
        RecordActivity rec = Robolectric.buildActivity(RecordActivity.class, started.intent).setup().get();
        // A null name is the test-mode case: RecordActivity stops on its own, so no name is typed
        // and Back is not pressed.
        if (name != null)
        {
            ((EditText) rec.findViewById(R.id.filename)).setText(name);
            // Back is pressed only once the named file, for example "first" giving first.mp4, has
            // bytes in it, so what gets stopped is a recording that has written data.
            Host.waitUntil(() -> new File(mDir, name + ".mp4").length() > 0, 10000);
            rec.onBackPressed();
        }
        // Waits up to 15 s for both ends; Host.service() only turns null once pump() has destroyed
        // the AppService.
        Host.waitUntil(() -> rec.isFinishing() && Host.service() == null, 15000);
        // Passes RecordActivity's result code, with no data, to FilesActivity's onActivityResult
        // so it can update its list.
        shadowOf(files).receiveResult(started.intent, shadowOf(rec).getResultCode(), null);
    }

    @Test
    public void recordsTwoClipsWithDifferentSettingsAndListsThem()
    {
        ActivityController<FilesActivity> files = Robolectric.buildActivity(FilesActivity.class).setup();
        ListView list = files.get().findViewById(R.id.files);
        // The directory was just created, so the list starts with no entries.
        assertEquals(0, list.getAdapter().getCount());

        files.get().findViewById(R.id.record).performClick();
        record(files.get(), "first");
        // The second clip is recorded with video_resolution 720 and audio_quality 64, unlike the
        // first.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
            .putString("video_resolution", "720").putString("audio_quality", "64").commit();
        files.get().findViewById(R.id.record).performClick();
        record(files.get(), "second");

        assertEquals(2, list.getAdapter().getCount());
        // A default RoboMenuItem is enough to open RecordPreferencesActivity.
        files.get().onOptionsItemSelected(new RoboMenuItem());
        assertEquals(RecordPreferencesActivity.class.getName(),
                     shadowOf(files.get()).getNextStartedActivity().getComponent().getClassName());
        // The entries are file names listed in recording order: first.mp4, then second.mp4.
        assertEquals("first.mp4", list.getAdapter().getItem(0));
        assertEquals("second.mp4", list.getAdapter().getItem(1));
    }

    @Test
    public void testModeRecordsEachModeThenSendsTheResultsToTheLog()
    {
        // MODES 1 << 3 is 8, so only bit 3 is set; with mode 0 run as well, there are exactly two
        // recordings, and no RESULT1.
        Intent intent = new Intent(Host.app(), FilesActivity.class)
            .putExtra("TEST_MODE", true).putExtra("MODES", 1 << 3).putExtra("NATIVE", "51");
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class, intent).setup().get();

        record(files, null);   // mode 0
        record(files, null);   // mode 3

        // Once the last mode has been recorded, FilesActivity starts LogActivity; NATIVE "51" is
        // passed through unchanged.
        Intent log = shadowOf(files).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), log.getComponent().getClassName());
        assertEquals("51", log.getStringExtra("NATIVE"));
        assertTrue(log.getStringExtra("RESULT0"), log.getStringExtra("RESULT0").startsWith("pass"));
        assertTrue(log.getStringExtra("RESULT3"), log.getStringExtra("RESULT3").startsWith("pass"));
        assertEquals(null, log.getStringExtra("RESULT1"));
        // MODES on the log intent is no longer the bit mask but the path of modes.txt in the files
        // dir.
        assertEquals(Host.app().getFilesDir() + "/modes.txt", log.getStringExtra("MODES"));
        // Test recordings are named test-<mode>.mp4 in the output directory.
        assertTrue(new File(mDir, "test-3.mp4").length() > 0);
    }

    @Test
    public void aTestRecordingEndsWhenTheUserLeftTheScreen()
    {
        // Starts RecordActivity directly, as test mode would for mode 0, with no FilesActivity
        // around it.
        ActivityController<RecordActivity> rec = Robolectric.buildActivity(RecordActivity.class, new Intent()
            .putExtra("DIR", mDir.getPath()).putExtra("TEST_MODE", true).putExtra("MODE", 0)).setup();
        rec.pause();    // before the timed stop

        Host.waitUntil(() -> rec.get().isFinishing() && Host.service() == null, 15000);
        // Even when paused early, the recording still ends and leaves a non-empty test-0.mp4.
        assertTrue(new File(mDir, "test-0.mp4").length() > 0);
    }
}
