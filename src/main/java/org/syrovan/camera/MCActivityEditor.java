/*
 * Base for About and the camera, model and control editors. A subclass calls setEditorView from
 * onCreate to set its layout, build the action bar (custom or standard, per settings) and choose
 * its menu; a menu id of 0 turns off both the options menu and saving. Menu items, clicks and
 * popup selections all end in onClickId. There, the menu and title ids open the popup, and the
 * save ids call the subclass's updateFields and then write the whole configuration. Subclasses
 * extend onClickId for their own buttons and fall back to this one.
 */
package org.syrovan.camera;

import android.app.DialogFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridLayout;

import org.syrovan.config.Config;
import org.syrovan.config.MCStorage;
import org.syrovan.utils.Logger;

// What About and the camera, model and control editors share: action bar, popup menu and the editors' save
public abstract class MCActivityEditor extends MCActivityBase {
    private static final String TAG = MCActivityEditor.class.getSimpleName();
    // The editors' settings menu (Save); 0 for About, which has no menu and no save
    private int menuId = 0;

    protected void setEditorView(int layoutId, int actionBarLayoutId, int menuLayoutId) {
        // Stored before anything else, since onCreateOptionsMenu and the save branch both read it.
        menuId = menuLayoutId;
        setContentView(layoutId);
        // A default bar is built first and is replaced when the custom menu is on.
        actionBar = new MCActionBar(this);
        if (Config.getInstanceUseCustomMenu() == true) {
            actionBar = new MCActionBar(this,this,actionBarLayoutId);
        } else {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_reorder_white_36dp);
            actionBar.setTitle(R.string.app_name);
            actionBar.setIcon(R.drawable.ic_chonchon);
        }
        // Adjust the actionbar buttons.
        final GridLayout rootGridLayout = (GridLayout)findViewById(R.id.rootgridlayout);
        ViewTreeObserver observer = rootGridLayout.getViewTreeObserver();
        if (observer.isAlive()) {
          // The button sizes depend on the laid-out grid, so the adjustment waits for a layout
          // pass.
          observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
              // Removed at once so the adjustment runs a single time, not on every later layout.
              rootGridLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
              actionBar.adjustButtons(MCActivityEditor.this);
            }
          });
        }
    }

    // An editor copies its fields into its item here
    protected void updateFields() {
    }

    // menu actionbar.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A menu is inflated only for an editor with a save menu and a standard menu bar;
        // returning true still lets the menu be shown.
        if (menuId != 0 && actionBar.getStandardMenu() == true) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(menuId, menu);
        }
        return true;
    }

    public boolean onClickId(int id) {
        switch (id) {
            case R.id.app_name:
            case R.id.chonchon:
            case R.id.mainmenu: {
              Logger.debug(TAG, "Menu Popup");
              PopupDialogFragment popup = new PopupDialogFragment();
              popup.setMenu(this);
              popup.show(getFragmentManager(), "PopupDialogFragment");
              return true;
            }
            case R.id.save:
            case R.id.saveconfig: {
              // About has nothing to save, so its save ids break out and the method returns false.
              if (menuId == 0) {
                break;
              }
              // Store the edited item and the configuration.
              updateFields();
              Config.setInstanceState("UNKNOWN");
              MCStorage storage = new MCStorage();
              storage.serializeConfigurationA(this);
              return true;
            }
            default:
            break;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow of the standard bar opens the same popup as the menu buttons.
        if (item.getItemId() == android.R.id.home) {
          return onClickId(R.id.mainmenu);
        }
        return onClickId(item.getItemId());
    }

    @Override
    public void onClick(View v) {
        Logger.debug(TAG, "onClick");
        onClickId(v.getId());
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves every touch to the view's own handling.
        return false;
    }

    @Override
    public void onPopupDialogSelection(DialogFragment dialog, int id) {
      Logger.debug(TAG, "onPopupDialogSelection : " + id);
      // LEAVE is not forwarded; every other selected id is handled as a click.
      if (id != PopupDialogFragment.LEAVE) {
        onClickId(id);
      }
    }
}
