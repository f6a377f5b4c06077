/*
 * One Robolectric test of ReportActivity. It checks that the extras become a send intent with the
 * address, subject and a body of the description followed by the root flag and device details, and
 * that the screen then finishes.
 */
package uk.org.cysavo.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest
{
    @Test
    public void sendsTheReportByMail()
    {
        // Fixed device values make the body text predictable.
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("X1");
        ShadowBuild.setVersionRelease("15");
        Activity report = Robolectric.buildActivity(ReportActivity.class, new Intent()
            .putExtra("EMAIL", "support@recordable.example").putExtra("SUMMARY", "No video")
            .putExtra("DESCRIPTION", "The clip is black").putExtra("ROOT", true)).setup().get();

        Intent send = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] { "support@recordable.example" },
                          send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("No video", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the description, then one line each for root, manufacturer, model and
        // release with API level, each ending in a newline. The API level comes from the SDK the
        // test runs on, not from these setters.
        assertEquals("The clip is black\nRoot: true\nManufacturer: Acme\nModel: X1\nAndroid: 15 (API 35)\n",
                     send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(report.isFinishing());
    }
}
