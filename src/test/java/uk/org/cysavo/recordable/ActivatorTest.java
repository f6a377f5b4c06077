/*
 * Robolectric tests of the activator path. After Host.startHelpers, activatorService registers a
 * bound service for the activator's component. When asked, it makes two named pipes, bridges them
 * to the video server's socket and replies with their descriptors. RecordActivity can therefore
 * reach the video server only through VideoServerBinder. The second test walks
 * UseActivatorActivity through its answers and the preferences they store. Host.end runs after
 * each test.
 */
package uk.org.cysavo.recordable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.org.cysavo.recorder.service.VideoServerBinder;

/** The activator plugin path: asking whether to use it, and recording through its service. */
@RunWith(RobolectricTestRunner.class)
public class ActivatorTest
{
    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void end()
    {
        Host.end();
    }

    /**
     * Pumps one stream into another on its own thread, so both directions flow at the same time.
     * Any exception just ends that pump, for example when one side closes.
     */
    private static void copy(InputStream in, OutputStream out)
    {
        new Thread(() ->
        {
            try { in.transferTo(out); } catch (Exception e) { }
        }).start();
    }

    /**
     * The activator's service, another program: it hands over the video server's connection as
     * two descriptors (pipes here, joined to the video server stand-in's socket).
     */
    private void activatorService()
    {
        Handler handler = new Handler(Looper.getMainLooper())
        {
            @Override public void handleMessage(Message msg)
            {
                try
                {
                    File dir = Host.app().getCacheDir();
                    File commands = new File(dir, "commands"), answers = new File(dir, "answers");
                    // mkfifo is an external program, and waitFor blocks until both pipes exist,
                    // before they are opened.
                    new ProcessBuilder("mkfifo", commands.getPath(), answers.getPath()).start().waitFor();
                    Bundle fds = new Bundle();
                    // Keys follow VideoServerBinder's view: the recorder writes commands and reads
                    // answers. Opening each pipe read-write keeps the open from blocking while no
                    // other end is attached yet.
                    fds.putParcelable(VideoServerBinder.KEY_WRITE,
                        ParcelFileDescriptor.open(commands, ParcelFileDescriptor.MODE_READ_WRITE));
                    fds.putParcelable(VideoServerBinder.KEY_READ,
                        ParcelFileDescriptor.open(answers, ParcelFileDescriptor.MODE_READ_WRITE));
                    // The handler connects and sends AUTH with Host.KEY itself, then bridges
                    // commands to the socket and the socket to answers.
                    Socket server = new Socket("127.0.0.1", Host.VIDEO_PORT);
                    server.getOutputStream().write(("AUTH " + Host.KEY + "\n").getBytes());
                    copy(new FileInputStream(commands), server.getOutputStream());
                    copy(server.getInputStream(), new FileOutputStream(answers));
                    Message reply = Message.obtain();
                    reply.setData(fds);
                    // replyTo is the messenger that VideoServerBinder attached, so this reply
                    // fills its descriptors.
                    msg.replyTo.send(reply);
                }
                catch (Exception e)
                {
                    // Turns any failure in the handler into an error thrown from the handler.
                    throw new AssertionError(e);
                }
            }
        };
        // Robolectric returns this binder for any bindService to that component, which is the
        // service name the test later passes to setUseService.
        shadowOf(Host.app()).setComponentNameAndServiceForBindService(
            new ComponentName(VideoServerBinder.ACTIVATOR_PACKAGE, "uk.org.cysavo.activator.PluginService"),
            new Messenger(handler).getBinder());
    }

    @Test
    public void recordsThroughTheActivatorsService() throws Exception
    {
        Host.startHelpers();
        activatorService();
        Host.app().setUseService("uk.org.cysavo.activator.PluginService");   // as MainActivity does
        File dir = new File(Host.app().getFilesDir(), "Recordable");
        dir.mkdirs();
        // Committed before RecordActivity is built, so the value is already stored when the
        // activity starts.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
            .putBoolean("record_countdown", false).commit();

        RecordActivity rec = Robolectric.buildActivity(RecordActivity.class,
            new Intent().putExtra("DIR", dir.getPath())).setup().get();
        ((EditText) rec.findViewById(R.id.filename)).setText("clip");
        File clip = new File(dir, "clip.mp4");
        // Bytes in the clip show that commands and answers passed through the pipes; the test
        // waits up to 10 seconds for them.
        Host.waitUntil(() -> clip.length() > 0, 10000);
        // Back ends the recording, and the next line waits until Host.service() returns null.
        rec.onBackPressed();
        Host.waitUntil(() -> Host.service() == null, 10000);

        File log = new File(Host.app().getFilesDir(), "videoserv.log");
        // The log is polled until it contains "stop", and a read failure while the file does not
        // yet exist counts as not yet.
        Host.waitUntil(() -> { try { return new String(Files.readAllBytes(log.toPath())).contains("stop"); }
                               catch (Exception e) { return false; } }, 10000);
        String text = new String(Files.readAllBytes(log.toPath()));
        // Passing the whole log as the message shows it when the check fails.
        assertTrue(text, text.contains("set VideoMode=0") && text.contains("recording to " + clip.getPath()));
    }

    private UseActivatorActivity ask()
    {
        return Robolectric.buildActivity(UseActivatorActivity.class).setup().get();
    }

    /**
     * The asserts fix the result codes at 1 for yes and 2 for no. A checked box stores the answer,
     * so the next ask finishes at once with the same code. With the activator absent, a checked no
     * stores activate_ask_download as false; with it present, a checked yes stores
     * activate_always_use as true.
     */
    @Test
    public void yesAndNoAnswerAndStoreTheBox()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());

        UseActivatorActivity activity = ask();              // not installed: offers the download
        assertFalse(activity.isFinishing());
        ((CheckBox) activity.findViewById(R.id.ask)).setChecked(true);   // don't ask again
        activity.findViewById(R.id.no).performClick();
        assertEquals(2, shadowOf(activity).getResultCode());
        assertFalse(prefs.getBoolean("activate_ask_download", true));
        activity = ask();                                   // the stored answer
        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultCode());

        PackageInfo activator = new PackageInfo();
        activator.packageName = VideoServerBinder.ACTIVATOR_PACKAGE;
        // A package record in the shadow package manager is enough for the next ask to take its
        // installed branch.
        shadowOf(Host.app().getPackageManager()).installPackage(activator);
        activity = ask();                                   // installed: offers to use it
        ((CheckBox) activity.findViewById(R.id.ask)).setChecked(true);   // always
        activity.findViewById(R.id.yes).performClick();
        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(prefs.getBoolean("activate_always_use", false));
        activity = ask();
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
    }
}
