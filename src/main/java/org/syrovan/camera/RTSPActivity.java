/*
 * Plays a camera's RTSP video in a VideoView, routed through a local RTSPProxy. onCreate builds
 * the action bar and a progress dialog, then defers setup to the first global layout, when the
 * root grid size is known. At that point it sizes the video view, creates the proxy from the
 * camera's source URL and plays from the camera's proxy URL. The prepared and error callbacks
 * store the MediaPlayer in mediaPlayerGlobal, which stopPlay later releases together with the
 * proxy. Menu buttons, options items and popup selections all go through onClickId. Fullscreen
 * relaunches this activity with a global Config flag that request code 13 clears on return, and
 * onStop closes the proxy while onRestart recreates it.
 */
package org.syrovan.camera;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridLayout;
import android.widget.VideoView;

import org.syrovan.config.Camera;
import org.syrovan.config.Config;
import org.syrovan.proxy.RTSPProxy;
import org.syrovan.utils.Logger;
import org.syrovan.utils.PositionLineColumn;
import org.syrovan.utils.VideoUtils;

public class RTSPActivity extends MCActivityVideo {
	private final static String TAG = RTSPActivity.class.getSimpleName();
	
	/**
	 * Player handed to the prepared or error callback; null before either fires and after stopPlay
	 * releases it.
	 */
	private MediaPlayer mediaPlayerGlobal;

	private VideoView videoView;
    private MCMediaController mediaController;
	private ProgressDialog progressDialog;

	/**
	 * Created on first layout and in onRestart; stopProxy closes it and sets it to null.
	 */
	private RTSPProxy proxyRTSP;

	/**
	 * Playback offset applied in onPrepared; 0 means play from the start.
	 */
	private int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // requestWindowFeature must come before setContentView, so the fullscreen flag is read and
	    // applied first.
	    if(Config.getInstanceFullScreen()) {
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    }
        setContentView(R.layout.activity_rtsp);
        
		actionBar = new MCActionBar(this);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_reorder_white_36dp);
		actionBar.setTitle(R.string.app_name);
		actionBar.setIcon(R.drawable.ic_chonchon);
		// The current camera's name replaces the app name as the title when a camera is selected.
		if(Config.getInstanceCurrentCamera() != null) {
			actionBar.setTitle(Config.getInstanceCurrentCamera().getName());
		}
		
        mediaPlayerGlobal = null;
		  
		videoView = (CenterCropVideoView)findViewById(R.id.videoView);
        mediaController = new MCMediaController(this);
        progressDialog = new ProgressDialog(this);
        
		if(Config.getInstanceCurrentCamera() != null) {
			progressDialog.setTitle(Config.getInstanceCurrentCamera().getName());
		}

        CharSequence message = getResources().getString(R.string.loading);
        progressDialog.setMessage(message);
        // Not cancelable, so the dialog stays until onPrepared or onError dismisses it. It is
        // shown only when a camera exists, because only then is playback started.
        progressDialog.setCancelable(false);
        if(Config.getInstanceCurrentCamera() != null) {
            progressDialog.show();
        }
        videoView.requestFocus();
      
        // We need to resize the view on the Global Layout
        // Once the view has been build we need to get the width and height of the root LinearView
        rootGridLayout = (GridLayout)findViewById(R.id.rootgridlayout);

        ViewTreeObserver vto = rootGridLayout.getViewTreeObserver(); 
        // Listeners can be added only to a live observer; otherwise no sizing or playback is set
        // up.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
                @Override 
                public void onGlobalLayout() { 
                	Logger.debug(TAG, "onGlobalLayout");
                    // Removing the listener first makes this run once; later layout passes would
                    // otherwise create another proxy and restart the video.
                    rootGridLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
                    // These measured sizes are kept for the reposition action.
                    rootGridWidth = rootGridLayout.getWidth(); 
                    rootGridHeight = rootGridLayout.getHeight(); 
        			actionBar.adjustButtons(RTSPActivity.this);
                	Camera camera = Config.getInstanceCurrentCamera();
		    		VideoUtils.resizeAndPositionVideoView(camera, true, rootGridWidth, rootGridHeight, videoView, PositionLineColumn.HORZ_CENTER);

					// With no current camera, the view is sized but nothing is played.
					if(camera != null) {
		            	String url = camera.getVideoUrl(Config.getInstanceInternetMode());

		                Logger.debug(TAG, "create Proxy");
                		// The proxy is built from the camera's source URL, and the VideoView is
                		// then pointed at the proxy URL instead of the camera.
                		proxyRTSP = new RTSPProxy(camera, url);
		            	url = camera.getProxyUrl();
		
		            	videoView.setMediaController(mediaController);
		            	// A timeout of 0 keeps the controller visible until it is hidden
		            	// explicitly.
		            	mediaController.show(0);
		                Logger.debug(TAG, "url :"+url);
		                Uri uri = Uri.parse(url);
		                videoView.setVideoURI(uri);
		                videoView.start();
		
		                videoView.setOnPreparedListener(new OnPreparedListener(){
		                    public void onPrepared(MediaPlayer mediaPlayer) {
		                        Logger.debug(TAG, "onPrepared");
		                        mediaPlayerGlobal = mediaPlayer;
		                        progressDialog.dismiss();
		                        // With position 0, this seeks to the start and plays; a non-zero
		                        // offset seeks there and stays paused.
		                        videoView.seekTo(position);
		                        if (position == 0) {
		                            videoView.start();
		                        } else {
        		                    videoView.pause();
		                        }
		                    }
		                });
		
		                videoView.setOnErrorListener(new OnErrorListener(){
		                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		                        Logger.debug(TAG, "onError");
		                		// Keeps the failing player so it can be stopped and reset; each
		                		// step has its own try so one failure does not skip the rest.
		                		mediaPlayerGlobal = mediaPlayer;
		                        progressDialog.dismiss();
		                		try {
		                			mediaPlayerGlobal.stop();
		                		} catch(Exception ee) {
			            	        Logger.debug(TAG, "mediaPlayerGlobal stop Exception : " + ee);
		                		}
		                		try {
		                			videoView.stopPlayback();
		                		} catch(Exception e) {
			            	        Logger.debug(TAG, "videoView stopPlayback Exception : " + e);
		                		}
		                		try {
		                			mediaPlayerGlobal.reset();
		                		} catch(Exception e) {
			            	        Logger.debug(TAG, "mediaPlayerGlobal reset Exception : " + e);
		                		}
		                		
		                        Logger.debug(TAG, "Error :"+what + "/"+extra);
		                        // Returning false reports the error as unhandled, so the player's
		                        // default error handling still runs.
		                        return false;
		                    }
		                });
					}
                } 
            }); 
        } 
	}
	
	/**
	 * Initialize the contents of the Activity's standard options menu.  You
	 * should place your menu items in to <var>menu</var>.
	 * 
	 * <p>This is only called once, the first time the options menu is
	 * displayed.  To update the menu every time it is displayed, see
	 * {@link #onPrepareOptionsMenu}.
	 * 
	 * <p>The default implementation populates the menu with standard system
	 * menu items.  These are placed in the {@link Menu#CATEGORY_SYSTEM} group so that
	 * they will be correctly ordered with application-defined menu items.
	 * 
	 * <p>You can safely hold on to <var>menu</var> (and any items created
	 * from it), making modifications to it as desired, until the next
	 * time onCreateOptionsMenu() is called.
	 * 
	 * <p>When you add items to the menu, you can implement the Activity's
	 * {@link #onOptionsItemSelected} method to handle them there.
	 * 
	 * @param menu The options menu in which you place your items.
	 * 
	 * @return You must return true for the menu to be displayed;
	 *         if you return false it will not be shown.
	 * 
	 * @see #onPrepareOptionsMenu
	 * @see #onOptionsItemSelected
	 */
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
        // The XML menu is inflated only when the custom action bar asks for the standard menu;
        // returning true keeps the menu enabled either way.
        if(actionBar.getStandardMenu()) {
        	getMenuInflater().inflate(R.layout.video_menu, menu);    
        }
		return true;
	 }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 13 is the request code passed when launching fullscreen; when that instance returns, the
		// global flag is cleared so later launches are windowed.
		if(requestCode == 13) {
        	Logger.debug(TAG, "REQUEST_FULL_SCREEN");
        	Config.setInstanceFullScreen(false);
		}
	}
	
	/**
	 * Shared dispatcher for view clicks, options items and popup selections; returns true when the
	 * id is handled here.
	 */
	public boolean onClickId(int id) {
		switch(id) {
		case R.id.mainmenu:
        case R.id.chonchon:
		case R.id.app_name: {
			Logger.debug(TAG, "Menu Popup");
			// A new popup each time, given this activity so setMenu selects the RTSP menu.
			PopupDialogFragment popup = new PopupDialogFragment();
			popup.setMenu(this);
			popup.show(getFragmentManager(), "PopupDialogFragment");
			return true;
		}
		case R.id.start: {
			return true;
		}
		case R.id.stop: {
			return true;
		}
		case R.id.reposition: {
			// Restores the root grid to the size measured on first layout, then fits the video
			// into it again.
			rootGridLayout.getLayoutParams().height = rootGridHeight;
			rootGridLayout.getLayoutParams().width = rootGridWidth;
			rootGridLayout.invalidate();
        	Camera camera = Config.getInstanceCurrentCamera();
    		VideoUtils.resizeAndPositionVideoView(camera, true, rootGridWidth, rootGridHeight, videoView, PositionLineColumn.HORZ_CENTER);
		    return true;
		}
   	    case R.id.fullscreen: {
        	Logger.debug(TAG, "Full Screen");
        	// Releases this instance's player and proxy before launching a new instance, which
        	// reads the flag in onCreate and goes fullscreen.
        	stopPlay();
        	Config.setInstanceFullScreen(true);
       		Intent intent = new Intent( RTSPActivity.this, RTSPActivity.class);
       		startActivityForResult(intent, 13);
       		return false;
		}
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button, whose up indicator is set in onCreate, opens the same popup as the
		// mainmenu ids.
		if(item.getItemId() == android.R.id.home) {
			Logger.debug(TAG, "Menu Popup");
			PopupDialogFragment popup = new PopupDialogFragment();
			popup.setMenu(this);
			popup.show(getFragmentManager(), "PopupDialogFragment");
			return true;
		}
		return onClickId(item.getItemId());
	}
 	 
     private void stopProxy() {
    	 // Setting the field to null makes a repeat call do nothing, as when onStop follows
    	 // stopPlay.
    	 if(proxyRTSP != null) {
    		 proxyRTSP.closeServer();
    		 proxyRTSP = null;
    	 }
     }
     private void stopPlay() {
 		// Stops keeping the screen on, since no video will be playing.
 		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	 if(videoView != null) {
    		 try {
    			 videoView.stopPlayback();
    		 } catch(Exception e) {
    	        Logger.debug(TAG, " videoView stopPlayback Exception : " + e);
    		 }
    	 }
 		if (mediaPlayerGlobal != null) {
 			try {
 				// The reference is cleared only after release succeeds; if release throws, it
 				// stays set.
 				mediaPlayerGlobal.release();
 				mediaPlayerGlobal = null;
 			} catch (Exception e) {
 		        Logger.debug(TAG, "mediaPlayer release Exception : " + e);
 			}
 		}
 		stopProxy();
     }
 	 
   	@Override
	public void onBackPressed() {
        Logger.debug(TAG, "onBackPressed");
       	// Clears the fullscreen flag and releases the player and proxy before finishing; finish is
       	// called directly instead of the default back handling.
       	Config.setInstanceFullScreen(false);
   		stopPlay();
   		try {
   			finish();
   		} catch(Exception e) {
   			Logger.debug(TAG, "finish Exception :"+e);
   		}
	}
	@Override
	public void onResume() {
        Logger.debug(TAG, "onResume()");
      
        super.onResume();
     }

	@Override
	public void onRestart() {
		Logger.debug(TAG, "onRestart()");
		super.onRestart();
		// Recreates the proxy that onStop closed, using the camera's source URL.
		Camera camera = Config.getInstanceCurrentCamera();
		if(camera != null) {
			proxyRTSP = new RTSPProxy(camera, camera.getVideoUrl(Config.getInstanceInternetMode()));
		}
	}

	@Override
    public void onStart(){
        Logger.debug(TAG, "onStart()");
        super.onStart();
    }
     
    @Override
    public void onPause(){
        Logger.debug(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onStop(){
        Logger.debug(TAG, "onStop()");
        super.onStop();
        // Closes the proxy once the activity is no longer visible.
        stopProxy();
    }

	@Override
	public void onClick(View v) {
		// View clicks are dispatched by view id.
		onClickId(v.getId());
	}
	
	@Override
	public void onPopupDialogSelection(DialogFragment dialog, int id) {
		Logger.debug(TAG, "onPopupDialogSelection : "+id);
		// LEAVE needs no action, because tapping a list item already dismisses the AlertDialog.
		if(id != PopupDialogFragment.LEAVE) {
			onClickId(id);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves touch events unconsumed, so other handlers still receive them.
		return false;
	}

	@Override
	public void setErrorMessage(String message) {
		
	}

	@Override
	public void displayError() {
		
	}
}
