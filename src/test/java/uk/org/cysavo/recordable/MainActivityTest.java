/*
 * Drives MainActivity's startup paths and follows them to the activities it starts, using
 * Host.startedActivity. The paths are: an install not from a store, validation with the helpers
 * already running, and screen capture or root setup when there are no helpers. A failed activator
 * download is also covered. Host.end after each test destroys the service and ends the helpers.
 */
package uk.org.cysavo.recordable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.org.cysavo.recorder.RecorderUtils;

/**
 * MainActivity's start: the install check, validation, and the fall-backs that end on the home
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @After
    public void end()
    {
        Host.end();
    }

    @Test
    public void refusesAnInstallFromOutsideTheStores()
    {
        // With no storeInstall, the installer record is unset, and this produces the refusal
        // dialog.
        Robolectric.buildActivity(MainActivity.class).setup();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Recordable must be installed from Google Play or Amazon App Store",
                     message.getText().toString());
    }

    @Test
    public void validationWithTheHelpersEndsOnTheHomeScreen() throws Exception
    {
        // The helpers are running before MainActivity starts, so validation goes through them.
        Host.startHelpers();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        Intent home = Host.startedActivity(FilesActivity.class, 60000);

        // helper version, output dir from EXTERNAL_STORAGE, hwtest's modes 1..5, swap and virtual tests
        assertEquals("51", home.getStringExtra("NATIVE"));
        // 0x3e is 62 = 2 + 4 + 8 + 16 + 32, the bits for modes 1 to 5.
        assertEquals(0x3e, home.getIntExtra("MODES", 0));
        // With helpers, the directory comes from the EXTERNAL_STORAGE variable; without them
        // (below) it comes from Environment.getExternalStorageDirectory().
        assertEquals(System.getenv("EXTERNAL_STORAGE") + "/Recordable", Host.app().getDir());
        assertEquals(1, Host.app().getDetectedVideoMode()); // the virtual display test passed
        assertTrue(CheckModes.getModeSetting(Host.app()).getBoolean("mode-1", false));
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void withoutTheHelpersItAsksForScreenCaptureThenTriesRoot()
    {
        Host.storeInstall();

        // screen capture granted: recordings go to the external storage
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent project = Host.startedActivity(ProjectActivity.class, 10000);
        // A grant with no data is enough to go on to FilesActivity.
        shadowOf(main.get()).receiveResult(project, Activity.RESULT_OK, null);
        Host.startedActivity(FilesActivity.class, 1000);
        assertEquals(Environment.getExternalStorageDirectory() + "/Recordable", Host.app().getDir());
        // No helpers were started on this path.
        assertFalse(RecorderUtils.isSetup(Host.VIDEO_PORT));

        // refused: root setup starts the helpers through startup.sh (this host runs as root)
        main = Robolectric.buildActivity(MainActivity.class).setup();
        project = Host.startedActivity(ProjectActivity.class, 10000);
        shadowOf(main.get()).receiveResult(project, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(Host.app()).getNextStartedActivity());   // the UI thread isn't held meanwhile
        // Root setup may take up to 20 s before the home screen is started.
        Host.startedActivity(FilesActivity.class, 20000);
        assertTrue(RecorderUtils.isSetup(Host.VIDEO_PORT) && RecorderUtils.isSetup(Host.INPUT_PORT));

        // This test shuts the helpers itself and waits up to 5 s until both ports are closed.
        RecorderUtils.shutdown(Host.VIDEO_PORT);
        RecorderUtils.shutdown(Host.INPUT_PORT);
        Host.waitUntil(() -> !RecorderUtils.isSetup(Host.VIDEO_PORT) && !RecorderUtils.isSetup(Host.INPUT_PORT), 5000);
    }

    @Test
    public void aFailedActivatorDownloadCarriesOnWithTheValidation()
    {
        Host.storeInstall();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.startedActivity(ProjectActivity.class, 10000);

        // the activator asked for, but not installed: it is downloaded, and the download fails
        main.get().onActivityResult(MainActivity.ACTIVITY_USE_ACTIVATOR_CODE, 1, null);
        long id = org.robolectric.util.ReflectionHelpers.getField(main.get(), "mDownloadId");
        Host.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                                 .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

        // Validation goes on: ProjectActivity is started again.
        Host.startedActivity(ProjectActivity.class, 10000);
    }
}
