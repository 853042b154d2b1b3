package org.syrovan.utils;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.syrovan.camera.LiveActivity;
import org.syrovan.camera.RTSPActivity;
import org.syrovan.config.Camera;
import org.syrovan.config.Config;
import org.syrovan.live.LiveUtils;

public class ActivityUtils {
    private final static String TAG = ActivityUtils.class.getSimpleName();


    //-----------------------------------------------------------------------------
    // Function:		startRtspActivity
    //-----------------------------------------------------------------------------
    // Description:		Launch the activity playing the rtsp video with the given request code
    //-----------------------------------------------------------------------------
    // Return:			false : video is not rtsp
    //                  true  : video is rtsp
    //-----------------------------------------------------------------------------
    static public boolean startRtspActivity(Activity activity, Camera camera, int requestCode) {

        if (camera.isVideoRtsp(Config.getInstanceInternetMode())) { // RTSP wanted
            if (camera.getUseLiveView()) {
                activity.startActivityForResult(new Intent(activity, LiveActivity.class), requestCode);
            }
            else if (camera.getUseVideoView()) {
                activity.startActivityForResult(new Intent(activity, RTSPActivity.class), requestCode);
            }
            else if (camera.getUseVideoConversion()) {
                activity.startActivityForResult(new Intent(activity, LiveActivity.class), requestCode);
            }
            else {
                activity.startActivityForResult(new Intent(activity, LiveActivity.class), requestCode);
            }

            return true;
        }

        return false;
    }
    //-----------------------------------------------------------------------------
    static public boolean startRtspActivity(Activity activity, Camera camera) {
        return ActivityUtils.startRtspActivity(activity, camera, 5);
    }

    //-----------------------------------------------------------------------------
    static public boolean startRtspRecorderActivity(Activity activity, Camera camera) {
        return ActivityUtils.startRtspActivity(activity, camera, 14);
    }



    //-----------------------------------------------------------------------------
    // Function:		void displayError(Activity activity, TextView txt, String s)
    //-----------------------------------------------------------------------------
    // Description:	    Display Error given and Global Error message
    //-----------------------------------------------------------------------------
    // Params :         activity    : activity to display toast if no textview (can be null)
    //                  txt         : Textview to display the message (can be null)
    //                  s           : string message put before the global error message (can be null)
    //-----------------------------------------------------------------------------
    // Return:			none
    //-----------------------------------------------------------------------------
    static public void displayError(Activity activity, TextView txt, String s) {

        // Get Global Error message
        String globalErrorMessage = LiveUtils.getGlobalErrorMessage();
        LiveUtils.setGlobalErrorMessage("");

        // Construct my message
        String myText = "";
        if ((s != null) && (!"".equals(s))) {
            myText += s;
        }
        if ((globalErrorMessage != null) && (!"".equals(globalErrorMessage))) {
            myText += globalErrorMessage;
        }

        // We have a message
        if (!"".equals(myText)) {

            // Display the message
            if (txt != null) {
                txt.setText(myText);
            }
            else if (activity != null) {
                ToastUtils.showShort(activity, myText);
            }

        }

    }



};
