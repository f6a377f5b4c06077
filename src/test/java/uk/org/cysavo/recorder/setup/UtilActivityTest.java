/*
 * Tests UtilActivity's device report upload against a local ReportServer, passed to Host.proxy.
 * One test clicks upload, waits for the server to save note.zip and checks that its install.txt
 * gives the device, model and API level from Build, each on its own line. The other test blocks
 * the note's path with a directory and expects that no note reaches the server.
 */
package uk.org.cysavo.recorder.setup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.org.cysavo.recordable.Host;
import uk.org.cysavo.recorder.core.R;
import uk.org.cysavo.stubs.ReportServer;

/** Without the helpers, the setup screen offers to send a report of the device. */
@RunWith(RobolectricTestRunner.class)
public class UtilActivityTest
{
    @Rule public TemporaryFolder mTmp = new TemporaryFolder();
    private ReportServer mServer;

    @After
    public void end()
    {
        // Stops the server even when an assertion failed, and Host.proxy(0) is called after every
        // test.
        if (mServer != null) mServer.stop();
        Host.proxy(0);
    }

    @Test
    public void uploadPostsTheDeviceNote() throws Exception
    {
        mServer = ReportServer.start(0, mTmp.getRoot());
        Host.proxy(mServer);
        UtilActivity util = Robolectric.buildActivity(UtilActivity.class).setup().get();

        util.findViewById(R.id.upload).performClick(); // only activity_util_download has it

        File note = new File(mTmp.getRoot(), "note.zip");
        // The test polls for up to 20000 ms instead of checking once. ReportServer writes each
        // part under a .part name and then moves it into place, so once note.zip exists it is
        // whole.
        Host.waitUntil(note::exists, 20000);
        try (ZipFile zip = new ZipFile(note))
        {
            ZipEntry entry = zip.getEntry("install.txt");
            String text = new String(zip.getInputStream(entry).readAllBytes());
            assertTrue(text, text.contains("Device: " + Build.DEVICE + "\n"));
            assertTrue(text, text.contains("Model: " + Build.MODEL + "\n"));
            assertTrue(text, text.contains("API: " + Build.VERSION.SDK_INT + "\n"));
        }
    }

    @Test
    public void aNoteThatCannotBeWrittenIsNotSent() throws Exception
    {
        mServer = ReportServer.start(0, mTmp.getRoot());
        Host.proxy(mServer);
        UtilActivity util = Robolectric.buildActivity(UtilActivity.class).setup().get();
        // A directory at the path where the note is written makes writing the note.zip file fail.
        new File(util.getFilesDir(), "note.zip").mkdirs();    // taken by a directory

        // Runs the upload task directly on the test thread, without the click.
        util.mUpload.run();

        // Checked at once after run() returns, with no waiting.
        assertFalse(new File(mTmp.getRoot(), "note.zip").exists());
    }
}
