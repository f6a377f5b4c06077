/*
 * Streams one file as the single part of a multipart body: a header with the boundary, the raw
 * bytes through InstallActivity.copyFile, then the closing boundary. The response code is read
 * only after the body stream is closed, and the finally block always disconnects.
 */
package uk.org.cysavo.recorder.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a file as multipart/form-data.
 */
public class PostFile
{
    /**
     * Posts the file at path to url in a part called name that carries the file's own name. An
     * answer other than 2xx throws IOException.
     */
    public static void post(URL url, String name, String path) throws IOException
    {
        File file = new File(path);
        // The current time makes the boundary differ from one call to the next.
        String boundary = "----RecorderBoundary" + System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try
        {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream out = conn.getOutputStream();
            // Each header line ends in CRLF, and the empty line after Content-Type separates the
            // headers from the file bytes.
            out.write(("--" + boundary + "\r\n"
                       + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
                       + file.getName() + "\"\r\n"
                       + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            try (InputStream in = new FileInputStream(file))
            {
                InstallActivity.copyFile(in, out);
            }
            // The trailing "--" after the boundary marks the end of the last part.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();

            int code = conn.getResponseCode();
            // For example, 200 or 204 return normally, while 302 or 500 throw.
            if (code < 200 || code > 299)
            {
                throw new IOException("Post to " + url + " answered " + code);
            }
        }
        finally
        {
            conn.disconnect();
        }
    }
}
