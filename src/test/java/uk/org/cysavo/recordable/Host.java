/*
 * Static helpers that hold one test's host-side state: the AppService controller, its start id,
 * the last pump time, and the command threads of destroyed services. Robolectric only records
 * started services, so pump() hands their intents to a single AppService. It also moves the main
 * looper's clock on by the real time that has passed. waitUntil pumps before every check, so any
 * wait also drives the service. end() must run after each test: it destroys the service, joins the
 * command threads, shuts down the helpers and resets the counters.
 */
package uk.org.cysavo.recordable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPackageManager;

import uk.org.cysavo.recorder.RecorderUtils;
import uk.org.cysavo.recorder.service.InstallActivity;

/**
 * Plays the host's part for the tests: the store install, the desktop installer, the system's
 * delivery of started services, the screen-capture grant, and the end of every helper started.
 */
public class Host
{
    /**
     * The same key goes to InstallActivity and to startup.sh.
     */
    public static final String KEY = "0123456789abcdef";
    /**
     * Loopback ports of the helper servers; VIDEO and INPUT show whether the helpers are up, and
     * end() also waits for AUDIO to close.
     */
    public static final int VIDEO_PORT = 24101, INPUT_PORT = 24102, PAINTER_PORT = 24103, AUDIO_PORT = 24104;

    /**
     * Null while no AppService runs; built from the first start intent and reused for later ones
     * until stopService().
     */
    private static ServiceController<AppService> sService;
    /**
     * Increases with each delivered command, starting from 1 after end() resets it.
     */
    private static int sStartId;
    /**
     * Zero means not yet pumped in this test, so the first pump moves the clock by nothing.
     */
    private static long sLastPump;
    /**
     * Command threads of destroyed services, kept so end() can join them.
     */
    private static final java.util.List<Thread> sCommandThreads = new java.util.ArrayList<>();

    public static RecordableApplication app()
    {
        return (RecordableApplication) RuntimeEnvironment.getApplication();
    }

    /** Installed from Google Play just now. */
    public static void storeInstall()
    {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        // Sets the installer to the Google Play package and the last update time to now.
        app().getPackageManager().setInstallerPackageName(app().getPackageName(), "com.android.vending");
        pm.getInternalMutablePackageInfo(app().getPackageName()).lastUpdateTime =
            System.currentTimeMillis();
    }

    /** The desktop installer: InstallActivity with the key, then startup.sh with it. */
    public static void startHelpers() throws Exception
    {
        storeInstall();
        // The lock file and KEY are handed to InstallActivity, which is only created; startup.sh
        // then runs with the same KEY and must exit with 0.
        File lock = new File(app().getCacheDir(), "install.lock");
        lock.createNewFile();
        Robolectric.buildActivity(InstallActivity.class, new Intent()
            .putExtra(InstallActivity.KEY_EXTRA, KEY)
            .putExtra(InstallActivity.LOCK_EXTRA, lock.getPath())).create();
        assertTrue(new ProcessBuilder("sh", app().getFilesDir() + "/startup.sh", KEY)
                   .start().waitFor() == 0);
        // Waits up to 10 s for both the video and input servers to answer.
        waitUntil(() -> RecorderUtils.isSetup(VIDEO_PORT) && RecorderUtils.isSetup(INPUT_PORT), 10000);
    }

    /** The system's grant of screen capture, as ProjectActivity gets it. */
    public static Intent projectionGrant()
    {
        Binder token = new Binder();
        // The proxy returns true, 0 or 0L for primitive methods, because a proxy that returns null
        // where a primitive is expected throws a NullPointerException. It returns the token from
        // asBinder and null for everything else.
        Object projection = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
            new Class<?>[] { IMediaProjection.class }, (proxy, method, args) ->
            {
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return true;
                if (type == int.class) return 0;
                if (type == long.class) return 0L;
                if (method.getName().equals("asBinder")) return token;
                return null;
            });
        // attachInterface makes the binder's queryLocalInterface return the proxy, so callers in
        // the same process get the proxy directly.
        token.attachInterface((IInterface) projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    /** The device's audio encoder: it passes the samples through, so the muxer gets them. */
    public static void encoders()
    {
        // Input and output buffers of 4096 bytes; each input buffer is copied unchanged into the
        // output buffer.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
            new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    /**
     * Runs the main looper with the clock moved on as much as real time has, and hands started
     * and stopped services to AppService.
     */
    public static void pump()
    {
        long now = System.currentTimeMillis();
        // Example: pumps 120 ms apart advance the looper by 120 ms; the first pump advances it by
        // 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sLastPump == 0 ? 0 : now - sLastPump));
        sLastPump = now;
        ShadowApplication shadow = shadowOf(app());
        Intent intent;
        // Drains every queued start. The first AppService intent creates the service, and each one
        // then becomes a startCommand with flags 0 and the next start id.
        while ((intent = shadow.getNextStartedService()) != null)
        {
            if (!AppService.class.getName().equals(intent.getComponent().getClassName()))
            {
                continue;    // a bound service of another program
            }
            if (sService == null)
            {
                sService = Robolectric.buildService(AppService.class, intent).create();
            }
            sService.withIntent(intent).startCommand(0, ++sStartId);
        }
        // Each queued stop destroys the service; further stops do nothing once sService is null.
        while (shadow.getNextStoppedService() != null)
        {
            stopService();
        }
        // A service that called stopSelf is destroyed here as well, so service() returns null
        // afterwards.
        if (sService != null && shadowOf(sService.get()).isStoppedBySelf())
        {
            stopService();
        }
        // Runs whatever the commands and destroy posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AppService service()
    {
        return sService == null ? null : sService.get();
    }

    private static void stopService()
    {
        if (sService != null)
        {
            // The command thread is read before destroy(), while the field is still reachable, so
            // end() can wait for it.
            sCommandThreads.add(serviceField("mCommandThread"));
            sService.destroy();
            sService = null;
        }
    }

    public static void waitUntil(BooleanSupplier condition, long timeoutMs)
    {
        // Pumps, then checks the condition, then checks the deadline; the condition is tested once
        // more after the time runs out, and the failure message is "timed out".
        long end = System.currentTimeMillis() + timeoutMs;
        while (true)
        {
            pump();
            if (condition.getAsBoolean())
            {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
    }

    /** Waits for an activity of the class to be started; others started meanwhile are passed over. */
    public static Intent startedActivity(Class<?> cls, long timeoutMs)
    {
        // A one-element array lets the lambda hand back the match; other activities taken off the
        // queue while searching are dropped for good.
        Intent[] found = new Intent[1];
        waitUntil(() ->
        {
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null)
            {
                ComponentName c = next.getComponent();
                if (c != null && c.getClassName().equals(cls.getName()))
                {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        return found[0];
    }

    /** Events as the device's touch screen and keys would give them, through the input server. */
    public static void inject(String... lines) throws Exception
    {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", INPUT_PORT))
        {
            // The request is an INJECT line followed by one event per line; the 200 ms pause
            // before closing gives the events time to arrive before the caller checks their
            // effect.
            socket.getOutputStream().write(("INJECT\n" + String.join("\n", lines) + "\n").getBytes());
            Thread.sleep(200);
        }
    }

    /** The overlay's drawing, as the screen would show it. */
    public static android.graphics.Bitmap screenOverlay()
    {
        android.view.View[] overlay = new android.view.View[1];
        waitUntil(() ->
        {
            // If several ScreenRenderer views are attached, the last one in the list is used.
            for (android.view.View view : ((org.robolectric.shadows.ShadowWindowManagerImpl)
                 org.robolectric.shadow.api.Shadow.extract(app().getSystemService(android.view.WindowManager.class))).getViews())
            {
                if (view instanceof uk.org.cysavo.recorder.service.RecordService.ScreenRenderer)
                {
                    overlay[0] = view;
                }
            }
            return overlay[0] != null;
        }, 10000);
        // A 320x470 bitmap, the size that the gesture and pattern coordinates in the tests assume.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(320, 470,
            android.graphics.Bitmap.Config.ARGB_8888);
        overlay[0].draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    /** The device turned: the display's rotation and the system's broadcast. */
    public static void rotate(int rotation)
    {
        // The rotation is set before the broadcast, so receivers read the new value.
        shadowOf(app().getSystemService(android.view.WindowManager.class).getDefaultDisplay()).setRotation(rotation);
        app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    /**
     * The JVM's HTTPS socket factory from before the first proxy(server) call; proxy(0) puts it
     * back.
     */
    private static javax.net.ssl.SSLSocketFactory sDefaultSocketFactory;

    /** Points the JVM's HTTP and HTTPS connections at a proxy on 127.0.0.1:port, or at none for 0. */
    public static void proxy(int port)
    {
        for (String scheme : new String[] { "http", "https" })
        {
            if (port == 0)
            {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
            else
            {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", String.valueOf(port));
            }
        }
        if (port == 0 && sDefaultSocketFactory != null)
        {
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(sDefaultSocketFactory);
        }
    }

    /** The device trusts the upload stand-in's certificate, and reaches it as its proxy. */
    public static void proxy(uk.org.cysavo.stubs.ReportServer server)
    {
        // Saved only on the first call, so a later call does not record the server's factory as
        // the one to restore.
        if (sDefaultSocketFactory == null)
        {
            sDefaultSocketFactory = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        }
        // HTTPS connections made by the app in this JVM use the server's trust() factory until
        // proxy(0).
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(server.trust());
        proxy(server.getPort());
    }

    /** The title of the service's foreground notification. */
    public static String noteTitle()
    {
        // Null when no service runs or it has posted no foreground notification.
        android.app.Notification note = sService == null ? null
            : shadowOf(sService.get()).getLastForegroundNotification();
        return note == null ? null : note.extras.getString(android.app.Notification.EXTRA_TITLE);
    }

    /** A field of the running service, or null when none runs. */
    public static <T> T serviceField(String name)
    {
        // Reads a private field by reflection; the caller's type argument casts the value without
        // a check.
        return sService == null ? null : org.robolectric.util.ReflectionHelpers.getField(sService.get(), name);
    }

    /** Waits until the service's EventReader has the input server's limits. */
    public static void waitForEventReader()
    {
        // A limit of 1080 shows that the limits from the input server have arrived, so injected
        // coordinates are scaled from the right range.
        waitUntil(() -> Host.<uk.org.cysavo.recorder.service.EventReader>serviceField("mEventReader") != null
                  && Host.<uk.org.cysavo.recorder.service.EventReader>serviceField("mEventReader").getLimitX() == 1080, 10000);
    }

    /** Ends the service and every helper run from the files dir. */
    public static void end()
    {
        // Stopping first adds the last command thread to the list before the joins below.
        stopService();
        // The commands still queued, then the ACTION_QUIT of onDestroy, run before this test's
        // environment is torn down; a command left running then dies and leaves its timers behind.
        for (Thread commands : sCommandThreads)
        {
            try { commands.join(10000); } catch (InterruptedException e) { }
        }
        sCommandThreads.clear();
        // The two helpers are shut down by port, and any process whose command line names the
        // files dir is destroyed. The wait then covers all three ports, including audio.
        RecorderUtils.shutdown(VIDEO_PORT);
        RecorderUtils.shutdown(INPUT_PORT);
        String dir = app().getFilesDir().getPath();
        ProcessHandle.allProcesses()
            .filter(p -> p.info().commandLine().orElse("").contains(dir))
            .forEach(ProcessHandle::destroy);
        waitUntil(() -> !RecorderUtils.isSetup(VIDEO_PORT) && !RecorderUtils.isSetup(INPUT_PORT)
                  && !RecorderUtils.isSetup(AUDIO_PORT), 10000);
        // Reset so the next test's start ids begin at 1 and its first pump advances the clock by
        // nothing.
        sStartId = 0;
        sLastPump = 0;
    }
}
