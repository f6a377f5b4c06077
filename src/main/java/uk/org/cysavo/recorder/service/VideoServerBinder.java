/*
 * The calls must come in order: bind, then poll isServerReady until the reply has arrived, and
 * only then read the two descriptors. Once connected, the service is sent MSG_GET_SERVER with
 * mReplies as its reply address. The reply is handled on the main looper, where it stores both
 * descriptors. unbind only drops the binding and finish only closes the descriptors, so a caller
 * needs both to release everything.
 */
package uk.org.cysavo.recorder.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;

/**
 * Reaches the video server through the activator's service: it binds to the named service of
 * the activator package, asks it (MSG_GET_SERVER) for the video server's connection, and hands
 * on the two descriptors of the reply ("READ" and "WRITE") as ints for RecordService's natives.
 */
public class VideoServerBinder
{
    public static final String ACTIVATOR_PACKAGE = "uk.org.cysavo.activator";
    public static final int MSG_GET_SERVER = 1;
    public static final String KEY_READ = "READ";
    public static final String KEY_WRITE = "WRITE";

    private final String mServiceName;
    private Context mContext;
    /**
     * The service callbacks and replies run on the main thread while callers may poll from other
     * threads, hence volatile.
     */
    private volatile Messenger mService;
    private volatile ParcelFileDescriptor mRead;
    private volatile ParcelFileDescriptor mWrite;

    /**
     * Built on the main looper, so replies are handled on the main thread whichever thread created
     * this object. Every reply overwrites both descriptors, and a missing key leaves null, which
     * keeps isServerReady false.
     */
    private final Messenger mReplies = new Messenger(new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle data = msg.getData();
            mRead = data.getParcelable(KEY_READ);
            mWrite = data.getParcelable(KEY_WRITE);
        }
    });

    private final ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            mService = new Messenger(binder);
            // The request carries no data; only replyTo tells the service where to answer.
            Message msg = Message.obtain(null, MSG_GET_SERVER);
            msg.replyTo = mReplies;
            try
            {
                mService.send(msg);
            }
            catch (RemoteException e)
            {
                // A failed request is only logged, and isServerReady then stays false.
                Log.w("Recorder", "VideoServerBinder: can't ask for the server: " + e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Descriptors already received are kept; only the messenger is dropped.
            mService = null;
        }
    };

    public VideoServerBinder(String serviceName)
    {
        mServiceName = serviceName;
    }

    public boolean bind(Context context)
    {
        mContext = context;
        Intent intent = new Intent();
        intent.setClassName(ACTIVATOR_PACKAGE, mServiceName);
        // Returns bindService's answer, which is false when the system cannot bind the named
        // service. BIND_AUTO_CREATE starts the service if it is not running.
        return context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public boolean isServerReady(Context context)
    {
        return mRead != null && mWrite != null;
    }

    public int getServerReadFd()
    {
        // Valid only after isServerReady is true. Before that mRead is null and this throws
        // NullPointerException, and the same holds for mWrite below.
        return RecordService.getFd(mRead.getFileDescriptor());
    }

    public int getServerWriteFd()
    {
        return RecordService.getFd(mWrite.getFileDescriptor());
    }

    public void unbind()
    {
        if (mContext != null)
        {
            // Without an earlier bind, mContext is null and nothing is unbound.
            mContext.unbindService(mConnection);
        }
        mService = null;
    }

    public void finish()
    {
        // Each descriptor is closed on its own: a null one is skipped, and a failed close does not
        // stop the other.
        for (ParcelFileDescriptor pfd : new ParcelFileDescriptor[] { mRead, mWrite })
        {
            try
            {
                if (pfd != null)
                {
                    pfd.close();
                }
            }
            catch (IOException e)
            {
                // already closed
            }
        }
        // Cleared afterwards so isServerReady reports false until a new reply refills them.
        mRead = null;
        mWrite = null;
    }
}
