/*
 * Builds a PopoverView around an inflated popover layout and checks, through Robolectric's window
 * manager shadow, that constructing it fills in the text and adds the view as a window. It then
 * checks that touching the close view removes that window again.
 */
package uk.org.cysavo.recorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import uk.org.cysavo.recorder.core.R;

@RunWith(RobolectricTestRunner.class)
public class PopoverViewTest
{
    @Test
    public void showsTheTextUntilClosed()
    {
        Context context = RuntimeEnvironment.getApplication();
        View child = LayoutInflater.from(context).inflate(R.layout.popover, null);
        PopoverView popover = new PopoverView(context, child, "Recording saved");
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));

        assertEquals("Recording saved", ((TextView) child.findViewById(R.id.popover_text)).getText().toString());
        assertTrue(windows.getViews().contains(popover));
        // Only a single ACTION_DOWN at 0,0 is sent, with no ACTION_UP, so the test expects the
        // close view to act on touch down rather than on a full click.
        child.findViewById(R.id.popover_close).dispatchTouchEvent(
            MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertFalse(windows.getViews().contains(popover));
    }
}
