package uk.org.cysavo.recorder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks on the helper programs and their servers.
 */
public class RecorderUtils
{
    /** The helper programs that InstallActivity installs in the files directory. */
    private static final String[] HELPERS =
        { "startup.sh", "audioserv", "videoserv", "inputserv", "hwtest", "checkvideo" };

    /**
     * True while a helper server accepts a connection on 127.0.0.1:port.
     */
    public static boolean isSetup(int port)
    {
        // The connect waits at most one second. Any failure, refused or timed out, returns false,
        // and the finally block closes the socket in both cases.
        Socket socket = new Socket();
        try
        {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            try { socket.close(); } catch (IOException e) { }
        }
    }

    /**
     * Asks the helper server on port to stop.
     */
    public static void shutdown(int port)
    {
        // SHUTDOWN is written and the socket closed without reading any answer. A failed
        // connection is taken to mean the server is already down.
        try (Socket socket = new Socket())
        {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            OutputStream out = socket.getOutputStream();
            out.write("SHUTDOWN\n".getBytes());
            out.flush();
        }
        catch (IOException e)
        {
            // not running
        }
    }

    /**
     * True when the helper programs are installed in dir.
     */
    public static boolean isInstalled(String dir)
    {
        // All six names must be regular files. One missing, or a directory in its place, returns
        // false.
        for (String name : HELPERS)
        {
            if (!new File(dir, name).isFile())
            {
                return false;
            }
        }
        return true;
    }
}
