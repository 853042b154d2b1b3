/*
 * Draws status text and bitmaps onto Android canvases, surfaces and image views. The time overlay
 * is a white monospaced string with a black shadow, centred horizontally and placed one text size
 * below the top of the target rectangle. The Surface and SurfaceHolder overloads lock a canvas,
 * draw through the Canvas-level helpers, and then post the canvas in a finally block through the
 * null-tolerant unlockCanvasAndPost wrappers. Text size comes from Config, with a smaller variant
 * when requested. The ImageView variants draw into a fresh ARGB_8888 bitmap that is set as the
 * view's drawable.
 */
package org.syrovan.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.syrovan.config.Config;

public class SurfaceUtils {
	private static final String TAG = SurfaceUtils.class.getSimpleName();

	/**
	 * Skips posting when either argument is null, so finally blocks can call this even when
	 * lockCanvas failed. Exceptions from posting are logged and swallowed.
	 */
	public static void unlockCanvasAndPost(SurfaceHolder surfaceHolder, Canvas cavas) {
        if ((surfaceHolder != null) && (cavas != null)) {
    	    try {
    	        	surfaceHolder.unlockCanvasAndPost(cavas);
    	    }
    	    catch(Exception e) {
    	    	    	Logger.debug(TAG, "Exception :" + e);
    	    }
        }
	}
	
	/**
	 * Same guard and logging as the SurfaceHolder overload, for a Surface.
	 */
	public static void unlockCanvasAndPost(Surface surface, Canvas cavas) {
        if ((surface != null) && (cavas != null)) {
    	    try {
	    		surface.unlockCanvasAndPost(cavas);
	    }
	    catch(Exception e) {
	    	Logger.debug(TAG, "Exception :" + e);
	    }
        }
	}

	/**
	 * Builds text such as "12:34:56/50/07": the time, then the rate or a placeholder, then the
	 * frame number when it is not negative. The text is drawn on c and the method always returns
	 * true.
	 */
	public static boolean displayTimeAndFrame(Canvas c, Rect screen, int index, int frameNumber, long startTime, boolean displayFps, boolean small) {
		Date now = new Date();
		String text = new SimpleDateFormat("HH:mm:ss").format(now);
		
		if (displayFps) {
			long currentTime = System.currentTimeMillis();
			long elapsed_time = currentTime - startTime;
			long fps = 0;
			// The rate is only computed after more than one second has passed, so early frames
			// show "/<1" rather than a rate inflated by a tiny elapsed time.
			if (elapsed_time > 1000) {
				elapsed_time = System.currentTimeMillis() - startTime;
				// Whole seconds, by integer division. For example, index 250 with 5.2 s elapsed
				// gives 5 s and 50 per second.
				elapsed_time /= 1000;
				if (elapsed_time > 0) {
					fps = (index / elapsed_time);
				}
			}
		    if (fps >= 1) {
				text = text + String.format("/%02d", fps);
		    }
		    else {
		    	text = text + "/<1";
		    }
		}
		else {
			// Two spaces keep the string the same width as a two-digit rate, so the centred text
			// does not shift when the rate display is toggled.
			text = text + "/  ";
		}
		if (frameNumber >= 0) {
			text = text + String.format("/%02d", frameNumber);
		}

		Paint p = new Paint();
		float size = Config.getInstanceTextSize();
		if (small) {
			size = Config.getInstanceTextSmallSize();
		}
		p.setTextSize(size);
		p.setTypeface(Typeface.MONOSPACE);
		p.setTextAlign(Paint.Align.LEFT);

		Rect textBounds = new Rect();
		p.getTextBounds(text, 0, text.length(), textBounds);

		// Centres using integer halves of the width. A 640-wide screen and 200-wide text give x =
		// left + 320 - 100 = left + 220.
		float x = screen.left + ((screen.right - screen.left) / 2) - ((textBounds.right - textBounds.left) / 2);
		// y is the text baseline, one text size below the rectangle's top, so the glyphs sit
		// inside it.
		float y = screen.top + size;
		p.setColor(Color.WHITE);
		// The negative offsets put the shadow up and to the left of the text, which keeps it
		// readable on light frames.
		p.setShadowLayer(size / 2, -size / 6, -size / 6, Color.BLACK);

		c.drawText(text, x, y, p);
		
		return true;
	}
	
	/**
	 * Same layout as displayTimeAndFrame, but always shows just the time followed by the two-space
	 * placeholder.
	 */
	private static boolean displayTime(Canvas c, Rect screen, boolean small) {
		Date now = new Date();
		String text = new SimpleDateFormat("HH:mm:ss").format(now);
		text = text + "/  ";

		Paint p = new Paint();
		float size = Config.getInstanceTextSize();
		if (small) {
			size = Config.getInstanceTextSmallSize();
		}
		p.setTextSize(size);
		p.setTypeface(Typeface.MONOSPACE);
		p.setTextAlign(Paint.Align.LEFT);

		Rect textBounds = new Rect();
		p.getTextBounds(text, 0, text.length(), textBounds);

		float x = screen.left + ((screen.right - screen.left) / 2) - ((textBounds.right - textBounds.left) / 2);
		float y = screen.top + size;
		p.setColor(Color.WHITE);
		p.setShadowLayer(size / 2, -size / 6, -size / 6, Color.BLACK);

		c.drawText(text, x, y, p);
		
		return true;
	}

	/**
	 * The drawable is attached before drawing, so the view shows whatever is rendered into the
	 * shared bitmap. Empty rectangles draw nothing, but the method still returns true.
	 */
	public static boolean displayTextInImageView(Activity activity, ImageView image_view, Rect screen, String text, boolean small, boolean with_background) {
		if ((screen.width() > 0) && (screen.height() > 0)) {
			Bitmap bitmap = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
			image_view.setImageDrawable(drawable);
			displayText(c, screen, text, small, with_background);
		}
		return true;
	}

	/**
	 * Scales the bitmap into the rectangle returned by VideoUtils.resizePicture and overlays the
	 * time relative to that picture area rather than the full screen. Returns false only for a
	 * null bitmap.
	 */
	public static boolean displayBitmapInImageView(Activity activity, ImageView image_view, Rect screen, Bitmap bitmap, boolean small) {
		if (bitmap == null) {
			return false;
		}
		if ((screen.width() > 0) && (screen.height() > 0)) {
			int width = screen.width();
			int height = screen.height();
			Bitmap bitmap_tmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap_tmp);

			Rect picture = VideoUtils.resizePicture(width, height, bitmap.getWidth(), bitmap.getHeight());
			c.drawBitmap(bitmap, null, picture, null);
			BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap_tmp);
			image_view.setImageDrawable(drawable);

			displayTime(c, picture, small);				
		}
		return true;
	}

	public static boolean displayBlackInImageView(Activity activity, ImageView image_view, Rect screen) {
		if ((screen.width() > 0) && (screen.height() > 0)) {
			Bitmap bitmap = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			Paint bp = new Paint();
			bp.setColor(Color.BLACK);
			c.drawRect(screen, new Paint());
			BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
			image_view.setImageDrawable(drawable);
		}
		return true;
	}

	/**
	 * Locks only the screen area, stretches the bitmap over it and adds the time without a frame
	 * number (-1). The result stays false if locking or drawing throws.
	 */
	public static boolean displayBitmapAndTime(Surface surface, Rect screen, Bitmap bitmap, int index, long startTime, boolean displayFps, boolean small) {
		if (bitmap == null) {
			return false;
		}
		
		Canvas c = null;
		boolean result = false;
		try {
		    	c=surface.lockCanvas(screen);
		    	c.drawBitmap(bitmap, null, screen, new Paint());
		    	result = displayTimeAndFrame(c, screen, index, -1, startTime, displayFps, small);
		}
		catch(Exception e) {
			Logger.debug(TAG, "Exception :" + e);
		}
		finally {
			unlockCanvasAndPost(surface, c);
		}
		
		return result;
	}
	
	/**
	 * Same as the overload above, but passes frameNumber through to be shown after the rate.
	 */
	public static boolean displayBitmapAndTime(Surface surface, Rect screen, Bitmap bitmap, int index, int frameNumber, long startTime, boolean displayFps, boolean small) {
		if (bitmap == null) {
			return false;
		}
		
		Canvas c = null;
		boolean result = false;
		try {
		    	c=surface.lockCanvas(screen);
		    	c.drawBitmap(bitmap, null, screen, new Paint());
		    	result = displayTimeAndFrame(c, screen, index, frameNumber, startTime, displayFps, small);
		}
		catch(Exception e) {
			Logger.debug(TAG, "Exception :" + e);
		}
		finally {
			unlockCanvasAndPost(surface, c);
		}
		
		return result;
	}

	public static boolean displayBitmapAndTime(SurfaceHolder holder, Rect screen, Bitmap bitmap, int index, long startTime, boolean displayFps, boolean small) {
		if (bitmap == null) {
			return false;
		}
		
		Canvas c = null;
		boolean result = false;
		try {
    		    	c=holder.lockCanvas(screen);
    		    	// Drawing happens while holding the holder's monitor, so other code
    		    	// synchronising on the same holder cannot run at the same time.
    		    	synchronized(holder) {
    		    		c.drawBitmap(bitmap, null, screen, new Paint());
    		    		result = displayTimeAndFrame(c, screen, index, -1, startTime, displayFps, small);
    		    	}
		}
		catch(Exception e) {
			Logger.debug(TAG, "Exception :" + e);
		}
		finally {
			unlockCanvasAndPost(holder, c);
		}
		
		return result;
	}
	
	/**
	 * SurfaceHolder variant with a frame number, locked and synchronised like the one above.
	 */
	public static boolean displayBitmapAndTime(SurfaceHolder holder, Rect screen, Bitmap bitmap, int index, int frameNumber, long startTime, boolean displayFps, boolean small) {
		if (bitmap == null) {
			return false;
		}
		
		Canvas c = null;
		boolean result = false;
		try {
    		    	c=holder.lockCanvas(screen);
    		    	synchronized(holder) {
    		    		c.drawBitmap(bitmap, null, screen, new Paint());
    		    		result = displayTimeAndFrame(c, screen, index, frameNumber, startTime, displayFps, small);
    		    	}
		}
		catch(Exception e) {
			Logger.debug(TAG, "Exception :" + e);
		}
		finally {
			unlockCanvasAndPost(holder, c);
		}
		
		return result;
	}

	/**
	 * Draws the string centred near the top of screen with the same style as the time overlay and
	 * returns true. text must not be null, because its length is read.
	 */
	public static boolean displayText(Canvas c, Rect screen, String text, boolean small, boolean with_background) {
		c.drawBitmap(Bitmap.createBitmap(screen.right, screen.bottom, Bitmap.Config.ARGB_8888), null, screen, new Paint());
		
		if (with_background) {
			Paint bp = new Paint();
			bp.setColor(Color.BLACK);
			c.drawRect(screen, new Paint());
		}
		
		Paint p = new Paint();
		float size = Config.getInstanceTextSize();
		if (small) {
			size = Config.getInstanceTextSmallSize();
		}
		p.setTextSize(size);
		p.setTypeface(Typeface.MONOSPACE);
		p.setTextAlign(Paint.Align.LEFT);

		Rect textBounds = new Rect();
		p.getTextBounds(text, 0, text.length(), textBounds);

		float x = screen.left + ((screen.right - screen.left) / 2) - ((textBounds.right - textBounds.left) / 2);
		float y = screen.top + size;
		p.setColor(Color.WHITE);
		p.setShadowLayer(size / 2, -size / 6, -size / 6, Color.BLACK);

		c.drawText(text, x, y, p);
		
		return true;
	}

	/**
	 * On success the canvas is posted here and c is cleared, so the finally block does not post it
	 * a second time. If an exception occurs first, finally posts the still-locked canvas and the
	 * method returns false.
	 */
	public static boolean displayText(Surface surface, Rect screen, String text, boolean small, boolean with_background) {
		Canvas c = null;
		try {
		    	c=surface.lockCanvas(screen);
		    	displayText(c, screen, text, small, with_background);
		    	surface.unlockCanvasAndPost(c);
		    	c = null;
		    	return true;
		}
		catch(Exception e) {
			Logger.debug(TAG, "Exception :" + e);
		}
		finally {
			unlockCanvasAndPost(surface, c);
		}
		
		return false;
	}

	/**
	 * Same lock, draw, post sequence as the Surface overload, using a SurfaceHolder.
	 */
	public static boolean displayText(SurfaceHolder holder, Rect screen, String text, boolean small, boolean with_background) {
		Canvas c = null;
		try {
		    	c = holder.lockCanvas(screen);
		    	displayText(c, screen, text, small, with_background);
		    	holder.unlockCanvasAndPost(c);
		    	c = null;
		    	return true;
		}
		catch(Exception e) {
			Logger.debug(TAG, "Exception :" + e);
		}
		finally {
			unlockCanvasAndPost(holder, c);
		}
		
		return false;
	}
	
	/**
	 * Returns a mutable copy of the bitmap with the formatted current time drawn on it, leaving
	 * the input untouched, or null for a null input. Text size is the Config size divided by
	 * divider, so 48 with divider 2 gives 24.
	 */
	public static Bitmap drawDateTimeInBitmap(Bitmap bitmap, int divider, SimpleDateFormat simpleDateFormat) {
		if (bitmap == null)
			return null;
		
		Bitmap bitmapText = bitmap;
		Date now = new Date();
		String text = simpleDateFormat.format(now);
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		float size = Config.getInstanceTextSize();
		size = size / divider;
		textPaint.setTextSize(size);
		textPaint.setTypeface(Typeface.MONOSPACE);
		textPaint.setTextAlign(Paint.Align.LEFT);

		Rect textBounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), textBounds);

		Rect screen = new Rect();
		screen.top = 0;
		screen.left = 0;
		screen.right = bitmap.getWidth();
		screen.bottom = bitmap.getHeight();
		float x = screen.left + ((screen.right - screen.left) / 2) - ((textBounds.right - textBounds.left) / 2);
		float y = screen.top + size;
		textPaint.setColor(Color.WHITE);
		textPaint.setShadowLayer(size / 2, -size / 6, -size / 6, Color.BLACK);

		Bitmap.Config config = bitmap.getConfig();
		// Falls back to ARGB_8888 when getConfig() reports no config, because copy needs a target
		// config.
		if(config == null) {
		    	config = Bitmap.Config.ARGB_8888;
		}
		Bitmap bitmapNew = bitmap.copy(config, true);
		Canvas canvas = new Canvas(bitmapNew);
		canvas.drawText(text, x, y, textPaint);
		bitmapText = bitmapNew;
		
		return bitmapText;
	}

	public static Bitmap drawTimeInBitmap(Bitmap bitmap, int divider) {
		return drawDateTimeInBitmap(bitmap, divider, new SimpleDateFormat("HH:mm:ss"));
	}

	public static Bitmap drawDateAndTimeInBitmap(Bitmap bitmap, int divider) {
		return drawDateTimeInBitmap(bitmap, divider, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"));
	}
}
