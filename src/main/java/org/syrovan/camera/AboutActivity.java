package org.syrovan.camera;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraList;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.Config;
import org.syrovan.config.MCStorage;
import org.syrovan.live.ILiveUtils;
import org.syrovan.live.LiveUtilsBase;
import org.syrovan.utils.Logger;

// The app's name and the version of the native library
public class AboutActivity extends MCActivityBase {
    private static final String TAG = AboutActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        actionBar = new MCActionBar(this);
        if (Config.getInstanceUseCustomMenu() == true) {
            actionBar = new MCActionBar(this,this,R.layout.action_bar_about);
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
              actionBar.adjustButtons(AboutActivity.this);
            }
          });
        }

        ILiveUtils liveUtils = new LiveUtilsBase();
        TextView version = (TextView)findViewById(R.id.version);
        version.setText(liveUtils.getVersion());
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
            case R.id.loadconfig: {
              // As the main screen does it: empty the lists then read them back.
              Logger.info(TAG, "Reset Camera, Model and Control Settings");
              CameraModelList.getInstance().setCameraModelList(new ArrayList<>());
              CameraList.getInstance().setCameraList(new ArrayList<>());
              CameraControlList.getInstance().setCameraControlList(new ArrayList<>());
              MCStorage storage = new MCStorage();
              storage.deSerializeConfigurationA(this);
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
