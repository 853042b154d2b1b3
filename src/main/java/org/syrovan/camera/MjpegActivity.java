/*
 * Runs the main camera screen. On creation it loads the stored configuration, builds the action
 * bar, and fills up to eighteen camera buttons and a camera spinner from the shared camera list.
 * It then waits for the first layout pass to learn the grid size before it sizes the picture view
 * and, when the stored state allows, starts the current camera. startCamera is the central path:
 * it copies the two checkboxes into Config, picks the camera, and hands video to an RTSP activity
 * when that activity accepts it; otherwise it launches a photo or a video task against the
 * MjpegView. Clicks from buttons, menu items and the popup dialog all go through onClick and
 * onClickId, which stop the camera before opening other screens, and onActivityResult re-sizes the
 * view and resets the spinner on return. A pending error message and a snapshot flag live in
 * fields; displayError shows the message and clears it at the start of most actions.
 */
package org.syrovan.camera;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.syrovan.asynctask.DoPhotoMjpegView;
import org.syrovan.asynctask.DoVideo;
import org.syrovan.asynctask.IActivityEnableStartStop;
import org.syrovan.asynctask.IActivitySnapshot;
import org.syrovan.asynctask.IActivityStartCamera;
import org.syrovan.config.Camera;
import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraList;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.Config;
import org.syrovan.config.MCStorage;
import org.syrovan.listener.MCScaleListener;
import org.syrovan.live.ILiveUtils;
import org.syrovan.live.LiveUtilsBase;
import org.syrovan.utils.ActionsUtils;
import org.syrovan.utils.ActivityUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.PositionLineColumn;
import org.syrovan.utils.ToastUtils;
import org.syrovan.utils.VideoUtils;

/**
 * Serves as the callback target for the start, enable and snapshot interfaces; startCamera passes
 * this activity to DoPhotoMjpegView and DoVideo together with the picture view, the text view and
 * the action bar.
 */
public class MjpegActivity extends MCActivityVideo implements IActivityStartCamera, IActivityEnableStartStop,
        IActivitySnapshot {
    private static final boolean USE_LIVE = true;
    private static final String TAG = MjpegActivity.class.getSimpleName();
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; setImageError relies on this.
     */
    final Handler handler = new Handler();
    private final boolean RESTART_APPLICATION = true;
    /**
     * Maps list positions 0 to 17 to the layout's camera buttons, and position i stands for camera
     * i in CameraList, so at most eighteen cameras get a button and onClick uses the array index
     * as the camera index.
     */
    Integer buttonArray[] = {R.id.button01, R.id.button02, R.id.button03, R.id.button04, R.id.button05, R.id.button06,
            R.id.button07, R.id.button08, R.id.button09, R.id.button10, R.id.button11, R.id.button12, R.id.button13,
            R.id.button14, R.id.button15, R.id.button16, R.id.button17, R.id.button18};
    private MjpegView mjpegView = null;
    private TextView textView;
    /**
     * Pending message for displayError, which shows it and then resets it to empty, so each queued
     * message appears only once.
     */
    private String errorMessage = "";
    /**
     * Raised by the take-photo action in photo mode just before startCamera, then read and cleared
     * through isTakeSnaphot and setTakeSnaphot.
     */
    private boolean takeSnapshot = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ILiveUtils liveUtils = new LiveUtilsBase();
        String version = liveUtils.getVersion();
        Logger.info(TAG, "Version :" + version);

        // Reset on every creation, so a snapshot request from an earlier instance does not carry
        // into this one.
        takeSnapshot = false;

        // setContentView needs to be before setActionBar
        setContentView(R.layout.main);

        // Loads the stored configuration into Config and the camera lists before anything reads
        // them; the debug levels applied next, the action bar choice and the camera buttons below
        // all depend on it.
        MCStorage mcStorage = new MCStorage();
        mcStorage.deSerializeConfigurationA(this);
        // Re-set Debug Levels
        liveUtils.liveSetDebugTrace(Config.getDebugLevel(), Config.getTraceLevel());

        // A default action bar is built first. With the custom menu option it is replaced by one
        // inflated from action_bar_main; otherwise the default one gets the home, logo and
        // up-indicator settings.
        actionBar = new MCActionBar(this);
        if (Config.getInstanceUseCustomMenu()) {
            // Custom Menu
            actionBar = new MCActionBar(this, this, R.layout.action_bar_main);
            actionBar.setTitle(R.string.app_name);
        } else {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_reorder_white_36dp);
            actionBar.setTitle(R.string.app_name);
            actionBar.setIcon(R.drawable.ic_chonchon);
        }

        getSharedPreferences("SAVED_VALUES", MODE_PRIVATE);

        // The fixed 640x480 picture dimension is set before any layout; the view's on-screen size
        // and position are set later by the resize helpers, once the grid size is known.
        mjpegView = (MjpegView) findViewById(R.id.mjpegView);
        if (mjpegView != null) {
            mjpegView.setMjpegViewName("mjpegView");
            mjpegView.setPictureDimension(640, 480);
        }

        // Runs after the configuration load because the buttons and the spinner both read the
        // camera list. Start is enabled and stop disabled because nothing plays yet.
        initCameraButtons();

        // Populate and enable the spinner of cameras
        updateCameraSpinner();
        enableStartStopButtons(true, false);

        // Initialise the textView error field
        textView = (TextView) findViewById(R.id.textView);
        // The text view is a transparent overlay for errors. On Lollipop and later, setZ lifts it
        // above siblings that stay at elevation zero.
        textView.setGravity(Gravity.LEFT);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        textView.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (textView).setZ(1.0f);
        }
        CheckBox internetMode = (CheckBox) findViewById(R.id.internetMode);
        // The checkbox starts from the stored internet mode. From then on, startCamera and onClick
        // copy the checkbox back into Config, so the box is what counts once the screen is shown.
        internetMode.setChecked(Config.getInstanceInternetMode());

        rootGridLayout = (GridLayout) findViewById(R.id.rootgridlayout);
        // The grid has no width or height until the first layout pass, so sizing the picture view
        // is deferred to onGlobalLayout.
        ViewTreeObserver vto = rootGridLayout.getViewTreeObserver();
        // set mjpegView dimensions only when displayed on screen
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Logger.debug(TAG, "onGlobalLayout");
                    // Removed at once, so the sizing, the listener setup and the possible
                    // auto-start below run only after the first layout and not on every later
                    // relayout.
                    rootGridLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // These inherited fields are what both resize helpers use as the available
                    // area, so no resize before this point can place the view correctly.
                    rootGridWidth = rootGridLayout.getWidth();
                    rootGridHeight = rootGridLayout.getHeight();

                    // Now we can move the action bar buttons
                    actionBar.adjustButtons(MjpegActivity.this);
                    // Resize the view after rootGridWidth, rootGridHeight are set
                    if (CameraList.getCount() > 0) {
                        Camera camera = Config.getInstanceCurrentCamera();
                        resizeTheViewRight(camera);
                        ActionsUtils.setListener(MjpegActivity.this, mjpegView);
                        ActionsUtils.enableMovementButtons(MjpegActivity.this, camera);
                        // Auto-start happens only when the stored state is SAFE. onBackPressed
                        // stores SAFE before leaving, so any other stored state at launch leaves
                        // the camera stopped until the user acts.
                        if ("SAFE".equals(Config.getInstanceState())) {

                            startCamera(camera, PositionLineColumn.RIGHT);
                        }
                    }
                    // There are no cameras, try onvif discovery
                    else {
                        ActionsUtils.enableMovementButtons(MjpegActivity.this, null);
                        // With no cameras configured, the user is offered ONVIF discovery under
                        // request code 15. onActivityResult handles that code by rebuilding the
                        // buttons and the spinner. Answering no just dismisses the dialog.
                        new AlertDialog.Builder(MjpegActivity.this).setTitle(R.string.searchcameras)
                                .setMessage(R.string.nocamerafound).setCancelable(false)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Logger.debug(TAG, "AlertDialog :" + which);
                                        Logger.debug(TAG, "onvif");
                                        Intent intent = new Intent(MjpegActivity.this, OnVifActivity.class);
                                        startActivityForResult(intent, 15);
                                    }
                                }).setNegativeButton(R.string.no, null).show();
                    }
                }
            });
        }

        // Zoom, move and click handling on the picture
        mjpegView.setOnTouchListener(new MCScaleListener(this, mjpegView) {
            @Override
            public void onZoomIn(View view, float scaleX, float scaleY, float beginX, float beginY, float currentX, float currentY) {
                Logger.debug(TAG, "onZoomIn :" + scaleX + "/" + scaleY);
            }

            @Override
            public void onZoomOut(View view, float scaleX, float scaleY, float beginX, float beginY, float currentX, float currentY) {
                Logger.debug(TAG, "onZoomOut :" + scaleX + "/" + scaleY);
            }

            @Override
            public void onMove(View view, float distanceX, float distanceY) {
                Logger.debug(TAG, "onMove :" + distanceX + "/" + distanceY);
                // Dragging moves the view only outside full screen and only when picture moving is
                // enabled. For example, a view at x=100 dragged by distanceX=15 lands at x=115,
                // and the overlay and action buttons are then repositioned to follow it.
                if (!Config.getInstanceFullScreen() && Config.getInstanceEnableMovePicture()) {
                    float x = MjpegActivity.this.mjpegView.getX() + distanceX;
                    float y = MjpegActivity.this.mjpegView.getY() + distanceY;
                    MjpegActivity.this.mjpegView.setX(x);
                    MjpegActivity.this.mjpegView.setY(y);
                    MjpegActivity.this.mjpegView.invalidate();
                    VideoUtils.resizeAndPositionTextView(MjpegActivity.this.textView, MjpegActivity.this.mjpegView);
                    VideoUtils.positionActionButtons(MjpegActivity.this, MjpegActivity.this.mjpegView);
                }
            }

            @Override
            public void onClick(View view) {
                Logger.debug(TAG, "onClick");
                Camera activeCamera = Config.getInstanceCurrentCamera();
                ActionsUtils.enableMovementButtons(MjpegActivity.this, activeCamera);
                // For Video only start the camera if it is not already active
                if (Config.getInstanceVideoMode()) {
                    if (MjpegActivity.this.mjpegView != null && !MjpegActivity.this.mjpegView.isActive()) {
                        startCamera(activeCamera, PositionLineColumn.NONE);
                    }
                } else {
                    startCamera(activeCamera, PositionLineColumn.NONE);
                }
            }
        });
    }

    /**
     * Entry 0 is a blank placeholder and entry k is camera k-1, so spinner position equals camera
     * index plus one. For example, cameras A, B and C give four entries with A at position 1 and C
     * at position 3.
     */
    public void updateCameraSpinner() {
        ArrayList<Camera> cameraList = CameraList.getInstanceCameraList();
        String[] itemArray = new String[cameraList.size() + 1];
        int i = 0;
        itemArray[i++] = "";
        while (i < (cameraList.size()) + 1) {
            Camera camera = cameraList.get(i - 1);
            itemArray[i++] = camera.getName();
        }
        Spinner cameraSpinner = (Spinner) findViewById(R.id.cameras);
        cameraSpinner.setEnabled(false);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, itemArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cameraSpinner.setAdapter(adapter);
        cameraSpinner.setEnabled(true);
        // onItemSelected below only records the chosen camera in Config and does not start it;
        // playback waits for start, a tap or a camera button.
        cameraSpinner.setOnItemSelectedListener(this);
        cameraSpinner.setOnTouchListener(this);
    }

    @Override
    public void displayError() {
        // Clearing right after display means a message queued through setErrorMessage shows at the
        // start of the next user action or camera start, and not again after that.
        ActivityUtils.displayError(MjpegActivity.this, textView, errorMessage);
        errorMessage = "";
    }

    /**
     * Only the first eighteen cameras get a button, one per buttonArray slot in list order; any
     * further cameras are reachable only through the spinner.
     */
    public void initCameraButtons() {
        Logger.debug(TAG, "initCameraButtons");
        // Initialise all the camera buttons based on the camera list
        ArrayList<Camera> cameraList = CameraList.getInstanceCameraList();
        int numButtons = 0;
        if (cameraList != null) {
            numButtons = 0;
            for (Camera camera : cameraList) {
                if (numButtons < buttonArray.length) {
                    Button button = (Button) findViewById(buttonArray[numButtons]);
                    // Set the corresponding label
                    String label = camera.getName();
                    // The label is the first character of the name, uppercased, so a camera named
                    // garage shows G; names of one character or none are kept as they are before
                    // uppercasing.
                    if (label.length() > 1) {
                        label = label.substring(0, 1);
                    }
                    // If rtsp for camera is enabled use italic
                    if (camera.isVideoRtsp(Config.getInstanceInternetMode())) {
                        label = label.toUpperCase();
                        button.setTypeface(null, Typeface.ITALIC);
                    }
                    // Otherwise
                    else {
                        label = label.toUpperCase();
                        button.setTypeface(Typeface.create(button.getTypeface(), Typeface.NORMAL));
                    }
                    button.setText(label);
                    numButtons++;
                }
            }
        }

        // Two passes: buttons that have a camera become visible, and the rest become INVISIBLE,
        // which hides them while keeping their place in the grid layout.
        for (int i = 0; i < numButtons; i++) {
            Button button = (Button) findViewById(buttonArray[i]);
            button.setVisibility(View.VISIBLE);
        }
        for (int i = numButtons; i < buttonArray.length; i++) {
            Button button = (Button) findViewById(buttonArray[i]);
            button.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void enableStartStopButtons(boolean start, boolean stop) {
        Button startButton = (Button) findViewById(R.id.buttonstart);
        startButton.setEnabled(start);
        Button stopButton = (Button) findViewById(R.id.buttonstop);
        stopButton.setEnabled(stop);
    }

    @Override
    public boolean startCamera(Camera camera, PositionLineColumn rightOrBottom) {

        displayError();
        if (mjpegView == null) {
            Logger.debug(TAG, "mjpegView is null");
            return false;
        }
        // A running stream is stopped first, so the new task does not start while the previous one
        // still plays into the same view.
        if (mjpegView.isActive()) {
            Logger.debug(TAG, "startCamera background Running");
            stopCamera();
        }

        // Both checkboxes are copied into Config here, so every Config read below, including the
        // URL choice by internet mode, uses the boxes as they are now.
        Config.setInstanceInternetMode(((CheckBox) findViewById(R.id.internetMode)).isChecked());
        Config.setInstanceVideoMode(((CheckBox) findViewById(R.id.videoMode)).isChecked());

        // If already a camera we don't use parameter camera
        if (camera == null) {
            camera = Config.getInstanceCurrentCamera();
        }
        // A null argument falls back to the current camera; if that is also null, nothing starts.
        if (camera == null) {
            Logger.debug(TAG, "camera is null");
            return false;
        } else {
            // Make it current with potential new settings
            Config.setInstanceCurrentCamera(camera);
        }

        // If Video requested and Video is RTSP let rtspActivity handle
        if (Config.getInstanceVideoMode()) {
            // When ActivityUtils opens an RTSP activity for this camera, playback happens there
            // and this method reports false; otherwise video continues below as an MJPEG stream.
            if (ActivityUtils.startRtspActivity(this, camera))
                return false;
        }
        // Photo requested with photo Rtsp unsupported
        else {
            // An RTSP-only photo source cannot be shown as a still here, so the view shows the
            // clickvideo message on black instead.
            if (camera.isPhotoRtsp(Config.getInstanceInternetMode())) {
                String message = getResources().getString(R.string.clickvideo);
                mjpegView.displayTextOnBlack(message);
                return false;
            }
        }

        // Start the camera

        // dynamically change the action bar title
        actionBar.setTitle(Config.getInstanceCurrentCamera().getName());

        // The view is placed with position NONE before the task starts, using the grid size
        // captured at first layout.
        resizeTheViewNone(camera);

        // Photo mode leaves start enabled and stop disabled. Video mode inverts both until
        // stopCamera or another start resets them.
        if (Config.getInstanceVideoMode() == false) {
            Logger.debug(TAG, "DoPhotoMjpegView");
            enableStartStopButtons(true, false);
            // Creating and running DoPhotoMjpegView asynchronously
            new DoPhotoMjpegView(this, mjpegView, textView, actionBar).execute(Config.getInstanceCurrentCamera());
        } else {
            Logger.debug(TAG, "DoVideo");
            enableStartStopButtons(false, true);
            // Creating and running DoVideo asynchronously
            new DoVideo(this, mjpegView, textView, actionBar).execute(Config.getInstanceCurrentCamera());
        }
        return true;
    }

    /**
     * Returns true in every case. With no view or no active stream, it only shows any pending
     * error and puts the buttons back into the idle state.
     */
    public boolean stopCamera() {
        displayError();

        if (mjpegView != null && mjpegView.isActive()) {
            mjpegView.stopPlay();
        }
        enableStartStopButtons(true, false);
        return true;
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onStart() {
        Logger.debug(TAG, "onStart()");
        super.onStart();
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause()");
        // Streaming stops whenever the screen leaves the foreground, which includes every time
        // another activity is opened from here.
        super.onPause();

        stopCamera();
    }

    @Override
    public void onStop() {
        Logger.debug(TAG, "onStop()");
        super.onStop();
        stopCamera();
    }

    /**
     * Places the view at position RIGHT using rootGridWidth and rootGridHeight, then fits the
     * overlay and the action buttons to its new bounds; it does nothing for a null camera or a
     * null view.
     */
    private void resizeTheViewRight(Camera activeCamera) {
        if (activeCamera != null) {
            if (mjpegView != null) {
                VideoUtils.resizeAndPositionMjpegView(activeCamera, Config.getInstanceVideoMode(), rootGridWidth, rootGridHeight, mjpegView, PositionLineColumn.RIGHT);
                // The bitmap is reset after resizing, so the next frame is drawn into the new
                // size; the overlay and buttons are placed afterwards because they follow the
                // view's final bounds.
                mjpegView.resetBitmap();
                VideoUtils.resizeAndPositionTextView(textView, mjpegView);
                VideoUtils.positionActionButtons(this, mjpegView);
            }
        }
    }

    /**
     * Same steps as resizeTheViewRight, but with position NONE; startCamera uses this one just
     * before launching a task.
     */
    private void resizeTheViewNone(Camera activeCamera) {
        if (activeCamera != null) {
            if (mjpegView != null) {
                VideoUtils.resizeAndPositionMjpegView(activeCamera, Config.getInstanceVideoMode(), rootGridWidth, rootGridHeight, mjpegView, PositionLineColumn.NONE);
                mjpegView.resetBitmap();
                VideoUtils.resizeAndPositionTextView(textView, mjpegView);
                VideoUtils.positionActionButtons(this, mjpegView);
            }
        }
    }

    @Override
    public void onClick(View view) {
        Logger.debug(TAG, "onClick ;" + view.getId());
        displayError();

        // Both checkboxes are read into Config before any branch, so every handled click,
        // including the checkbox clicks themselves, sees their new state.
        Config.setInstanceVideoMode(((CheckBox) findViewById(R.id.videoMode)).isChecked());

        Config.setInstanceInternetMode(((CheckBox) findViewById(R.id.internetMode)).isChecked());

        Camera activeCamera = Config.getInstanceCurrentCamera();

        // First check if double action is in progress
        if (ActionsUtils.doDoubleActions(MjpegActivity.this, view.getId())) {
            return;
        }
        switch (view.getId()) {

            // Changing internet mode saves the configuration and relaunches through the package's
            // launch intent with CLEAR_TOP. The new screen's onCreate then rebuilds the buttons,
            // spinner and URLs from the saved state.
            case (R.id.internetMode):
                Logger.debug(TAG, "CheckBox internetMode : " + Config.getInstanceInternetMode());

                // Stop the active camera and save the current configuration before recreate
                stopCamera();

                MCStorage mcStorage = new MCStorage();
                mcStorage.serializeConfigurationA(this);

                // Restart the application
                Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mStartActivity);
                break;
            // Toggling video mode restarts the current camera. The view is first sized for the new
            // mode, then startCamera places it again with NONE.
            case (R.id.videoMode):
                Logger.debug(TAG, "CheckBox videoMode : " + Config.getInstanceVideoMode());
                // Stop the active camera
                stopCamera();

                resizeTheViewRight(activeCamera);
                ActionsUtils.enableMovementButtons(this, activeCamera);
                startCamera(activeCamera, PositionLineColumn.NONE);
                break;
            case (R.id.cameras):
                Logger.debug(TAG, "On Click Spinner");
                break;
            case (R.id.buttonstart):
                resizeTheViewRight(activeCamera);
                ActionsUtils.enableMovementButtons(this, activeCamera);
                startCamera(activeCamera, PositionLineColumn.NONE);
                break;
            case (R.id.buttonstop):
                stopCamera();
                break;
            case (R.id.mjpegView):
                startCamera(activeCamera, PositionLineColumn.NONE);
                break;
            // Ids unknown to this switch go to onClickId first for menu actions, and only then are
            // matched against the camera buttons.
            default:
                // Try to treat the button corresponding to camera select
                if (onClickId(view.getId())) {
                    break;
                }

                int buttonId = view.getId();
                // Button slot i selects camera i. For example, the third button, button03, sets
                // the camera index to 2 and the spinner to position 3.
                for (int i = 0; i < buttonArray.length; i++) {
                    if (buttonId == buttonArray[i]) {
                        Config.setInstanceCameraIndex(i);
                        Camera camera = CameraList.getCameraByNum(i);
                        Config.setInstanceCurrentCamera(camera);
                        activeCamera = Config.getInstanceCurrentCamera();
                        ActionsUtils.enableMovementButtons(this, activeCamera);
                        // A button whose slot has no camera only updates the movement buttons;
                        // nothing is stopped or started.
                        if (activeCamera != null) {
                            if (Config.getInstanceVideoMode()) {
                                Logger.debug(TAG, "Video Url : " + activeCamera.getVideoUrl(Config.getInstanceInternetMode()));
                            } else {
                                Logger.debug(TAG, "Photo Url : " + activeCamera.getPhotoUrl(Config.getInstanceInternetMode()));
                            }
                            stopCamera();
                            resizeTheViewRight(activeCamera);
                            ActionsUtils.enableMovementButtons(this, activeCamera);
                            Config.setInstanceCameraIndex(i);
                            Spinner cameraSpinner = (Spinner) findViewById(R.id.cameras);
                            // Plus one skips the blank placeholder at spinner position 0.
                            cameraSpinner.setSelection(Config.getInstanceCameraIndex() + 1);
                            startCamera(activeCamera, PositionLineColumn.RIGHT);
                        }
                        break;
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Menu settings
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (actionBar.getStandardMenu()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.layout.main_menu, menu);
            return true;
        } else {
            return true;
        }
    }


    /**
     * Click on button event
     */

    public boolean onClickId(int id) {
        CheckBox videoMode = (CheckBox) findViewById(R.id.videoMode);
        Camera activeCamera = Config.getInstanceCurrentCamera();

        boolean returnValue = true;
        switch (id) {
            // The request codes used below are matched in onActivityResult: 9 about, 0 settings, 3
            // video, 2 photo, 1 panorama.
            case R.id.about:
                stopCamera();
                Intent aboutIntent = new Intent(MjpegActivity.this, AboutActivity.class);
                startActivityForResult(aboutIntent, 9);
                break;
            case R.id.settings:
                stopCamera();
                Intent settingsIntent = new Intent(MjpegActivity.this, SettingsActivity.class);
                startActivityForResult(settingsIntent, 0);
                break;
            // Full screen opens the video screen under code 3 or the photo screen under code 2,
            // depending on the current mode.
            case R.id.fullscreen:
                stopCamera();
                if (Config.getInstanceVideoMode()) {
                    Intent videoIntent = new Intent(MjpegActivity.this, VideoActivity.class);
                    startActivityForResult(videoIntent, 3);
                } else {
                    Intent photoIntent = new Intent(MjpegActivity.this, PhotoActivity.class);
                    startActivityForResult(photoIntent, 2);
                }
                break;
            case R.id.panorama:
                stopCamera();
                Intent panoramaIntent = new Intent(MjpegActivity.this, PanoramaActivity.class);
                startActivityForResult(panoramaIntent, 1);
                break;
            case R.id.reposition:
                resizeTheViewRight(activeCamera);
                ActionsUtils.enableMovementButtons(this, activeCamera);
                break;
            case R.id.takephoto:
                Logger.debug(TAG, "Take Photo");
                // In video mode the running view is asked for a snapshot, and a toast confirms
                // when it accepts the request. In photo mode the flag is raised and the camera
                // restarted, so a fresh picture is fetched for the snapshot.
                if (Config.getInstanceVideoMode()) {
                    if (mjpegView != null) {
                        if (mjpegView.setSnapshot(true)) {
                            ToastUtils.showShort(this, R.string.phototaken);
                        }
                    }
                } else {
                    takeSnapshot = true;
                    startCamera(activeCamera, PositionLineColumn.NONE);
                }
                break;
            case R.id.loadconfig:
                stopCamera();
                Logger.info(TAG, "Reset Camera, Model and Control Settings");
                //set from reference to not null empty list to be able to differentiate from not set
                CameraModelList.getInstance().setCameraModelList(new ArrayList<>());
                CameraList.getInstance().setCameraList(new ArrayList<>());
                CameraControlList.getInstance().setCameraControlList(new ArrayList<>());
                MCStorage mcStorage = new MCStorage();
                mcStorage.deSerializeConfigurationA(MjpegActivity.this);
                initCameraButtons();
                updateCameraSpinner();
                returnValue = false;
                break;
            case R.id.saveconfig:
                stopCamera();
                MCStorage mcStorage1 = new MCStorage();
                mcStorage1.serializeConfigurationA(MjpegActivity.this);
                break;
            // The menu button, the logo and the title all open the same popup menu, whose choices
            // come back through onPopupDialogSelection.
            case R.id.mainmenu:
            case R.id.chonchon:
            case R.id.app_name:
                Logger.debug(TAG, "Menu Popup");
                PopupDialogFragment popupDialog = new PopupDialogFragment();
                popupDialog.setMenu(this);
                popupDialog.show(getFragmentManager(), "PopupDialogFragment");
                break;
            default:
                returnValue = false;
                break;
            }

        return returnValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debug(TAG, "onOptionsItemSelected ;" + item.getItemId());
        boolean returnValue;
        if (item.getItemId() == android.R.id.home) {
            Logger.debug(TAG, "Menu Popup");
            PopupDialogFragment popupDialog = new PopupDialogFragment();
            popupDialog.setMenu(this);
            popupDialog.show(getFragmentManager(), "PopupDialogFragment");
            returnValue = true;
        } else {
            returnValue = onClickId(item.getItemId());
        }

        return returnValue;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Spinner cameraSpinner = (Spinner) findViewById(R.id.cameras);
        if (cameraSpinner == null) {
            Logger.debug(TAG, "cameraSpinner is null");
        }
        CheckBox videoMode = (CheckBox) findViewById(R.id.videoMode);

        enableStartStopButtons(true, false);
        Camera activeCamera = Config.getInstanceCurrentCamera();
        // Restart camera on back from any activity
        resizeTheViewRight(activeCamera);
        ActionsUtils.enableMovementButtons(this, activeCamera);

        switch (requestCode) {
            // Settings, about and discovery rebuild the buttons and the spinner from the current
            // camera list before resetting the selection.
            case 0:
                Logger.debug(TAG, "REQUEST_SETTINGS");
                initCameraButtons();
                updateCameraSpinner();
                if (cameraSpinner != null) {
                    // A count above one means at least one camera beyond the blank placeholder;
                    // selecting 0 shows the placeholder entry.
                    if (cameraSpinner.getCount() > 1) {
                        cameraSpinner.setSelection(0);
                    }
                }
                break;
            case 9:
                Logger.debug(TAG, "REQUEST_ABOUT");
                initCameraButtons();
                updateCameraSpinner();
                if (cameraSpinner != null) {
                    if (cameraSpinner.getCount() > 1) {
                        cameraSpinner.setSelection(0);
                    }
                }
                break;
            case 3:
                Logger.debug(TAG, "REQUEST_VIDEO");
                if (cameraSpinner != null) {
                    if (cameraSpinner.getCount() > 1) {
                        cameraSpinner.setSelection(0);
                    }
                }
                break;
            case 2:
                Logger.debug(TAG, "REQUEST_PHOTO");
                if (cameraSpinner != null) {
                    // Photo and panorama return to the current camera. For example, index 2
                    // selects position 3, but only when 3 is less than the spinner count;
                    // otherwise the selection is left unchanged.
                    if ((Config.getInstanceCameraIndex() + 1) < cameraSpinner.getCount()) {
                        cameraSpinner.setSelection(Config.getInstanceCameraIndex() + 1);
                    } else {
                        Logger.debug(TAG, "getInstanceCameraIndex out of Bounds");
                    }
                }
                break;
            case 1:
                Logger.debug(TAG, "REQUEST_PANORAMA");
                // Activate Currently active camera
                if (cameraSpinner != null) {
                    // We don't want error here because it happens sometimes
                    if ((Config.getInstanceCameraIndex() + 1) < cameraSpinner.getCount()) {
                        cameraSpinner.setSelection(Config.getInstanceCameraIndex() + 1);
                    }
                }
                break;
            case 4:
                Logger.debug(TAG, "REQUEST_RTSP");
                // Returning from codes 4 and 5 unchecks video mode, so the next start on this
                // screen uses photo mode.
                videoMode.setChecked(false);
                if (cameraSpinner != null) {
                    if (cameraSpinner.getCount() > 1) {
                        cameraSpinner.setSelection(0);
                    }
                }
                break;
            case 5:
                Logger.debug(TAG, "REQUEST_LIVE");
                videoMode.setChecked(false);
                if (cameraSpinner != null) {
                    if (cameraSpinner.getCount() > 1) {
                        cameraSpinner.setSelection(0);
                    }
                }
                break;
            case 15:
                // Back from onvif discovery
                initCameraButtons();
                updateCameraSpinner();
                if (cameraSpinner != null) {
                    if (cameraSpinner.getCount() > 1) {
                        cameraSpinner.setSelection(0);
                    }
                }
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unused")
    @Deprecated
    public class RestartApp extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            finish();
            return null;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Void result) {
            startActivity(new Intent(MjpegActivity.this, MjpegActivity.class));
        }
    }

    public void setImageError() {

        // Posting through the handler lets callers on any thread change the title, because the
        // runnable runs on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                actionBar.setTitle(R.string.title_imageerror);

            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Logger.debug(TAG, "onItemSelected : " + pos + "/" + id);
        displayError();
        String cameraName = parent.getItemAtPosition(pos).toString();
        Logger.debug(TAG, "onItemSelected : " + cameraName);
        Camera camera = CameraList.getCameraByName(cameraName);
        Config.setInstanceCameraIndex(CameraList.getCameraIndex(cameraName));
        if (camera != null) {
            Config.setInstanceCurrentCamera(camera);
            Logger.debug(TAG, "onItemSelected Start: " + cameraName);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Logger.debug(TAG, "onNothingSelected ");
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Logger.debug(TAG, "onTouch ");
        return false;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Snapshot flag raised by the take-photo action in photo mode; it changes only through
     * setTakeSnaphot or the reset in onCreate.
     */
    @Override
    public boolean isTakeSnaphot() {
        return takeSnapshot;
    }

    @Override
    public void setTakeSnaphot(boolean value) {
        takeSnapshot = value;
    }

    @Override
    public void onPopupDialogSelection(DialogFragment dialog, int which) {
        Logger.debug(TAG, "onPopupDialogSelection : " + which);
        if (which != PopupDialogFragment.LEAVE) {
            onClickId(which);
        }
    }
    
    @Override
    public void onBackPressed() {
        Logger.debug(TAG, "onBackPressed");
        // Writes SAFE and saves only when the state differs, so the next launch passes onCreate's
        // SAFE check and auto-starts the current camera.
        if (!"SAFE".equals(Config.getInstanceState())) {
            Config.setInstanceState("SAFE");
            MCStorage mcStorage1 = new MCStorage();
            mcStorage1.serializeConfigurationA(MjpegActivity.this);
        }
        super.onBackPressed();
    }
}
