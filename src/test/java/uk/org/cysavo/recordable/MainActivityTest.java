package uk.org.cysavo.recordable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void refusesAnInstallFromOutsideTheStores()
    {
        Robolectric.buildActivity(MainActivity.class).setup();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Recordable must be installed from Google Play or Amazon App Store",
                     message.getText().toString());
    }
}
