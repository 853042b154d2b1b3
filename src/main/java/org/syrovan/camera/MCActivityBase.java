/*
 * Abstract base for the app's activities. It declares the click, spinner-selection, touch and
 * popup-dialog listener roles, leaves their handlers to subclasses, and holds the root grid, its
 * size and the action-bar wrapper as shared protected state.
 */
package org.syrovan.camera;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridLayout;

import org.syrovan.config.MCStorage;
import org.syrovan.utils.Logger;

public abstract class MCActivityBase extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnTouchListener, PopupDialogFragment.PopupDialogListener {
	final private static String LOG_TAG = MCActivityBase.class.getSimpleName();

	protected GridLayout rootGridLayout;
	protected int rootGridWidth;
	protected int rootGridHeight;
    protected MCActionBar actionBar;
	
	public MCActivityBase() {
		super();
		rootGridLayout = null;
		rootGridWidth = 0;
		rootGridHeight = 0;
		actionBar = null;
	}
	
	@Override
	public void onResume(){
		Logger.debug(LOG_TAG, "onResume()");  
		// The platform onResume runs first. Then a new MCStorage calls
		// deSerializeConfigurationOnce with this activity on every resume.
		super.onResume();
		MCStorage mcStorage = new MCStorage();
		mcStorage.deSerializeConfigurationOnce(this);
	}
}
