/*
 * Runs LogActivity with the extras FilesActivity sends and waits for it to finish. In the first
 * test the JVM's HTTP and HTTPS traffic goes through Host.proxy to a ReportServer, which saves the
 * posted log.zip in a temporary folder so its entries can be checked. The second test only needs
 * the activity to finish: once with the proxy pointing at a port where nothing listens, and once
 * when log.zip cannot be written. After each test the server is stopped and the proxy cleared.
 */
package uk.org.cysavo.recordable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.org.cysavo.stubs.ReportServer;

/** The test mode's last step: log.zip posted to the log server, through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LogActivityTest
{
    @Rule public TemporaryFolder mTmp = new TemporaryFolder();
    private ReportServer mServer;

    @After
    public void end()
    {
        // Host.proxy(0) also restores the HTTPS socket factory if a server's factory was set.
        if (mServer != null) mServer.stop();
        Host.proxy(0);
    }

    /** Starts LogActivity as FilesActivity does and waits for it to finish. */
    private void runLog() throws Exception
    {
        File modes = new File(Host.app().getFilesDir(), "modes.txt");
        Files.write(modes.toPath(), "mode 1: half pass\n".getBytes());
        Intent intent = new Intent().putExtra("NATIVE", "51").putExtra("MODES", modes.getPath());
        // Fills every result slot from 0 to MAX_RESULTS - 1, for example RESULT2 = "pass (2
        // bytes)".
        for (int i = 0; i < LogActivity.MAX_RESULTS; i++)
        {
            intent.putExtra("RESULT" + i, "pass (" + i + " bytes)");
        }
        LogActivity log = Robolectric.buildActivity(LogActivity.class, intent).setup().get();
        // Waits up to 20 s for the upload and for LogActivity to finish.
        Host.waitUntil(log::isFinishing, 20000);
    }

    @Test
    public void postsTheLogsModesAndDescription() throws Exception
    {
        // Port 0 lets the server take any free port; Host.proxy reads it back with getPort().
        mServer = ReportServer.start(0, mTmp.getRoot());
        Host.proxy(mServer);

        runLog();

        Map<String, String> zip = new HashMap<>();
        // Maps each entry name to its contents; a name repeated in the zip keeps only the last
        // entry.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(mTmp.getRoot(), "log.zip"))))
        {
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
            {
                zip.put(e.getName(), new String(in.readAllBytes()));
            }
        }
        assertEquals("mode 1: half pass\n", zip.get("modes.txt")); // no helper log on this host
        String description = zip.get("description.txt");
        // Each result appears in the description as "Result-i: ..." on its own line, after the
        // Native line.
        assertTrue(description, description.startsWith("Native: 51\n"));
        for (int i = 0; i < LogActivity.MAX_RESULTS; i++)
        {
            assertTrue(description, description.contains("Result-" + i + ": pass (" + i + " bytes)\n"));
        }
    }

    @Test
    public void finishesWhenTheServerIsDownOrNoZipCanBeMade() throws Exception
    {
        int closed;
        // Binds a free loopback port and closes it at once, so nothing listens on it and a
        // connection through the proxy is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            closed = socket.getLocalPort();
        }
        Host.proxy(closed);

        runLog();

        File zip = new File(Host.app().getFilesDir(), "log.zip");
        zip.delete();
        // A directory now sits at the log.zip path, so no file can be created there.
        zip.mkdirs();    // no zip can be made
        runLog();
    }
}
