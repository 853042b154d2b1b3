/*
 * Shows a popup list dialog whose entries depend on which activity hosts it, and reports the
 * chosen entry back to that activity. The host calls setMenu before show, which picks a pair of
 * parallel arrays: action ids, and the string resources used as their labels. onCreateDialog turns
 * the labels into text and builds the list, replacing a missing or mismatched pair with a single
 * leave entry. onAttach stores the host as the listener, and a tap sends the id at the tapped
 * position to that listener.
 */
package org.syrovan.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.syrovan.utils.Logger;
import org.syrovan.utils.StringsUtils;

public class PopupDialogFragment extends DialogFragment {
	private final static String TAG = MjpegActivity.class.getSimpleName();
    /**
     * Sentinel id sent to the host for the return-to-app entry; hosts compare against it and skip
     * any action.
     */
    public static final int LEAVE = -1;
    
	/**
	 * Active menu pair, null until setMenu matches the host; the label at index i of stringIds
	 * belongs to the action at index i of ids.
	 */
	private int[] ids = null;
	private int[] stringIds = null;
	
    /**
     * Each menu below is a pair of equal-length arrays, and each ends with LEAVE paired with the
     * returntoapp label, so every popup offers a way out.
     */
    private int[] aboutMenuId = { R.id.loadconfig, LEAVE };
	private int[] aboutMenuStringId = { R.string.loadconfig, R.string.returntoapp }; 
	
	private int[] controlMenuId = { R.id.saveconfig, LEAVE };
	private int[] controlMenuStringId = { R.string.saveconfig, R.string.returntoapp }; 

	private int[] modelMenuId = { R.id.saveconfig, LEAVE };
	private int[] modelMenuStringId = { R.string.saveconfig, R.string.returntoapp }; 

	private int[] cameraMenuId = { R.id.saveconfig, LEAVE };
	private int[] cameraMenuStringId = { R.string.saveconfig, R.string.returntoapp }; 

	private int[] liveMenuId = { R.id.takephoto, R.id.reposition, R.id.stop, R.id.start, R.id.fullscreen, R.id.videorecorder, LEAVE };
	private int[] liveMenuStringId = { R.string.takephoto, R.string.reposition, R.string.stop, R.string.start, R.string.fullscreen, R.string.videorecorder, R.string.returntoapp }; 

	private int[] mainMenuId = { R.id.takephoto, R.id.reposition, R.id.fullscreen, R.id.panorama, R.id.loadconfig, R.id.saveconfig, R.id.settings, R.id.about, LEAVE };
	private int[] mainMenuStringId = { R.string.takephoto, R.string.reposition, R.string.fullscreen, R.string.panorama, R.string.loadconfig, R.string.saveconfig, R.string.settings, R.string.about, R.string.returntoapp }; 

	private int[] onVifMenuId = { R.id.saveconfig, LEAVE };
	private int[] onVifMenuStringId = { R.string.saveconfig, R.string.returntoapp }; 

	private int[] panoramaMenuId = { R.id.refresh, R.id.back, R.id.next, LEAVE };
	private int[] panoramaMenuStringId = { R.string.refresh, R.string.back, R.string.next, R.string.returntoapp }; 

	private int[] photoMenuId = { R.id.gotovideo, R.id.takephoto, R.id.reposition, R.id.refresh, R.id.fullscreen, R.id.back, R.id.next, R.id.videorecorder, LEAVE };
	private int[] photoMenuStringId = { R.string.gotovideo, R.string.takephoto, R.string.reposition, R.string.refresh, R.string.fullscreen, R.string.back, R.string.next, R.string.videorecorder, R.string.returntoapp }; 

	private int[] rtspMenuId = { R.id.takephoto, R.id.reposition, R.id.stop, R.id.start, R.id.fullscreen, R.id.videorecorder, LEAVE };
	private int[] rtspMenuStringId = { R.string.takephoto, R.string.reposition, R.string.stop, R.string.start, R.string.fullscreen, R.string.videorecorder, R.string.returntoapp }; 

	private int[] settingsMenuId = { R.id.saveconfig, LEAVE };
	private int[] settingsMenuStringId = { R.string.saveconfig, R.string.returntoapp }; 

	private int[] videoMenuId = { R.id.takephoto, R.id.reposition, R.id.stop, R.id.start, R.id.fullscreen, R.id.videorecorder, LEAVE };
	private int[] videoMenuStringId = { R.string.takephoto, R.string.reposition, R.string.stop, R.string.start, R.string.fullscreen, R.string.videorecorder, R.string.returntoapp }; 

	
	/**
	 * Chooses the menu pair with an instanceof chain in which the first matching check wins, so a
	 * subclass of a listed activity gets the menu of the first type it matches in this order. A
	 * host matching no check leaves both fields unchanged, which on a new fragment means null.
	 * onCreateDialog then falls back to a single leave entry.
	 */
	public void setMenu(Activity activity) {
		Logger.debug(TAG, "setMenu");
		             if(activity instanceof AboutActivity) {
			           ids = aboutMenuId;
			     stringIds = aboutMenuStringId;
		} else if(activity instanceof CameraControlSettingsActivity) {
			           ids = controlMenuId;
				 stringIds = controlMenuStringId;
		} else if(activity instanceof CameraModelSettingsActivity) {
			           ids = modelMenuId;
				 stringIds = modelMenuStringId;
		} else if(activity instanceof CameraSettingsActivity) {
			           ids = cameraMenuId;
				 stringIds = cameraMenuStringId;
		} else if(activity instanceof LiveActivity) {
			           ids = liveMenuId;
				 stringIds = liveMenuStringId;
		} else if(activity instanceof MjpegActivity) {
			           ids = mainMenuId;
				 stringIds = mainMenuStringId;
		} else if(activity instanceof OnVifActivity) {
			Logger.debug(TAG, "setMenu OnVifActivity");
			           ids = onVifMenuId;
				 stringIds = onVifMenuStringId;
		} else if(activity instanceof PanoramaActivity) {
			           ids = panoramaMenuId;
				 stringIds = panoramaMenuStringId;
		} else if(activity instanceof PhotoActivity) {
			           ids = photoMenuId;
				 stringIds = photoMenuStringId;
		} else if(activity instanceof RTSPActivity) {
			           ids = rtspMenuId;
				 stringIds = rtspMenuStringId;
		} else if(activity instanceof SettingsActivity) {
			           ids = settingsMenuId;
				 stringIds = settingsMenuStringId;
		} else if(activity instanceof VideoActivity) {
			           ids = videoMenuId;
				 stringIds = videoMenuStringId;
		}
	}
	
	// Use this instance of the interface to deliver action events
	private PopupDialogListener popupDialogListener;

	// The activity that creates an instance of this dialog fragment must
	// implement this interface in order to receive event callbacks.
	// Each method passes the DialogFragment in case the host needs to query it.
	public interface PopupDialogListener {
		public void onPopupDialogSelection(DialogFragment dialog, int id);
	}
	
	// Override the Fragment.onAttach() method to instantiate the PopupDialogListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the PopupDialogListener so we can send events to the host
			popupDialogListener = (PopupDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, log it and keep no listener
			Logger.error(TAG, "Activity must implement PopupDialogListener", e);
			popupDialogListener = null;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// DialogFragment creates the dialog before this runs, so getDialog() is available here;
		// the list content comes from the AlertDialog built in onCreateDialog.
		final View view = super.onCreateView(inflater, container, savedInstanceState);

		Logger.debug(TAG, "onCreateView");
		// Pins the dialog window to the top-left corner and stretches it to full width; x and y
		// are offsets from the gravity edges, so 0 puts it flush in the corner.
		getDialog().getWindow().setGravity(Gravity.TOP|Gravity.LEFT);
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;

		params.x = 0;
		params.y = 0;
		// The edited attributes take effect only once they are written back to the window.
		getDialog().getWindow().setAttributes(params);

		return view;
	}
	
	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
		Logger.debug(TAG, "show");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		Logger.debug(TAG, "onCreateDialog");


		// With no menu chosen, shows only a return-to-app entry, so the dialog still opens and can
		// be left.
		if((ids == null)||(stringIds == null)) {
			ids = new int[1];
			ids[0] = LEAVE;
			stringIds = new int[1];
			stringIds[0] = R.string.returntoapp;
			Logger.error(TAG, "onCreateDialog ids are null");
		}
		// Unequal lengths would pair labels with the wrong actions. For example, 3 ids with 2
		// labels would leave the third action with no label, so the same single leave entry is
		// used instead.
		if(ids.length != stringIds.length) {
			ids = new int[1];
			ids[0] = LEAVE;
			stringIds = new int[1];
			stringIds[0] = R.string.returntoapp;
			Logger.error(TAG, "onCreateDialog lengths differ");
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Labels are resolved in array order, so a list position is also the index into ids.
		String [] strings = new String [stringIds.length];
		for(int ii=0; ii<stringIds.length; ii++) {
			strings[ii] = StringsUtils.getString(getActivity(), stringIds[ii]);
		}
		
		builder.setIcon(R.drawable.ic_chonchon)
			   .setTitle(R.string.app_name)
			   .setItems(strings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int position) {
						// The 'position' argument contains the index position of the selected item
						if((position >= 0)&&(position < ids.length)) {
							// Without a listener (host not implementing the interface), the tap is
							// logged and nothing is reported.
							if (popupDialogListener != null) {
								int selectedId = ids[position];
								// These two ids make a host such as RTSPActivity open a new popup,
								// so choosing them from inside the popup is reported as LEAVE
								// instead.
								if((selectedId == R.id.chonchon)||(selectedId == R.id.app_name)) {
									selectedId = LEAVE;
								}
								// Example: hosted by MjpegActivity, tapping the fourth entry
								// (position 3) sends R.id.panorama, and the last entry (position
								// 8) sends LEAVE.
								popupDialogListener.onPopupDialogSelection(PopupDialogFragment.this, selectedId);
							} else {
								Logger.error(TAG, "popupDialogListener is null");
							}
						} else {
							Logger.error(TAG, "Selection is outside of Array : "+position);
						}
					}
				});
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
