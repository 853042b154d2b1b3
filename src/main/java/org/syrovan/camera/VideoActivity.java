/*
 * Shows a camera's MJPEG stream in an MjpegView, lays the view out once the root grid has a size,
 * and starts or stops the stream on taps, menu items and action bar buttons. startCamera and
 * stopCamera share the active flag and the keep-screen-on window flag, and both show any pending
 * errorMessage; frames are fetched by a DoVideo task. Full screen and recording mode are global
 * Config flags: the activity sets them, starts another VideoActivity for a result with request
 * code 13 or 14, and clears them when that instance returns or on back. onPause remembers whether
 * the stream was running so onResume can restart it.
 */
package org.syrovan.camera;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import org.syrovan.asynctask.DoVideo;
import org.syrovan.config.Camera;
import org.syrovan.config.Config;
import org.syrovan.listener.MCScaleListener;
import org.syrovan.utils.ActionsUtils;
import org.syrovan.utils.ActivityUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.PositionLineColumn;
import org.syrovan.utils.ToastUtils;
import org.syrovan.utils.VideoUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VideoActivity extends MCActivityVideo {

	private static final String TAG = VideoActivity.class.getSimpleName();
	private TextView textView;
	private Button recordButton;
	private MjpegView mjpegView = null;
	/**
	 * Set through setErrorMessage and shown by displayError, which resets it to empty, so each
	 * message appears once at the next start or stop.
	 */
	private String errorMessage = "";
	/**
	 * True only after startCamera has launched a DoVideo task for a current camera; stopCamera
	 * clears it, and taps use it to choose between start and stop.
	 */
	private boolean active = false;
	/**
	 * Copy of active taken in onPause before stopCamera clears it, so onResume restarts the stream
	 * only if it was running.
	 */
	private boolean activeBeforePause = false;

	/**
	 * Create the activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView adds content,
		// which is why this block comes first.
		if (Config.getInstanceFullScreen()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.activity_video);

		// A standard action bar is built first and replaced by one with the custom layout when the
		// custom menu is configured; only the standard one gets the home, logo and title settings.
		actionBar = new MCActionBar(this);
		
		if (Config.getInstanceUseCustomMenu()) {
			actionBar = new MCActionBar(this, this,
					R.layout.action_bar_video);
		}
		else {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_reorder_white_36dp);
			actionBar.setTitle(R.string.app_name);
			actionBar.setIcon(R.drawable.ic_chonchon);
		}

		textView = (TextView) this.findViewById(R.id.textView);
		textView.setGravity(Gravity.LEFT);
		textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
		textView.setBackgroundColor(Color.TRANSPARENT);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			textView.setZ(1); // Place in front
		}

		mjpegView = (MjpegView) findViewById(R.id.mjpegView);
		if (mjpegView != null) {
			mjpegView.setMjpegViewName("mjpegView");
			// Placeholder size used until startCamera sets the current camera's video width and
			// height.
			mjpegView
					.setPictureDimension(640, 480);
		}

		recordButton = (Button) findViewById(R.id.recordButton);
		if (recordButton != null) {
			Logger.debug(TAG, "onCreate RecordButton set Invisible");
	    	if (Config.getInstanceRecordingMode()) {
				recordButton.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		recordButton.setVisibility(View.INVISIBLE);
	    	}
		}
		else {
			Logger.debug(TAG, "onCreate recordButton is null");
		}

		// The stream is not started here; the layout listener starts it once the grid's size is
		// known.
		active = false;

		rootGridLayout = (GridLayout) findViewById(R.id.rootgridlayout);
		
		ViewTreeObserver vto = rootGridLayout.getViewTreeObserver();
		if (vto.isAlive()) {
			// The listener removes itself on its first call, so sizing, listener setup and the
			// automatic start happen once, after the first layout pass gives the grid real
			// dimensions.
			vto.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Logger.debug(TAG, "onGlobalLayout");
					rootGridLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

					// Kept for later relayouts in onActivityResult and the reposition command.
					rootGridWidth = rootGridLayout.getWidth();
					rootGridHeight = rootGridLayout.getHeight();
					
					actionBar.adjustButtons(VideoActivity.this);

					Logger.debug(TAG, "onGlobalLayout W/H :"
										+ rootGridWidth + "/"
										+ rootGridHeight);
				
					Camera cam = Config.getInstanceCurrentCamera();
					VideoUtils.resizeAndPositionMjpegView(
							cam,
							true,
							rootGridWidth,
							rootGridHeight,
							mjpegView,
	                        PositionLineColumn.HORZ_CENTER);
	                VideoUtils.resizeAndPositionTextView(textView, mjpegView);
	                VideoUtils.positionActionButtons(VideoActivity.this, mjpegView);
	                ActionsUtils.setListener(VideoActivity.this, mjpegView);
	                ActionsUtils.enableMovementButtons(VideoActivity.this, cam);
	                // The stream starts automatically only when a current camera is configured;
	                // without one the view stays idle.
	                if (cam != null) {
	                	showVideo();
	                }
				} }
			);
		}

		// Pinch gestures are only logged; a drag moves the view and a tap toggles the stream.
		mjpegView.setOnTouchListener(new MCScaleListener(this, mjpegView) {
			@Override
			public void onZoomIn(View v, float scaleX, float scaleY,
					float beginX, float beginY, float currentX, float currentY) {
				Logger.debug(TAG, "onZoomIn :" + scaleX + "/" + scaleY);
			}

			@Override
			public void onZoomOut(View v, float scaleX, float scaleY,
					float beginX, float beginY, float currentX, float currentY) {
				Logger.debug(TAG, "onZoomOut :" + scaleX + "/" + scaleY);
			}

			@Override
			public void onMove(View v, float dx, float dy) {
				Logger.debug(TAG, "onMove :" + dx + "/" + dy);
				
				// Dragging works only outside full screen and when moving is enabled. Example:
				// view at x=100 dragged with dx=15 moves to x=115, and the text view and action
				// buttons are repositioned to follow it.
				if (!Config.getInstanceFullScreen() && Config.getInstanceEnableMovePicture()) {
					float newx = mjpegView.getX() + dx;
					float newy = mjpegView.getY() + dy;
					mjpegView.setX(newx);
					mjpegView.setY(newy);
					mjpegView.invalidate();
					VideoUtils.resizeAndPositionTextView(textView, mjpegView);
					VideoUtils.positionActionButtons(VideoActivity.this, mjpegView);
				}
			}

			@Override
			public void onClick(View v) {
				Logger.debug(TAG, "onClick");
				
				// In recording mode a tap does not start or stop the stream.
				if (!Config.getInstanceRecordingMode()) {
					VideoUtils.resizeAndPositionTextView(textView, mjpegView);
					VideoUtils.positionActionButtons(VideoActivity.this, mjpegView);
					if (active) {
						stopCamera();
					} else {
						startCamera();
					}
				}
			}
		} );
	}

	/**
	 * Create the menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu items are inflated only for the standard menu; the custom action bar supplies its
		// own buttons.
		if (actionBar.getStandardMenu()) {
			// Inflate the menu; this adds items to the action bar if it is
			// present.
			getMenuInflater().inflate(R.layout.video_menu, menu);
		}
		
		return true;
	}

	/**
	 * Runs when the child VideoActivity finishes; the view is laid out again from the stored grid
	 * size, this time without centering.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Camera cam = Config.getInstanceCurrentCamera();
		VideoUtils.resizeAndPositionMjpegView(
				cam, 
				false, 
				rootGridWidth,
				rootGridHeight, 
				mjpegView,
				PositionLineColumn.NONE);
		VideoUtils.resizeAndPositionTextView(textView, mjpegView);
		VideoUtils.positionActionButtons(VideoActivity.this, mjpegView);
        ActionsUtils.enableMovementButtons(VideoActivity.this, cam);

		switch (requestCode) {
		// Code 13 matches the full screen launch in onClickId; the flag is cleared and the stream,
		// stopped before the launch, is started again.
		case 13: // full screen request
			Logger.debug(TAG, "REQUEST_FULL_SCREEN");
			Config.setInstanceFullScreen(false);
			startCamera();
			break;
		case 14: // recorder request
			Logger.debug(TAG, "REQUEST_RECORDER");
			Config.setInstanceRecordingMode(false);
			Config.setInstanceFullScreen(false);
			startCamera();
			break;
		// Any other code only resets both flags and leaves the stream stopped.
		default:
			Config.setInstanceRecordingMode(false);
			Config.setInstanceFullScreen(false);
			break;
		}
	}

	/**
	 * Shared handler for menu items, action bar buttons and popup choices; it returns false for
	 * unknown ids so onOptionsItemSelected reports them as unhandled.
	 */
	public boolean onClickId(int id) {
		// Handle item selection
		Intent intent;
		switch (id) {
		case R.id.app_name:
		case R.id.chonchon:
		case R.id.mainmenu:
			Logger.debug(TAG, "Menu Popup");
			PopupDialogFragment pdf = new PopupDialogFragment();
			pdf.setMenu(this);
			pdf.show(this.getFragmentManager(), "PopupDialogFragment");
			return true;
		case R.id.takephoto:
			Logger.debug(TAG, "Take Photo");
			if (mjpegView != null) {
				// The toast appears only when setSnapshot reports success.
				if (mjpegView.setSnapshot(true)) {
					ToastUtils.showShort(this, R.string.phototaken);
				}
			}
			return true;
		case R.id.videorecorder:
			Logger.debug(TAG, "Start Recorder");
			// The stream is stopped before the child launches, and the Config flags are set first
			// so that the child's onCreate shows the record button and goes full screen.
			if (active) {
				stopCamera();
			}
			Config.setInstanceRecordingMode(true);
			Config.setInstanceFullScreen(true);
			intent = new Intent(this, VideoActivity.class);
			this.startActivityForResult(intent, 14);
			return true;
		case R.id.start:
			// Start works as a restart: a running stream is stopped first.
			if (active) {
				stopCamera();
			}
			startCamera();
			return true;
		case R.id.stop:
			if (active) {
				stopCamera();
			}
			return true;
		case R.id.fullscreen:
			Logger.debug(TAG, "Full Screen");
			if (active) {
				stopCamera();
			}
			Config.setInstanceFullScreen(true);
			intent = new Intent(this, VideoActivity.class);
			this.startActivityForResult(intent, 13);
			return true;
		case R.id.reposition:
			// Restores the grid to the size recorded at the first layout and centers the view
			// again, undoing any drags.
			rootGridLayout.getLayoutParams().height = rootGridHeight;
			rootGridLayout.getLayoutParams().width = rootGridWidth;
			rootGridLayout.invalidate();
			VideoUtils.resizeAndPositionMjpegView(
					Config.getInstanceCurrentCamera(),
					true, 
					rootGridWidth,
					rootGridHeight, 
					mjpegView,
                    PositionLineColumn.HORZ_CENTER);
            VideoUtils.resizeAndPositionTextView(textView, mjpegView);
            VideoUtils.positionActionButtons(VideoActivity.this, mjpegView);
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Handle action bar item clicks here. The Home button opens the popup menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The standard action bar's home button opens the same popup menu as the custom bar's app
		// name, logo and menu ids.
		if (item.getItemId() == android.R.id.home) {
			Logger.debug(TAG, "Menu Popup");
			PopupDialogFragment pdf = new PopupDialogFragment();
			pdf.setMenu(this);
			pdf.show(this.getFragmentManager(), "PopupDialogFragment");
			return true;
		}
		else {
			return onClickId(item.getItemId());
		}
	}

	@Override
	public void displayError() {
		// The message is cleared after display so it is not repeated by the next start or stop.
		ActivityUtils.displayError(this, textView, errorMessage);
		errorMessage = "";
	}

	@Override
	public void onClick(View v) {
		VideoUtils.resizeAndPositionTextView(textView, mjpegView);
		VideoUtils.positionActionButtons(VideoActivity.this, mjpegView);
		// A tap on the stream view toggles it as the touch listener's tap does; any other view is
		// handled by its id.
		if (v.getId() == R.id.mjpegView) {
			if (!Config.getInstanceRecordingMode()) {
				if (active) {
					stopCamera();
				} else {
					startCamera();
				}
			}
		}
		else {
			onClickId(v.getId());
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves touch events unconsumed.
		return false;
	}

	@Override
	public void onBackPressed() {
		Logger.debug(TAG, "onBackPressed");
		// Both global flags are cleared so the parent activity does not go on using full screen or
		// recording mode.
		stopCamera();
		Config.setInstanceFullScreen(false);
		Config.setInstanceRecordingMode(false);
		this.finish();
	}

	public void showVideo() {
		startCamera();
	}
	
	public boolean stopCamera() {
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		displayError();
		if (mjpegView != null) {
			mjpegView.stopPlay();
		}
		active = false;
		return true;
	}

	public boolean startCamera() {
		// The screen stays on while streaming; stopCamera clears this flag.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		displayError();
		if (mjpegView == null) {
			Logger.debug(TAG, "mjpegView is null");
			return false;
		}
		else {
			if (mjpegView != null) {
				// Any current playback is stopped before a new DoVideo task is started.
				mjpegView.stopPlay();
			}
			Camera cam = Config.getInstanceCurrentCamera();
			// With no current camera the method still returns true, but active stays false.
			if (cam != null) {
				actionBar.setTitle(cam.getName());
				mjpegView
				.setPictureDimension(cam.getVideoWidth(), 
								cam.getVideoHeight());
				// The bitmap is reset after the size changes, and the text view and buttons are
				// laid out for the new size.
				mjpegView.resetBitmap();
				VideoUtils.resizeAndPositionTextView(textView, mjpegView);
				VideoUtils.positionActionButtons(VideoActivity.this, mjpegView);
				// active is set as soon as the task is launched, not when the first frame arrives.
				new DoVideo(this, mjpegView, textView, actionBar).execute(cam);
				active = true;
			}
		}
		return true;
	}
	
	@Override
	public void onResume() {
		Logger.debug(TAG, "onResume()");
		super.onResume();
		if (activeBeforePause) {
			startCamera();
		}
	}

	@Override
	public void onStart() {
		Logger.debug(TAG, "onStart()");
		super.onStart();
	}

	@Override
	public void onPause() {
		Logger.debug(TAG, "onPause()");
		super.onPause();
		// Must run before stopCamera, which sets active to false.
		activeBeforePause = active;
		stopCamera();
	}

	@Override
	public void onStop() {
		Logger.debug(TAG, "onStop()");
		super.onStop();
		// stopCamera may run several times in a row (pause, then stop); each call only clears
		// flags and stops playback again.
		stopCamera();
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public void onPopupDialogSelection(DialogFragment dialog, int which) {
		Logger.debug(TAG, "onPopupDialogSelection : " + which);
		// LEAVE closes the popup with no action; any other value is handled as a command id.
		if (which != PopupDialogFragment.LEAVE) {
			onClickId(which);
		}
	}

}
