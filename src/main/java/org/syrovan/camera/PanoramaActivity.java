/*
 * Shows a page of up to eight camera snapshots in a grid: 4 rows by 2 columns in portrait, 2 by 4
 * in landscape. Once a layout pass gives the grid its size, showPanorama starts one background
 * task per cell. Each task fetches one JPEG frame scaled to the cell and draws it there. Paging
 * shifts a shared camera offset in Config by one page and redraws. Tapping a cell selects that
 * camera and opens PhotoActivity. The volatile stopThePanorama flag, set on back or stop, makes
 * pending tasks skip fetching and drop their results.
 */
package org.syrovan.camera;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.GridLayout;
import android.widget.ImageView;

import java.util.ArrayList;

import org.syrovan.config.Camera;
import org.syrovan.config.CameraList;
import org.syrovan.config.Config;
import org.syrovan.httpclient.IHttpClient;
import org.syrovan.httpclient.MCCurlClient;
import org.syrovan.httpclient.MCHttpClientSE;
import org.syrovan.httpclient.MCHttpThread;
import org.syrovan.utils.ActivityUtils;
import org.syrovan.utils.CloseUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.SurfaceUtils;
import org.syrovan.utils.Utils;

public class PanoramaActivity extends MCActivityBase
{
	private final static String TAG = PanoramaActivity.class.getSimpleName();

	/**
	 * Request code passed to startActivityForResult when a cell opens PhotoActivity.
	 */
	private final static int REQUEST_PHOTO = 0; // Request for photo menu
	/**
	 * Lock for doInBackground, so only one task fetches at a time. A string literal is interned,
	 * so every instance of this activity shares the same lock.
	 */
	public String synchronizeDoPhoto = "synchronizeDoPhoto";

	// config
	ArrayList<Camera> cameraList; // List of cameras

	/**
	 * Cell views in the order used for cell index i. Cell i shows camera i plus the panorama
	 * offset, at row i / columnCount and column i % columnCount.
	 */
	Integer [] imageViewArray = new Integer []
			{
		        R.id.imageView00,R.id.imageView01,
				R.id.imageView10,R.id.imageView11,
				R.id.imageView20,R.id.imageView21,
				R.id.imageView30,R.id.imageView31
			};

	/**
	 * Holds the stack trace copied from a failed task until displayError shows it and clears it.
	 */
	private String  errorMessage = "";

	/**
	 * The grid shape; rowCount * columnCount is also the page step for next and previous.
	 */
	private int columnCount; 
	private int rowCount; 

	/**
	 * Volatile because background threads read it while the UI thread sets it.
	 */
	private volatile boolean stopThePanorama = false;
	/**
	 * Set and cleared inside one synchronous pass of showPanorama. It covers only the loop that
	 * starts the tasks, not the tasks themselves.
	 */
	private boolean panoramaActive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Initialize the layout
		setContentView(R.layout.activity_panorama);

		panoramaActive = false;
		
		actionBar = new MCActionBar(this);
        if (Config.getInstanceUseCustomMenu())
        {
        	actionBar = new MCActionBar(this,this,R.layout.action_bar_panaroma);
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
        }
		
		// Coming from...
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		// Portrait default; the landscape branch below swaps it to 2 rows by 4 columns.
		rowCount    = 4;
		columnCount = 2;

    	int orientation = getResources().getConfiguration().orientation;
    	if (orientation == Configuration.ORIENTATION_LANDSCAPE)
    	{ 
    		rowCount    = 2;
    		columnCount = 4;
    	}
    	
		cameraList = CameraList.getInstanceCameraList();

		
		// internal variables
		rootGridLayout  = (GridLayout) findViewById(R.id.rootgridlayout);
		
		// The grid has no size yet in onCreate, so drawing waits for the first global layout.
		activateLayoutListener();
	}

	// Layout Listener
	private void activateLayoutListener()
	{
		// View Listener
		if (rootGridLayout != null) 
		{
			Logger.debug(TAG, "activateLayoutListener");
            ViewTreeObserver observer = rootGridLayout.getViewTreeObserver();
            if (observer.isAlive())
            {
                Logger.debug(TAG, "viewTreeObserver isAlive");
                observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener()
                {
                    public void onGlobalLayout()
                	{
                    	Logger.debug(TAG, "onGlobalLayout");
                     
						// The listener removes itself first, so each activation measures and draws
						// only once.
						rootGridLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						rootGridWidth = rootGridLayout.getWidth();
						rootGridHeight = rootGridLayout.getHeight();
						// The grid size must be stored before adjustButtons and showPanorama,
						// since both depend on it.
						actionBar.adjustButtons(PanoramaActivity.this);
						showPanorama();
                	}
                });
            } 
            else 
            {
                Logger.info(TAG, "viewTreeObserver is not Alive : Go Back");
                // With no live observer or no grid, the cells can never be sized, so the activity
                // is left.
                onBackPressed();
            }
        } 
        else 
        {
            Logger.info(TAG, "rootGridLayout is null");
            onBackPressed();
		}				
	}


	
	@Override
	public void onBackPressed()
	{
		Logger.debug(TAG, "onBackPressed");
		// The flag is raised before leaving, so running tasks stop fetching and discard their
		// results.
		stopThePanorama = true;
		super.onBackPressed();		
	}


	public void previousPanorama()
	{
		// Moves the offset back by one page, for example 8 cells, and redraws. Any bounds handling
		// is left to Config.
		Config.decInstancePanoramaCameraIndex(rowCount*columnCount);
		showPanorama();
	}
	

	
	public void nextPanorama()
	{
		Config.incInstancePanoramaCameraIndex(rowCount*columnCount);
		showPanorama();
	}
	

	
	/**
	 * Leaves the activity if the grid has no measured size. Otherwise, for each cell, it starts a
	 * fetch task or paints the cell black. A black cell gets a label when its index names a real
	 * camera that takes photos over RTSP.
	 */
	public void showPanorama()
	{
		// Is the layout fully built ?
		if (rootGridWidth <= 0 || rootGridHeight <= 0)
		{
			onBackPressed();
			return;
		}

		if (panoramaActive)
		{
			Logger.debug(TAG, "Panorama already Running");
			return;
		}

		stopThePanorama = false;
		panoramaActive = true;
		
		// Start Update of the Panorama
		Boolean bRTSPPhoto = false;
		
		for (int i = 0; i < imageViewArray.length; i++)
		{
			// Example: offset 8, portrait, i = 5 gives camera 13 at row 2, column 1.
			int shiftedcameraIndex = Config.getInstancePanoramaCameraIndex();
					
			int cameraIndex = i + shiftedcameraIndex;
			int row = i / columnCount;
			int col = i % columnCount;
			
			// Cameras whose photos come over RTSP are not fetched here; they fall to the else
			// branch instead.
			bRTSPPhoto = CameraList.isRTSPPhoto(cameraIndex, Config.getInstanceInternetMode());
			if (cameraIndex <  cameraList.size() && !bRTSPPhoto)
			{
				new DoPanoramaPhoto(cameraIndex,row,col,imageViewArray[i]).execute(cameraList.get(cameraIndex));
			}
			else
			{
				// Cell size is the grid split evenly, for example 1080x1600 / (2 columns, 4 rows)
				// gives 540x400.
				int imageViewResId = imageViewArray[i];
				int width = rootGridWidth/columnCount;
				int height = rootGridHeight/rowCount;
		
				Rect constraintRect = new Rect(0, 0, width, height);
				ImageView imageView = (ImageView)findViewById(imageViewResId);
				SurfaceUtils.displayBlackInImageView(this,imageView,constraintRect);
				
				// Past the end of the list, or before index 0, the cell stays plain black.
				if (cameraIndex >= 0 && cameraIndex < cameraList.size())
				{
					// Name and Description of the camera incl. RTSP not supported
					Camera camera = CameraList.getCameraByNum(cameraIndex);
					Resources resources = this.getResources();
					String whatToDisplay = camera.getName() + " - " + resources.getString(R.string.rtspphotonotsupported);
					SurfaceUtils.displayTextInImageView(this, imageView,constraintRect,whatToDisplay,true,true);
				}
			}
		}

		panoramaActive = false;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
	    if (actionBar.getStandardMenu())
	    {
	    	getMenuInflater().inflate(R.layout.panorama_menu, menu);
	    }
		return true;
	}   
	
	/**
	 * Shared dispatcher for view clicks, menu items and popup choices. It returns false for ids it
	 * does not handle, so onClick can treat the view as a cell.
	 */
	public boolean onClickId(int id)
	{
		switch(id)
		{
		case R.id.back:
			previousPanorama();
			return true;
			
		case R.id.next:
			nextPanorama();
			return true;
			
		case R.id.refresh:
			showPanorama();
			return true;
			
		case R.id.app_name:
		case R.id.chonchon:
		case R.id.mainmenu:
			{
				Logger.debug(TAG, "Menu Popup");
				PopupDialogFragment dialog = new PopupDialogFragment();
				dialog.setMenu(this);
				dialog.show(getFragmentManager(), "PopupDialogFragment");					
			}
			return true;
			
			default:
				return false;
		}		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		if (item.getItemId() == android.R.id.home)
		{
			Logger.debug(TAG, "Menu Popup");
			PopupDialogFragment dialog = new PopupDialogFragment();
			dialog.setMenu(this);
			dialog.show(getFragmentManager(), "PopupDialogFragment");					
			return true;
		}
		
		// Other menu items use the same ids as the custom bar buttons.
		return onClickId(item.getItemId());
	}
	

	
	/**
	 * Shows the stored message, then clears it so the next failure starts empty.
	 */
	public void displayError()
	{
		ActivityUtils.displayError(this,null,errorMessage);
		errorMessage = "";
	}
	
	
	// Will select the correct imageView
	public void showPicture(View view)
	{
		// Finds the tapped view's position in imageViewArray and turns it into a camera index, the
		// same way showPanorama does.
		int selectedImageViewResId = view.getId();
		for (int i = 0; i < imageViewArray.length; i++)
		{
			int resId = imageViewArray[i];
			
			if (selectedImageViewResId == resId)
			{
				// Now Update Session
				cameraList = CameraList.getInstanceCameraList();
				int shiftedcameraIndex = Config.getInstancePanoramaCameraIndex();
				int cameraIndex = i + shiftedcameraIndex;				
				
				// Valid cameraIndex
				if (cameraIndex < CameraList.getCameraCount())
				{
					// Makes the tapped camera current before PhotoActivity starts, so that
					// activity can read it.
					Config.setInstanceCameraIndex(cameraIndex);
					
					// Let's go to the photo activity					
					Intent intent = new Intent(this,PhotoActivity.class);
					startActivityForResult(intent,REQUEST_PHOTO);
				}
			}			
		}
	}

	
	/**
	 * Menu and bar ids are checked first; any other view is tried as a cell.
	 */
	@Override
	public void onClick(View view)
	{
		// Is it a menu touch ?
		if (onClickId(view.getId())) return;
		
		// Then it may be a pictureImage
		showPicture(view);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		// Do nothing
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		// Do nothing
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return false;
	}

	
	// ********** ON ACTIVITY *************
	@Override
	public void onResume()
	{
		Logger.debug(TAG, "onResume()");
		// Registers the layout listener again, so the grid is measured and the page redrawn on
		// return, for example from PhotoActivity.
		super.onResume();
		
		// Re-activate layout listener
		activateLayoutListener();
	}

	@Override
	public void onStart()
	{
		Logger.debug(TAG, "onStart()");
		super.onStart();
		
	}
	
	@Override
	public void onPause()
	{
		Logger.debug(TAG, "onPause()");
	    super.onPause();

	}
	

	@Override
	public void onStop() 
	{
		Logger.debug(TAG, "onStop()");
		
		// Pending tasks see this flag and return early or skip drawing after the activity is no
		// longer visible.
		stopThePanorama = true;
	    
		super.onStop();
	}
	

	
	/**
	 * Fetches one frame for one cell in the background, then draws it on the UI thread. It
	 * remembers its camera index, row and column so onPostExecute can check that the cell still
	 * shows that camera.
	 */
	public class DoPanoramaPhoto extends AsyncTask <Camera,Void,Boolean>
	{
		// Logger
		private final String TAG = DoPanoramaPhoto.class.getSimpleName();

		private Camera camera = null;  // Information related to the task
		private int cameraIndex = 0;   // Information related to the task

		private int viewId = 0; // id of the imageview
		private int row = 0;    // row associated with viewId
		private int col = 0;    // col associated with viewId
		
		private Bitmap pictureBitmap = null;
		private String errorMessage = "";

		public DoPanoramaPhoto(int cameraIndex, int row, int col,int viewId)
		{
			this.cameraIndex = cameraIndex;
			this.viewId = viewId;
			this.row = row;
			this.col = col;
		}
		
		@Override
		protected Boolean doInBackground(Camera... params)
		{
			// The flag is checked once before the lock and again after, because a task may wait a
			// long time for the shared lock.
			if (stopThePanorama){return false;}
			
			synchronized(synchronizeDoPhoto)
			{				
				IMjpegInputStream mjpegInputStream = null;

				try
				{
					if (stopThePanorama) return false;

					// Set the Camera
					camera = params[0];
					// Cell size is passed to the frame decoder so the image is read at about the
					// size it will be drawn.
					int cellWidth  = rootGridWidth/columnCount;
					int cellHeight  = rootGridHeight/rowCount;

					// Photo resolution
					pictureBitmap = Bitmap.createBitmap(camera.getPhotoWidth(), camera.getPhotoHeight(), Bitmap.Config.ARGB_8888);

					// Create connection object
					String photoInitUrl = camera.getPhotoInitUrl(Config.getInstanceInternetMode());
					// If the camera has an init URL, a request is opened and closed on it before
					// the frame is read. The client class follows the config flags, with libcurl
					// taking priority over the HTTP thread.
					if (!(photoInitUrl == null) && !("".equals(photoInitUrl)))
					{
						Logger.debug(TAG,"Initialization Sequence "+photoInitUrl);
						IHttpClient client = null;
						if (Config.getInstanceUseLibCurl())
							client = new MCCurlClient(PanoramaActivity.this,camera);
						else if (Config.getInstanceUseHttpThread()) client = new MCHttpThread(PanoramaActivity.this,camera);
						else client =  new MCHttpClientSE(PanoramaActivity.this,camera);

						client.open(false,Config.getInstanceInternetMode(),true);
						client.close();
					}

					// Create connection
					mjpegInputStream = new MjpegInputStream(PanoramaActivity.this, camera, false, Config.getInstanceInternetMode());
					BitmapFactory.Options options = new BitmapFactory.Options();
					pictureBitmap = mjpegInputStream.readJpegFrame(options, camera.getPhotoWidth(), camera.getPhotoHeight(), cellWidth, cellHeight);
				}

				catch (Exception e)
				{
					// Any failure, including a bad URL or a decode error, becomes a false result,
					// and the trace is kept for onPostExecute to show.
					errorMessage = Utils.getStacktrace(e);
					Logger.debug(TAG,"new MjpegInputStream :",e);
					return false;
				}
				
				finally
				{
					// Runs on both success and failure, so the stream is closed even when reading
					// throws.
					CloseUtils.close(mjpegInputStream);
				}
				
				return true;
			}
		}

		
		@Override
		protected void onPostExecute(Boolean result)
		{
			Logger.debug(TAG, "onPostExecute");

			// Drops the result if the offset has moved since the task began. Example: the task for
			// camera 5 was at row 2, column 1; after next, the offset is 8, so 8 + 2*2 + 1 = 13,
			// not 5, and the result is dropped.
			if (stopThePanorama || cameraIndex != Config.getInstancePanoramaCameraIndex() + row*columnCount + col) return;
			
			// Do we have a Stream ?
			if (result && camera != null && pictureBitmap != null)
			{
				ImageView imageView = (ImageView)findViewById(viewId);
				
				int width = rootGridWidth/columnCount;
				int height = rootGridHeight/rowCount;
				Rect constraintRect = new Rect(0, 0, width, height);
				
				// The title shows the 1-based camera number of the cell that drew last.
				SurfaceUtils.displayBitmapInImageView(PanoramaActivity.this, imageView, constraintRect, pictureBitmap, true);
				
				String whatToDisplay = "";
				Resources resources = getResources();
				if (resources != null)
				{
					whatToDisplay = resources.getString(R.string.panoramatitle);
					
					if (actionBar != null)
					{
						actionBar.setTitle(whatToDisplay+" - "+(cameraIndex+1));
					}
					else
					{
						actionBar.setTitle(whatToDisplay+" - "+(cameraIndex+1));
					}
				}				
			}
			else
			{
				// The message is copied to the activity field because displayError reads that
				// field, not the task's.
				PanoramaActivity.this.errorMessage = errorMessage;
				displayError();
				Logger.debug(TAG, "Connection could not been established");
			}	
		}
	}



	/**
	 * LEAVE means the popup was dismissed; any other selection is a view id handled by onClickId.
	 */
	@Override
	public void onPopupDialogSelection(DialogFragment dialog, int whichSelection)
	{
		Logger.debug(TAG, "onPopupDialogSelection : "+whichSelection);
		
		// If it is a cancel LEAVE value, do nothing
		if (whichSelection == PopupDialogFragment.LEAVE) return;
				
		// Let us browse the generic MCActivity
		onClickId(whichSelection);
	}
}
