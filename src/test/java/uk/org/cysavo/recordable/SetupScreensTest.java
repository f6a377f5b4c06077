/*
 * Tests of the setup screens. They check that Next on the welcome screen picks the next step from
 * device state, that the uninstall screen asks the system to delete a package, and that the unit
 * test screen finishes on its own. next() builds a fresh welcome screen each time, so each call
 * reads the current state.
 */
package uk.org.cysavo.recordable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.org.cysavo.recorder.setup.DebugActivity;
import uk.org.cysavo.recorder.setup.DisconnectActivity;
import uk.org.cysavo.recorder.setup.UtilActivity;

@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest
{
    /** Taps Next on the welcome screen and gives the screen it opens. */
    private static String next()
    {
        Activity welcome = Robolectric.buildActivity(RecordableWelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.ok).performClick();
        assertTrue(welcome.isFinishing());
        return shadowOf(welcome).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void nextLeadsOnToTheStepTheDeviceNeeds()
    {
        // State builds up within the test. By default Next leads to the debug step, with USB power
        // to the disconnect step, and with ADB also enabled to the util step.
        assertEquals(DebugActivity.class.getName(), next());
        Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        assertEquals(DisconnectActivity.class.getName(), next());
        Settings.Global.putInt(Host.app().getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertEquals(UtilActivity.class.getName(), next());
    }

    @Test
    public void uninstallAsksToRemoveTheFreeEdition()
    {
        Activity uninstall = Robolectric.buildActivity(UninstallActivity.class).setup().get();
        // The screen must start ACTION_DELETE on a package URI and finish.
        Intent delete = shadowOf(uninstall).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:uk.org.cysavo.recordablefree", delete.getDataString());
        assertTrue(uninstall.isFinishing());
    }

    @Test
    public void unitTestActivityFinishesAfterUpdatingTheInstall()
    {
        Activity test = Robolectric.buildActivity(UnitTestActivity.class).setup().get();
        // Finishing may happen after setup returns, so the test waits for it.
        Host.waitUntil(test::isFinishing, 5000);
    }
}
