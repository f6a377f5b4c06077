/*
 * A View that draws a 30-pixel-high strip of 75-pixel-wide bars across the default display's
 * width, cycling through seven colours in a fixed order.
 */
package uk.org.cysavo.recordable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import uk.org.cysavo.recorder.RecorderDefs;

public class Checker extends View implements RecorderDefs
{
    private Paint mPaint = new Paint();
    private Rect mRect = new Rect();

    public Checker(Context ctx)
    {
	super(ctx);
    }

    public Checker(Context ctx, AttributeSet attrs)
    {
	super(ctx, attrs);
    }

    /**
     * The measure specs are ignored: the view always measures as wide as the default display and
     * 30 pixels high.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
	super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	WindowManager wm = (WindowManager)
	    getContext().getSystemService(Context.WINDOW_SERVICE);
	Display display = wm.getDefaultDisplay();
	setMeasuredDimension(display.getWidth(), 30);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
	mRect.top = 0;
	mRect.bottom = 30;
	int width = getWidth();

	int index = 0;
	// A bar starts every 75 pixels and index%7 repeats the colours after seven bars. On a
	// 720-pixel view, bars start at 0 through 675, ten in all; the eighth is gray again, and the
	// last runs to 750, past the right edge.
	for (int pos = 0; pos < width; pos += 75)
	{
	    mRect.left = pos;
	    mRect.right = pos + 75;
	    switch (index % 7)
	    {
		case 0:
		    mPaint.setColor(Color.GRAY);
		    break;

		case 1:
		    mPaint.setColor(Color.YELLOW);
		    break;

		case 2:
		    mPaint.setColor(Color.CYAN);
		    break;

		case 3:
		    mPaint.setColor(Color.GREEN);
		    break;

		case 4:
		    mPaint.setColor(Color.MAGENTA);
		    break;

		case 5:
		    mPaint.setColor(Color.RED);
		    break;

		case 6:
		    mPaint.setColor(Color.BLUE);
		    break;
	    }

	    canvas.drawRect(mRect, mPaint);

	    ++index;
	}
    }
}
