/*
 * Stand-in for the log and report upload servers (https://logs.example/cgi-bin/log.cgi and
 * https://www.recorder-reports.example/cgi-bin/report.cgi), which can't be reached here. A run
 * points the app at it as an HTTPS proxy (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port>):
 * it tunnels each CONNECT to its own HTTPS server, whose certificate for those two hosts keytool
 * makes at start; trust() gives the socket factory of a client that trusts it. Anything but a
 * CONNECT is refused, so nothing is taken over plain HTTP.
 * It parses each multipart/form-data POST to those paths and saves every part that has a filename
 * into its directory under that name, then answers 200, or 400 for a body it can't parse.
 *
 * On its own: java uk.org.cysavo.stubs.ReportServer <port> <directory>
 */
package uk.org.cysavo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class ReportServer
{
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final byte[] HEAD_END = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    private static final char[] PASSWORD = "report-stand-in".toCharArray();

    private final HttpsServer mServer;
    private final ServerSocket mProxy;
    private final SSLContext mClient;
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
        KeyStore keys = certificate();
        try
        {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext server = SSLContext.getInstance("TLS");
            server.init(kmf.getKeyManagers(), null, null);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);
            mClient = SSLContext.getInstance("TLS");
            mClient.init(null, tmf.getTrustManagers(), null);
            mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            mServer.setHttpsConfigurator(new HttpsConfigurator(server));
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException(e);
        }
        mServer.createContext("/cgi-bin/log.cgi", this::handle);
        mServer.createContext("/cgi-bin/report.cgi", this::handle);
        mServer.start();
        mProxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() ->
        {
            try
            {
                while (true)
                {
                    Socket client = mProxy.accept();
                    Thread tunnel = new Thread(() -> tunnel(client));
                    tunnel.setDaemon(true);
                    tunnel.start();
                }
            }
            catch (IOException closed)
            {
                // stopped
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** A key and self-signed certificate for the two hosts, made by the JDK's keytool. */
    private static KeyStore certificate() throws IOException
    {
        File file = File.createTempFile("report-server", ".p12");
        file.delete();
        String password = new String(PASSWORD);
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-alias", "report", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=logs.example", "-ext", "SAN=dns:logs.example,dns:www.recorder-reports.example",
            "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", password, "-keypass", password)
            .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        try (InputStream in = new FileInputStream(file))
        {
            if (keytool.waitFor() != 0)
            {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD);
            return keys;
        }
        catch (InterruptedException | GeneralSecurityException e)
        {
            throw new IOException(e);
        }
        finally
        {
            file.delete();
        }
    }

    /** The proxy port, for https.proxyPort. */
    public int getPort()
    {
        return mProxy.getLocalPort();
    }

    /** The socket factory of a client that trusts this server's certificate. */
    public SSLSocketFactory trust()
    {
        return mClient.getSocketFactory();
    }

    public void stop()
    {
        mServer.stop(0);
        try
        {
            mProxy.close();
        }
        catch (IOException e)
        {
            // already closed
        }
    }

    /** Answers a CONNECT and joins the client to the HTTPS server; refuses anything else. */
    private void tunnel(Socket client)
    {
        try (Socket c = client)
        {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n"))
            {
                int b = in.read();
                if (b < 0)
                {
                    return;
                }
                head.write(b);
            }
            OutputStream out = c.getOutputStream();
            if (!head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT "))
            {
                out.write("HTTP/1.1 405 Only CONNECT\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), mServer.getAddress().getPort()))
            {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread up = new Thread(() -> pipe(in, server));
                up.setDaemon(true);
                up.start();
                pipe(server.getInputStream(), c);
            }
        }
        catch (IOException e)
        {
            // the client or the server went away
        }
    }

    /** Copies until the input ends, then ends the output's direction. */
    private static void pipe(InputStream in, Socket to)
    {
        try
        {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        }
        catch (IOException e)
        {
            // closed
        }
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
        System.out.println("ReportServer (HTTPS proxy) on 127.0.0.1:" + server.getPort() + ", saving to " + args[1]);
    }
}
