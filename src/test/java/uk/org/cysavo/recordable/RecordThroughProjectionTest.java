package uk.org.cysavo.recordable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Recording through MediaProjection, with the grant that ProjectActivity stores. */
@RunWith(RobolectricTestRunner.class)
public class RecordThroughProjectionTest
{
    private File mDir;

    @Before
    public void start()
    {
        Host.storeInstall();
        Host.app().setProjection(Host.projectionGrant());
        Host.encoders();
        mDir = new File(Host.app().getFilesDir(), "Recordable");
        mDir.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
            .putBoolean("record_countdown", false).commit();
    }

    @After
    public void end()
    {
        Host.end();
    }

    private String title()
    {
        Notification note = Host.service() == null ? null
            : shadowOf(Host.service()).getLastForegroundNotification();
        return note == null ? null : note.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void recordsAnMp4AndStopsByBack() throws Exception
    {
        ActivityController<RecordActivity> rec = Robolectric.buildActivity(RecordActivity.class,
            new Intent().putExtra("DIR", mDir.getPath())).setup();
        ((EditText) rec.get().findViewById(R.id.filename)).setText("clip");
        Host.waitUntil(() -> "Recordable: Recording".equals(title()), 10000);
        File clip = new File(mDir, "clip.mp4");
        Host.waitUntil(() -> clip.length() > 8192, 10000);

        rec.get().onBackPressed();
        Host.waitUntil(() -> Host.service() == null, 10000);
        long length = clip.length();
        Thread.sleep(500);
        Host.pump();
        assertEquals(length, clip.length());
    }
}
