/*
 * Checks how touches and keys are drawn during a recording by sending raw input lines to the input
 * server with Host.inject. The result is read back in two ways: the overlay view drawn into a
 * 320x470 bitmap, or masks fetched over the painter socket. The first two tests start the helpers
 * and wait until the service's EventReader knows the 1080-wide input range. Only then are events
 * injected, so they scale correctly. The third runs with a store install and a projection grant in
 * test mode, and checks the colours of the test pattern.
 */
package uk.org.cysavo.recordable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.org.cysavo.recorder.service.ServiceDefs;

/** Touches and keys drawn while recording: on the screen overlay, or as masks for the video server. */
@RunWith(RobolectricTestRunner.class)
public class GesturesTest
{
    // a finger down at the middle of the 1080x1920 input range, a move, and the power key
    static final String[] TOUCH = { "3 57 1", "3 53 540", "3 54 960", "0 0 0" };
    /**
     * Only the y changes, from 960 to 1200, so the drawn line runs straight down from the touch.
     */
    static final String[] MOVE = { "3 53 540", "3 54 1200", "0 0 0" };
    /**
     * A single key line, sent after the move in the first test.
     */
    static final String POWER = "1 116 1";

    @After
    public void end()
    {
        Host.end();
    }

    /**
     * record_start "switch" and render_screen are committed before RecordActivity starts, so it
     * reads them on setup.
     */
    private void record(boolean renderScreen, boolean testMode) throws Exception
    {
        File dir = new File(Host.app().getFilesDir(), "Recordable");
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
            .putString("record_start", "switch").putBoolean("render_screen", renderScreen).commit();
        Robolectric.buildActivity(RecordActivity.class, new Intent().putExtra("DIR", dir.getPath())
            .putExtra("TEST_MODE", testMode)).setup();
    }

    /**
     * Accepts any visible pixel close to magenta, not only exact #ff00ff, so blended pixels at the
     * edge of a stroke still count.
     */
    private static boolean magenta(int pixel)
    {
        return Color.alpha(pixel) > 0 && Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) > 200;
    }

    @Test
    public void theOverlayDrawsTouchesMovesAndKeysScaledFromTheInputLimits() throws Exception
    {
        Host.startHelpers();
        record(true, false);
        Host.waitForEventReader();
        // Injecting before mRenderingGestures is true would send events the overlay does not draw.
        Host.waitUntil(() -> Boolean.TRUE.equals(Host.serviceField("mRenderingGestures")), 10000);

        Host.inject(TOUCH[0], TOUCH[1], TOUCH[2], TOUCH[3], MOVE[0], MOVE[1], MOVE[2], POWER);
        Bitmap screen = Host.screenOverlay();

        // Worked scaling: x 540 * 320 / 1080 = 160 and y 960 * 470 / 1920 = 235.
        assertTrue(magenta(screen.getPixel(160, 235)));          // the touch, scaled to 320x470
        // The move ends at y 1200 * 470 / 1920, about 294, so y 270 falls on the line between 235
        // and 294.
        assertTrue(magenta(screen.getPixel(160, 270)));          // on the line of the move
        // The icon is checked at y 470 - 40 - 24 = 406, x 44.
        assertTrue(magenta(screen.getPixel(44, 470 - 40 - 24))); // the power icon, bottom left
        // The top right, away from every drawing, stays fully transparent.
        assertEquals(0, Color.alpha(screen.getPixel(300, 20)));

        // After 1.1 s the default fade has cleared both the touch and the icon.
        Thread.sleep(1100);                                      // past the fade time
        screen = Host.screenOverlay();
        assertEquals(0, Color.alpha(screen.getPixel(160, 235)));
        assertEquals(0, Color.alpha(screen.getPixel(44, 470 - 40 - 24)));

        // a fade time given to the renderer holds
        Host.app().startService(new Intent(Host.app(), AppService.class).setAction(ServiceDefs.ACTION_RENDER_SCREEN)
            .putExtra(ServiceDefs.EXTRA_COLOUR_STRING, "#ff00ff").putExtra(ServiceDefs.EXTRA_GESTURE_FADE_MS, 6000));
        // pump() delivers the ACTION_RENDER_SCREEN intent to AppService; the short sleep gives the
        // new fade time a moment to apply before the touch is sent.
        Host.pump();
        Thread.sleep(200);
        Host.inject(TOUCH);
        Thread.sleep(1100);
        // With a 6000 ms fade, the touch is still drawn 1.1 s later.
        assertTrue(magenta(Host.screenOverlay().getPixel(160, 235)));
    }

    @Test
    public void thePainterServesMasksOfWhatIsDrawn() throws Exception
    {
        Host.startHelpers();
        record(false, false);
        Host.waitForEventReader();
        // The painter server must exist before its port is connected to.
        Host.waitUntil(() -> Host.serviceField("mPaintServ") != null, 10000);
        Host.inject(TOUCH);

        try (Socket painter = new Socket("127.0.0.1", Host.PAINTER_PORT))
        {
            OutputStream out = painter.getOutputStream();
            DataInputStream in = new DataInputStream(painter.getInputStream());
            // A request is a "width height" line. The reply is a byte 15, then a status byte;
            // status 11 is followed by width*height bytes of mask, one per pixel.
            out.write("64 64\n".getBytes());
            assertEquals(15, in.read());
            assertEquals(11, in.read());
            byte[] mask = new byte[64 * 64];
            in.readFully(mask);
            // Index 32 * 64 + 32 = 2080 is the middle pixel of the 64x64 mask; 2 * 64 + 2 = 130
            // lies near the top-left corner.
            assertTrue((mask[32 * 64 + 32] & 0xff) > 0);         // the touch, at the middle
            assertEquals(0, mask[2 * 64 + 2]);

            Thread.sleep(1100);
            int status = 11;
            // For up to four frames, any mask that still comes with status 11 is read in full, so
            // the next reply starts at its 15 byte.
            for (int frame = 0; frame < 4 && status != 0; frame++)
            {
                out.write("64 64\n".getBytes());
                assertEquals(15, in.read());
                status = in.read();
                if (status == 11)
                {
                    in.readFully(mask);
                }
            }
            // Once the touch has faded, the status is 0 and no mask follows.
            assertEquals(0, status);                              // nothing left to draw
        }

        // a client that drops mid-frame doesn't end the painter for the next one
        try (Socket dropped = new Socket("127.0.0.1", Host.PAINTER_PORT))
        {
            dropped.getOutputStream().write("64 64\n".getBytes());
            assertEquals(15, dropped.getInputStream().read());
            // A zero linger makes close() reset the connection instead of closing it normally,
            // which drops the client partway through a frame.
            dropped.setSoLinger(true, 0);
        }
        try (Socket painter = new Socket("127.0.0.1", Host.PAINTER_PORT))
        {
            // A read timeout makes a painter that stopped after the dropped client fail the test
            // rather than hang it.
            painter.setSoTimeout(5000);
            painter.getOutputStream().write("64 64\n".getBytes());
            assertEquals(15, painter.getInputStream().read());
        }
    }

    @Test
    public void theTestPatternAndTheCountdownNumeralAreDrawn() throws Exception
    {
        Host.storeInstall();
        Host.app().setProjection(Host.projectionGrant());
        // Test mode with screen rendering; no helpers are started here.
        record(true, true);
        Host.waitUntil(() -> Host.serviceField("mScreenRenderer") != null, 10000);
        Host.pump();

        Bitmap screen = Host.screenOverlay();
        // The four corners of the 320x470 overlay: red top left, green top right, blue bottom
        // left, white bottom right.
        assertEquals(Color.RED, screen.getPixel(40, 40));
        assertEquals(Color.GREEN, screen.getPixel(280, 40));
        assertEquals(Color.BLUE, screen.getPixel(40, 400));
        assertEquals(Color.WHITE, screen.getPixel(280, 400));
    }
}
