/*
 * Stand-in for the log and report upload servers (http://logs.example/cgi-bin/log.cgi and
 * http://www.recorder-reports.example/cgi-bin/report.cgi), which can't be reached here. A run
 * points the app at it as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>).
 * It parses each multipart/form-data POST to those paths and saves every part that has a filename
 * into its directory under that name, then answers 200, or 400 for a body it can't parse.
 *
 * On its own: java uk.org.cysavo.stubs.ReportServer <port> <directory>
 */
package uk.org.cysavo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportServer
{
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final byte[] HEAD_END = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    private final HttpServer mServer;
    private final File mDir;

    /** Listens on 127.0.0.1:port (0 for any free port) and saves the posted files in dir. */
    public static ReportServer start(int port, File dir) throws IOException
    {
        return new ReportServer(port, dir);
    }

    private ReportServer(int port, File dir) throws IOException
    {
        mDir = dir;
        dir.mkdirs();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/cgi-bin/log.cgi", this::handle);
        mServer.createContext("/cgi-bin/report.cgi", this::handle);
        mServer.start();
    }

    public int getPort()
    {
        return mServer.getAddress().getPort();
    }

    public void stop()
    {
        mServer.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException
    {
        int code;
        try (InputStream in = ex.getRequestBody())
        {
            byte[] body = in.readAllBytes();
            code = "POST".equals(ex.getRequestMethod())
                && save(ex.getRequestHeaders().getFirst("Content-Type"), body) ? 200 : 400;
        }
        ex.sendResponseHeaders(code, -1);
        ex.close();
    }

    /** Saves the parts that have a filename; false if the body is not well-formed multipart. */
    private boolean save(String type, byte[] body) throws IOException
    {
        int b = type == null || !type.startsWith("multipart/form-data") ? -1 : type.indexOf("boundary=");
        if (b < 0)
        {
            return false;
        }
        String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0)
        {
            at += delim.length;
            if (at + 1 < body.length && body[at] == '-' && body[at + 1] == '-')
            {
                return true; // the closing delimiter
            }
            int head = indexOf(body, HEAD_END, at);
            int end = indexOf(body, next, at);
            if (head < 0 || end < 0 || head > end)
            {
                return false;
            }
            Matcher m = FILENAME.matcher(new String(body, at, head - at, StandardCharsets.UTF_8));
            String name = m.find() ? new File(m.group(1)).getName() : "";
            if (!name.isEmpty())
            {
                // Written aside then moved, so a watcher never sees half a file.
                File part = new File(mDir, name + ".part");
                Files.write(part.toPath(), Arrays.copyOfRange(body, head + HEAD_END.length, end));
                Files.move(part.toPath(), new File(mDir, name).toPath(),
                           StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            at = end + 2;
        }
        return false;
    }

    private static int indexOf(byte[] data, byte[] what, int from)
    {
        for (int i = from; i <= data.length - what.length; i++)
        {
            int j = 0;
            while (j < what.length && data[i + j] == what[j])
            {
                j++;
            }
            if (j == what.length)
            {
                return i;
            }
        }
        return -1;
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length != 2)
        {
            System.err.println("usage: ReportServer <port> <directory>");
            System.exit(2);
        }
        ReportServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("ReportServer on 127.0.0.1:" + server.getPort() + ", saving to " + args[1]);
    }
}
