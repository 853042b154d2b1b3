/*
 * Turns raw touch events on a view into press and release callbacks, while also feeding every
 * event to a scale gesture detector. onTouch remembers the last reported movement, so a repeated
 * down or up is reported once. Subclasses override onClickDown and onClickUp to react.
 */
package org.syrovan.listener;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import org.syrovan.utils.Logger;

/**
 * TODO Manage the Mono Touch
 * TODO Manage the long click
 */
public class MCClickListener implements View.OnTouchListener {
    private static final String TAG = MCClickListener.class.getSimpleName();

    public enum Movement {
        NONE,
        UP,
        DOWN
    }

    private final ScaleGestureDetector scaleGestureDetector;
    private View view;
    /**
     * Last reported press state; it starts at NONE, so the first down is always reported.
     */
    private Movement movement;

    public void onClickUp(final View view) {
    }

    public void onClickDown(final View view) {
    }

    public MCClickListener(final Context context, final View view) {
        Logger.debug(TAG, "MCClickListener Constructor");
        this.view = view;
        this.movement = Movement.NONE;
        this.scaleGestureDetector = new ScaleGestureDetector(context, new InsideClickListener());
    }

    /**
     * Inside Class to Manage gesture
     */
    private final class InsideClickListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private final String TAG = InsideClickListener.class.getSimpleName();
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // The detector sees every event before the switch, including actions the switch ignores.
        this.scaleGestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (this.movement != Movement.DOWN) {
                this.movement = Movement.DOWN;
                this.onClickDown(v);
            }
            break;
        case MotionEvent.ACTION_UP:
            if (this.movement != Movement.UP) {
                this.movement = Movement.UP;
                this.onClickUp(v);
            }
            break;
        }
        // Returning true consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }
}
