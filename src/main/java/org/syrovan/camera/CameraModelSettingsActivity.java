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
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.TextView;

import org.syrovan.config.CameraModel;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.CameraURL;
import org.syrovan.config.Config;
import org.syrovan.config.MCStorage;
import org.syrovan.utils.Logger;

// Edits the model at Config.getInstanceModelSettingsIndex()
public class CameraModelSettingsActivity extends MCActivityBase {
    private static final String TAG = CameraModelSettingsActivity.class.getSimpleName();
    private CameraModel model;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_model_settings);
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
              actionBar.adjustButtons(CameraModelSettingsActivity.this);
            }
          });
        }

        model = CameraModelList.getInstanceModelByNum(Config.getInstanceModelSettingsIndex());
        if (model == null) {
            Logger.error(TAG, "No model at " + Config.getInstanceModelSettingsIndex());
            finish();
            return;
        }
        CameraURL photo = model.getCameraPhotoUrls();
        CameraURL video = model.getCameraVideoUrls();
        ((TextView)findViewById(R.id.nameedit)).setText(model.getName());
        ((TextView)findViewById(R.id.descriptionedit)).setText(model.getDescription());
        ((TextView)findViewById(R.id.photoiniturledit)).setText(photo.getInitUrl());
        ((TextView)findViewById(R.id.photourledit)).setText(photo.getUrl());
        ((TextView)findViewById(R.id.photowidthedit)).setText(String.valueOf(photo.getWidth()));
        ((TextView)findViewById(R.id.photoheightedit)).setText(String.valueOf(photo.getHeight()));
        ((TextView)findViewById(R.id.videoiniturledit)).setText(video.getInitUrl());
        ((TextView)findViewById(R.id.videourledit)).setText(video.getUrl());
        ((TextView)findViewById(R.id.videowidthedit)).setText(String.valueOf(video.getWidth()));
        ((TextView)findViewById(R.id.videoheightedit)).setText(String.valueOf(video.getHeight()));
        ((CheckBox)findViewById(R.id.enableaudio)).setChecked(model.getEnableAudio());
    }

    // A size that does not parse keeps its old value
    private Integer getSize(int id, Integer value) {
        String sTmp = ((TextView)findViewById(id)).getText().toString();
        try {
            return Integer.valueOf(Integer.parseInt(sTmp));
        } catch(Exception e) {
            Logger.debug(TAG, "getSize : " + e);
        }
        return value;
    }

    // New CameraURL objects: a copied model shares them with its original
    private void updateFields() {
        CameraURL photo = model.getCameraPhotoUrls();
        CameraURL video = model.getCameraVideoUrls();
        model.setName(((TextView)findViewById(R.id.nameedit)).getText().toString());
        model.setDescription(((TextView)findViewById(R.id.descriptionedit)).getText().toString());
        model.setCameraPhotoUrls(new CameraURL(((TextView)findViewById(R.id.photoiniturledit)).getText().toString(),
            ((TextView)findViewById(R.id.photourledit)).getText().toString(),
            getSize(R.id.photowidthedit, photo.getWidth()), getSize(R.id.photoheightedit, photo.getHeight())));
        model.setCameraVideoUrls(new CameraURL(((TextView)findViewById(R.id.videoiniturledit)).getText().toString(),
            ((TextView)findViewById(R.id.videourledit)).getText().toString(),
            getSize(R.id.videowidthedit, video.getWidth()), getSize(R.id.videoheightedit, video.getHeight())));
        model.setEnableAudio(((CheckBox)findViewById(R.id.enableaudio)).isChecked());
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
              // Store the model and the configuration.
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
