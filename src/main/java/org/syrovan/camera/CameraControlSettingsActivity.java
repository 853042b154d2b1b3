package org.syrovan.camera;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridLayout;
import android.widget.TextView;

import org.syrovan.config.CameraControl;
import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraControlMove;
import org.syrovan.config.CameraControlURL;
import org.syrovan.config.Config;
import org.syrovan.config.MCStorage;
import org.syrovan.utils.Logger;

// Edits the control at Config.getInstanceControlSettingsIndex()
public class CameraControlSettingsActivity extends MCActivityBase {
    private static final String TAG = CameraControlSettingsActivity.class.getSimpleName();
    private CameraControl control;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_control_settings);
        actionBar = new MCActionBar(this);
        if (Config.getInstanceUseCustomMenu() == true) {
            actionBar = new MCActionBar(this,this,R.layout.action_bar_settings);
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
          observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
              rootGridLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
              actionBar.adjustButtons(CameraControlSettingsActivity.this);
            }
          });
        }

        control = CameraControlList.getInstanceControlByNum(Config.getInstanceControlSettingsIndex());
        if (control == null) {
            Logger.error(TAG, "No control at " + Config.getInstanceControlSettingsIndex());
            finish();
            return;
        }
        ((TextView)findViewById(R.id.nameedit)).setText(control.getName());
        ((TextView)findViewById(R.id.descriptionedit)).setText(control.getDescription());
        // A control may lack reboot, reset, the moves or some of them
        CameraControlMove move = control.getCameraMove();
        if (move == null) {
            move = new CameraControlMove();
        }
        showUrl(R.id.rebootstartedit, R.id.rebootstopedit, control.getCameraReboot());
        showUrl(R.id.resetstartedit, R.id.resetstopedit, control.getCameraReset());
        showUrl(R.id.homestartedit, R.id.homestopedit, move.getCameraHome());
        showUrl(R.id.upstartedit, R.id.upstopedit, move.getCameraUp());
        showUrl(R.id.downstartedit, R.id.downstopedit, move.getCameraDown());
        showUrl(R.id.leftstartedit, R.id.leftstopedit, move.getCameraLeft());
        showUrl(R.id.rightstartedit, R.id.rightstopedit, move.getCameraRight());
        showUrl(R.id.zoominstartedit, R.id.zoominstopedit, move.getCameraZoomIn());
        showUrl(R.id.zoomoutstartedit, R.id.zoomoutstopedit, move.getCameraZoomOut());
        showUrl(R.id.focusfarstartedit, R.id.focusfarstopedit, move.getCameraFocusFar());
        showUrl(R.id.focusnearstartedit, R.id.focusnearstopedit, move.getCameraFocusNear());
    }

    private void showUrl(int startId, int stopId, CameraControlURL url) {
        if (url != null) {
            ((TextView)findViewById(startId)).setText(url.getStartUrl());
            ((TextView)findViewById(stopId)).setText(url.getStopUrl());
        }
    }

    private CameraControlURL getUrl(int startId, int stopId) {
        return new CameraControlURL(((TextView)findViewById(startId)).getText().toString(),
            ((TextView)findViewById(stopId)).getText().toString());
    }

    // New URL objects: a copied control shares them with its original
    private void updateFields() {
        control.setName(((TextView)findViewById(R.id.nameedit)).getText().toString());
        control.setDescription(((TextView)findViewById(R.id.descriptionedit)).getText().toString());
        CameraControlMove move = new CameraControlMove();
        control.setCameraReboot(getUrl(R.id.rebootstartedit, R.id.rebootstopedit));
        control.setCameraReset(getUrl(R.id.resetstartedit, R.id.resetstopedit));
        move.setCameraHome(getUrl(R.id.homestartedit, R.id.homestopedit));
        move.setCameraUp(getUrl(R.id.upstartedit, R.id.upstopedit));
        move.setCameraDown(getUrl(R.id.downstartedit, R.id.downstopedit));
        move.setCameraLeft(getUrl(R.id.leftstartedit, R.id.leftstopedit));
        move.setCameraRight(getUrl(R.id.rightstartedit, R.id.rightstopedit));
        move.setCameraZoomIn(getUrl(R.id.zoominstartedit, R.id.zoominstopedit));
        move.setCameraZoomOut(getUrl(R.id.zoomoutstartedit, R.id.zoomoutstopedit));
        move.setCameraFocusFar(getUrl(R.id.focusfarstartedit, R.id.focusfarstopedit));
        move.setCameraFocusNear(getUrl(R.id.focusnearstartedit, R.id.focusnearstopedit));
        control.setCameraMove(move);
    }

    // menu actionbar.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (actionBar.getStandardMenu() == true) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.layout.settings_menu, menu);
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
              // Store the control and the configuration.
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
        if (item.getItemId() == android.R.id.home) {
          Logger.debug(TAG, "Menu Popup");
          PopupDialogFragment popup = new PopupDialogFragment();
          popup.setMenu(this);
          popup.show(getFragmentManager(), "PopupDialogFragment");
          return true;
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
        return false;
    }

    @Override
    public void onPopupDialogSelection(DialogFragment dialog, int id) {
      Logger.debug(TAG, "onPopupDialogSelection : " + id);
      if (id != PopupDialogFragment.LEAVE) {
        onClickId(id);
      }
    }
}
