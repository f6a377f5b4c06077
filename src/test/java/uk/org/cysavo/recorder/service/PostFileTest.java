/*
 * Runs a loopback HTTP server whose handler answers every request with the status held in mCode.
 * It checks that PostFile.post throws IOException for a 500 and returns normally for a 204.
 */
package uk.org.cysavo.recorder.service;

import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostFileTest
{
    @Rule public TemporaryFolder mTmp = new TemporaryFolder();
    private HttpServer mServer;
    private int mCode;

    @After
    public void end()
    {
        // Runs after every test, so the server is stopped even when an assertion fails.
        if (mServer != null) mServer.stop(0);
    }

    @Test
    public void onlyA2xxAnswerPasses() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", ex ->
        {
            // The upload body is read in full before the answer is sent.
            ex.getRequestBody().readAllBytes();
            // A length of -1 sends the status with no response body.
            ex.sendResponseHeaders(mCode, -1);
            ex.close();
        });
        mServer.start();
        URL url = new URL("http://127.0.0.1:" + mServer.getAddress().getPort() + "/");
        String path = mTmp.newFile("a.zip").getPath();

        mCode = 500;
        assertThrows(IOException.class, () -> PostFile.post(url, "a", path));
        mCode = 204; // a 2xx other than 200 is success too
        PostFile.post(url, "a", path);
    }
}
