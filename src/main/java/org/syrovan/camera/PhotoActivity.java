/*
 * Shows a still image from the currently selected camera inside a root grid layout. The user can
 * pinch to scale it, drag it, swipe or press buttons to step between cameras, and open video,
 * recording or full-screen screens. Camera index, photo scale, full-screen and recording flags
 * live in the shared Config store rather than in the activity, so handlers read them back before
 * acting. Sizing waits for the first global layout pass to supply the grid's width and height.
 * Handlers then repeat one sequence: fit the image view to the camera, place the text view and
 * action buttons next to it, and call showPhoto to load or describe the picture.
 */
package org.syrovan.camera;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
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
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.syrovan.asynctask.DoPhotoImageView;
import org.syrovan.config.Camera;
import org.syrovan.config.CameraList;
import org.syrovan.config.Config;
import org.syrovan.listener.MCScaleListener;
import org.syrovan.utils.ActionsUtils;
import org.syrovan.utils.ActivityUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.PositionLineColumn;
import org.syrovan.utils.SurfaceUtils;
import org.syrovan.utils.VideoUtils;

public class PhotoActivity 
			extends 	MCActivityPhoto
{
	private static final String		TAG = PhotoActivity.class.getSimpleName();
	private TextView				textView;
	private ImageView				imageView;
	/**
	 * Read once by displayError, which shows it and then empties it, so a message passed to
	 * setErrorMessage appears on the next showPhoto call only.
	 */
	private String					errorMessage = "";
	/**
	 * Set to true by the take-photo action and exposed through isTakeSnaphot and setTakeSnaphot;
	 * within this class only onCreate sets it back to false.
	 */
	private boolean					takeSnaphot;
	private ArrayList<Camera>		cameraList;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before content is set, so the no-title
		// and full-screen setup must come before setContentView. A PhotoActivity started by the
		// fullscreen action lands in this branch because that action sets the flag before
		// launching.
		if (Config.getInstanceFullScreen())
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.activity_photo);
		// A default action bar is built first and is replaced by one inflated from
		// action_bar_photo when the custom menu option is on.
		actionBar = new MCActionBar(this);
		if (Config.getInstanceUseCustomMenu() == true)
		{
			actionBar = new MCActionBar(this,this, R.layout.action_bar_photo);
			actionBar.setTitleFromCurrentCamera();
		}
		else
		{
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_reorder_white_36dp); 
			actionBar.setTitle(R.string.app_name);
			actionBar.setIcon(R.drawable.ic_chonchon);
			if (Config.getInstanceCurrentCamera() != null)
				actionBar.setTitle(Config.getInstanceCurrentCamera().getName());
		}
		takeSnaphot = false;
		Bundle extras = getIntent().getExtras();
		cameraList = CameraList.getInstanceCameraList();
		// Resets the shared scale on every creation so a zoom left over from an earlier screen
		// does not carry over; the identity-scale matrix below applies it.
		Config.setInstancePhotoScale(1.0f);
		textView = (TextView)findViewById(R.id.textView);
		textView.setGravity(Gravity.LEFT);
		textView.setTextAlignment(TextView.TEXT_ALIGNMENT_GRAVITY);
		textView.setBackgroundColor(Color.TRANSPARENT);
		// setZ exists only from API 21. Raising the text view's elevation draws its overlay text
		// above the image view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			textView.setZ(1.0f);
		imageView =  (ImageView) findViewById(R.id.imageView);
		Matrix matrix = new Matrix();
        float photoScale = Config.getInstancePhotoScale();
		matrix.setScale(photoScale,photoScale );
		imageView.setImageMatrix(matrix);
		rootGridLayout = (GridLayout) findViewById(R.id.rootgridlayout);
		// Width and height are still zero during onCreate, so all sizing is deferred to the first
		// layout pass.
		ViewTreeObserver viewTreeObserver = rootGridLayout.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) 
		{
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
			{
				@Override
				public void onGlobalLayout() 
				{
					Logger.debug(TAG, "onGlobalLayout");
					// The listener removes itself so it runs exactly once. Later layout passes,
					// such as those caused by zooming the layout params, would otherwise re-run it
					// and undo the zoom.
					rootGridLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					// These measured sizes are the baseline that zoom, reset and every later
					// resize multiply or restore against.
					rootGridHeight = rootGridLayout.getHeight();
					rootGridWidth = rootGridLayout.getWidth();
					actionBar.adjustButtons(PhotoActivity.this);
					Camera camera = Config.getInstanceCurrentCamera();
					VideoUtils.resizeAndPositionImageView(camera,
							false,rootGridWidth,rootGridHeight,imageView,PositionLineColumn.HORZ_CENTER);
					VideoUtils.resizeAndPositionTextView(textView,imageView);
					VideoUtils.positionActionButtons(PhotoActivity.this,imageView);
					ActionsUtils.setListener(PhotoActivity.this,imageView);
					ActionsUtils.enableMovementButtons(PhotoActivity.this, camera);
					showPhoto();
				}
			});
		}
		// Gestures on the image itself: pinch to scale, drag to move, and tap to reset.
		imageView.setOnTouchListener(new MCScaleListener(PhotoActivity.this,imageView ) 
		{
	        @Override
	        public void onZoomIn(View v,float scaleFactorX,float scaleFactorY,float beginX,float beginY,float currentX,float currentY) 
	        {
	        	Logger.debug(TAG, "onZoomIn :"+scaleFactorX+ "/" +scaleFactorY);
	        	// Takes the smaller axis factor and only ever lowers the stored scale. For
	        	// example, factors 0.8 and 0.9 with a stored scale of 1.0 give 0.8, and a 1000x600
	        	// grid becomes 800x480.
	        	float autoScale = Math.min(scaleFactorX,scaleFactorY);
	        	if (autoScale < Config.getInstancePhotoScale())
	        		Config.setInstancePhotoScale(autoScale) ;
				Matrix matrix = new Matrix();
		        float photoScale = Config.getInstancePhotoScale();
				matrix.setScale(photoScale,photoScale );
				imageView.setImageMatrix(matrix);
				Logger.debug(TAG, "onZoomOut rootGridLayout :"+rootGridWidth+ "/" +rootGridHeight);
				// Sizes come from the baseline grid dimensions times the scale, not from the
				// current size, so repeated pinches do not compound. The int cast truncates
				// fractions.
				rootGridLayout.getLayoutParams().height = (int) (rootGridHeight * photoScale);
				rootGridLayout.getLayoutParams().width = (int) (rootGridWidth * photoScale);
				rootGridLayout.invalidate();
				imageView.getLayoutParams().height = (int) (rootGridHeight * photoScale);
				imageView.getLayoutParams().width = (int) (rootGridWidth * photoScale);
				imageView.requestLayout();
				imageView.getX();
				imageView.getY();
				imageView.invalidate();
				VideoUtils.resizeAndPositionTextView(textView,imageView);
				VideoUtils.positionActionButtons(PhotoActivity.this,imageView);
	        }
	        @Override
	        public void onZoomOut(View v,float scaleFactorX,float scaleFactorY,float beginX,float beginY,float currentX,float currentY) 
	        {
	        	Logger.debug(TAG, "onZoomOut :"+scaleFactorX+ "/" +scaleFactorY);
	        	// Takes the larger axis factor and only ever raises the stored scale. For example,
	        	// 1.2 against a stored 1.0 gives 1.2, so 1000x600 becomes 1200x720.
	        	float autoScale = Math.max(scaleFactorX,scaleFactorY);
	        	if (autoScale > Config.getInstancePhotoScale())
	        		Config.setInstancePhotoScale(autoScale) ;
				Matrix matrix = new Matrix();
		        float photoScale = Config.getInstancePhotoScale();
				matrix.setScale(photoScale,photoScale );
				imageView.setImageMatrix(matrix);
				Logger.debug(TAG, "onZoomOut rootGridLayout :"+rootGridWidth+ "/" +rootGridHeight);
				rootGridLayout.getLayoutParams().height = (int) (rootGridHeight * photoScale);
				rootGridLayout.getLayoutParams().width = (int) (rootGridWidth * photoScale);
				rootGridLayout.invalidate();
				imageView.getLayoutParams().height = (int) (rootGridHeight * photoScale);
				imageView.getLayoutParams().width = (int) (rootGridWidth * photoScale);
				imageView.requestLayout();
				imageView.getX();
				imageView.getY();
				imageView.invalidate();
				VideoUtils.resizeAndPositionTextView(textView,imageView);
				VideoUtils.positionActionButtons(PhotoActivity.this,imageView);
	        }
	        @Override
	        public void onMove(View v,float  deltaX,float  deltaY)
	        {
	        	Logger.debug(TAG, "onMove :"+deltaX+ "/" +deltaY);
	        	// Dragging works only outside full-screen mode and only when picture moving is
	        	// enabled. The view's position shifts by the raw finger delta.
	        	if (!Config.getInstanceFullScreen())
	        	{
	        		if (Config.getInstanceEnableMovePicture() )
	        		{
	        			float x = (imageView.getX() +  deltaX);
	        			float y = (imageView.getY() +  deltaY);
	        			imageView.setX(x);
	        			imageView.setY(y);
	        			imageView.invalidate();
	        			VideoUtils.resizeAndPositionTextView(textView,imageView);
	        			VideoUtils.positionActionButtons(PhotoActivity.this,imageView);
	        		}
	        	}
	        }

	        @Override
			public void onClick(View v)
	        {
				Logger.debug(TAG, "onClick");
				Camera camera = Config.getInstanceCurrentCamera(); 
				// reset like original
				rootGridLayout.getLayoutParams().height = rootGridHeight;
				rootGridLayout.getLayoutParams().width = rootGridWidth;
				VideoUtils.resizePositionAndScaleView(camera,
										false,rootGridWidth,rootGridHeight,imageView,PositionLineColumn.NONE);
				VideoUtils.resizeAndPositionTextView(textView,imageView);
				VideoUtils.positionActionButtons(PhotoActivity.this,imageView);
				showPhoto();
	        }
		});

		// Gestures on the surrounding grid: horizontal swipes change camera, and vertical swipes
		// only log.
		rootGridLayout.setOnTouchListener(new MCScaleListener(PhotoActivity.this,rootGridLayout ) 
		{
	        @Override
	        public void onSwipeToRight(View v)
	        {
				Logger.debug(TAG, "onSwipeToRight");
	        	// A right swipe steps the shared camera index back by one, and a left swipe steps
	        	// it forward. The camera is then read back from Config.
	        	Config.decInstanceCameraIndex(1);
				Bundle extras = getIntent().getExtras();
				Camera camera = Config.getInstanceCurrentCamera(); 
				// Swipes place the image with NONE, while the back and next buttons use
				// HORZ_CENTER.
				VideoUtils.resizeAndPositionImageView(camera,
												false,rootGridWidth,rootGridHeight,imageView,PositionLineColumn.NONE);
				VideoUtils.resizeAndPositionTextView(textView,imageView);
				VideoUtils.positionActionButtons(PhotoActivity.this,imageView);
				ActionsUtils.enableMovementButtons(PhotoActivity.this, camera);
				showPhoto();
	        }
	        @Override
	        public void onSwipeToLeft(View v)
	        {
				Logger.debug(TAG, "onSwipeToLeft");
	        	Config.incInstanceCameraIndex(1);
				Bundle extras = getIntent().getExtras();
				Camera camera = Config.getInstanceCurrentCamera(); 
				VideoUtils.resizeAndPositionImageView(camera,
								false,rootGridWidth,rootGridHeight,imageView,PositionLineColumn.NONE);
				VideoUtils.resizeAndPositionTextView(textView,imageView);
				VideoUtils.positionActionButtons(PhotoActivity.this,imageView);
				ActionsUtils.enableMovementButtons(PhotoActivity.this, camera);
				showPhoto();
	        }
	        @Override
	        public void onSwipeToTop(View v)
	        {
				Logger.debug(TAG, "onSwipeToTop");
	        }
	        @Override
	        public void onSwipeToBottom(View v)
	        {
				Logger.debug(TAG, "onSwipeToBottom");
	        }
	        @Override
			public void onClick(View v)
	        {
				Logger.debug(TAG, "onClick");
				Camera camera = Config.getInstanceCurrentCamera(); 
				// reset like original
				rootGridLayout.getLayoutParams().height = rootGridHeight;
				rootGridLayout.getLayoutParams().width = rootGridWidth;
				VideoUtils.resizePositionAndScaleView(camera,
										false,rootGridWidth,rootGridHeight,imageView,PositionLineColumn.NONE);
				VideoUtils.resizeAndPositionTextView(textView,imageView);
				VideoUtils.positionActionButtons(PhotoActivity.this,imageView);
				showPhoto();
	        }
		});
	}		
	/**
	 * Puts the view back at its parent's top-left corner, undoing offsets added by onMove.
	 */
	public void resetOriginOfTheImageView(ImageView imageView) 
	{
		imageView.setX(0);
		imageView.setY(0);
	}
	public void resetScaleOfTheImageView(ImageView imageView) 
	{
		Matrix matrix = new Matrix();
    	// Resets the shared scale as well as the matrix, so the next pinch compares against 1.0.
    	Config.setInstancePhotoScale(1.0f);
        float photoScale = Config.getInstancePhotoScale();
		matrix.setScale(photoScale,photoScale );
		imageView.setImageMatrix(matrix);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The menu resource is inflated only when the action bar reports a standard menu;
		// returning true still lets the options menu show.
		if (actionBar.getStandardMenu())
			getMenuInflater().inflate(R.layout.photo_menu, menu);
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Relayout runs for every returning request, whatever its code, before the per-request
		// handling.
		Camera camera = Config.getInstanceCurrentCamera(); 
		VideoUtils.resizeAndPositionImageView(camera,
											false,rootGridWidth,rootGridHeight,imageView,PositionLineColumn.NONE);
		VideoUtils.resizeAndPositionTextView(textView,imageView);
		VideoUtils.positionActionButtons(PhotoActivity.this,imageView);
		ActionsUtils.enableMovementButtons(PhotoActivity.this, camera);
		// Check which request we're responding to
		switch (requestCode) 
		{
			// Codes 3, 14 and 13 match the startActivityForResult calls in onClickId for video,
			// recorder and full screen; codes 4 and 5 are not started from this class.
			case 3:
				Logger.debug(TAG, "REQUEST_VIDEO");
				showPhoto();
				break;
			case 4:
				Logger.debug(TAG, "REQUEST_RTSP");
				showPhoto();
				break;
			case 5:
				Logger.debug(TAG, "REQUEST_LIVE");
				showPhoto();
				break;
			case 14:
				Logger.debug(TAG, "REQUEST_RECORDER");
				// Clears the recording and full-screen flags that the videorecorder action set
				// before launching.
				Config.setInstanceRecordingMode(false);
				Config.setInstanceFullScreen(false);
				showPhoto();
				break;
			case 13:
				Logger.debug(TAG, "REQUEST_FULL_SCREEN");
				Config.setInstanceFullScreen(false);
				showPhoto();
				break;
				// Unknown codes clear both flags but do not reload the photo.
				default:
					Config.setInstanceRecordingMode(false);
					Config.setInstanceFullScreen(false);
					break;
		}
	}
	   
    /**
     * Returns true for ids it handles and false otherwise, which lets onClick fall back to a plain
     * reload.
     */
    public boolean onClickId(int id) 
    {
		switch (id) 
        {
        case R.id.takephoto:
				Logger.debug(TAG, "Take Photo");
			    takeSnaphot = true;
				Camera camera = Config.getInstanceCurrentCamera(); 
				if (camera != null)
				{
					VideoUtils.resizeAndPositionImageView(camera,
							false,rootGridWidth,rootGridHeight,imageView,PositionLineColumn.NONE);
					VideoUtils.resizeAndPositionTextView(textView,imageView);
					VideoUtils.positionActionButtons(PhotoActivity.this,imageView);
					showPhoto();
				}
				return true;
        case R.id.videorecorder:
				Logger.debug(TAG, "Start Recorder");
				// Flags are set before launching so the started screen sees recording mode in full
				// screen; cameras whose video is RTSP in the current internet mode go to the RTSP
				// recorder instead of VideoActivity.
				Config.setInstanceRecordingMode(true);
				Config.setInstanceFullScreen(true);
				camera = Config.getInstanceCurrentCamera(); 
				if (camera != null)
				{
					// The RTSP check depends on the current internet mode, so the same camera can
					// take either path.
					if (camera.isVideoRtsp(Config.getInstanceInternetMode()))
					{
						ActivityUtils.startRtspRecorderActivity(this, camera);
					}
					else
					{
						Intent intent = new Intent(this,VideoActivity.class);
						startActivityForResult(intent, 14);
					}
				}
				return true;
        case R.id.gotovideo:
				Logger.debug(TAG, "Start Video");
				camera = Config.getInstanceCurrentCamera(); 
				if (camera != null)
				{
					if (camera.isVideoRtsp(Config.getInstanceInternetMode()))
					{
						ActivityUtils.startRtspActivity(this, camera);
					}
					else
					{
						Intent intent = new Intent(this,VideoActivity.class);
						this.startActivityForResult(intent, 3);
					}
				}
				return true;
        // Full reset: grid back to its measured size, scale back to 1, origin back to 0, and then
        // a centred refit.
        case R.id.reposition:
				rootGridLayout.getLayoutParams().height = rootGridHeight;
				rootGridLayout.getLayoutParams().width = rootGridWidth;
				rootGridLayout.invalidate();
				resetScaleOfTheImageView(imageView);
				resetOriginOfTheImageView(imageView);
				camera = Config.getInstanceCurrentCamera(); 
				if (camera != null)
				{
					VideoUtils.resizeAndPositionImageView(camera,
							false,rootGridWidth,rootGridHeight,imageView,PositionLineColumn.HORZ_CENTER);
					VideoUtils.resizeAndPositionTextView(textView,imageView);
					VideoUtils.positionActionButtons(PhotoActivity.this,imageView);
					showPhoto();
				}
				return true;
        case R.id.fullscreen:
				Logger.debug(TAG, "Full Screen");
				// The flag is set before starting a new PhotoActivity so its onCreate drops the
				// title bar; the result handler for code 13 clears it again.
				Config.setInstanceFullScreen(true);
				Intent intent = new Intent(this,PhotoActivity.class);
				startActivityForResult(intent, 13);
				return true;
        case R.id.refresh:
				camera = Config.getInstanceCurrentCamera(); 
				if (camera != null)
				{
					VideoUtils.resizeAndPositionImageView(camera,
								false,rootGridWidth,rootGridHeight,imageView,PositionLineColumn.NONE);
					VideoUtils.resizeAndPositionTextView(textView,imageView);
					VideoUtils.positionActionButtons(PhotoActivity.this,imageView);
					showPhoto();
				}
				return true;
        // Three ids all open the same popup menu.
        case R.id.mainmenu:
        case R.id.app_name:
        case R.id.chonchon:
				Logger.debug(TAG, "Menu Popup");
				PopupDialogFragment popupmenu = new PopupDialogFragment();
				popupmenu.setMenu(this);
				popupmenu.show(getFragmentManager(),"PopupDialogFragment");
				return true;
        case R.id.back:
				// Back and next step the shared index by one, then refit centred and refresh the
				// movement buttons for the new camera.
				Config.decInstanceCameraIndex(1);
				Bundle extras = getIntent().getExtras();
				camera = Config.getInstanceCurrentCamera(); 
				if (camera != null)
				{
					VideoUtils.resizeAndPositionImageView(camera,
								false,rootGridWidth,rootGridHeight,imageView,PositionLineColumn.HORZ_CENTER);
					VideoUtils.resizeAndPositionTextView(textView,imageView);
					VideoUtils.positionActionButtons(PhotoActivity.this,imageView);
					ActionsUtils.enableMovementButtons(PhotoActivity.this, camera);
					showPhoto();
				}
				return true;
        case R.id.next:
				Config.incInstanceCameraIndex(1);
				extras = getIntent().getExtras();
				camera = Config.getInstanceCurrentCamera(); 
				if (camera != null)
				{
					VideoUtils.resizeAndPositionImageView(camera,
								false,rootGridWidth,rootGridHeight,imageView,PositionLineColumn.HORZ_CENTER);
					VideoUtils.resizeAndPositionTextView(textView,imageView);
					VideoUtils.positionActionButtons(PhotoActivity.this,imageView);
					ActionsUtils.enableMovementButtons(PhotoActivity.this, camera);
					showPhoto();
				}
				return true;
				default:
				break;
        }
		return false;
	}
    
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if(id == android.R.id.home) // the up indicator opens the popup menu
		{
				Logger.debug(TAG, "Menu Popup");
				PopupDialogFragment popupmenu = new PopupDialogFragment();
				popupmenu.setMenu(this);
				popupmenu.show(getFragmentManager(),"PopupDialogFragment");
				return true;
		}
		// Any other menu item is routed through the same id dispatch as buttons.
		return onClickId(item.getItemId());
	}


	/**
	 * Shows and clears any pending error first, then looks the camera up by the shared index. A
	 * null camera leaves the view untouched.
	 */
	public void showPhoto() 
	{
		displayError();
		int indexCamera= Config.getInstanceCameraIndex();
		Camera camera = CameraList.getCameraByNum(indexCamera);
		if (camera != null)
		{
			String cameraName = camera.getName();
			// The title becomes the camera name followed by " #" and the index that CameraList
			// reports for that name.
			actionBar.setTitle(cameraName+ " #"+ CameraList.getCameraIndex(cameraName));
			// Cameras that are not RTSP for photos load asynchronously through DoPhotoImageView.
			// RTSP ones get a not-supported message drawn into the image view, bounded by the full
			// grid size.
			if (!CameraList.isRTSPPhoto(Config.getInstanceCameraIndex(),Config.getInstanceInternetMode()))
			{ 
				new DoPhotoImageView( this,imageView,textView,rootGridWidth,rootGridHeight).execute(camera);
			}
			else
			{
				Rect boundCamera = new Rect(0,0,rootGridWidth,rootGridHeight);
				Logger.debug(TAG, "Width and Height : " + rootGridWidth+"/"+rootGridHeight);
				Resources res = getResources();
				String text = camera.getName() + " - " + res.getString(R.string.rtspphotonotsupported);
				SurfaceUtils.displayTextInImageView(this,imageView,boundCamera,text,false,true);
			}
		}
	}

	@Override
	public void onBackPressed() 
	{
		Logger.debug(TAG, "onBackPressed");
		// Shared flags and scale are reset before finishing so the next screen does not inherit
		// full-screen, recording or zoom state.
		Config.setInstanceFullScreen(false);
		Config.setInstanceRecordingMode(false);
		Config.setInstancePhotoScale(1.0f);
		finish();
    }
	@Override
    public void onClick(View v) 
	{
		// Text and buttons are repositioned before dispatch; ids that onClickId does not handle
		// fall through to a photo reload.
		VideoUtils.resizeAndPositionTextView(textView,imageView);
		VideoUtils.positionActionButtons(PhotoActivity.this,imageView);
		if (onClickId(v.getId()))
			return;
		showPhoto();
	}

	@Override
	public void displayError()
	{
		ActivityUtils.displayError(this,textView,errorMessage);
		errorMessage = "";
	}

	public String getErrorMessage() 
	{
		return errorMessage;
	}

	@Override
	public void setErrorMessage(String errorMessage) 
	{
		this.errorMessage = errorMessage;
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Returns false so activity-level touches are never consumed; the image and grid use their own
	 * listeners.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		return false;
	}

	@Override
	public boolean isTakeSnaphot() {
		return takeSnaphot;
	}

	@Override
	public void setTakeSnaphot(boolean takeSnaphot) {
		this.takeSnaphot = takeSnaphot;
	}

	@Override
	public void onPopupDialogSelection(DialogFragment dialog, int which) 
	{
		Logger.debug(TAG, "onPopupDialogSelection : " + which);
    	// Any choice other than LEAVE is treated as a view id and dispatched like a button press.
    	if (which != PopupDialogFragment.LEAVE)
		{
    		onClickId(which);
		}
	}
	

}
