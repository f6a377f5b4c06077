package uk.org.cysavo.recorder.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads Linux input events from the input server and reports touches, moves and key presses to
 * its listeners.
 */
public class EventReader implements Runnable
{
    /**
     * Linux input event types and codes, matched against the decimal numbers in the server's
     * lines.
     */
    private static final int EV_SYN = 0;
    private static final int EV_KEY = 1;
    private static final int EV_ABS = 3;
    private static final int SYN_REPORT = 0;
    private static final int ABS_MT_POSITION_X = 53;
    private static final int ABS_MT_POSITION_Y = 54;
    private static final int ABS_MT_TRACKING_ID = 57;

    /** A key press: id is the key code. */
    public static class Event
    {
        public final int id;
        public final long when;

        public Event(int id, long when)
        {
            this.id = id;
            this.when = when;
        }
    }

    /** A finger down, or its lift when up is set. */
    public static class Touch
    {
        public final float x;
        public final float y;
        public final long when;
        public final boolean up;

        public Touch(float x, float y, long when, boolean up)
        {
            this.x = x;
            this.y = y;
            this.when = when;
            this.up = up;
        }
    }

    public interface EventReaderListener
    {
        void newTouch(Touch t);

        void newMove(Touch t0, Touch t1);

        void newEvent(Event e);

        void updateOrientation();
    }

    private final AppService mService;
    private final String mKey;
    private final int mPort;
    private final CopyOnWriteArrayList<EventReaderListener> mListeners =
        new CopyOnWriteArrayList<EventReaderListener>();
    /**
     * Written by quit on a caller's thread and read by the loop in run, hence volatile.
     */
    private volatile boolean mQuit;
    /**
     * run publishes the socket here so that quit can close it from another thread. The close makes
     * a blocked readLine throw IOException, and mQuit then keeps that error from being reported.
     */
    private volatile Socket mSocket;
    /**
     * Both stay 0 until the server sends a LIMIT line.
     */
    private volatile int mLimitX;
    private volatile int mLimitY;

    // Contact state, committed at each EV_SYN
    private int mX, mY;
    /**
     * Only the reader thread touches these. mDown holds whether a contact was down after the last
     * commit; the other three flags collect what happened since the last SYN_REPORT. mX and mY
     * hold the latest raw position.
     */
    private boolean mDown, mPressed, mLifted, mMoved;
    private Touch mLast;

    public EventReader(AppService service, String key, int port)
    {
        mService = service;
        mKey = key;
        mPort = port;
    }

    public int getLimitX()
    {
        return mLimitX;
    }

    public int getLimitY()
    {
        return mLimitY;
    }

    public void addListener(EventReaderListener listener)
    {
        // Null and duplicates are ignored, so each listener gets every callback exactly once.
        if (listener != null && !mListeners.contains(listener))
        {
            mListeners.add(listener);
        }
    }

    public void removeListener(EventReaderListener listener)
    {
        mListeners.remove(listener);
    }

    public void quit()
    {
        // Set before the socket is closed, so run sees it when the read fails.
        mQuit = true;
        Socket socket = mSocket;
        if (socket != null)
        {
            try { socket.close(); } catch (IOException e) { }
        }
    }

    @Override
    public void run()
    {
        // The try-with-resources closes the socket however the loop ends. A failed connect never
        // sets mSocket and goes to the same error report.
        try (Socket socket = new Socket("127.0.0.1", mPort))
        {
            mSocket = socket;
            OutputStream out = socket.getOutputStream();
            // The AUTH line is written before anything is read.
            out.write(("AUTH " + mKey + "\n").getBytes());
            out.flush();

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line;
            // mQuit is checked before each read. A quit during a blocked read ends the loop
            // through the socket close instead.
            while (!mQuit && (line = in.readLine()) != null)
            {
                handleLine(line);
            }
        }
        catch (IOException e)
        {
            if (!mQuit)
            {
                mService.logError("EventReader: " + e);
                mService.postStatus("Input error", "Lost the input server", false);
            }
        }
    }

    /**
     * Decodes one line from the input server: "LIMIT maxX maxY" or "type code value".
     */
    void handleLine(String line)
    {
        // Trimming and splitting on runs of whitespace turns "  3 53 1200 " into ["3", "53",
        // "1200"].
        String[] part = line.trim().split("\\s+");
        try
        {
            // A bad second number throws only after mLimitX has already taken the first, and the
            // line is then logged as bad.
            if (part.length == 3 && part[0].equals("LIMIT"))
            {
                mLimitX = Integer.parseInt(part[1]);
                mLimitY = Integer.parseInt(part[2]);
            }
            else if (part.length == 3)
            {
                // For example, "1 116 1" arrives as type EV_KEY, code 116, value 1, which is a
                // power key press.
                handleEvent(Integer.parseInt(part[0]), Integer.parseInt(part[1]),
                            Integer.parseInt(part[2]));
            }
            else
            {
                mService.logError("EventReader: bad line: " + line);
            }
        }
        catch (NumberFormatException e)
        {
            mService.logError("EventReader: bad line: " + line);
        }
    }

    private void handleEvent(int type, int code, int value)
    {
        if (type == EV_KEY)
        {
            // Only value 1, a press, is reported; 0 (release) and 2 (autorepeat) are dropped.
            if (value == 1)
            {
                Event event = new Event(code, mService.now());
                for (EventReaderListener l : mListeners)
                {
                    l.newEvent(event);
                }
            }
        }
        else if (type == EV_ABS)
        {
            if (code == ABS_MT_TRACKING_ID)
            {
                // A tracking id of 0 or more marks a press only when no contact is down, and a
                // negative id marks a lift only when one is. A new id while a contact is already
                // down changes nothing, so a second finger gives no new touch.
                if (value >= 0 && !mDown)
                {
                    mPressed = true;
                }
                else if (value < 0 && mDown)
                {
                    mLifted = true;
                }
            }
            else if (code == ABS_MT_POSITION_X)
            {
                // Coordinates are kept in the device's raw units; scaling against the limits is
                // left to the listeners.
                mX = value;
                mMoved = true;
            }
            else if (code == ABS_MT_POSITION_Y)
            {
                mY = value;
                mMoved = true;
            }
        }
        else if (type == EV_SYN && code == SYN_REPORT)
        {
            commit();
        }
    }

    /**
     * A press takes precedence over a move in the same frame, and a move needs a contact that was
     * down at an earlier commit. The frame "3 57 5, 3 53 100, 3 54 200, 0 0 0" gives newTouch(100,
     * 200, up false). A following "3 53 110, 0 0 0" gives newMove from (100, 200) to (110, 200).
     * Then "3 57 -1, 0 0 0" gives newTouch(110, 200, up true).
     */
    private void commit()
    {
        long when = mService.now();
        if (mPressed)
        {
            mDown = true;
            mLast = new Touch(mX, mY, when, false);
            for (EventReaderListener l : mListeners)
            {
                l.newTouch(mLast);
            }
        }
        else if (mDown && mMoved)
        {
            Touch next = new Touch(mX, mY, when, false);
            for (EventReaderListener l : mListeners)
            {
                l.newMove(mLast, next);
            }
            // mLast moves forward, so the t1 of one move is the t0 of the next.
            mLast = next;
        }
        if (mLifted)
        {
            mDown = false;
            // The lift carries the last position, because no coordinates come with a lift.
            Touch up = new Touch(mX, mY, when, true);
            for (EventReaderListener l : mListeners)
            {
                l.newTouch(up);
            }
        }
        // The per-frame flags reset every frame, while mX, mY and mDown carry over to the next.
        mPressed = mLifted = mMoved = false;
    }
}
