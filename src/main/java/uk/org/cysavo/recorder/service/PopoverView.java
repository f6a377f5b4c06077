/*
 * Shows a child layout as a full-screen system overlay window with a message and a close control.
 * The constructor sets the text, wires the close view to hide, and adds this view to the window
 * manager. It then fades in the child and attaches it. hide removes the window only once.
 */
package uk.org.cysavo.recorder.service;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import uk.org.cysavo.recorder.core.R;

public class PopoverView extends FrameLayout
{
    private WindowManager mWindowManager;
    private boolean active;

    public PopoverView(final Context context,final View child, final String text) {
        super(new ContextThemeWrapper(context, R.style.AppTheme));

        TextView t = (TextView) child.findViewById(R.id.popover_text);
        t.setText(text);

        View v = child.findViewById(R.id.popover_close);
        v.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                hide();
                return true;
            }
        });

        // TYPE_SYSTEM_ALERT places the window above other apps and requires the system alert
        // window permission; MATCH_PARENT on both axes makes it cover the screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
             ViewGroup.LayoutParams.MATCH_PARENT,
             ViewGroup.LayoutParams.MATCH_PARENT,
             WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                0,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP|Gravity.RIGHT;
        params.setTitle("screencapture.example Recorder Task");

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        mWindowManager.addView(this, params);

        active = true;

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.fadein);
        child.startAnimation(animation);
        
        //noinspection ResourceType
        addView(child, new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void hide() {
        // The active flag makes every call after the first removal do nothing, so a second tap on
        // close does not remove the view again.
        if (active) {
            mWindowManager.removeView(this);
        }
        active = false;
    }
}
