/*
 * Inflates activity_main in a plain activity and checks that the view right after R.id.examining
 * is a Checker placed below it. The test then draws the checker into a bitmap of its own size and
 * compares the top and bottom rows against seven colour bars.
 */
package uk.org.cysavo.recordable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckerTest
{
    @Test
    public void drawsColourBarsUnderTheExaminingText()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_main);
        // Idling the main looper for 100 ms lets layout run, so the views have positions and sizes
        // before they are compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View examining = activity.findViewById(R.id.examining);
        ViewGroup parent = (ViewGroup) examining.getParent();
        View checker = parent.getChildAt(parent.indexOfChild(examining) + 1);
        assertTrue(checker instanceof Checker);
        assertTrue(checker.getTop() >= examining.getBottom());

        Bitmap bitmap = Bitmap.createBitmap(checker.getWidth(), checker.getHeight(), Bitmap.Config.ARGB_8888);
        checker.draw(new Canvas(bitmap));
        // The bitmap takes the view's size, so this pins the checker's laid-out height at 30
        // pixels.
        assertEquals(30, bitmap.getHeight());
        int[] bars = { Color.GRAY, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE };
        for (int x = 0; x < bitmap.getWidth(); x++)
        {
            // Each bar is 75 pixels wide and the sequence repeats every 525 pixels. x = 80 gives
            // bar 1, yellow, and x = 530 gives 530 / 75 = 7, then 7 % 7 = 0, gray.
            assertEquals("x " + x, bars[x / 75 % 7], bitmap.getPixel(x, 0));
            assertEquals("x " + x, bars[x / 75 % 7], bitmap.getPixel(x, 29));
        }
    }
}
