/*
 * Wraps the activity's platform ActionBar in one of two modes. In custom mode a layout replaces
 * the home icon and title, and every ImageButton in it gets the shared click listener. In plain
 * mode only the platform bar is kept. The customActionBar flag, set once in the constructor, picks
 * the path for every later call: title setters write into the custom view's app_name TextView or
 * the ActionBar title, and the home, icon and up setters act only in plain mode. adjustButtons and
 * the constructor use listView to find views inside the custom layout.
 */
package org.syrovan.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.syrovan.config.Config;
import org.syrovan.utils.Logger;

public class MCActionBar {
	private final static String LOG_TAG = MCActionBar.class.getSimpleName();
	
	/**
	 * Set true only by the three-argument constructor, and only when the activity has an
	 * ActionBar. The private constructor sets it to false, so unboxing it in the checks never
	 * meets null.
	 */
	private Boolean customActionBar;
	private ActionBar actionBar;
	private Activity activity;
	private View customView;

	/**
	 * Both public constructors call this first, so each instance starts in plain mode with no bar,
	 * activity or custom view.
	 */
	private MCActionBar() {
		customActionBar = false;
		actionBar = null;
		activity = null;
		customView = null;
	}
	
	/**
	 * menuLayout is the layout resource inflated as the custom view. listener is attached to each
	 * ImageButton found in it.
	 */
	public MCActionBar(Activity pActivity, View.OnClickListener listener, int menuLayout) {
		this();

		activity = pActivity;
		this.actionBar = activity.getActionBar();
		// With no ActionBar the instance stays in plain mode with a null bar, so every setter
		// below does nothing.
		if ( this.actionBar != null) {
			// Hide the logo and display the custom view
			customActionBar = true;
			LayoutInflater inflator = LayoutInflater.from(activity);
			customView = inflator.inflate(menuLayout, null);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(customView);
			actionBar.setDisplayShowCustomEnabled(true);

			List<ImageButton> imageButtonList = null;
			
			// Only views whose class is exactly ImageButton are collected, so subclasses of
			// ImageButton get no listener.
			imageButtonList = listView(customView,  imageButtonList, ImageButton.class);
			for (ImageButton imageButton : imageButtonList) {
				imageButton.setOnClickListener(listener);
				Logger.debug(LOG_TAG, "Buttons MaxWidth=" + imageButton.getMaxWidth());
			}
		}
	}
	


	// Only the minimum necessary
	public MCActionBar(Activity pActivity) {
		// customActionBar stays false, so this instance always works in plain mode.
		this();
		activity = pActivity;
		this.actionBar = activity.getActionBar();
	}	
	
	public void adjustButtons(Activity pActivity) {

		// Does nothing in plain mode, since there are no custom buttons to hide.
		if ( this.actionBar != null && this.customActionBar ) {
			Display display = pActivity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			// The display size is only logged and plays no part in the decision.
			Logger.debug(LOG_TAG, "WindowManager : W/H=" + size.x + "/" + size.y);

			// Get the limit of the first button or just the logo
			int minimumLocation = 0;
			List<ImageView> imageViewList = null;
			imageViewList = listView(customView,  imageViewList, ImageView.class);
			for (ImageView imageView : imageViewList) {
				if ( imageView.getId() == R.id.chonchon ) {
					int [] location = new int[2]; 
					imageView.getLocationOnScreen(location);
					Logger.debug(LOG_TAG, "Minimum Location =" + location[0] + "/" + location[1]);
					// Right edge of the image. For example, x=10 and width 48 give 58. If several
					// views carry this id, the last one found wins.
					minimumLocation = location[0] + imageView.getWidth();	
				}
			}
			
			// For the buttons, make visible or invisible
			List<ImageButton> imageButtonList = null;
			imageButtonList = listView(customView,  imageButtonList, ImageButton.class);
			for (ImageButton imageButton : imageButtonList) {
				int [] location = new int[2]; 
			   	imageButton.getLocationOnScreen(location);
				Logger.debug(LOG_TAG, "Button Location =" + location[0] + "/" + location[1]);
			   	// With a limit of 58, a button at x=58 is hidden and one at x=59 is shown.
			   	// INVISIBLE keeps the button's space, so the other buttons do not shift.
			   	if ( location[0] <= minimumLocation ) {
			   		imageButton.setVisibility(View.INVISIBLE);
			   	} else {
				   	imageButton.setVisibility(View.VISIBLE);
			   	}
			}
		}
	}
	        
    // Collect recursively the children whose class is exactly tclass
    private <T> List<T> listView(View v, List<T> data, Class<T> tclass) {
    	// Callers pass null on the first call, and the list is created here. The same list is then
    	// shared through the recursion.
    	if ( data == null) {
    		data = new ArrayList<T>();
    	}
    	// A view that is not a ViewGroup yields the list unchanged, so the result is empty on the
    	// first call.
    	if (v instanceof ViewGroup ) {
    		for ( int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
    			View child = ((ViewGroup) v).getChildAt(i);
    			if ( child != null ) {
    				Logger.debug(LOG_TAG, "MCActionBar Ids: " + child.getClass().getName() + " - " + child.getId());
    			}
    			// Class names must match exactly. A matching child is not searched further, while
    			// a non-matching ViewGroup is searched depth-first in child order.
    			if ( child.getClass().getName().equals(tclass.getName())) {
    				data.add((T)child);
    			} else {
    				if ( child instanceof ViewGroup ) {
    					data = listView(child, data, tclass);
    				}
    			}
    		}
    	}
    	return data;
    }
    // If current camera is set then set its name as a title
    public void setTitleFromCurrentCamera() {
    	// If there is no current camera, the title is left unchanged in both modes.
    	if ( this.customActionBar ) {
	        TextView textview = (TextView) this.customView.findViewById(R.id.app_name);
	        if (( textview != null) && (Config.getInstanceCurrentCamera()!=null))  {
	        	textview.setText(Config.getInstanceCurrentCamera().getName());
	        }
    	} else {
    		if ((this.actionBar != null) && (Config.getInstanceCurrentCamera() != null)) {
    			this.actionBar.setTitle(Config.getInstanceCurrentCamera().getName());
    		}
    	}
    }
    
    public void setTitle(String title)   {
    	// A null title is ignored.
    	if ( title != null ) {
	    	if ( this.customActionBar ) {
		        TextView textview = (TextView) this.customView.findViewById(R.id.app_name);
		        if ( textview != null   )  {
		        	textview.setText(title);
		        }
	    	} else {
	    		if ( this.actionBar != null  ) {
	    			this.actionBar.setTitle(title);
	    		}
	    	}
    	}

    }
  
    public void setTitle(int valueId) {
    	// Resolves the string resource, then follows the same path as setTitle(String).
    	// Resources.getString throws NotFoundException for an unknown id.
    	Resources resources = this.activity.getResources();
    	if ( resources != null ) {
	    	String title = resources.getString(valueId);
	        if ( title != null ) {
		        if ( this.customActionBar ) {
			        TextView textview = (TextView) this.customView.findViewById(R.id.app_name);
			        if ( textview != null   )  {
			        	textview.setText(title);
			        }
		    	} else {
		    		if ( this.actionBar != null  ) {
		    			this.actionBar.setTitle(title);
		    		}
		    	}
	        }
    	}
    }

	public ActionBar getActionBar() {
		return actionBar;
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		// In custom mode the constructor has already hidden home and title, so this setter and the
		// home, logo, icon and up setters below act only in plain mode.
		if (this.actionBar != null && this.customActionBar==false) {
		    actionBar.setDisplayShowHomeEnabled(showHome);
		}
	}

	public void setDisplayUseLogoEnabled(boolean useLogo) {
		if (this.actionBar != null && this.customActionBar==false) {
		    actionBar.setDisplayUseLogoEnabled(useLogo);
		}
	}

	
	public void setIcon(int resId) {
		if ((this.actionBar != null) && (!this.customActionBar)) {
			this.actionBar.setIcon(resId);
		}
	}
	
	/**
	 * True only in plain mode with an ActionBar, so callers add the standard menu there and not
	 * for a custom bar.
	 */
	public boolean getStandardMenu() {
		// We don't display the default menu for a custom Action Bar.
		if (this.customActionBar == false && this.actionBar != null ) {
			return(true);
		} else {
			return(false);
		}
	}

	public void setHomeButtonEnabled(boolean enable) {
		if ((this.actionBar != null) && (!this.customActionBar)) {
			this.actionBar.setHomeButtonEnabled(enable);
		}
	}

	public void setDisplayHomeAsUpEnabled(boolean enable) {
		if ((this.actionBar != null) && (!this.customActionBar)) {
			this.actionBar.setDisplayHomeAsUpEnabled(enable);
		}
	}

	public void setHomeAsUpIndicator(Drawable drawable) {
		if ((this.actionBar != null) && (!this.customActionBar)) {
			this.actionBar.setHomeAsUpIndicator(drawable);
		}
	}

	public void setHomeAsUpIndicator(int value) {
		if ((this.actionBar != null) && (!this.customActionBar)) {
			this.actionBar.setHomeAsUpIndicator(value);
		}
	}

	
}
