/*
 * A runnable example rather than a check. It launches the main activity through the package's
 * launch intent and draws its window onto a white bitmap. It prints the visible texts, lays any
 * showing dialog centred over a half-transparent dark layer, and writes the result as a PNG.
 */
package uk.org.cysavo.recordable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches MainActivity as the launcher does, prints the texts on the screen and
 * writes a PNG of the window to target/start.png. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    /**
     * Walks the views depth first. A view that is not visible skips its whole subtree, and empty
     * text views are not printed.
     */
    private static void printTexts(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception
    {
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Idling lets posted work, such as a dialog shown at start, run before drawing.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White is drawn first, so transparent parts of the window come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        System.out.println("Screen: " + main.getClass().getSimpleName());
        printTexts(screen);

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
            View window = dialog.getWindow().getDecorView();
            // A black layer at alpha 128 dims the screen. The shift centres the dialog; for
            // example, a 720-wide screen and a 600-wide dialog give a shift of 60, with integer
            // division.
            canvas.drawARGB(128, 0, 0, 0);
            canvas.translate((screen.getWidth() - window.getWidth()) / 2, (screen.getHeight() - window.getHeight()) / 2);
            window.draw(canvas);
            System.out.println("Dialog:");
            printTexts(window);
        }

        // The path is relative to the working directory, and target must already exist.
        try (FileOutputStream png = new FileOutputStream("target/start.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Wrote target/start.png");
    }
}
