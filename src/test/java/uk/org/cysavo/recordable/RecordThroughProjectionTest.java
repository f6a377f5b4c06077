/*
 * End-to-end tests of recording through a MediaProjection grant. Each test stores an install, sets
 * the grant and encoders through Host, then opens RecordActivity on a Recordable directory with
 * the file name "clip", so output goes to clip.mp4. Progress is followed through the notification
 * title, the clip's size and whether the service is still present, always with waits that have a
 * limit. The Muxer shadow records every sample timestamp and every stop, so the pause and abort
 * tests can check what reached the file. The countdown is off by default, and the test that needs
 * it turns it back on.
 */
package uk.org.cysavo.recordable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMuxer;
import android.view.Surface;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.org.cysavo.recorder.service.InstallActivity;
import uk.org.cysavo.recorder.service.ServiceDefs;

/** Recording through MediaProjection, with the grant that ProjectActivity stores. */
@RunWith(RobolectricTestRunner.class)
public class RecordThroughProjectionTest
{
    /**
     * Directory passed to RecordActivity as DIR; created again before each test.
     */
    private File mDir;
    /**
     * The file that the typed name "clip" leads to.
     */
    private File mClip;

    @Before
    public void start()
    {
        Host.storeInstall();
        Host.app().setProjection(Host.projectionGrant());
        Host.encoders();
        mDir = new File(Host.app().getFilesDir(), "Recordable");
        mDir.mkdirs();
        mClip = new File(mDir, "clip.mp4");
        // With the countdown off, recording begins as soon as the screen opens.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
            .putBoolean("record_countdown", false).commit();
    }

    @After
    public void end()
    {
        // Runs after every test, pass or fail.
        Host.end();
    }


    private ActivityController<RecordActivity> record()
    {
        // The name is typed after setup() returns, and the tests still expect clip.mp4, so the
        // name must be read later, when recording starts.
        ActivityController<RecordActivity> rec = Robolectric.buildActivity(RecordActivity.class,
            new Intent().putExtra("DIR", mDir.getPath())).setup();
        ((EditText) rec.get().findViewById(R.id.filename)).setText("clip");
        return rec;
    }

    /** Waits until the clip has stopped growing. */
    private void waitForTheEnd() throws Exception
    {
        // A one-element array lets the lambda keep the previous length between polls.
        long[] length = { -1 };
        Host.waitUntil(() ->
        {
            long before = length[0];
            length[0] = mClip.length();
            // Each poll sleeps 300 ms, so the clip counts as finished only when two readings at
            // least 300 ms apart match. The first poll never passes because before starts at -1.
            // An interrupt is ignored.
            try { Thread.sleep(300); } catch (InterruptedException e) { }
            return before == length[0];
        }, 10000);
        // A clip that stopped growing at zero length still fails.
        assertTrue(length[0] > 0);
    }

    /** The muxer, noting the timestamp of every sample written, and its stops. */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer
    {
        /**
         * A CopyOnWriteArrayList lets samples be added by whatever thread drives the muxer while
         * the test copies the list.
         */
        static final List<Long> sTimes = new CopyOnWriteArrayList<>();
        /**
         * Volatile so the test thread sees the count change; the abort test sets it to 0 before
         * use.
         */
        static volatile int sStops;

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer data, int offset,
                                                    int size, long presentationTimeUs, int flags)
        {
            sTimes.add(presentationTimeUs);
            // Delegates to the stock shadow, so the clip is still written.
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, data, offset, size, presentationTimeUs, flags);
        }

        @Implementation
        protected static void nativeStop(long muxer)
        {
            sStops++;
            ShadowMediaMuxer.nativeStop(muxer);
        }
    }

    @Test
    @Config(shadows = Muxer.class)
    public void recordsAnMp4PausesOnRotationAndStopsByBack() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
            .putBoolean("record_rotate_pause", true).commit();
        ActivityController<RecordActivity> rec = record();
        Host.waitUntil(() -> "Recordable: Recording".equals(Host.noteTitle()), 10000);
        // Waiting for more than 8192 bytes ensures samples exist before the first pause.
        Host.waitUntil(() -> mClip.length() > 8192, 10000);

        // The service's projection object is read by reflection so its mPauseUSec can be compared
        // before and after each pause.
        Object projection = Host.serviceField("mProjection");
        // Two turns check that a second pause adds correctly on top of the first.
        for (int turn = 0; turn < 2; turn++)
        {
            // pausedFrom is taken before the pause starts, so pausedFor over-estimates the pause.
            // For example, if 900 ms pass before recording resumes, mPauseUSec may grow by at most
            // 900000.
            long pausedFrom = System.currentTimeMillis(), taken = getField(projection, "mPauseUSec");
            Host.pump();    // the clock reads no earlier than pausedFrom from here
            Host.rotate(Surface.ROTATION_90);
            Host.waitUntil(() -> "Recordable: Paused".equals(Host.noteTitle()), 5000);
            Thread.sleep(500);
            Host.pump();    // the clock moves on through the pause
            // Samples counted while paused mark the split between the first part and the continued
            // part.
            int paused = Muxer.sTimes.size();
            Host.rotate(Surface.ROTATION_0);
            Host.waitUntil(() -> "Recordable: Recording".equals(Host.noteTitle()), 5000);
            long pausedFor = System.currentTimeMillis() - pausedFrom;
            // Waiting for at least three new samples makes both sides of the split non-empty.
            Host.waitUntil(() -> Muxer.sTimes.size() > paused + 2, 5000);
            List<Long> times = new ArrayList<>(Muxer.sTimes);
            // The latest timestamp before the pause must not exceed the earliest one after it, so
            // resumed timestamps never go back.
            long before = Collections.max(times.subList(0, paused));
            long after = Collections.min(times.subList(paused, times.size()));
            assertTrue("pts before pause " + before + " us, after continue " + after + " us", after >= before);
            assertTrue((long) getField(projection, "mPauseUSec") - taken <= pausedFor * 1000);
        }

        rec.get().onBackPressed();
        // After back, the service must go away and the clip must stop growing before the screen is
        // checked as finishing.
        Host.waitUntil(() -> Host.service() == null, 10000);
        waitForTheEnd();
        assertTrue(rec.get().isFinishing());
    }

    @Test
    public void startsOnLeavingAfterTheCountdownAndStopsOnReturn() throws Exception
    {
        // The countdown is on, and both start and stop are tied to leaving and returning to the
        // screen.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
            .putBoolean("record_countdown", true)
            .putString("record_start", "switch").putString("record_stop", "switch").commit();
        ActivityController<RecordActivity> rec = record();
        rec.windowFocusChanged(true);
        Host.pump();
        // With focus gained but the screen not yet left, nothing is recording, so there is no
        // notification title.
        assertEquals(null, Host.noteTitle());

        rec.pause();    // the user leaves the screen
        Bitmap screen = Host.screenOverlay();
        int drawn = 0;
        // Scans the column at x=160, rows 160 to 319, of the overlay for any pixel that is not
        // fully transparent.
        for (int y = 160; y < 320; y++)
        {
            drawn += Color.alpha(screen.getPixel(160, y)) > 0 ? 1 : 0;
        }
        assertTrue(drawn > 0);    // the countdown numeral
        Host.waitUntil(() -> "Recordable: Recording".equals(Host.noteTitle()), 10000);

        rec.resume();   // and comes back
        rec.windowFocusChanged(true);
        // Returning with focus must finish the screen and then stop the service.
        Host.waitUntil(() -> rec.get().isFinishing(), 5000);
        Host.waitUntil(() -> Host.service() == null, 10000);
        waitForTheEnd();
    }

    @Test
    public void stopsWhenTheScreenGoesOff() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
            .putString("record_stop", "screen").commit();
        record();
        Host.waitUntil(() -> mClip.length() > 0, 10000);

        // The screen-off broadcast must lead to the Finished Recording title and a complete clip.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.waitUntil(() -> "Recordable: Finished Recording".equals(Host.noteTitle()), 5000);
        waitForTheEnd();
    }

    @Test
    @Config(shadows = Muxer.class)
    public void aRunawayRecordingIsAbortedAndItsClipEnded() throws Exception
    {
        Muxer.sStops = 0;
        record();
        Host.waitUntil(() -> mClip.length() > 8192, 10000);

        // a second record screen finds the service recording, which it didn't start
        ActivityController<RecordActivity> runaway = Robolectric.buildActivity(RecordActivity.class,
            new Intent().putExtra("DIR", mDir.getPath())).setup();
        // The second screen must abort the recording it did not start. The muxer must then be
        // stopped exactly once, so the clip is ended properly.
        Host.waitUntil(() -> runaway.get().isFinishing() && Host.service() == null, 10000);
        Host.waitUntil(() -> Muxer.sStops == 1, 5000);
    }

    @Test
    public void withoutADirectoryTheScreenJustFinishes()
    {
        // Only create() runs and no DIR is given, so the screen must finish without starting a
        // service or registering for status broadcasts.
        RecordActivity rec = Robolectric.buildActivity(RecordActivity.class).create().get();

        assertTrue(rec.isFinishing());
        assertEquals(null, shadowOf(Host.app()).getNextStartedService());
        assertFalse(shadowOf(Host.app()).hasReceiverForIntent(new Intent(ServiceDefs.BROADCAST_STATUS)));
    }

    @Test
    public void theLevelMeterReadsLevelLinesOfAnyLength() throws Exception
    {
        // The install is updated, then audioserv is replaced by a script. The script exits 0 when
        // given -b and otherwise prints 0.125 and 0.5 in turn every 0.2 s.
        InstallActivity.updateInstall(Host.app());
        Files.write(new File(Host.app().getFilesDir(), "audioserv").toPath(),
            "#!/bin/sh\n[ \"$1\" = -b ] && exit 0\nwhile :; do echo 0.125; echo 0.5; sleep 0.2; done\n".getBytes());
        // Starting on switch keeps the screen open without recording, so only the level meter
        // reads the script's lines.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("record_start", "switch").commit();
        ProgressBar level = record().get().findViewById(R.id.monitor);

        Host.waitUntil(() -> level.getProgress() == 128, 5000);   // 0.5 after 0.125
    }

    @Test
    public void aFatalStatusShowsTheErrorAndAborts()
    {
        InstallActivity.updateInstall(Host.app());
        // With the helper gone, the status turns fatal. The run-setup message must show, and OK
        // must stop the service, finish the screen and leave no clip.
        new File(Host.app().getFilesDir(), "audioserv").delete();    // no audio helper
        ActivityController<RecordActivity> rec = record();

        Host.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null, 10000);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(Host.app().getString(R.string.status_run_setup), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> Host.service() == null, 10000);
        assertTrue(rec.get().isFinishing());
        assertFalse(mClip.exists());
    }
}
