/*
 * Hands each touch event to a GestureDetector and turns its callbacks into hooks for double tap,
 * long press and flings in four directions. Each hook receives the view given to the constructor,
 * not the view passed to onTouch. Every hook is empty here, so a subclass overrides the ones it
 * needs.
 */
package org.syrovan.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.syrovan.utils.Logger;

/**
 * Listener to manage swipe, double click and long click listeners
 */
public class MCSwipeListener implements View.OnTouchListener {
    private static final String TAG = MCSwipeListener.class.getSimpleName();

    private final GestureDetector gestureDetector;
    private View view;

    public MCSwipeListener(final Context context, final View view) {
        this.view = view;
        this.gestureDetector = new GestureDetector(context, new InsideSwipeListener());
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // The detector's result is returned, so consuming ACTION_DOWN in onDown keeps the rest of
        // the gesture coming to this listener.
        return this.gestureDetector.onTouchEvent(event);
    }

    /**
     * Inside Class to Manage gesture
     */
    private final class InsideSwipeListener extends GestureDetector.SimpleOnGestureListener {
        private final String TAG = InsideSwipeListener.class.getSimpleName();
        /**
         * A fling counts only when it travels more than 100 px along its dominant axis and moves
         * faster than 100 px per second along that axis.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(final MotionEvent e) {
            // Returning true here makes the detector report the down event as consumed. Without
            // it, the view may stop delivering the following moves and the fling.
            return true;
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            MCSwipeListener.this.onDoubleClick(view);
            return super.onDoubleTap(e);
        }

        @Override
        public void onLongPress(final MotionEvent e) {
            MCSwipeListener.this.onLongClick(view);
            super.onLongPress(e);
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            try {
                final float diffY = e2.getY() - e1.getY();
                final float diffX = e2.getX() - e1.getX();
                // The larger displacement picks the axis, and a tie counts as vertical. A fling
                // below either threshold calls no hook but is still returned as handled.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if ((Math.abs(diffX) > SWIPE_THRESHOLD) && (Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)) {
                        if (diffX > 0) {
                            onSwipeToRight(view);
                        } else {
                            onSwipeToLeft(view);
                        }
                    }
                } else {
                    if ((Math.abs(diffY) > SWIPE_THRESHOLD) && (Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)) {
                        if (diffY > 0) {
                            onSwipeToBottom(view);
                        } else {
                            onSwipeToTop(view);
                        }
                    }
                }
            } catch (final Exception exception) {
                // Any exception while reading the two events is logged, and the fling is reported
                // as not handled.
                Logger.debug(TAG, "onFling " + exception);
                return false;
            }
            return true;
        }
    }

    public void onSwipeToBottom(final View view) {
    }

    public void onSwipeToTop(final View view) {
    }

    public void onSwipeToLeft(final View view) {
    }

    public void onSwipeToRight(final View view) {
    }

    public void onClick(final View view) {
    }

    public void onDoubleClick(final View view) {
    }

    public void onLongClick(final View view) {
    }
}
