/*
 * Shows a live camera stream in a LiveView and starts and stops its playback through a
 * LiveUtilsH264 object, relaunching itself for full-screen and recording modes. onCreate builds
 * the layout and action bar, then waits for the first layout pass to learn the real grid size
 * before it positions the picture and starts RTSP cameras. Button clicks, menu items and popup
 * selections all end in onClickId. Full-screen and recording state are static Config flags. They
 * are set before a new instance of this activity starts with request code 13 or 14, and cleared
 * again in onActivityResult and onBackPressed.
 */
package org.syrovan.camera;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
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

import org.syrovan.config.Camera;
import org.syrovan.config.Config;
import org.syrovan.listener.MCScaleListener;
import org.syrovan.live.LiveUtilsH264;
import org.syrovan.live.LiveView;
import org.syrovan.utils.ActionsUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.PositionLineColumn;
import org.syrovan.utils.ToastUtils;
import org.syrovan.utils.VideoUtils;

public class LiveActivity extends MCActivityVideo {
	final private static String LOG_TAG = LiveActivity.class.getSimpleName();
	
	private Button recordButton;
	private TextView textView;		// Show Error Message
	 
	private LiveView liveView;
	/**
	 * Decoder object handed to the LiveView on each startPlay; created once in onCreate and reused
	 * across stop and start.
	 */
	private LiveUtilsH264 liveRtspObject;
	/**
	 * Set true only by startPlay when a current camera exists, and false by stopPlay and onCreate;
	 * the start, stop and tap toggles read it to avoid double starts or stops.
	 */
	private Boolean active;				// Is the display active ?
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remove title and notification bar
		if ( Config.getInstanceFullScreen() ) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.activity_live);

		textView = (TextView) findViewById(R.id.textView);
		textView.setGravity(Gravity.LEFT);
		textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
		textView.setBackgroundColor(Color.TRANSPARENT);
		// Raising the text view's Z on Lollipop and later draws the error text above the video.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {			// Is Lollipop ?
			textView.setZ(1);
		}
		
		recordButton = (Button) findViewById(R.id.recordButton);
		liveView = (LiveView) findViewById(R.id.liveView);
		// LiveView keeps these views so it can write errors and control the record button itself.
		liveView.setTextView(textView);				// Set The Error Message Pointer
		liveView.setRecordButton(recordButton);      // Set The Record Button Pointer to LiveView

		if ( recordButton != null ) {
			Logger.debug(LOG_TAG, "onCreate RecordButton set Invisible");
			// Recording mode is set by the instance that launched this one with request code 14.
			if ( Config.getInstanceRecordingMode() ) {
				recordButton.setVisibility(View.VISIBLE);
			} else {
				recordButton.setVisibility(View.INVISIBLE);
			}
		} else {
			Logger.debug(LOG_TAG, "onCreate recordButton is null");
		}
		
		// Default action bar; it is replaced below when the custom menu layout is used.
		actionBar = new MCActionBar(this);
		// Do nothing with the default action bar
		if ( Config.getInstanceUseCustomMenu()) {
			// Deal with the custom action bar
			actionBar =  new MCActionBar(this, this, R.layout.action_bar_live);
			actionBar.setTitleFromCurrentCamera();

		} else {
			// No menu in Action Bar
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true); // For chevron
			actionBar.setHomeAsUpIndicator(R.drawable.ic_reorder_white_36dp);
			actionBar.setTitle(R.string.app_name);
			actionBar.setIcon(R.drawable.ic_chonchon);
			if (Config.getInstanceCurrentCamera() != null) {
				actionBar.setTitle(Config.getInstanceCurrentCamera().getName());
			}
		}
		
		// Open the preferences (result not used)
		@SuppressWarnings("unused")
		SharedPreferences settings = getSharedPreferences("SAVED_VALUES", MODE_PRIVATE);
		
		// The grid's width and height are zero until it is laid out, so they are read in the
		// layout listener below.
		rootGridLayout = (GridLayout) findViewById(R.id.rootgridlayout);
		ViewTreeObserver viewTreeObserver = rootGridLayout.getViewTreeObserver();
		
		active = false;
		if (liveRtspObject == null) {
			liveRtspObject=new LiveUtilsH264();
		}

		if (viewTreeObserver.isAlive()) {
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// These lines of code will be called after the screen is drawn.  
					// We are getting here the real width and height
					
					Logger.debug(LOG_TAG, "onGlobalLayout");
					// Removing the listener first makes the sizing and the stream restart run
					// once, not on every later layout pass.
					rootGridLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					rootGridWidth = rootGridLayout.getWidth();
					rootGridHeight = rootGridLayout.getHeight();
					
					actionBar.adjustButtons(LiveActivity.this);					
 
					Camera currentCamera = Config.getInstanceCurrentCamera();
					VideoUtils.resizeAndPositionLiveView(currentCamera, true, rootGridWidth, rootGridHeight, liveView, PositionLineColumn.HORZ_CENTER);
					VideoUtils.resizeAndPositionTextView(textView, liveView);
					
					VideoUtils.marginActionButtons(LiveActivity.this, liveView);
					ActionsUtils.setListener(LiveActivity.this, liveView);
					ActionsUtils.enableMovementButtons(LiveActivity.this, currentCamera);
					
					// Only RTSP cameras start on their own; others wait for start or a tap.
					// stopPlay first, so a running stream is never started a second time.
					if ( (currentCamera != null ) && (currentCamera.isVideoRtsp(Config.getInstanceInternetMode()))) {
						stopPlay();
						startPlay();
					}
				}  
			});
		}

		// Zoom gestures are only logged; a move drags the picture when allowed
		liveView.setOnTouchListener(new MCScaleListener(this, liveView) {
			@Override
			public void onZoomIn(View v, float scaleX, float scaleY, float beginX, float beginY, float currentX, float currentY) {
				Logger.debug(LOG_TAG, "onZoomIn :" + scaleX + "/" + scaleY);
			}

			@Override
			public void onZoomOut(View v, float scaleX, float scaleY, float beginX, float beginY, float currentX, float currentY) {
				Logger.debug(LOG_TAG, "onZoomOut :" + scaleX + "/" + scaleY);
			}

			@Override
			public void onMove(View v, float dX, float dY) {
				Logger.debug(LOG_TAG, "onMove :" + dX + "/" + dY);
				// Dragging works only in windowed mode with the setting on; e.g. a view at x=100
				// moved by dX=-20 ends at x=80, and the text view and action buttons follow it.
				if ( !Config.getInstanceFullScreen() && Config.getInstanceEnableMovePicture()) {
					float finalX = liveView.getX() + dX;
					float finalY = liveView.getY() + dY;
					liveView.setX(finalX);
					liveView.setY(finalY);
					liveView.invalidate();
					VideoUtils.resizeAndPositionTextView(textView, liveView);
					VideoUtils.marginActionButtons(LiveActivity.this, liveView);
				}
			}

			@Override
			public void onClick(View v) {
				Logger.debug(LOG_TAG, "onClick");
				
			}
		});

	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu; this adds items to the action bar if it is present.
        if (actionBar.getStandardMenu()) {
            getMenuInflater().inflate(R.layout.live_menu, menu);
        }
        return(true);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Camera currentCamera = Config.getInstanceCurrentCamera();
		switch (requestCode) {
      	// 13 and 14 match the request codes used in onClickId; the shared Config flags are reset
      	// and playback, stopped before the launch, resumes here.
      	case 13:	// Full screen request
    		Logger.debug(LOG_TAG, "REQUEST_FULL_SCREEN");
    		Config.setInstanceFullScreen(false);
    		startPlay();
    		break;
      	case 14:	// Recorder request
    		Logger.debug(LOG_TAG, "REQUEST_RECORDER");
    		Config.setInstanceRecordingMode(false);
    		Config.setInstanceFullScreen(false);
    		startPlay();
    		break;
    	// Any other request code is handled like the recorder request.
    	default:
    		Config.setInstanceRecordingMode(false);
    		Config.setInstanceFullScreen(false);
    		startPlay();
    		break;
    	}
	}
	
	/**
	 * Returns true when the id was handled, false otherwise; used by buttons, the options menu and
	 * the popup dialog.
	 */
	public boolean onClickId(int id) {
		Camera currentCamera = Config.getInstanceCurrentCamera();
    	switch (id) {
    	case R.id.app_name:
    	case R.id.chonchon:
    	case R.id.mainmenu:
			Logger.debug(LOG_TAG, "Menu Popup");

    		PopupDialogFragment popupDialog = new PopupDialogFragment();
    		popupDialog.setMenu(this);
    		popupDialog.show(this.getFragmentManager(), "PopupDialogFragment");
    		return true;    		
    	case R.id.reposition:
    		// Re-reads the current grid size and re-centres the picture, undoing any drag done in
    		// onMove.
    		rootGridWidth = rootGridLayout.getWidth();
    		rootGridHeight = rootGridLayout.getHeight();
			VideoUtils.resizeAndPositionLiveView(currentCamera, true, rootGridWidth, rootGridHeight, liveView, PositionLineColumn.HORZ_CENTER);
			VideoUtils.resizeAndPositionTextView(textView, liveView);

			VideoUtils.marginActionButtons(LiveActivity.this, liveView);
    		return true;
    	case R.id.takephoto:
			Logger.debug(LOG_TAG, "Take Photo");
			// A snapshot needs a camera that allows it in the current internet mode; if
			// setSnapshot returns false, no toast is shown.
			if ( liveView != null  && currentCamera != null && currentCamera.isSnapshotEnabled(Config.getInstanceInternetMode())) {
				liveView.setCameraName(currentCamera.getName());
				// Take a snapshot
				if( liveView.setSnapshot(true) ) {
					ToastUtils.showShort(LiveActivity.this, R.string.phototaken);
				}
			} else {
				ToastUtils.showShort(LiveActivity.this, R.string.nosnapshot);
			}
    		return true;

    	case R.id.fullscreen:
    		// Playback stops before the new instance starts, so only one instance streams; the new
    		// one reads the full-screen flag in its onCreate.
    		if (active) {
    			stopPlay();
    		}
    		Config.setInstanceFullScreen(true);
    		// Start now a new activity : Full Screen
    		Intent intentFullScreen = new Intent(this, LiveActivity.class);
    		startActivityForResult(intentFullScreen, 13);
    		return true;
    	case R.id.videorecorder:
			Logger.debug(LOG_TAG, "Start Recorder");
    		if (active) {
    			stopPlay();
    		}
    		Config.setInstanceRecordingMode(true);
    		Config.setInstanceFullScreen(true);
    		// Start now a new activity : Full Screen
    		Intent intent = new Intent(this, LiveActivity.class);
    		startActivityForResult(intent, 14);
    		return true;
    	case R.id.start:
    		if (active == false) {
        		startPlay();
    		}
    		return true;
    	case R.id.stop:
    		if (active) {
    			stopPlay();
    		}
    		return true;
    	default:
    		return false;
		}
	}
	
	// Only display a menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The home chevron set up in onCreate opens the same popup as the main menu ids.
		if (id == android.R.id.home) {
			Logger.debug(LOG_TAG, "Menu Popup");
			PopupDialogFragment popupDialog = new PopupDialogFragment();
			popupDialog.setMenu(this);
			popupDialog.show(this.getFragmentManager(), "PopupDialogFragment");
			return true;
		} else {
			return onClickId(id);
		}
	}
	
	// Start the player
	public void startPlay() {
		// The screen stays on while playing and is released in stopPlay; the flag is set even when
		// there is no current camera, in which case active stays false.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Camera currentCamera = Config.getInstanceCurrentCamera();
		if (currentCamera != null) {
			if (liveRtspObject == null) {
				liveRtspObject = new LiveUtilsH264();
			}
				// Set the Aspect Ratio of the LiveView
			int w = currentCamera.getVideoWidth();
			int h = currentCamera.getVideoHeight();
					
	        // The video size sets the aspect ratio, and resizePicture fits that ratio into the
	        // grid size measured during layout.
	        liveView.setVideoDimension(w, h);
			Rect bounds = VideoUtils.resizePicture(rootGridWidth, rootGridHeight, w, h);
			liveView.setViewDimension(bounds.width(), bounds.height());
						
			liveView.setLiveRtspObject(liveRtspObject);
			Logger.debug(LOG_TAG, "startPlay :" + w + "/" + h);
			// And now start the RTSP Decoder
			active = true;
			liveView.startPlay(liveRtspObject);
		}
	}
	
	// Stop the player
	public void stopPlay() {
		Logger.debug(LOG_TAG, "On Click Rtsp Stop");
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		active = false;
		// Stop the rtsp object
		if (liveView != null) {
			liveView.stopPlay();
		}
	}
	@Override
	public void setErrorMessage(String message) {
	}

	
	@Override
	public void displayError() {
	}
	
	@Override
	public void onBackPressed() {
		Logger.debug(LOG_TAG, "onBackPressed");
		// Clearing both flags means the parent instance, which resumes in onActivityResult, and
		// any later instance start windowed.
		Config.setInstanceFullScreen(false);
		Config.setInstanceRecordingMode(false);
		stopPlay();
		finish();
	}

	@Override
	public void onClick(View v) {
		// Tapping the video toggles playback; every other view id goes through onClickId.
		if ( v.getId() == R.id.liveView) {
			if ( active == true ) {
				stopPlay();
			} else {
				startPlay();
			}
		} else {
			onClickId(v.getId());
		}
	}
	
	@Override
	public void onResume(){
		Logger.debug(LOG_TAG, "onResume()");  
		super.onResume();
	}
	
	@Override
	public void onStart(){
		Logger.debug(LOG_TAG, "onStart()");  
		super.onStart();
	}

	@Override
	public void onPause(){
		Logger.debug(LOG_TAG, "onPause()");  
		super.onPause();
	}
	
	@Override
	public void onStop(){
		Logger.debug(LOG_TAG, "onStop()"); 
		// Stop the streaming, do it here !
		super.onStop();
		// Playback stops when the activity leaves the screen, and onStart and onResume do not
		// restart it; it resumes through onActivityResult, the start button or a tap.
		stopPlay();
	}
	
	@Override
	public void onPopupDialogSelection(DialogFragment dialogFragment, int menu) {
		Logger.debug(LOG_TAG, "onPopupDialogSelection : " + menu);
		// LEAVE closes the popup with no action; any other value is a menu id passed to onClickId.
		if ( menu != PopupDialogFragment.LEAVE) {
			onClickId(menu);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
		// Nothing for these modes
	}

	@Override
	public boolean onTouch(View v, MotionEvent me) {
		// Returning false leaves the touch event unconsumed here.
		return false;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}


}
