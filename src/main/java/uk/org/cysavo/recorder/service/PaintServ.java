/*
 * Serves rendered gesture overlays over TCP, handling one client at a time on the given port. Each
 * line a client sends gives a width and height. setSize keeps an ALPHA_8 bitmap, canvas and byte
 * buffer of that size, and the canvas is cleared for each request. The GestureRenderer then draws
 * into it only when it reports something to paint. quit may be called from another thread: it sets
 * the volatile flag and closes the server socket to break out of accept.
 */
package uk.org.cysavo.recorder.service;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import uk.org.cysavo.recorder.RecorderDefs;

public class PaintServ implements Runnable, RecorderDefs
{
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private GestureRenderer mRenderer;
    private volatile boolean mQuit;
    /**
     * Holds one byte per pixel, matching ALPHA_8, so copyPixelsToBuffer fills it exactly.
     */
    private ByteBuffer mBuffer;
    private int mPort;
    private ServerSocket mServerSocket;

    public PaintServ(GestureRenderer renderer,int port) {
        mRenderer = renderer;
        mPort = port;
    }

    public void quit() {
        mQuit = true;
        try {
            // unblocks a waiting accept
            if (mServerSocket != null) {
                mServerSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reallocates only when the size changes, recycling the old bitmap first; repeated frames of
     * the same size reuse the existing bitmap, canvas and buffer.
     */
    public void setSize(int width, int height) {
        if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
            if (mBitmap != null) {
                mBitmap.recycle();
            }
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            mCanvas = new Canvas(mBitmap);
            mBuffer = ByteBuffer.allocate(width * height);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void run() {
        try {
            mServerSocket = new ServerSocket(mPort);
            while (!mQuit) {
                // Blocks until a client connects. After quit closes the server socket, this call
                // throws and the outer catch ends the loop.
                Socket socket = mServerSocket.accept();

                Paint paint = new Paint();
                // In CLEAR mode, filling the full rectangle sets every pixel to zero, wiping the
                // previous frame before rendering.
                PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
                    while (!mQuit) {
                        String geom = in.readLine();
                        if (geom == null) {
                            break;
                        }
                        String[] split = geom.split(" ");
                        // Lines with fewer than two space-separated fields are skipped, and any
                        // fields beyond the first two are ignored.
                        if (split.length < 2) {
                            Log.d("Recorder", "Missing parameters: "+split.length);
                            continue;
                        }
                        int width = Integer.parseInt(split[0]);
                        int height = Integer.parseInt(split[1]);

                        setSize(width, height);

                        mRenderer.setColour(255,255,255,255);

                        paint.setXfermode(mode);

                        Rect rt = new Rect(0,0,width,height);
                        paint.setStyle(Paint.Style.FILL);
                        mCanvas.drawRect(rt,paint);

                        mBuffer.position(0);

                        // Status bytes: frame start, then either pixel data or unchanged
                        out.write(15);

                        if (mRenderer.needsPaint()) {
                            mRenderer.render(mCanvas, 0, 0, 0, width,height);

                            out.write(11);

                            mBitmap.copyPixelsToBuffer(mBuffer);
                            mBuffer.position(0);
                            // Example: a request of 320 240 sends 15, then 11, then 76800 alpha
                            // bytes. When nothing needs painting, only 15 and 0 are sent.
                            out.write(mBuffer.array(),0,mBuffer.capacity());
                        } else {
                            out.write(0);
                        }
                        out.flush();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    // A read or write failure drops only this client, and the server goes on
                    // accepting new ones.
                    Log.i("Recorder", "PaintServ: exception reading client");
                    socket.close();
                    continue; // serve the next client
                }
            }
        } catch (IOException e) {
            Log.e("Recorder", "PaintServ: IOException"+e.getMessage());
            e.printStackTrace();
        }
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
}
