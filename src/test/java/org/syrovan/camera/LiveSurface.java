package org.syrovan.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.syrovan.live.LiveView;

/**
 * Test helper: the surface a device gives a LiveActivity's LiveView (what the app draws on it lands in a bitmap),
 * and the SurfaceHolder callbacks the device fires (Robolectric fires none).
 */
class LiveSurface extends Surface {
	/**
	 * Every lockCanvas draws into this one bitmap, so it holds the last picture the app drew.
	 */
	final Bitmap screen;
	/**
	 * Counts unlockCanvasAndPost calls, one per drawn picture.
	 */
	final AtomicInteger posted = new AtomicInteger();
	/**
	 * The holder the callbacks receive; it hands the app this surface.
	 */
	final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
		@Override
		public Surface getSurface() {
			return LiveSurface.this;
		}
	};

	LiveSurface(int width, int height) {
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		// The dirty rectangle is ignored; the whole bitmap is drawable.
		return new Canvas(screen);
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		posted.incrementAndGet();
	}

	/** opens the activity (of the intent, if any), then the surface comes as on a device: created, then sized */
	ActivityController<LiveActivity> open(Intent intent) {
		ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class, intent).setup().visible();
		// Runs the work posted during setup, so the LiveView has its laid-out size before
		// changed() reports it.
		shadowOf(Looper.getMainLooper()).idle();
		LiveView liveView = controller.get().findViewById(R.id.liveView);
		// Created before changed, in the order a device fires them.
		created(liveView);
		changed(liveView);
		return controller;
	}

	/** the surface is created */
	void created(LiveView liveView) {
		for (SurfaceHolder.Callback callback : shadowOf(liveView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	/** the surface gets its size */
	void changed(LiveView liveView) {
		for (SurfaceHolder.Callback callback : shadowOf(liveView).getFakeSurfaceHolder().getCallbacks()) {
			// Reports RGBA_8888 and the view's own laid-out size to every registered callback.
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, liveView.getWidth(), liveView.getHeight());
		}
	}
}
