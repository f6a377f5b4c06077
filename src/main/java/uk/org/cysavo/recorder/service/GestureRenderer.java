package uk.org.cysavo.recorder.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Region;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayDeque;
import java.util.Iterator;

import uk.org.cysavo.recorder.RecorderDefs;
import uk.org.cysavo.recorder.core.R;
import uk.org.cysavo.recorder.service.EventReader.Event;
import uk.org.cysavo.recorder.service.EventReader.Touch;

/** Generates a visual representation of recorded multi-touch gestures. */
public class GestureRenderer implements RecorderDefs, EventReader.EventReaderListener {

	private final Context mContext;
	private EventReader mReader;
	
	private final Paint mGesturePaint;
	
	private final ArrayDeque<Touch> mTouches = new ArrayDeque<Touch>();
	private final ArrayDeque<Touch> mMovesFrom = new ArrayDeque<Touch>();
	private final ArrayDeque<Touch> mMovesTo = new ArrayDeque<Touch>();
	private final ArrayDeque<Event> mEvents = new ArrayDeque<Event>();
	
	private int mCount;
	
	private Bitmap mOverlay,mPower,mVolumeUp,mVolumeDown,mHome,mMenu;
	
	private int mTopStripColourIndex;
	
	private int mPaintingNeeded;
	private boolean mBorderTestPattern;
	private boolean mScreenTestPattern;
	
	private int mDensity = DisplayMetrics.DENSITY_DEFAULT;	// display density (dpi)
	
	// Movement paint geometry:
	private int mMoveStrokeWidth = 80;			// old style: 20
	private int mMoveJointRadius = 40;			// 10
	
	// Touch paint geometry:
	private int mTouchDownStrokeWidth = 2;		// 2
	private int mTouchUpStrokeWidth = 2;		// 2
	private int mTouchDownBaseRadius = 40;		// 20
	private int mTouchUpBaseRadius = 40;			// 20
	private int mTouchDownExpandRadius = 0;		// 80
	private int mTouchUpExpandRadius = 0;		// 80
	
	// Touch paint styles:
	private boolean mTouchDownFill = true;		// false
	private boolean mTouchUpFill = true;		// true
	
	// Overall settings:
	private int mMaxAlpha = 128;				// 128
	private int mFadeMs = 1000;					// 1000
	private int mTopStripHeight = 4;			// 4
	private boolean mNewStyle = true;
	private boolean mTouchFade = mNewStyle;
	private boolean mDensityScale = false;
	
	private GestureRendererListener mListener;

	public GestureRenderer(Context context, EventReader reader) {
		mContext = context;
		mReader = reader;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay(); 
		DisplayMetrics metrics = new DisplayMetrics(); 
		display.getMetrics(metrics);
		mDensity = metrics.densityDpi;
		mGesturePaint = new Paint();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mGesturePaint.setAntiAlias(true);
		}
		mGesturePaint.setTextAlign(Paint.Align.CENTER);
	}

	interface GestureRendererListener {
		void notifyNeedsPaint();
	}

	/**
	 * Low and medium densities stay at 1x. High density gives 1.5x (40 becomes 60), and anything
	 * else gives 2x.
	 */
	private int scale(int in) {
		// Low and medium density displays are left unscaled
		if (mDensity != DisplayMetrics.DENSITY_LOW && mDensity != DisplayMetrics.DENSITY_DEFAULT) {
			if (mDensity == DisplayMetrics.DENSITY_HIGH) {
				return (int)(in * 1.5f);
			} else {
				return in * 2;
			}
		}
		return in;
	}

	private void loadBitmaps() {
		mPower = loadBitmap(mContext, mPower, R.drawable.hud_power);
		mVolumeUp = loadBitmap(mContext, mVolumeUp, R.drawable.hud_up);
		mVolumeDown = loadBitmap(mContext, mVolumeDown, R.drawable.hud_down);
		mHome = loadBitmap(mContext, mHome, R.drawable.hud_home);
		mMenu = loadBitmap(mContext, mMenu, R.drawable.hud_menu);
	}
	
	/**
	 * Recycles the old bitmap, then fills a mutable ARGB_8888 copy with the paint colour (SRC).
	 * DST_IN with the icon then keeps only the icon's alpha, giving the icon's shape in the
	 * current gesture colour. It leaves the paint at alpha 255 with DST_IN set.
	 */
	private Bitmap loadBitmap(Context context, Bitmap old, int id) {
		if (old != null) {
			old.recycle();
		}
		Bitmap src = BitmapFactory.decodeResource(context.getResources(), id);
		Bitmap dst = src.copy(Bitmap.Config.ARGB_8888,true);
		Canvas canvas = new Canvas(dst);
		
		mGesturePaint.setAlpha(255);

		mGesturePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		canvas.drawPaint(mGesturePaint);
		
		mGesturePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(src, 0.0f, 0.0f, mGesturePaint);
		return dst;
	}
	
	/**
	 * Sets the overlay graphic to be drawn towards the bottom right of the
	 * next frame painted by the renderer.
	 * @param bitmap
	 */
	public void setOverlay(Bitmap bitmap) {
		mOverlay = bitmap;
		dirty();
	}
	
	/**
	 * Sets the top strip of the screen the colour whose index is specified.
	 * 
	 * @param n the colour index: zero = none, 1 = red, 2 = blue
	 */
	public void setTopStrip(int n) {
		mTopStripColourIndex = n;
		dirty();
	}

	/**
	 * Clears any overlay graphic stored by the renderer.
	 */
	public void clearOverlay() {
		mOverlay = null;
		dirty();
	}
	
	/** 
	 * Sets the display count value. This is displayed centred in the lower
	 * part of the display for the head-up display.
	 * 
	 * @param count the value to set the display count to.
	 */
	public void setCount(int count) {
		mCount = count;
		dirty();
	}

	/**
	 * Sets the listener hook for this gesture renderer, which will be
	 * notified whenever something new needs painting, including when a
	 * test pattern option is set or reset.
	 * 
	 * It is the caller's responsibility to call render at appropriate times
	 * in their GUI dispatch thread as the gesture rendering proceeds.
	 * 
	 * @param listener
	 */
	public void setListener(GestureRendererListener listener) {
		mListener = listener;
	}

	public void setReader(EventReader reader) {
		mReader = reader;
	}

	private void dirty() {
		// Two renders must each find nothing left to show before needsPaint can go false, so the
		// frame that erases the last faded gesture still gets painted. The count can fall below
		// zero; only > 0 is tested.
		mPaintingNeeded = 2;
		if (mListener != null) {
			mListener.notifyNeedsPaint();
		}
	}
	
	@Override
	public synchronized void newTouch(Touch t) {
		mTouches.add(t);
		dirty();
	}

	@Override
	public synchronized void newMove(Touch t0, Touch t1) {
		mMovesFrom.add(t0);
		mMovesTo.add(t1);
		dirty();
	}
	
	@Override
	public synchronized void newEvent(Event e) {
		mEvents.add(e);
		dirty();
	}
	
	/**
	 * Returns true if the painter still needs to paint anything. Going false
	 * happens when all events/touches/moves have faded or expired, and the
	 * double-dirty protocol has expired. The other test pattern options are
	 * taken into account.
	 * 
	 * @return true if painting needs to continue
	 */
	public boolean needsPaint() {
		return mScreenTestPattern || mBorderTestPattern ||
			mCount > 0 || mPaintingNeeded > 0;
	}
	
	/**
	 * Paints the gestures onto the given canvas. The coordinates applied
	 * here can use the rotation angle to cope with landscape modes.
	 * Where the origin and span are not known, they may be specified
	 * incorrectly, and the view will be garbled.
	 * 
	 * @param canvas the Canvas to paint on
	 * @param rotation the rotation required (in quarters)
	 * @param x horizontal origin
	 * @param y vertical origin
	 * @param w horizontal span
	 * @param h vertical span
	 */
	public synchronized void render(Canvas canvas, int rotation, int x, int y, int w, int h) {
		// Icons load once, so the colour they take is whatever setColour set before the first
		// render.
		if (mPower == null) {
			loadBitmaps();
		}
		canvas.save();
		
		// Maps reader coordinates (0..limit) onto the w x h view. For example, a limit of 1080 and
		// w of 540 scales by 0.5. A zero limit falls back to w and h, giving a scale of 1.
		int maxX = w, maxY = h;
		if (mReader != null) {
			maxX = mReader.getLimitX();
			maxY = mReader.getLimitY();
			if (maxX == 0 || maxY == 0) {
				maxX = w;
				maxY = h;
			}
		}
		
		switch (rotation) {
		case Surface.ROTATION_0:
			canvas.translate(-x, -y);
			canvas.scale((float)w/maxX, (float)h/maxY);
			break;
		case Surface.ROTATION_90:
			canvas.rotate(90);
			canvas.translate(h, 0);
			canvas.translate(-x, -y);
			canvas.scale(-(float)h/maxX, -(float)w/maxY);
			break;
		case Surface.ROTATION_180:
			canvas.translate(w, h);
			canvas.translate(-x, -y);
			canvas.scale(-(float)w/maxX, -(float)h/maxY);
			break;
		case Surface.ROTATION_270:
			canvas.rotate(270);
			canvas.translate(0, w);
			canvas.translate(-x, -y);
			canvas.scale(-(float)h/maxX, -(float)w/maxY);
			break;
		}
		
		long now = System.currentTimeMillis();
		
		// Movement lines and touch circles are drawn with DST_ATOP.
		mGesturePaint.setXfermode(atop);
		
		// Check if any slide movements need to be displayed (translucently):
		mGesturePaint.setStyle(Style.FILL);
		mGesturePaint.setStrokeWidth(mMoveStrokeWidth);
		mGesturePaint.setStrokeJoin(Paint.Join.MITER);
		int expired = 0;
		Iterator<Touch> iter = mMovesTo.iterator();
		// mMovesFrom and mMovesTo are filled and popped together, so they stay the same length and
		// iter.next() always yields the end point paired with this start point.
		for (Touch from : mMovesFrom) {
			Touch to = iter.next();
			int delta = (int)(now - to.when);
			if (delta > mFadeMs) {
				expired++;
			} else {
				// The alpha scales linearly down to zero across the fade. For example, mMaxAlpha
				// 128 at delta 250 of 1000 ms gives 128 * 750 / 1000 = 96.
				mGesturePaint.setAlpha(mMaxAlpha * (mFadeMs - delta) / mFadeMs);
				if (mMoveStrokeWidth > 0) {
					canvas.drawLine(from.x, from.y, to.x, to.y, mGesturePaint);
				}
				if (mMoveJointRadius > 0) {
					canvas.drawCircle(to.x, to.y, mMoveJointRadius, mGesturePaint);
				}
			}
		}
		// This pops as many entries from the head as were counted expired. That removes exactly
		// the expired ones only while entries are queued oldest first, as the listener callbacks
		// add them.
		while (expired-- > 0) {
			mMovesFrom.pop();
			mMovesTo.pop();
		}

		// Check if any touches need to be displayed (also translucently):
		mGesturePaint.setAlpha(mMaxAlpha);
		Style touchDownStyle;
		if (mTouchDownFill) {
			if (mTouchDownStrokeWidth > 0) {
				touchDownStyle = Paint.Style.FILL_AND_STROKE;
			} else {
				touchDownStyle = Paint.Style.FILL; 
			}
		} else {
			touchDownStyle = Paint.Style.STROKE;
		}
		Style touchUpStyle;
		if (mTouchUpFill) {
			if (mTouchUpStrokeWidth > 0) {
				touchUpStyle = Paint.Style.FILL_AND_STROKE;
			} else {
				touchUpStyle = Paint.Style.FILL; 
			}
		} else {
			touchUpStyle = Paint.Style.STROKE;
		}
		expired = 0;
		for (Touch touch : mTouches) {
			int delta = (int)(now - touch.when);
			if (delta > mFadeMs) {
				expired++;
			} else {
				float out = ((float)mFadeMs - delta) / mFadeMs;
				float in = (float)delta / mFadeMs;
				if (mTouchFade) {
					mGesturePaint.setAlpha((int)(mMaxAlpha * out));
				} else {
					mGesturePaint.setAlpha(mMaxAlpha);
				}
				// When fading, a circle shows only in the first half of the fade. With 1000 ms,
				// that means deltas under 500 ms.
				if (!mTouchFade || out > 0.5) {
					// out = 1 at delta = 0, out = 0 at delta = mFadeMs
					// in = 0 at delta = 0, in = 1 at delta = mFadeMs
					float r = (touch.up ? mTouchUpBaseRadius : mTouchDownBaseRadius) +
						(touch.up ? mTouchUpExpandRadius : mTouchDownExpandRadius) * in;
					mGesturePaint.setStyle(touch.up ? touchUpStyle : touchDownStyle);
					mGesturePaint.setStrokeWidth(touch.up ? mTouchUpStrokeWidth : mTouchDownStrokeWidth);
					canvas.drawCircle(touch.x, touch.y, r, mGesturePaint);
				}
			}
		}
		while (expired-- > 0) {
			mTouches.pop();
		}

		// Tidy up the transform stack ready to do overlays:
		canvas.restore();
		mGesturePaint.setAlpha(mMaxAlpha);
		
		// Check if any keys/buttons need displaying:
		expired = 0;
		Event draw = null;
		for (Event event : mEvents) {
			int delta = (int)(now - event.when);
			if (delta > mFadeMs) {
				expired++;
			} else {
				// Only the newest unexpired event is kept. Older ones still expire and are popped
				// below.
				draw = event;		// only ever display the latest icon
			}
		}
		if (draw != null) {
			Bitmap bitmap = null;
			switch (draw.id) {
			case EVENT_POWER:		bitmap = mPower;		    break;
			case EVENT_VOLUME_UP:	bitmap = mVolumeUp;		    break;
			case EVENT_VOLUME_DOWN:	bitmap = mVolumeDown;	    break;
			case EVENT_HOME:	    bitmap = mHome;	    		break;
			case EVENT_MENU:		bitmap = mMenu;			    break;
			}
			if (bitmap != null) {
				// Icons sit 20 px from the left edge and 40 px above the bottom.
				canvas.drawBitmap(bitmap, 20f, h - bitmap.getHeight() - 40, mGesturePaint);
			}
		}
		while (expired-- > 0) {
			mEvents.pop();
		}

		// Revert to solid fill for the rest:
		mGesturePaint.setStyle(Paint.Style.FILL);
		
		// Draw the count numeral:
		if (mCount > 0) {
			// Text is half the view height, centred horizontally, with its baseline at two thirds
			// of the height.
			mGesturePaint.setTextSize(h / 2);
			canvas.drawText("" + mCount, w / 2, h - h/3, mGesturePaint);
		}
		
		// Draw the overlay sticker:
		if (mOverlay != null) {
			// The overlay sits 40 px from the right edge and 80 px above the bottom.
			mGesturePaint.setXfermode(over);
			mGesturePaint.setAlpha(mMaxAlpha);
			canvas.drawBitmap(mOverlay, w - mOverlay.getWidth() - 40, h - mOverlay.getHeight() - 80, mGesturePaint);
		}
		
		// Overwrite the top strip with a translucent colour:
		if (mTopStripColourIndex > 0) {
			canvas.save();
			canvas.clipRect(0, 0, w, mTopStripHeight);
			// Indices other than 1 or 2 draw nothing.
			if (mTopStripColourIndex == 1)
				canvas.drawARGB(128, 255, 0, 0);
			else if (mTopStripColourIndex == 2)
				canvas.drawARGB(128, 0, 0, 255);
			canvas.restore();
		}
		
		// Overwrite the screen with the test pattern to check colours/geometry:
		if (mScreenTestPattern) {
			canvas.save();
			// Quadrants: red top left, green top right, blue bottom left, white bottom right.
			canvas.clipRect(0.0f, 0.0f, w / 2, h / 2, Region.Op.REPLACE); canvas.drawARGB(255, 255, 0, 0);
			canvas.clipRect(w / 2, 0.0f, w, h / 2, Region.Op.REPLACE);	  canvas.drawARGB(255, 0, 255, 0);
			canvas.clipRect( 0.0f, h / 2, w / 2, h, Region.Op.REPLACE);  canvas.drawARGB(255, 0, 0, 255);
			canvas.clipRect(w / 2, h / 2, w, h, Region.Op.REPLACE);		canvas.drawARGB(255, 255, 255, 255);
			canvas.restore();
		}
		
		// Check if the border test pattern has to be displayed:
		if (mBorderTestPattern) {
			canvas.save();
			canvas.clipRect(0.0f, 0.0f, w, h, Region.Op.REPLACE);
			// Each pair of clips keeps a frame 3 px deep. Successive REPLACE rectangles move
			// inward by one pixel, leaving three 1 px rings of different shades from outermost to
			// innermost.
			canvas.clipRect(3.0f, 3.0f, w - 3, h - 3, Region.Op.DIFFERENCE);
			canvas.drawARGB(255, 64, 64, 64);
			canvas.clipRect(1.0f, 1.0f, w - 1, h - 1, Region.Op.REPLACE);
			canvas.clipRect(3.0f, 3.0f, w - 3, h - 3, Region.Op.DIFFERENCE);
			canvas.drawARGB(255, 32, 64, 96);
			canvas.clipRect(2.0f, 2.0f, w - 2, h - 2, Region.Op.REPLACE);
			canvas.clipRect(3.0f, 3.0f, w - 3, h - 3, Region.Op.DIFFERENCE);
			canvas.drawARGB(255, 128, 128, 128);
			canvas.restore();
		}
		
		// Clear the dirty flag if nothing is left to display:
		if (mTouches.isEmpty() && mMovesFrom.isEmpty() && draw == null) {
			mPaintingNeeded--;
		}
		
	}

	public void setColour(int a, int r, int g, int b) {
		mGesturePaint.setARGB(a, r, g, b);
	}
	
	public void setColour(int r, int g, int b) {
		mGesturePaint.setARGB(255, r, g, b);
	}

	public void setBorderTestPattern(boolean pattern) {
		mBorderTestPattern = pattern;
		dirty();
	}
	
	public void setScreenTestPattern(boolean pattern) {
		mScreenTestPattern = pattern;
		dirty();
	}
	
	// Setters for the graphic settings that control the rendering:
	
	public void setGestureMaxAlpha(int alpha) {
		mMaxAlpha = alpha;
	}
	
	public void setGestureMoveStrokeWidth(int pixels) {
		mMoveStrokeWidth = scale(pixels);
	}
	
	public void setGestureMoveJointRadius(int pixels) {
		mMoveJointRadius = scale(pixels);
	}
	
	public void setGestureTouchDownStrokeWidth(int pixels) {
		mTouchDownStrokeWidth = scale(pixels);
	}

	public void setGestureTouchUpStrokeWidth(int pixels) {
		mTouchUpStrokeWidth = scale(pixels);
	}
	
	public void setGestureTouchDownBaseRadius(int pixels) {
		mTouchDownBaseRadius = scale(pixels);
	}

	public void setGestureTouchUpBaseRadius(int pixels) {
		mTouchUpBaseRadius = scale(pixels);
	}

	public void setGestureTouchDownExpandRadius(int pixels) {
		mTouchDownExpandRadius = scale(pixels);
	}
	
	public void setGestureTouchUpExpandRadius(int pixels) {
		mTouchUpExpandRadius = scale(pixels);
	}
	
	public void setGestureTouchDownFill(boolean fill) {
		mTouchDownFill = fill;
	}

	public void setGestureTouchUpFill(boolean fill) {
		mTouchUpFill = fill;
	}
	
	public void setGestureTouchFade(boolean fade) {
		mTouchFade = fade;
	}

	public void setGestureFadeMs(int ms) {
		mFadeMs = ms;
	}

	public void setGestureTopStripHeight(int pixels) {
		mTopStripHeight = scale(pixels);
	}

	public void setGestureDensityScale(boolean scale) {
		mDensityScale = scale;
	}
	
	@Override
	public void updateOrientation() { }

	// Transfer modes used when painting:
	
	private final PorterDuffXfermode atop = new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP);
	private final PorterDuffXfermode over = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
}
