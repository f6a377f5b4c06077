/*
 * End-to-end tests of recording through the helper video server. Host.startHelpers runs before
 * each test, and the checks read videoserv.log in the files directory, where the commands the
 * server got appear. record() opens the screen with the name "clip" and waits for the Recording
 * title, so those tests start mid-recording. Other tests drive AppService directly with action
 * intents and count peak broadcasts, or shut the server down to reach the waiting and error paths.
 */
package uk.org.cysavo.recordable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.org.cysavo.recorder.RecorderUtils;
import uk.org.cysavo.recorder.service.ServiceDefs;

/** Recording through the helper video server, as after a root setup. */
@RunWith(RobolectricTestRunner.class)
public class RecordThroughServerTest
{
    private File mDir;

    @Before
    public void start() throws Exception
    {
        Host.startHelpers();
        mDir = new File(Host.app().getFilesDir(), "Recordable");
        mDir.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
            .putBoolean("record_countdown", false)
            .putBoolean("record_rotate_pause", true)
            .commit();
    }

    @After
    public void end()
    {
        Host.end();
    }

    private String log() throws Exception
    {
        // Reads the whole log each call and throws while the file is missing, which is why the
        // polling lambdas catch and return false.
        return new String(Files.readAllBytes(new File(Host.app().getFilesDir(), "videoserv.log").toPath()));
    }

    private ActivityController<RecordActivity> record()
    {
        ActivityController<RecordActivity> rec = Robolectric.buildActivity(RecordActivity.class,
            new Intent().putExtra("DIR", mDir.getPath())).setup();
        ((EditText) rec.get().findViewById(R.id.filename)).setText("clip");
        Host.waitUntil(() -> "Recordable: Recording".equals(Host.noteTitle()), 10000);
        return rec;
    }


    @Test
    public void recordsPausesOnRotationAndStopsByBack() throws Exception
    {
        ActivityController<RecordActivity> rec = record();
        File clip = new File(mDir, "clip.mp4");

        ProgressBar level = rec.get().findViewById(R.id.monitor);
        Host.waitUntil(() -> level.getProgress() > 0, 5000);
        int first = level.getProgress();
        // The level must change at least once after the first reading, showing that levels keep
        // arriving.
        Host.waitUntil(() -> level.getProgress() != first, 5000);

        Host.rotate(Surface.ROTATION_90);
        Host.waitUntil(() -> "Recordable: Paused".equals(Host.noteTitle()), 5000);
        Host.rotate(Surface.ROTATION_0);

        rec.get().onBackPressed();
        // The service must be gone while the video server is still up, so the server outlives the
        // recording.
        Host.waitUntil(() -> Host.service() == null && RecorderUtils.isSetup(Host.VIDEO_PORT), 10000);
        Host.waitUntil(() -> {
            try { return log().contains("stop"); } catch (Exception e) { return false; }
        }, 10000);

        String log = log();
        // The log must show the settings sent as set commands, the clip path, and pause logged
        // before continue.
        assertTrue(log, log.contains("set VideoScale=SCALE_HALF"));
        assertTrue(log, log.contains("set GestureColor=#ff00ff"));
        assertTrue(log, log.contains("set UseHW=HARDWARE_YES"));
        assertTrue(log, log.contains("recording to " + clip.getPath()));
        assertTrue(log, log.indexOf("pause") < log.indexOf("continue"));
        assertTrue(clip.length() > 0);
        assertTrue(rec.get().isFinishing());
    }

    private static Intent command(String action)
    {
        // An explicit intent to AppService with the given action.
        return new Intent(Host.app(), AppService.class).setAction(action);
    }

    private static long peaks()
    {
        // Counts every peak broadcast the shadow application has seen so far; callers compare
        // counts before and after.
        return shadowOf(Host.app()).getBroadcastIntents().stream()
            .filter(i -> ServiceDefs.BROADCAST_PEAK.equals(i.getAction())).count();
    }

    @Test
    public void aScreenOffStopsOnceAndTheLevelsComeAgainOnTheNextListen() throws Exception
    {
        File clip = new File(mDir, "clip.mp4");
        Host.app().startService(command(ServiceDefs.ACTION_LISTEN));
        // Listening is started first, then a recording that stops on screen-off and on blank.
        Host.app().startService(command(ServiceDefs.ACTION_RECORD).putExtra(ServiceDefs.EXTRA_FILENAME, clip.getPath())
            .putExtra(ServiceDefs.EXTRA_STOP_SCREEN, true).putExtra(AppService.EXTRA_STOP_ON_BLANK, true));
        Host.waitUntil(() -> clip.length() > 0, 10000);

        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.waitUntil(() -> {
            // Matching "\nstop\n" finds stop as a whole line.
            try { return log().contains("\nstop\n"); } catch (Exception e) { return false; }
        }, 10000);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));   // the recording is over
        shadowOf(Looper.getMainLooper()).idle();
        // A limit of -1 keeps trailing empty pieces, so pieces minus one equals the number of
        // stops. For example, "x\nstop\ny" splits into 2 pieces, giving 1.
        assertEquals(1, log().split("\nstop\n", -1).length - 1);

        long before = peaks();
        Host.app().startService(command(ServiceDefs.ACTION_LISTEN));
        // More than one new peak must follow the new listen request.
        Host.waitUntil(() -> peaks() > before + 1, 5000);
    }

    @Test
    public void aVideoServerStillStartingIsWaitedFor() throws Exception
    {
        RecorderUtils.shutdown(Host.VIDEO_PORT);
        Host.waitUntil(() -> !RecorderUtils.isSetup(Host.VIDEO_PORT), 5000);
        int[] version = { -1 };
        // The handler stores the VERSION value the service replies with, so -1 means no reply yet.
        Host.app().startService(command(ServiceDefs.ACTION_VERSION).putExtra(ServiceDefs.EXTRA_MESSENGER,
            new Messenger(new Handler(Looper.getMainLooper(), m -> { version[0] = m.getData().getInt("VERSION"); return true; }))));
        Host.pump();

        // After one second the request is still pending. startup.sh is then run with Host.KEY and
        // must exit 0, after which the reply must arrive carrying 51.
        Thread.sleep(1000);
        assertEquals(0, new ProcessBuilder("sh", Host.app().getFilesDir() + "/startup.sh", Host.KEY).start().waitFor());
        Host.waitUntil(() -> version[0] >= 0, 15000);
        assertEquals(51, version[0]);
    }

    @Test
    public void benchRunsOnTheVideoServer() throws Exception
    {
        Host.app().startService(new Intent(Host.app(), AppService.class).setAction(ServiceDefs.ACTION_BENCH));
        Host.waitUntil(() -> {
            try { return log().contains("bench"); } catch (Exception e) { return false; }
        }, 10000);
    }

    @Test
    public void aVideoServerThatDiesEndsInTheErrorDialog()
    {
        ActivityController<RecordActivity> rec = record();

        // Stopping the server mid-recording must bring the video error dialog, and OK must finish
        // the screen.
        RecorderUtils.shutdown(Host.VIDEO_PORT);

        Host.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null, 15000);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(Host.app().getString(R.string.status_video_error),
                     shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertTrue(rec.get().isFinishing());
    }
}
