/*
 * Turns raw touch events on a view into gestures by calling hooks: click, move, four swipe
 * directions and two pinch directions. onTouch records the start point and time on the first
 * finger down and feeds every event to a ScaleGestureDetector. When the finger lifts, it
 * classifies the gesture by distance and duration. The inner scale listener shares pointBegin,
 * pointCurrent and movement with onTouch. A pinch sets movement to ZOOM and a second finger
 * lifting sets NONE, and either one stops the lift from being classified. Every hook is empty
 * here, and a subclass overrides the ones it needs.
 */
package org.syrovan.listener;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import org.syrovan.utils.Logger;

/**
 * Listener to manage swipe, zoom, click listeners
 */
// TODO Finir la version avec la scale et sans la scale
public class MCScaleListener implements View.OnTouchListener {
    private static final String TAG = MCScaleListener.class.getSimpleName();

    // TODO Tune this parameters with Xml properties
    private static final int SWIPE_MILLIS_THRESHOLD = 200;
    /**
     * A swipe needs more than 100 px along the dominant axis, done in under SWIPE_MILLIS_THRESHOLD
     * (200 ms).
     */
    private static final int SWIPE_THRESHOLD = 100;
    /**
     * Under 3 px on both axes, a lift is a click. From 3 px on either axis, ACTION_MOVE starts
     * reporting onMove.
     */
    private static final int CLICK_AREA = 3;

    public enum Movement {
        NONE,
        MOVE,
        ZOOM
    }

    private final ScaleGestureDetector scaleGestureDetector;
    private View view;
    /**
     * NONE, MOVE after ACTION_DOWN, or ZOOM once a pinch scales. Only MOVE lets ACTION_MOVE and
     * ACTION_UP report anything.
     */
    private Movement movement;

    // Position actuelle
    private PointF pointCurrent;
    // Position de départ dans les évenements
    private PointF pointBegin;
    // Position de fin dans les évenements
    private PointF pointEnd;
    // Temps de départ dans les évenements
    private long milliBegin;
    // Temps de fin dans les évenements
    private long milliEnd;

    /**
     * pointCurrent stays null until the first onTouch. onScale reads it, but the detector only
     * calls back from inside onTouch, after it has been set.
     */
    public MCScaleListener(final Context context, final View view) {
        this.view = view;
        this.scaleGestureDetector = new ScaleGestureDetector(context, new InsideScaleListener());
        this.movement = Movement.NONE;
        this.pointEnd = new PointF();
        this.pointBegin = new PointF();
        this.milliBegin = 0;
        this.milliEnd = 0;
    }

    /**
     * Inside Class to Manage gesture
     */
    private final class InsideScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private final String TAG = InsideScaleListener.class.getSimpleName();
        /**
         * Spans at pinch start are the base of every scale ratio. A zero span makes onScale ignore
         * the event.
         */
        private float spanBeginX;
        private float spanBeginY;

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            final float currentSpanX = detector.getCurrentSpanX();
            final float currentSpanY = detector.getCurrentSpanY();
            final float currentX = pointCurrent.x;
            final float beginX = pointBegin.x;
            final float currentY = pointCurrent.y;
            final float beginY = pointBegin.y;
            Logger.debug(TAG, "onScale Span  : " + spanBeginX + "/" + spanBeginY + " - " + currentSpanX + "/" + currentSpanY);
            tracePoint("onScale currentPoint", pointCurrent);

            // Guards the division below, and returning false reports the event as not handled.
            if ((spanBeginX == 0) || (spanBeginY == 0)) {
                return false;
            }

            // Ratios compare against the span at scale begin, not the previous event. Fingers
            // going from 200 px apart to 300 px give 1.5 and call onZoomOut, while 200 to 150
            // gives 0.75 and calls onZoomIn. Growth on either axis is enough for onZoomOut.
            final float scaleX = currentSpanX / spanBeginX;
            final float scaleY = currentSpanY / spanBeginY;
            if ((scaleX > 1) || (scaleY > 1)) {
                MCScaleListener.this.onZoomOut(view, scaleX, scaleY, pointBegin.x, pointBegin.y, pointCurrent.x, pointCurrent.y);
            } else {
                MCScaleListener.this.onZoomIn(view, scaleX, scaleY, pointBegin.x, pointBegin.y, pointCurrent.x, pointCurrent.y);
            }

            // Once ZOOM is set, ACTION_MOVE stops calling onMove and ACTION_UP classifies nothing.
            movement = Movement.ZOOM;
            return true;
        }

        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
            Logger.debug(TAG, "onScaleBegin");
            this.spanBeginX = detector.getCurrentSpanX();
            this.spanBeginY = detector.getCurrentSpanY();
            return true;
        }

        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
            Logger.debug(TAG, "onScaleEnd");
        }
    }

    private void tracePoint(final String title, final PointF point) {
        Logger.debug(TAG, title + " : " + point.x + "/" + point.y);
    }

    // TODO Gérer l'appuie long et le double clic
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {        
        pointCurrent = new PointF(event.getX(), event.getY());
        tracePoint("onTouch currentPoint", pointCurrent);

        final int action = event.getActionMasked();
        // The detector runs before the switch, so an onScale triggered by this same event has
        // already set ZOOM by the time ACTION_MOVE checks movement.
        this.scaleGestureDetector.onTouchEvent(event);

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            Logger.debug(TAG, "onTouch ACTION_DOWN");
            // save the premier point if needed
            pointBegin.set(pointCurrent);
            pointEnd.set(pointCurrent);

            // Event times are in milliseconds, and their difference at ACTION_UP is the swipe
            // duration.
            milliBegin = event.getEventTime();
            milliEnd = milliBegin;

            // Set movement to Move
            movement = Movement.MOVE;
            break;
        // A second finger lifting ends the gesture, so the last ACTION_UP is read as neither a
        // click nor a swipe.
        case MotionEvent.ACTION_POINTER_UP:
            Logger.debug(TAG, "onTouch ACTION_POINTER_UP");
            // Set movement to NONE
            movement = Movement.NONE;
            break;
        case MotionEvent.ACTION_MOVE:
            Logger.debug(TAG, "onTouch ACTION_MOVE");
            if (movement == Movement.MOVE) {
                // Distances are cumulative from the down point, not per event, so onMove gets the
                // total offset so far. Casting truncates toward zero.
                final int distanceX = (int) (pointCurrent.x - pointBegin.x);
                final int distanceY = (int) (pointCurrent.y - pointBegin.y);
                Logger.debug(TAG, "onTouch ACTION_MOVE : " + distanceX + "/" + distanceY);
                if ((Math.abs(distanceX) >= CLICK_AREA) || (Math.abs(distanceY) >= CLICK_AREA)) {
                    onMove(v, distanceX, distanceY);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            Logger.debug(TAG, "onTouch ACTION_UP");
            if (movement == Movement.MOVE) {
                milliEnd = event.getEventTime();
                final int distanceX = (int) (pointCurrent.x - pointBegin.x);
                final int distanceY = (int) (pointCurrent.y - pointBegin.y);
                // Example: down at (10,10) and up at (160,30) after 120 ms gives dx 150 and dy 20.
                // That is horizontal, over 100 px and under 200 ms, so onSwipeToRight is called.
                // The same path over 300 ms calls onMove instead.
                final long milliDuration = milliEnd - milliBegin;
                Logger.debug(TAG, "onTouch ACTION_UP " + Movement.MOVE + " " + milliDuration + " " + distanceX + "/" + distanceY);

                // First recognized click
                if ((Math.abs(distanceX) < CLICK_AREA) && (Math.abs(distanceY) < CLICK_AREA)) {
                    this.onClick(v);
                // Then recognized horizontal movement
                // If it is not, we try Vertical movement
                } else if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    // The movement is horizontal but maybe not a swipe
                    if ((Math.abs(distanceX) > SWIPE_THRESHOLD) && (milliDuration < SWIPE_MILLIS_THRESHOLD)) {
                        if (distanceX > 0) {
                            this.onSwipeToRight(v);
                        } else {
                            this.onSwipeToLeft(v);
                        }
                    } else {
                        onMove(v, distanceX, distanceY);
                    }
                    // or the movement is vertical then we check if it is a swipe
                } else if ((Math.abs(distanceY) > SWIPE_THRESHOLD) && (milliDuration < SWIPE_MILLIS_THRESHOLD)) {
                    // Positive y points down in view coordinates, so a positive distance means a
                    // swipe to the bottom. Equal horizontal and vertical distances also land in
                    // this vertical branch.
                    if (distanceY > 0) {
                        this.onSwipeToBottom(v);
                    } else {
                        this.onSwipeToTop(v);
                    }
                    // or the movement is only a move
                } else {
                    onMove(v, distanceX, distanceY);
                }

                // The movement is finished
                movement = Movement.NONE;
            }
            break;
        }
        // Always consumes the event, so the view keeps delivering the rest of the gesture.
        return true;
    }

    /**
     * An empty hook, like those below it. onMove may fire many times during one drag and once more
     * on lift.
     */
    public void onZoomOut(final View view, final float scaleX, final float scaleY, final float beginX, final float beginY, final float currentX, final float currentY) {
    }

    public void onZoomIn(final View view, final float scaleX, final float scaleY, final float beginX, final float beginY, final float currentX, final float currentY) {
    }

    public void onSwipeToBottom(final View view) {
    }

    public void onSwipeToTop(final View view) {
    }

    public void onSwipeToLeft(final View view) {
    }

    public void onSwipeToRight(final View view) {
    }

    public void onMove(final View view, final float distanceX, final float distanceY) {
    }

    public void onClick(final View view) {
    }
}
