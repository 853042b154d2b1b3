/*
 * Turns clicks on the ten PTZ buttons (directional, home, zoom, focus and power) into camera
 * control commands, and manages those buttons on screen. Each command is a DoTwoActions task built
 * from a control, an optional START and an optional STOP. It is executed on the camera that Config
 * holds at that moment. setListener(activity, container) finds each button and attaches an
 * MCClickListener: its down event goes through doStartAction and its up event through
 * doStopAction, so a press and release give two tasks, while doDoubleActions sends both phases in
 * one. enableMovementButtons shows or hides the same buttons from the camera's capabilities and
 * the recording mode.
 */
package org.syrovan.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import org.syrovan.asynctask.DoTwoActions;
import org.syrovan.camera.R;
import org.syrovan.config.Camera;
import org.syrovan.config.Config;
import org.syrovan.config.ControlEnum;
import org.syrovan.listener.MCClickListener;

public class ActionsUtils {
    /**
     * Log tag shared by every Logger.debug call in this class.
     */
    private final static String TAG = ActionsUtils.class.getSimpleName();

    //-----------------------------------------------------------------------------------------------------
    // static public boolean doDoubleActions(Activity activity, int id);
    //-----------------------------------------------------------------------------------------------------
    // Purpose:     Move camera accordingly to the move clicked (start and stop commands)
    //-----------------------------------------------------------------------------------------------------
    // Return:      true  : action launched
    //              false : unknown button
    //-----------------------------------------------------------------------------------------------------
    static public boolean doDoubleActions(Activity activity, int id){

        // Do action
        switch (id) {

            // Button Backward clicked
            case R.id.backward :
                // Each case logs, then starts one task carrying both START and STOP for its
                // control; the camera is looked up in Config at click time, not captured earlier.
                Logger.debug(TAG, "On Click backward");
                // The backward button drives LEFT. The same id-to-control mapping is repeated in
                // doStartAction, doStopAction and enableMovementButtons, so a new button must be
                // added in all four places.
                new DoTwoActions(activity, ControlEnum.LEFT, ControlEnum.START, ControlEnum.STOP).execute(Config.getInstanceCurrentCamera());
                break;

            // Button downward clicked
            case R.id.downward :
                Logger.debug(TAG, "On Click downward");
                // downward sends DOWN with both phases in the same single task.
                new DoTwoActions(activity, ControlEnum.DOWN, ControlEnum.START, ControlEnum.STOP).execute(Config.getInstanceCurrentCamera());
                break;

            // Button focusfar clicked
            case R.id.focusfar :
                Logger.debug(TAG, "On Click focusfar");
                // Focus controls use the same START/STOP pair as movement, so here focusfar is a
                // one-shot start followed by stop.
                new DoTwoActions(activity, ControlEnum.FOCUS_FAR, ControlEnum.START, ControlEnum.STOP).execute(Config.getInstanceCurrentCamera());
                break;

            // Button focusnear clicked
            case R.id.focusnear:
                Logger.debug(TAG, "On Click focusnear");
                new DoTwoActions(activity, ControlEnum.FOCUS_NEAR, ControlEnum.START, ControlEnum.STOP).execute(Config.getInstanceCurrentCamera());
                break;

            // Button forward clicked
            case R.id.forward:
                Logger.debug(TAG, "On Click forward");
                // forward drives RIGHT, the counterpart of backward driving LEFT.
                new DoTwoActions(activity, ControlEnum.RIGHT, ControlEnum.START, ControlEnum.STOP).execute(Config.getInstanceCurrentCamera());
                break;

            // Button home clicked
            case R.id.homeward:
                Logger.debug(TAG, "On Click homeward");
                // homeward sends HOME, also wrapped in START and STOP like the movement buttons.
                new DoTwoActions(activity, ControlEnum.HOME, ControlEnum.START, ControlEnum.STOP).execute(Config.getInstanceCurrentCamera());
                break;

            // Button power clicked (camera reboot)
            case R.id.power:
                Logger.debug(TAG, "On Click power");
                // power sends the REBOOT control, again as a START and STOP pair in one task.
                new DoTwoActions(activity, ControlEnum.REBOOT, ControlEnum.START, ControlEnum.STOP).execute(Config.getInstanceCurrentCamera());
                break;

            // Button upward clicked
            case R.id.upward:
                Logger.debug(TAG, "On Click upward");
                new DoTwoActions(activity, ControlEnum.UP, ControlEnum.START, ControlEnum.STOP).execute(Config.getInstanceCurrentCamera());
                break;

            // Button ZoomIn clicked
            case R.id.zoomin:
                Logger.debug(TAG, "On Click zoomin");
                // zoomin and zoomout map to ZOOM_IN and ZOOM_OUT in the same way as the other
                // controls.
                new DoTwoActions(activity, ControlEnum.ZOOM_IN, ControlEnum.START, ControlEnum.STOP).execute(Config.getInstanceCurrentCamera());
                break;

            // Button ZoomOut clicked
            case R.id.zoomout:
                Logger.debug(TAG, "On Click zoomin");
                new DoTwoActions(activity, ControlEnum.ZOOM_OUT, ControlEnum.START, ControlEnum.STOP).execute(Config.getInstanceCurrentCamera());
                break;

            // Any other id, for example a non-PTZ view, starts no task and returns false; every
            // matched case breaks out to the true below.
            default:
                return false;
        }

        // Reached only after a case has built and executed its task.
        return true;

    }

    //-----------------------------------------------------------------------------------------------------
    // static public boolean doStartAction(Activity activity, int id);
    //-----------------------------------------------------------------------------------------------------
    // Purpose:     Move camera accordingly to the move clicked (start command)
    //-----------------------------------------------------------------------------------------------------
    // Return:      true  : action launched
    //              false : unknown button
    //-----------------------------------------------------------------------------------------------------
    static public boolean doStartAction(Activity activity, int id){

        // Do action
        switch (id) {

            // Button Backward clicked
            case R.id.backward :
                // Press half of a press/release pair: the STOP slot is null, so DoTwoActions gets
                // START alone, and the matching STOP comes later from doStopAction on release.
                Logger.debug(TAG, "On Click backward");
                new DoTwoActions(activity, ControlEnum.LEFT, ControlEnum.START, null).execute(Config.getInstanceCurrentCamera());
                break;

            // Button downward clicked
            case R.id.downward :
                Logger.debug(TAG, "On Click downward");
                new DoTwoActions(activity, ControlEnum.DOWN, ControlEnum.START, null).execute(Config.getInstanceCurrentCamera());
                break;

            // Button focusfar clicked
            case R.id.focusfar :
                Logger.debug(TAG, "On Click focusfar");
                new DoTwoActions(activity, ControlEnum.FOCUS_FAR, ControlEnum.START, null).execute(Config.getInstanceCurrentCamera());
                break;

            // Button focusnear clicked
            case R.id.focusnear:
                Logger.debug(TAG, "On Click focusnear");
                // Holding focusnear therefore spans from press to release: START is sent here,
                // STOP from doStopAction.
                new DoTwoActions(activity, ControlEnum.FOCUS_NEAR, ControlEnum.START, null).execute(Config.getInstanceCurrentCamera());
                break;

            // Button forward clicked
            case R.id.forward:
                Logger.debug(TAG, "On Click forward");
                new DoTwoActions(activity, ControlEnum.RIGHT, ControlEnum.START, null).execute(Config.getInstanceCurrentCamera());
                break;

            // Button home clicked
            case R.id.homeward:
                Logger.debug(TAG, "On Click homeward");
                // homeward gets START alone here too, even though doDoubleActions sends HOME as a
                // pair.
                new DoTwoActions(activity, ControlEnum.HOME, ControlEnum.START, null).execute(Config.getInstanceCurrentCamera());
                break;

            // Button power clicked (camera reboot)
            case R.id.power:
                Logger.debug(TAG, "On Click power");
                // A press on power sends the REBOOT control with START only.
                new DoTwoActions(activity, ControlEnum.REBOOT, ControlEnum.START, null).execute(Config.getInstanceCurrentCamera());
                break;

            // Button upward clicked
            case R.id.upward:
                Logger.debug(TAG, "On Click upward");
                new DoTwoActions(activity, ControlEnum.UP, ControlEnum.START, null).execute(Config.getInstanceCurrentCamera());
                break;

            // Button ZoomIn clicked
            case R.id.zoomin:
                Logger.debug(TAG, "On Click zoomin");
                // zoomin sends ZOOM_IN START; the stop for it comes from the release path.
                new DoTwoActions(activity, ControlEnum.ZOOM_IN, ControlEnum.START, null).execute(Config.getInstanceCurrentCamera());
                break;

            // Button ZoomOut clicked
            case R.id.zoomout:
                Logger.debug(TAG, "On Click zoomout");
                new DoTwoActions(activity, ControlEnum.ZOOM_OUT, ControlEnum.START, null).execute(Config.getInstanceCurrentCamera());
                break;

            // Unmatched ids return false without starting a task; the touch listener in
            // setListener ignores this result.
            default:
                return false;
        }

        return true;

    }

    //-----------------------------------------------------------------------------------------------------
    // static public boolean doStopAction(Activity activity, int id);
    //-----------------------------------------------------------------------------------------------------
    // Purpose:     Move camera accordingly to the move clicked (stop command)
    //-----------------------------------------------------------------------------------------------------
    // Return:      true  : action launched
    //              false : unknown button
    //-----------------------------------------------------------------------------------------------------
    static public boolean doStopAction(Activity activity, int id){

        // Do action
        switch (id) {

            // Button Backward clicked
            case R.id.backward :
                // Release half: the START slot is null and only STOP goes out, for the same
                // control doStartAction used, since both methods switch on the same button id.
                Logger.debug(TAG, "On Click backward");
                // Press and release produce two separate DoTwoActions executions, each reading
                // Config's current camera at its own moment. If the current camera changes while a
                // button is held, STOP goes to the new camera.
                new DoTwoActions(activity, ControlEnum.LEFT, null, ControlEnum.STOP).execute(Config.getInstanceCurrentCamera());
                break;

            // Button downward clicked
            case R.id.downward :
                Logger.debug(TAG, "On Click downward");
                new DoTwoActions(activity, ControlEnum.DOWN, null, ControlEnum.STOP).execute(Config.getInstanceCurrentCamera());
                break;

            // Button focusfar clicked
            case R.id.focusfar :
                Logger.debug(TAG, "On Click focusfar");
                new DoTwoActions(activity, ControlEnum.FOCUS_FAR, null, ControlEnum.STOP).execute(Config.getInstanceCurrentCamera());
                break;

            // Button focusnear clicked
            case R.id.focusnear:
                Logger.debug(TAG, "On Click focusnear");
                new DoTwoActions(activity, ControlEnum.FOCUS_NEAR, null, ControlEnum.STOP).execute(Config.getInstanceCurrentCamera());
                break;

            // Button forward clicked
            case R.id.forward:
                Logger.debug(TAG, "On Click forward");
                new DoTwoActions(activity, ControlEnum.RIGHT, null, ControlEnum.STOP).execute(Config.getInstanceCurrentCamera());
                break;

            // Button home clicked
            case R.id.homeward:
                Logger.debug(TAG, "On Click homeward");
                new DoTwoActions(activity, ControlEnum.HOME, null, ControlEnum.STOP).execute(Config.getInstanceCurrentCamera());
                break;

            // Button power clicked (camera reboot)
            case R.id.power:
                Logger.debug(TAG, "On Click power");
                // Releasing power sends REBOOT with STOP only.
                new DoTwoActions(activity, ControlEnum.REBOOT, null, ControlEnum.STOP).execute(Config.getInstanceCurrentCamera());
                break;

            // Button upward clicked
            case R.id.upward:
                Logger.debug(TAG, "On Click upward");
                new DoTwoActions(activity, ControlEnum.UP, null, ControlEnum.STOP).execute(Config.getInstanceCurrentCamera());
                // upward release sends UP STOP, closing the UP START sent on press.
                break;

            // Button ZoomIn clicked
            case R.id.zoomin:
                Logger.debug(TAG, "On Click zoomin");
                new DoTwoActions(activity, ControlEnum.ZOOM_IN, null, ControlEnum.STOP).execute(Config.getInstanceCurrentCamera());
                break;

            // Button ZoomOut clicked
            case R.id.zoomout:
                Logger.debug(TAG, "On Click zoomout");
                new DoTwoActions(activity, ControlEnum.ZOOM_OUT, null, ControlEnum.STOP).execute(Config.getInstanceCurrentCamera());
                break;

            // Same false-on-unknown rule as the other two dispatchers.
            default:
                return false;
        }

        return true;

    }

    //-----------------------------------------------------------------------------------------------------
    // static private void setListener(Activity activity, View container, View anchorView);
    //-----------------------------------------------------------------------------------------------------
    // Purpose:     Set listener (for start and stop) on anchorView in the container view from activity
    //-----------------------------------------------------------------------------------------------------
    // Return:      nothing
    //-----------------------------------------------------------------------------------------------------
    static private void setListener(final Activity activity, View container, final View anchorView){

        // Any null argument skips wiring and leaves the view's touch handling unchanged.
        if ((activity == null) || (container == null) || (anchorView == null)) {
            Logger.debug(TAG, "setListener activity or view or button is null");

            return;
        }

        // Set a listener on button for inner action
        anchorView.setOnTouchListener(new MCClickListener(activity, container) {

            // On click down (start api)
            @Override
            public void onClickDown(View v) {

                // The listener reads the id from anchorView, captured as final, rather than from
                // v, so each button's listener always dispatches its own control.
                Logger.debug(TAG, "onClickDown");

                // Do Start action
                doStartAction(activity, anchorView.getId());
            }


            // On click UP (stop api)
            @Override
            public void onClickUp(View v){

                // Release path; the boolean returned by doStopAction is dropped, as is the one
                // from doStartAction.
                Logger.debug(TAG, "onClickUp");

                // Do Stop action
                doStopAction(activity, anchorView.getId());
            }
        });


    }

    //-----------------------------------------------------------------------------------------------------
    // static public void setListener(Activity activity, View container)
    //-----------------------------------------------------------------------------------------------------
    // Purpose:     Set listener on PTZ buttons
    //-----------------------------------------------------------------------------------------------------
    // Return:      nothing
    //-----------------------------------------------------------------------------------------------------
    static public void setListener(Activity activity, View container)  {

        // Entry point for wiring: it looks up each of the ten PTZ buttons in the activity and
        // hands the ones found to the private overload, which attaches the touch listener.
        Logger.debug(TAG, "setListener");

        // Init
        if (container == null) {
            // A null container returns before any lookup, so no button gets a listener.
            Logger.debug(TAG, "enableMovementButtons videoView is null");

            return;
        }

        // Set view pos
        Rect rectgle= new Rect();
        rectgle.left = (int)(container.getX());
        rectgle.top = (int)(container.getY());
        rectgle.right = rectgle.left + container.getLayoutParams().width;
        rectgle.bottom = rectgle.top + container.getLayoutParams().height;

        // Get Backward button object
        View backward = activity.findViewById(R.id.backward);
        // Buttons absent from the current layout come back null and are skipped, so a layout may
        // hold any subset of the ten.
        if (backward != null) {
            // Calling this again replaces the previous touch listener on the button, since a View
            // holds a single OnTouchListener.
            setListener(activity, container, backward);
        }

        // Get Forward button object
        View forward = activity.findViewById(R.id.forward);
        if (forward != null) {
            setListener(activity, container, forward);
        }

        // Get Upward button object
        View upward = activity.findViewById(R.id.upward);
        // upward is wired the same way; its id selects UP in both dispatchers.
        if (upward != null) {
            setListener(activity, container, upward);
        }

        // Get Downward button object
        View downward = activity.findViewById(R.id.downward);
        if (downward != null) {
            setListener(activity, container, downward);
        }

        // Get Home button object
        View home = activity.findViewById(R.id.homeward);
        // The homeward view is wired under the local name home; its id still selects HOME in the
        // dispatchers.
        if (home != null) {
            setListener(activity, container, home);
        }

        // Get zoomin buttton object
        View zoomin = activity.findViewById(R.id.zoomin);
        if (zoomin != null) {
            setListener(activity, container, zoomin);
        }

        // Get zoomout buttton object
        View zoomout = activity.findViewById(R.id.zoomout);
        if (zoomout != null) {
            setListener(activity, container, zoomout);
        }

        // Get focusfar buttton object
        View focusfar = activity.findViewById(R.id.focusfar);
        if (focusfar != null) {
            setListener(activity, container, focusfar);
        }

        // Get focusnear buttton object
        View focusnear = activity.findViewById(R.id.focusnear);
        if (focusnear != null) {
            setListener(activity, container, focusnear);
        }

        // Get power button object
        View power = activity.findViewById(R.id.power);
        // power is wired last and goes through the same press/release dispatch: REBOOT START on
        // press, REBOOT STOP on release.
        if (power != null) {
            setListener(activity, container, power);
        }


    }

    //-----------------------------------------------------------------------------------------------------
    // static public void enableMovementButtons(Activity activity, Camera camera){
    //-----------------------------------------------------------------------------------------------------
    // Purpose:     Hide or display the PTZ buttons following the device capability and configuration
    //-----------------------------------------------------------------------------------------------------
    // Return:      nothing
    //-----------------------------------------------------------------------------------------------------
    static public void enableMovementButtons(Activity activity, Camera camera){

        // Visibility is recomputed on each call from the camera argument and the recording-mode
        // flag, so earlier calls leave no lasting effect.
        Logger.debug(TAG, "enableMovementButtons");

        // Init
        int[] viewsArray = {R.id.homeward, R.id.upward, R.id.downward, R.id.backward, R.id.forward, R.id.power, R.id.zoomin, R.id.zoomout, R.id.focusfar, R.id.focusnear};
        // With no camera, or with recording mode on, every PTZ button present is hidden and the
        // method returns before any isMoveEnable call, so camera may be null only on this path.
        if ((camera == null)||(Config.getInstanceRecordingMode())) {
            Logger.debug(TAG, "enableMovementButtons camera is null : disable all buttons");
            // Walks the ten ids in viewsArray; ids not found in the layout are skipped.
            for (int i = 0; i < viewsArray.length; i++)  {
                View view = activity.findViewById(viewsArray[i]);
                if (view != null)  {
                    // INVISIBLE keeps each button's layout space, so surrounding views do not
                    // shift when the buttons are shown again.
                    view.setVisibility(View.INVISIBLE);
                }
            }

            // Returning here stops the capability checks below from running against a null camera.
            return;
        }

        // Get the power button (need camera object)
        View view = activity.findViewById(R.id.power);
        // From here on, camera is non-null. Each button follows one rule: VISIBLE if
        // camera.isMoveEnable returns true for its control, INVISIBLE otherwise. A button missing
        // from the layout is only logged. For example, a camera enabling only UP and DOWN shows
        // upward and downward and hides the other eight.
        if (view != null) {
            // power visibility is governed by the REBOOT control.
            if (camera.isMoveEnable(ControlEnum.REBOOT))
                view.setVisibility(View.VISIBLE);
            else {
                view.setVisibility(View.INVISIBLE);
                Logger.debug(TAG, "enableMovementButtons power INVISIBLE");
            }
        }
        else {
            // Nothing beyond the log happens when the view is absent.
            Logger.debug(TAG, "enableMovementButtons view power null : disable button");
        }

        // Get the home button
        view = activity.findViewById(R.id.homeward);
        if (view != null) {
            if (camera.isMoveEnable(ControlEnum.HOME))
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.INVISIBLE);
        }
        else {
            Logger.debug(TAG, "enableMovementButtons view homeward null : disable button");
        }

        // Get the up button
        view = activity.findViewById(R.id.upward);
        if (view != null) {
            if (camera.isMoveEnable(ControlEnum.UP))
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.INVISIBLE);
        }
        else {
            Logger.debug(TAG, "enableMovementButtons view upward null : disable button");
        }

        // Get the down button
        view = activity.findViewById(R.id.downward);
        if (view != null) {
            if (camera.isMoveEnable(ControlEnum.DOWN))
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.INVISIBLE);
        }
        else {
            Logger.debug(TAG, "enableMovementButtons view downward null : disable button");
        }

        // Get the left button
        view = activity.findViewById(R.id.backward);
        if (view != null) {
            // backward is tested against LEFT and forward against RIGHT, the same pairing the
            // click dispatchers use.
            if (camera.isMoveEnable(ControlEnum.LEFT))
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.INVISIBLE);
        }
        else {
            Logger.debug(TAG, "enableMovementButtons view backward null : disable button");
        }

        // Get the right button
        view = activity.findViewById(R.id.forward);
        if (view != null) {
            if (camera.isMoveEnable(ControlEnum.RIGHT))
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.INVISIBLE);
        }
        else {
            Logger.debug(TAG, "enableMovementButtons view forward null : disable button");
        }

        // Get the zoomin button (need camera object)
        view = activity.findViewById(R.id.zoomin);
        if (view != null) {
            // Zoom directions are tested separately, so a camera may allow one without the other.
            if (camera.isMoveEnable(ControlEnum.ZOOM_IN))
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.INVISIBLE);
        }
        else {
            Logger.debug(TAG, "enableMovementButtons view zoomin null : disable button");
        }

        // Get the zoomout button (need camera object)
        view = activity.findViewById(R.id.zoomout);
        if (view != null) {
            if (camera.isMoveEnable(ControlEnum.ZOOM_OUT))
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.INVISIBLE);
        }
        else {
            Logger.debug(TAG, "enableMovementButtons view zoomout null : disable button");
        }

        // Get the focusfar button
        view = activity.findViewById(R.id.focusfar);
        if (view != null) {
            // focusfar and power also log when hidden; the other buttons are hidden without a log
            // line.
            if (camera.isMoveEnable(ControlEnum.FOCUS_FAR))
                view.setVisibility(View.VISIBLE);
            else {
                Logger.debug(TAG, "enableMovementButtons view focusfar : disable button");
                view.setVisibility(View.INVISIBLE);
            }
        }
        else {
            Logger.debug(TAG, "enableMovementButtons view focusfar null : disable button");
        }

        // Get the focusnear button
        view = activity.findViewById(R.id.focusnear);
        if (view != null) {
            // Each check is independent, so a camera enabling FOCUS_FAR but not FOCUS_NEAR shows
            // focusfar and hides focusnear.
            if (camera.isMoveEnable(ControlEnum.FOCUS_NEAR))
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.INVISIBLE);
        }
        else {
            Logger.debug(TAG, "enableMovementButtons view focusnear null : disable button");
        }
    }

};
