/*
 * Plain JUnit tests of RecorderUtils on a loopback port and a temporary directory. They check that
 * isSetup sees a listening server, that shutdown sends a SHUTDOWN line, and that isInstalled needs
 * every helper file.
 */
package uk.org.cysavo.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecorderUtilsTest
{
    @Rule public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void aServerIsSetUpWhileItListensAndIsAskedToShutDown() throws Exception
    {
        int port;
        // Port 0 lets the system pick a free port on loopback.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            port = server.getLocalPort();
            assertTrue(RecorderUtils.isSetup(port));
            // The connection isSetup made is accepted and closed, so the next accept gets the
            // shutdown connection.
            server.accept().close();

            RecorderUtils.shutdown(port);
            try (Socket asked = server.accept())
            {
                assertEquals("SHUTDOWN", new BufferedReader(new InputStreamReader(asked.getInputStream())).readLine());
            }
        }
        // Once the server is closed, isSetup is false, and shutdown with nothing listening must
        // not throw.
        assertFalse(RecorderUtils.isSetup(port));
        RecorderUtils.shutdown(port);   // nothing there: no error
    }

    @Test
    public void theHelpersAreInstalledOnlyWhenAllAreThere() throws Exception
    {
        File dir = mTmp.getRoot();
        String[] helpers = { "startup.sh", "audioserv", "videoserv", "inputserv", "hwtest" };
        for (String name : helpers)
        {
            new File(dir, name).createNewFile();
        }
        // Five helpers are not enough; adding checkvideo completes the set.
        assertFalse(RecorderUtils.isInstalled(dir.getPath()));
        new File(dir, "checkvideo").createNewFile();
        assertTrue(RecorderUtils.isInstalled(dir.getPath()));
    }
}
