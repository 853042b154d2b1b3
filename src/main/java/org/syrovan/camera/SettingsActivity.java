/*
 * Presents the global settings screen: spinners for the camera, model, control and H.264 codec
 * lists, plus a block of option fields, with buttons to add, copy, edit, reorder, sort and delete
 * list entries. In onCreate, values flow from Config into the widgets through showOtherFields,
 * updateH264Codec and the three spinner refreshes. The text fields and check boxes reach Config
 * again only when a save id arrives at onClickId, which runs updateOtherFields before MCStorage
 * serializes; the codec choice is written to Config as soon as it is picked. Editing an entry
 * stores its spinner index in Config and starts a sub-activity with a request code, and
 * onActivityResult uses that code to rebuild the matching spinners. Layout buttons, menu items and
 * popup choices all end in onClick or onClickId.
 */
package org.syrovan.camera;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.syrovan.config.Camera;
import org.syrovan.config.CameraControl;
import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraControlMove;
import org.syrovan.config.CameraControlURL;
import org.syrovan.config.CameraList;
import org.syrovan.config.CameraModel;
import org.syrovan.config.CameraURL;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.Config;
import org.syrovan.config.MCStorage;
import org.syrovan.utils.CodecUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.ToastUtils;

/**
 * Registers itself as the item-selected listener of its spinners and receives button clicks,
 * touches, menu items and popup choices through the overridden callbacks below. The list spinners
 * always show their lists in list order, so a spinner position is used directly as an index into
 * CameraList, CameraModelList or CameraControlList.
 */
public class SettingsActivity extends MCActivityBase {
    private static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Codec names for the H.264 MIME type "video/avc". Spinner position p of the codec spinner
     * shows entry p-1, because position 0 is an extra empty choice. The list is filled in onCreate
     * and refilled by updateH264Codec, and findCodecIndex and onItemSelected read it.
     */
    private List<String> h264CodecList;

    
    // menu actionbar.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The settings_menu resource is inflated only when the action bar reports the standard
        // menu. With a custom bar the menu stays empty, yet true is returned in both cases.
        if (actionBar.getStandardMenu() == true) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.layout.settings_menu, menu);
        }
        return true;
    }
    
    /**
     * Shared dispatcher for ids from menu items, from unmatched views in onClick and from popup
     * selections. It returns true when the id was handled and false otherwise, which
     * onOptionsItemSelected passes back to the framework as the item's result.
     */
    public boolean onClickId(int id) {
        switch (id) {
            case R.id.app_name:
            case R.id.chonchon:
            case R.id.mainmenu: {
              Logger.debug(TAG, "Menu Popup");
              // Any of the three title and menu ids opens the same popup. setMenu hands it this
              // activity, whose onPopupDialogSelection later receives the chosen id.
              PopupDialogFragment popup = new PopupDialogFragment();
              popup.setMenu(this);
              popup.show(getFragmentManager(), "PopupDialogFragment");
              return true;
            }
            case R.id.save:
            case R.id.saveconfig: {
              // Store the configuration.
              updateOtherFields();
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
        // Handle action mainmenu home item
        if (item.getItemId() == android.R.id.home) {
          // The home/up arrow of the standard action bar opens the same popup as the menu buttons
          // of the custom bar.
          Logger.debug(TAG, "Menu Popup");
          PopupDialogFragment popup = new PopupDialogFragment();
          popup.setMenu(this);
          popup.show(getFragmentManager(), "PopupDialogFragment");
          return true;
        }
        // Every other item is routed by its id, so a menu entry does something here only if its id
        // matches a case in onClickId.
        return onClickId(item.getItemId());
    }
    
    /**
     * Copies Config values into the option widgets and is the reverse of updateOtherFields. The
     * two methods must cover the same widgets: a field filled here but not read there would show a
     * value that is never saved.
     */
    private void showOtherFields() {
        TextView tEdit = (TextView)findViewById(R.id.rtsptimeoutedit);
        tEdit.setText(Config.getInstanceRtspNothingMaxSeconds().toString());
        tEdit = (TextView)findViewById(R.id.rtspbufsizeedit);
        tEdit.setText(Config.getInstanceRtspBufferSize().toString());
        tEdit = (TextView)findViewById(R.id.textsizeedit);
        // Text sizes are shown with one decimal in the default locale, so 12.5 may appear as
        // "12,5". updateOtherFields accepts both separators.
        tEdit.setText(String.format("%.1f", Config.getInstanceTextSize()));
        tEdit = (TextView)findViewById(R.id.textsmallsizeedit);
        tEdit.setText(String.format("%.1f", Config.getInstanceTextSmallSize()));
        CheckBox checkBox = (CheckBox)findViewById(R.id.usecustommenu);
        checkBox.setChecked(Config.getInstanceUseCustomMenu());
        checkBox = (CheckBox)findViewById(R.id.usehttpthread);
        checkBox.setChecked(Config.getInstanceUseHttpThread());
        checkBox = (CheckBox)findViewById(R.id.uselibcurl);
        checkBox.setChecked(Config.getInstanceUseLibCurl());
        checkBox = (CheckBox)findViewById(R.id.uselibav);
        checkBox.setChecked(Config.getInstanceUseLibAV());
        checkBox = (CheckBox)findViewById(R.id.storelog);
        checkBox.setChecked(Config.getInstanceStoreLog());
        checkBox = (CheckBox)findViewById(R.id.usefastqueue);
        checkBox.setChecked(Config.getInstanceUseFastQueue());
        checkBox = (CheckBox)findViewById(R.id.enablemovepicture);
        checkBox.setChecked(Config.getInstanceEnableMovePicture());
        tEdit = (TextView)findViewById(R.id.releaseurledit);
        tEdit.setText(Config.getInstanceBetaVersionUrl());
        tEdit = (TextView)findViewById(R.id.recordingframeedit);
        tEdit.setText(Config.getInstanceRecordingFrameRate().toString());
        tEdit = (TextView)findViewById(R.id.recordingbuffersedit);
        tEdit.setText(Config.getInstanceRecordingBuffers().toString());
        tEdit = (TextView)findViewById(R.id.sockettimeoutedit);
        tEdit.setText(Config.getInstanceSocketTimeOutMillis().toString());
        tEdit = (TextView)findViewById(R.id.connecttimeoutedit);
        tEdit.setText(Config.getInstanceConnectTimeOutMillis().toString());
        tEdit = (TextView)findViewById(R.id.connexiontimeoutedit);
        tEdit.setText(Config.getInstanceConnexionRequestTimeOutMillis().toString());
        tEdit = (TextView)findViewById(R.id.recordingwidthedit);
        tEdit.setText(Config.getInstanceRecordingWidth().toString());
        tEdit = (TextView)findViewById(R.id.debugleveledit);
        tEdit.setText(Config.getInstanceDebugLevel().toString());
        tEdit = (TextView)findViewById(R.id.traceleveledit);
        tEdit.setText(Config.getInstanceTraceLevel().toString());
    }

    /**
     * Reads every option widget back into Config. Each numeric field is parsed on its own. If
     * parsing fails (empty text, letters, a value beyond int range), the exception is logged, that
     * Config value keeps its previous setting and the remaining fields are still processed. No
     * range is applied: any value Integer.parseInt accepts, including zero and negatives, is
     * stored.
     */
    private void updateOtherFields() {
        int iTmp;
        String sTmp;

        TextView tEdit = (TextView)findViewById(R.id.rtsptimeoutedit);
        sTmp = tEdit.getText().toString();
        try {
            // Example: "30" stores 30. An empty field or "3 0" throws NumberFormatException and
            // leaves the old value in place.
            iTmp = Integer.parseInt(sTmp);
            Config.setInstanceRtspNothingMaxSeconds(Integer.valueOf(iTmp));
        } catch(Exception e) {
            Logger.debug(TAG, "updateOtherFields : " + e);
        }
        tEdit = (TextView)findViewById(R.id.rtspbufsizeedit);
        sTmp = tEdit.getText().toString();
        try {
            iTmp = Integer.parseInt(sTmp);
            Config.setInstanceRtspBufferSize(Integer.valueOf(iTmp));
        } catch(Exception e) {
            Logger.debug(TAG, "updateOtherFields : " + e);
        }
        tEdit = (TextView)findViewById(R.id.textsizeedit);
        sTmp = tEdit.getText().toString();
        try {
            // Commas are turned into dots before parsing, so "12,5" (as the default locale may
            // display it) and "12.5" both give 12.5f.
            Config.setInstanceTextSize(Float.parseFloat(sTmp.replace(',', '.')));
        } catch(Exception e) {
            Logger.debug(TAG, "updateOtherFields : " + e);
        }
        tEdit = (TextView)findViewById(R.id.textsmallsizeedit);
        sTmp = tEdit.getText().toString();
        try {
            Config.setInstanceTextSmallSize(Float.parseFloat(sTmp.replace(',', '.')));
        } catch(Exception e) {
            Logger.debug(TAG, "updateOtherFields : " + e);
        }
        // Each check box maps to one boolean setting: checked stores true, unchecked stores false.
        CheckBox checkBox = (CheckBox)findViewById(R.id.usecustommenu);
        if (checkBox.isChecked() == true)
            Config.setInstanceUseCustomMenu(true);
        else 
            Config.setInstanceUseCustomMenu(false);
        checkBox = (CheckBox)findViewById(R.id.usehttpthread);
        if (checkBox.isChecked() == true)
            Config.setInstanceUseHttpThread(true);
        else 
            Config.setInstanceUseHttpThread(false);
        checkBox = (CheckBox)findViewById(R.id.uselibcurl);
        if (checkBox.isChecked() == true)
            Config.setInstanceUseLibCurl(true);
        else 
            Config.setInstanceUseLibCurl(false);
        checkBox = (CheckBox)findViewById(R.id.uselibav);
        if (checkBox.isChecked() == true)
            Config.setInstanceUseLibAV(true);
        else 
            Config.setInstanceUseLibAV(false);
        checkBox = (CheckBox)findViewById(R.id.storelog);
        if (checkBox.isChecked() == true)
            Config.setInstanceStoreLog(true);
        else 
            Config.setInstanceStoreLog(false);
        checkBox = (CheckBox)findViewById(R.id.usefastqueue);
        if (checkBox.isChecked() == true)
            Config.setInstanceUseFastQueue(true);
        else 
            Config.setInstanceUseFastQueue(false);
        checkBox = (CheckBox)findViewById(R.id.enablemovepicture);
        if (checkBox.isChecked() == true)
            Config.setInstanceEnableMovePicture(true);
        else 
        Config.setInstanceEnableMovePicture(false);
        tEdit = (TextView)findViewById(R.id.releaseurledit);
        sTmp = tEdit.getText().toString();
        // The release URL is stored exactly as typed, empty text included, with no parsing and no
        // exception path.
        Config.setInstanceBetaVersionUrl(sTmp);
        tEdit = (TextView)findViewById(R.id.recordingframeedit);
        sTmp = tEdit.getText().toString();
        try {
            // Integer.parseInt accepts a leading sign, so "+25" stores 25 and "-5" stores -5.
            iTmp = Integer.parseInt(sTmp);
            Config.setInstanceRecordingFrameRate(Integer.valueOf(iTmp));
        } catch(Exception e) {
            Logger.debug(TAG, "updateOtherFields : " + e);
        }
        tEdit = (TextView)findViewById(R.id.recordingbuffersedit);
        sTmp = tEdit.getText().toString();
        try {
            iTmp = Integer.parseInt(sTmp);
            Config.setInstanceRecordingBuffers(Integer.valueOf(iTmp));
        } catch(Exception e) {
            Logger.debug(TAG, "updateOtherFields : " + e);
        }
        tEdit = (TextView)findViewById(R.id.sockettimeoutedit);
        sTmp = tEdit.getText().toString();
        try {
            iTmp = Integer.parseInt(sTmp);
            Config.setInstanceSocketTimeOutMillis(Integer.valueOf(iTmp));
        } catch(Exception e) {
            Logger.debug(TAG, "updateOtherFields : " + e);
        }
        tEdit = (TextView)findViewById(R.id.connecttimeoutedit);
        sTmp = tEdit.getText().toString();
        try {
            iTmp = Integer.parseInt(sTmp);
            Config.setInstanceConnectTimeOutMillis(Integer.valueOf(iTmp));
        } catch(Exception e) {
            Logger.debug(TAG, "updateOtherFields : " + e);
        }
        tEdit = (TextView)findViewById(R.id.connexiontimeoutedit);
        sTmp = tEdit.getText().toString();
        try {
            iTmp = Integer.parseInt(sTmp);
            Config.setInstanceConnexionRequestTimeOutMillis(Integer.valueOf(iTmp));
        } catch(Exception e) {
            Logger.debug(TAG, "updateOtherFields : " + e);
        }
        tEdit = (TextView)findViewById(R.id.recordingwidthedit);
        sTmp = tEdit.getText().toString();
        try {
            iTmp = Integer.parseInt(sTmp);
            Config.setInstanceRecordingWidth(Integer.valueOf(iTmp));
        } catch(Exception e) {
            Logger.debug(TAG, "updateOtherFields : " + e);
        }
        tEdit = (TextView)findViewById(R.id.debugleveledit);
        sTmp = tEdit.getText().toString();
        try {
            iTmp = Integer.parseInt(sTmp);
            Config.setInstanceDebugLevel(Integer.valueOf(iTmp));
        } catch(Exception e) {
            Logger.debug(TAG, "updateOtherFields : " + e);
        }
        tEdit = (TextView)findViewById(R.id.traceleveledit);
        sTmp = tEdit.getText().toString();
        try {
            iTmp = Integer.parseInt(sTmp);
            Config.setInstanceTraceLevel(Integer.valueOf(iTmp));
        } catch(Exception e) {
            Logger.debug(TAG, "updateOtherFields : " + e);
        }
    }

    // Spinner position of the codec (entry 0 is the empty choice), 0 if not found.
    private int findCodecIndex(String codecName) {
        // Worked example: with h264CodecList [A, B], name B matches at i=1, i is raised to 2 and
        // returned, which is the spinner row showing B. A null or unknown name matches no entry,
        // so the result is 0, the empty row.
        int i;
        for (i=0; i<h264CodecList.size(); i++) {
            if (h264CodecList.get(i).equals(codecName) == true) {
                // The increment shifts the list index to the spinner position, past the empty
                // entry at 0.
                i++;
                return i;
            }
        }
        return 0; 
    }

    private void updateH264Codec() {
        // The list is fetched again here and replaces the one from onCreate. The adapter array and
        // the list therefore come from the same result, which keeps spinner position minus one
        // equal to the list index.
        h264CodecList = CodecUtils.findSuitableCodec("video/avc", false);
        // One extra slot: position 0 holds the empty string, meaning no codec chosen, and list
        // entry i is copied to position i+1. Example: with two codecs the array has three rows.
        String[] h264CodecArray = new String[h264CodecList.size()+1];
        h264CodecArray[0] = "";
        for (int i=0; i<h264CodecList.size(); i++) {
            h264CodecArray[i+1] = h264CodecList.get(i);
        }
        Spinner spinnerH264Codec = (Spinner) findViewById(R.id.h264codec);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_item, h264CodecArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerH264Codec.setAdapter(adapter);
        int pos = findCodecIndex(Config.getInstanceH264CodecName());
        // findCodecIndex returns a value from 0 to size, which always fits the size+1 rows of the
        // adapter. The bounds test guards setSelection against any other value.
        if ((pos >= 0) && (pos <spinnerH264Codec.getCount())) {
            spinnerH264Codec.setSelection(pos);
        }
    }

    /**
     * Rebuilds the model spinner from the current CameraModelList names, in list order. The add,
     * copy, edit and remove handlers depend on spinner position matching list index. The earlier
     * selection is restored only if that position still exists. Example: with four models and
     * position 3 selected, removing one leaves three rows, 3 is out of range, and the spinner
     * keeps the selection that the new adapter starts with.
     */
    public void updateModelSpinner() {
        List<CameraModel> cameraModelList = CameraModelList.getInstanceCameraModelList();
        String[] cameraModelArray = new String[cameraModelList.size()];
        for (int i=0; i<cameraModelList.size(); i++) {
            cameraModelArray[i] = cameraModelList.get(i).getName();
        }
        Spinner mSpinner = (Spinner)findViewById(R.id.models);
        // The position is read before setAdapter, because replacing the adapter resets the
        // spinner's selection.
        int pos = mSpinner.getSelectedItemPosition();
        mSpinner.setEnabled(false);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_item, cameraModelArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setEnabled(true);
        // pos is -1 (AdapterView.INVALID_POSITION) when nothing was selected, such as on the first
        // fill, and the test then skips restoring.
        if ( (pos >= 0) && (pos < mSpinner.getCount()) ) {
            mSpinner.setSelection(pos);
        }
    }

    /**
     * Uses the same rebuild-and-restore steps as updateModelSpinner, applied to CameraControlList
     * and the controls spinner. The spinner positions again match the list indices used by the
     * control handlers.
     */
    public void updateControlSpinner() {
        List<CameraControl> cameraControlList = CameraControlList.getInstanceCameraControlList();
        String[] cameraControlArray = new String[cameraControlList.size()];
        for (int i=0; i<cameraControlList.size(); i++) {
            cameraControlArray[i] = cameraControlList.get(i).getName();
        }
        Spinner mSpinner = (Spinner)findViewById(R.id.controls);
        int pos = mSpinner.getSelectedItemPosition();
        mSpinner.setEnabled(false);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_item, cameraControlArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setEnabled(true);
        if ( (pos >= 0) && (pos < mSpinner.getCount()) ) {
            mSpinner.setSelection(pos);
        }
    }

    /**
     * Uses the same pattern for CameraList and the cameras spinner. It is called after every
     * change to the camera list (add, remove, move, sort, demo entries, and returns from the
     * camera and ONVIF screens), so the rows show the list's current order.
     */
    public void updateCameraSpinner() {
        ArrayList <Camera> cameraList = CameraList.getInstanceCameraList();
        String[] cameraArray = new String[cameraList.size()];
        for (int i=0; i<cameraList.size(); i++) {
            Camera c = cameraList.get(i);
            cameraArray[i] = c.getName();
        }
        Spinner mSpinner = (Spinner)findViewById(R.id.cameras);
        int pos = mSpinner.getSelectedItemPosition();
        mSpinner.setEnabled(false);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
           android.R.layout.simple_spinner_item, cameraArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setEnabled(true);
        if ( (pos >= 0) && (pos < mSpinner.getCount()) ) {
            mSpinner.setSelection(pos);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Filled before any view exists. updateH264Codec below fetches the list again before it
        // builds the codec adapter.
        h264CodecList = CodecUtils.findSuitableCodec("video/avc", false);
        
        setContentView(R.layout.activity_settings);
        // A plain action bar is created first. With the custom menu option it is replaced by one
        // built on the action_bar_settings layout. Otherwise the plain bar is set up with
        // home-as-up, the reorder icon as up indicator, the app title and the logo icon.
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
        // Observe when the OnGlobalListener is available.
        ViewTreeObserver observer = rootGridLayout.getViewTreeObserver();
        // A listener can only be added to a live observer. If the observer is not alive,
        // adjustButtons is not called for this screen.
        if (observer.isAlive()) {
          observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
              Logger.debug(TAG, "onGlobalLayout");
              // Remove the OnGlobalListener to avoid any other
              // layout changes.
              ViewTreeObserver obs = rootGridLayout.getViewTreeObserver();
              obs.removeOnGlobalLayoutListener(this);
              // SettingsActivity.this is needed because a plain this here refers to the anonymous
              // listener.
              actionBar.adjustButtons(SettingsActivity.this);
            }
          });
        }
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // The item-selected listener is attached to the cameras, models and codec spinners before
        // they are filled. onItemSelected acts only on the codec spinner and merely logs the
        // others, and the controls spinner gets no listener.
        Spinner mSpinner = (Spinner)findViewById(R.id.cameras);
        mSpinner.setOnItemSelectedListener(this);
        mSpinner = (Spinner)findViewById(R.id.models);
        mSpinner.setOnItemSelectedListener(this);
        mSpinner = (Spinner)findViewById(R.id.h264codec);
        mSpinner.setOnItemSelectedListener(this);
        // Each refresh reads its own list. On this first fill there is no earlier selection to
        // restore, so each spinner keeps its adapter's starting selection.
        updateModelSpinner();
        updateControlSpinner();
        updateCameraSpinner();
        // Show H264 Codecs.
        updateH264Codec();
        // Show others fields.
        showOtherFields();
        return ;
    }

    /**
     * Request codes for startActivityForResult. They must stay distinct, because onActivityResult
     * chooses which spinners to rebuild by this value alone.
     */
    private static final int REQUEST_CAMERAS_SETTINGS = 12;
    private static final int REQUEST_CONTROLS_SETTINGS = 11;
    private static final int REQUEST_MODELS_SETTINGS = 10;
    private static final int REQUEST_ONVIF_SETTINGS = 15;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are not read. The matching spinner is rebuilt whatever result the
        // sub-activity returned, a cancel included.
        switch (requestCode) {
            case REQUEST_MODELS_SETTINGS:
                Logger.debug(TAG, "REQUEST_MODELS_SETTINGS result");
                updateModelSpinner();
                break;
            case REQUEST_CONTROLS_SETTINGS:
                Logger.debug(TAG, "REQUEST_CONTROLS_SETTINGS result");
                updateControlSpinner();
                break;
            case REQUEST_CAMERAS_SETTINGS:
                Logger.debug(TAG, "REQUEST_CAMERAS_SETTINGS result");
                updateCameraSpinner();
                break;
            case REQUEST_ONVIF_SETTINGS:
                Logger.debug(TAG, "REQUEST_ONVIF_SETTINGS result");
                updateCameraSpinner();
                updateModelSpinner();
                updateControlSpinner();
                break;
            // Unknown request codes rebuild nothing.
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves every touch unconsumed, so views still get their normal click and
        // scroll handling.
        return false;
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        Logger.debug(TAG, "onClick");
        Boolean flag;
        switch (v.getId()) {
            // Demo models are added before demo cameras. Removal below runs in the opposite order,
            // cameras first and then models. Both paths refresh only the model and camera
            // spinners.
            case R.id.adddemocamera: {
                CameraModelList.addDemoCameraModels();
                CameraList.addDemoCameras();
                updateModelSpinner();
                updateCameraSpinner();
                break;
            }
            case R.id.deldemocamera: {
                CameraList.removeDemoCameras();
                CameraModelList.removeDemoCameraModels();
                updateModelSpinner();
                updateCameraSpinner();
                break;
            }
            case R.id.onvif: {
                Logger.debug(TAG, "onvif");
                // Started with REQUEST_ONVIF_SETTINGS, so its return rebuilds all three list
                // spinners.
                Intent intent = new Intent(this, OnVifActivity.class);
                startActivityForResult(intent, REQUEST_ONVIF_SETTINGS);
                break;
            }
            case R.id.sortbyip: {
                Logger.debug(TAG, "sortbyip");
                // Both sorts reorder CameraList in place. The spinner is rebuilt afterwards so its
                // rows follow the new order, and the restored position now shows whichever camera
                // was moved into it.
                sortByIP();
                updateCameraSpinner();
                break;
            }
            case R.id.sortbyname: {
                Logger.debug(TAG, "sortbyname");
                sortByName();
                updateCameraSpinner();
                break;
            }
            case R.id.editcamera: {
                Logger.debug(TAG, "editcamera");
                Spinner mSpinner = (Spinner)findViewById(R.id.cameras);
                // For an ArrayAdapter the item id equals the position, so this is the index into
                // CameraList. With nothing selected it is AdapterView.INVALID_ROW_ID, which is -1.
                int position=(int) mSpinner.getSelectedItemId();
                // The index travels through Config rather than in the Intent, so it must be set
                // before the activity is started.
                Config.setInstanceCameraSettingsIndex(position);
                Intent intent = new Intent(this, CameraSettingsActivity.class);
                startActivityForResult(intent, REQUEST_CAMERAS_SETTINGS);
                break;
            }
            case R.id.removecamera: {
                Spinner mSpinner = (Spinner)findViewById(R.id.cameras);
                // Captured as final so that the dialog's click handler, which runs later, deletes
                // the row that was selected when the button was pressed.
                final int selected = (int)mSpinner.getSelectedItemId();
                // The dialog appears only for a selection inside the list. With an empty list or
                // no selection the button does nothing.
                if ((CameraList.getCount() > 0) && 
                    (selected >= 0) && (selected < CameraList.getInstanceCameraList().size())){
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.deletecamera)
                        .setMessage(R.string.really_deletecamera)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.debug(TAG, "AlertDialog :" + which);
                                Logger.debug(TAG, "removecamera");
                                Logger.debug(TAG, "removecamera :" + selected);
                                // The camera is looked up by index at confirm time and removed by
                                // name. The toast and the spinner refresh run even when the lookup
                                // returns null.
                                Camera cameraToBeDeleted = CameraList.getCameraByNum(selected);
                                if (cameraToBeDeleted != null) {
                                    CameraList.getInstanceRemoveCamera(cameraToBeDeleted.getName());
                                }
                                ToastUtils.showShort(SettingsActivity.this, R.string.cameradeleted);
                                updateCameraSpinner();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
                }
                break;
            }
            case R.id.addcamera: {
                Logger.debug(TAG, "addcamera");
                // The default name uses the count before adding: with three cameras the new one is
                // CAMERA_3. The other fields are placeholder connection values that the user edits
                // on the next screen.
                String name = "CAMERA_" + CameraList.getCount();
                String modelName = "";
                String controlName = "";
                String intranetIP = "localhost";
                Integer intranetHTTP = 80;
                String extranetDNS = "host.mydomain";
                Integer extranetHTTP = 8080;
                String login = "admin";
                String password = "password";
                flag = false;
                Camera newCamera = new Camera(name, modelName, controlName, 
                    intranetIP, intranetHTTP, extranetDNS, extranetHTTP, login, password, flag);
                // The camera is appended directly to the shared list, so it lands at index
                // count-1. That index is then selected and stored as the settings index before
                // CameraSettingsActivity opens.
                CameraList.getInstanceCameraList().add(newCamera);
                updateCameraSpinner();
                int lastIndex = CameraList.getCount()-1;
                Spinner mSpinner = (Spinner)findViewById(R.id.cameras);
                mSpinner.setSelection(lastIndex);
                Config.setInstanceCameraSettingsIndex(lastIndex);
                Intent intent = new Intent(this, CameraSettingsActivity.class);
                startActivityForResult(intent, REQUEST_CAMERAS_SETTINGS);
                break;
            }
            case R.id.upcamera: {
                Logger.debug(TAG, "upcamera");
                Spinner mSpinner = (Spinner)findViewById(R.id.cameras);
                int position=(int) mSpinner.getSelectedItemId();
                Logger.debug(TAG, "upcamera :" + position);
                // The test position > 0 excludes the top row and also -1 for no selection.
                // Example: position 2 swaps cameras 1 and 2, and then both the selection and the
                // Config index follow the moved camera to 1.
                if (position > 0) {
                    Camera previousCamera = CameraList.getInstanceCameraList().get(position-1);
                    Camera currentCamera = CameraList.getInstanceCameraList().get(position);
                    CameraList.getInstanceCameraList().set((position-1), currentCamera);
                    CameraList.getInstanceCameraList().set(position, previousCamera);
                    updateCameraSpinner();
                    // The selection is set after updateCameraSpinner. That method's restore alone
                    // would keep position 2 highlighted, which now shows a different camera.
                    mSpinner.setSelection(position-1);
                    Config.setInstanceCameraSettingsIndex(position-1);
                }
                break;
            }
            case R.id.downcamera: {
                Logger.debug(TAG, "downcamera");
                Spinner mSpinner = (Spinner)findViewById(R.id.cameras);
                int position=(int) mSpinner.getSelectedItemId();
                Logger.debug(TAG, "downcamera :" + position);
                // The upper bound keeps position+1 inside the list, so the last row does not move.
                // Example: with five cameras, position 1 swaps with 2 and the selection moves to
                // 2.
                if (position < (CameraList.getCount()-1) ) {
                    Camera selectedCamera = CameraList.getInstanceCameraList().get(position);
                    Camera nextCamera = CameraList.getInstanceCameraList().get(position+1);
                    CameraList.getInstanceCameraList().set(position, nextCamera);
                    CameraList.getInstanceCameraList().set((position+1), selectedCamera);
                    updateCameraSpinner();
                    mSpinner.setSelection(position+1);
                    Config.setInstanceCameraSettingsIndex(position+1);
                }
                break;
            }
            case R.id.removemodel: {
                Spinner mSpinner = (Spinner)findViewById(R.id.models);
                // Same index capture and bounds rule as for cameras, checked against
                // CameraModelList.
                final int selected = (int)mSpinner.getSelectedItemId();
                if ((CameraModelList.getCount() > 0) && 
                    (selected >= 0) && (selected < CameraModelList.getInstanceCameraModelList().size())) {
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.deletemodel)
                        .setMessage(R.string.really_deletemodel)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.debug(TAG, "AlertDialog :" + which);
                                Logger.debug(TAG, "removemodel");
                                // Check if is in use
                                CameraModel model2BeDeleted = CameraModelList.getInstanceCameraModelList().get(selected);
                                // A model that a camera still uses is kept, and only a "not
                                // deleted" toast is shown. Otherwise the model is removed by name.
                                // The spinner is rebuilt in both cases.
                                if (CameraList.isModelUsed(model2BeDeleted) == false) {
                                    Logger.debug(TAG, "removemodel :" + selected);
                                    CameraModelList.getInstanceRemoveModel(model2BeDeleted.getName());
                                    ToastUtils.showShort(SettingsActivity.this, R.string.modeldeleted);
                                } else {
                                    ToastUtils.showShort(SettingsActivity.this, R.string.modelnotdeleted);
                                }
                                updateModelSpinner();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
                }
                break;
            }
            case R.id.addmodel: {
                Logger.debug(TAG, "addmodel");
                // The name uses the count before adding: with two models the new one is MODEL_2.
                // The picture and video URL templates use {host}, {port}, {user} and {password}
                // placeholders, with a 1280x720 picture size and a 640x480 video size.
                String name = "MODEL_" + CameraModelList.getCount();
                String note = "";
                String picUrls = "http://{host}:{port}/snapshot.cgi?loginuse={user}&loginpas={password}";
                Integer picWidth = 1280;
                Integer picHeight = 720;
                String vidUrls = "http://{host}:{port}/videostream.cgi?loginuse={user}&loginpas={password}";
                Integer vidWidth = 640;
                Integer vidHeight = 480;
                flag = false;
                CameraModel newCameraModel = new CameraModel(name, note, "", picUrls, picWidth, picHeight, 
                     "", vidUrls, vidWidth, vidHeight, flag);
                // After the add, the model at count-1 is selected, and its index is handed through
                // Config to CameraModelSettingsActivity.
                CameraModelList.getInstanceAddModel(newCameraModel);
                updateModelSpinner();
                int lastIndex = CameraModelList.getCount()-1;
                Spinner mSpinner = (Spinner)findViewById(R.id.models);
                mSpinner.setSelection(lastIndex);
                Config.setInstanceModelSettingsIndex(lastIndex);
                Intent intent = new Intent(this, CameraModelSettingsActivity.class);
                startActivityForResult(intent, REQUEST_MODELS_SETTINGS);
                break;
            }
            case R.id.copymodel: {
                Logger.debug(TAG, "copymodel");
                Spinner mSpinner = (Spinner)findViewById(R.id.models);
                int position=(int) mSpinner.getSelectedItemId();
                // The bounds test also rejects -1 when nothing is selected.
                if ((position >= 0) &&  (position < CameraModelList.getCount())) {
                    CameraModel modeltocopy = CameraModelList.getInstanceCameraModelList().get(position);
                    // A null entry ends the whole onClick without copying anything.
                    if (modeltocopy == null) return ;
                    // Example: copying "Front" while four models exist names the copy "Front_#4".
                    String name = modeltocopy.getName() + "_#" + CameraModelList.getCount();
                    String note = modeltocopy.getDescription() ;
                    CameraURL picUrls = modeltocopy.getCameraPhotoUrls();
                    CameraURL vidUrls = modeltocopy.getCameraVideoUrls();
                    flag = false;
                    // The copy gets the source's description and its photo and video URL objects
                    // through the five-argument constructor, with the flag false.
                    CameraModel newCameraModel = new CameraModel(name, note, picUrls, vidUrls, flag);
                    CameraModelList.getInstanceAddModel(newCameraModel);
                    updateModelSpinner();
                    int lastIndex = CameraModelList.getCount()-1;
                    mSpinner.setSelection(lastIndex);
                    Config.setInstanceModelSettingsIndex(lastIndex);
                    Intent intent = new Intent(this, CameraModelSettingsActivity.class);
                    startActivityForResult(intent, REQUEST_MODELS_SETTINGS);
                }
                break;
            }
            case R.id.editmodel: {
                Logger.debug(TAG, "editmodel");
                Spinner mSpinner = (Spinner)findViewById(R.id.models);
                // The index goes through Config as for cameras, and the return rebuilds the model
                // spinner.
                int position=(int) mSpinner.getSelectedItemId();
                Config.setInstanceModelSettingsIndex(position);
                Intent intent = new Intent(this, CameraModelSettingsActivity.class);
                startActivityForResult(intent, REQUEST_MODELS_SETTINGS);
                break;
            }
            case R.id.removecontrol: {
                Spinner mSpinner = (Spinner)findViewById(R.id.controls);
                // Same index capture and bounds rule, checked against CameraControlList.
                final int selected = (int)mSpinner.getSelectedItemId();
                if ((CameraControlList.getCount() > 0) && 
                    (selected >= 0) && (selected < CameraControlList.getInstanceCameraControlList().size())) {
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.deletecontrol)
                        .setMessage(R.string.really_deletecontrol)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.debug(TAG, "AlertDialog :" + which);
                                Logger.debug(TAG, "removecontrol");
                                // Check if is in use
                                CameraControl control2BeDeleted = CameraControlList.getInstanceCameraControlList().get(selected);
                                // Same rule as for models: a control that any camera uses is kept.
                                if (CameraList.isControlUsed(control2BeDeleted) == false) {
                                    Logger.debug(TAG, "removecontrol :" + selected);
                                    CameraControlList.getInstanceRemoveControl(control2BeDeleted.getName());
                                    ToastUtils.showShort(SettingsActivity.this, R.string.controldeleted);
                                } else {
                                    ToastUtils.showShort(SettingsActivity.this, R.string.controlnotdeleted);
                                }
                                updateControlSpinner();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
                }
                break;
            }
            case R.id.addcontrol: {
                Logger.debug(TAG, "addcontrol");
                // The name uses the count before adding, such as CONTROL_0 for an empty list. Each
                // command is a CameraControlURL built from two empty strings. Reboot and reset are
                // set on the control itself, and the nine movement commands (home, four
                // directions, zoom in and out, focus far and near) are set on a CameraControlMove.
                String name = "CONTROL_" + CameraControlList.getCount();
                String note = "";
                String reboot = "";
                String cmdRebootStop = "";
                CameraControlURL cmdReboot = new CameraControlURL(reboot, cmdRebootStop);
                String reset = "";
                String cmdResetStop = "";
                CameraControlURL cmdReset = new CameraControlURL(reset, cmdResetStop);
                String home = "";
                String cmdHomeStop = "";
                CameraControlURL cmdHome = new CameraControlURL(home, cmdHomeStop);
                String up = "";
                String cmdUpStop = "";
                CameraControlURL cmdUp = new CameraControlURL(up, cmdUpStop);
                String down = "";
                String cmdDownStop = "";
                CameraControlURL cmdDown = new CameraControlURL(down, cmdDownStop);
                String left = "";
                String cmdLeftStop = "";
                CameraControlURL cmdLeft = new CameraControlURL(left, cmdLeftStop);
                String right = "";
                String cmdRightStop = "";
                CameraControlURL cmdRight = new CameraControlURL(right, cmdRightStop);
                String zoomIn = "";
                String cmdZoomInStop = "";
                CameraControlURL cmdZoomIn = new CameraControlURL(zoomIn, cmdZoomInStop);
                String zoomOut = "";
                String cmdZoomOutStop = "";
                CameraControlURL cmdZoomOut = new CameraControlURL(zoomOut, cmdZoomOutStop);
                String focusFar = "";
                String cmdFocusFarStop = "";
                CameraControlURL cmdFocusFar = new CameraControlURL(focusFar, cmdFocusFarStop);
                String focusNear = "";
                String cmdFocusNearStop = "";
                CameraControlURL cmdFocusNear = new CameraControlURL(focusNear, cmdFocusNearStop);
                CameraControlMove cmdMove = new CameraControlMove();
                cmdMove.setCameraHome(cmdHome);
                cmdMove.setCameraUp(cmdUp);
                cmdMove.setCameraDown(cmdDown);
                cmdMove.setCameraLeft(cmdLeft);
                cmdMove.setCameraRight(cmdRight);
                cmdMove.setCameraZoomIn(cmdZoomIn);
                cmdMove.setCameraZoomOut(cmdZoomOut);
                cmdMove.setCameraFocusFar(cmdFocusFar);
                cmdMove.setCameraFocusNear(cmdFocusNear);
                CameraControl newCameraControl = new CameraControl(name, note);
                newCameraControl.setCameraReset(cmdReset);
                newCameraControl.setCameraReboot(cmdReboot);
                newCameraControl.setCameraMove(cmdMove);
                CameraControlList.getInstanceAddControl(newCameraControl);
                updateControlSpinner();
                // The control at count-1 after the add is selected and passed through Config to
                // CameraControlSettingsActivity.
                int lastIndex = CameraControlList.getCount()-1;
                Spinner mSpinner = (Spinner)findViewById(R.id.controls);
                mSpinner.setSelection(lastIndex);
                Config.setInstanceControlSettingsIndex(lastIndex);
                Intent intent = new Intent(this, CameraControlSettingsActivity.class);
                startActivityForResult(intent, REQUEST_CONTROLS_SETTINGS);
                break;
            }
            case R.id.copycontrol: {
                Logger.debug(TAG, "copycontrol");
                Spinner mSpinner = (Spinner)findViewById(R.id.controls);
                int position=(int) mSpinner.getSelectedItemId();
                if ((position >= 0) &&  (position < CameraControlList.getCount())) {
                    CameraControl controltocopy = CameraControlList.getInstanceCameraControlList().get(position);
                    if (controltocopy == null) return ;
                    // Example: copying "PTZ" while three controls exist gives "PTZ_#3".
                    String name = controltocopy.getName() + "_#" + CameraControlList.getCount();
                    String note = controltocopy.getDescription() ;
                    // Empty-string defaults are built first, so any command that is null on the
                    // source still gets a value in the copy.
                    String reboot = "";
                    String cmdRebootStop = "";
                    CameraControlURL cmdReboot = new CameraControlURL(reboot, cmdRebootStop);
                    String reset = "";
                    String cmdResetStop = "";
                    CameraControlURL cmdReset = new CameraControlURL(reset, cmdResetStop);
                    String home = "";
                    String cmdHomeStop = "";
                    CameraControlURL cmdHome = new CameraControlURL(home, cmdHomeStop);
                    String up = "";
                    String cmdUpStop = "";
                    CameraControlURL cmdUp = new CameraControlURL(up, cmdUpStop);
                    String down = "";
                    String cmdDownStop = "";
                    CameraControlURL cmdDown = new CameraControlURL(down, cmdDownStop);
                    String left = "";
                    String cmdLeftStop = "";
                    CameraControlURL cmdLeft = new CameraControlURL(left, cmdLeftStop);
                    String right = "";
                    String cmdRightStop = "";
                    CameraControlURL cmdRight = new CameraControlURL(right, cmdRightStop);
                    String zoomIn = "";
                    String cmdZoomInStop = "";
                    CameraControlURL cmdZoomIn = new CameraControlURL(zoomIn, cmdZoomInStop);
                    String zoomOut = "";
                    String cmdZoomOutStop = "";
                    CameraControlURL cmdZoomOut = new CameraControlURL(zoomOut, cmdZoomOutStop);
                    String focusFar = "";
                    String cmdFocusFarStop = "";
                    CameraControlURL cmdFocusFar = new CameraControlURL(focusFar, cmdFocusFarStop);
                    String focusNear = "";
                    String cmdFocusNearStop = "";
                    CameraControlURL cmdFocusNear = new CameraControlURL(focusNear, cmdFocusNearStop);
                    // Each non-null command from the source replaces its default. If the source
                    // has no CameraControlMove, all nine movement commands stay empty.
                    if (controltocopy.getCameraReboot() != null) cmdReboot = controltocopy.getCameraReboot();
                    if (controltocopy.getCameraReset() != null) cmdReset = controltocopy.getCameraReset();
                    if (controltocopy.getCameraMove() != null) {
                        if (controltocopy.getCameraMove().getCameraHome() != null) cmdHome = controltocopy.getCameraMove().getCameraHome();
                        if (controltocopy.getCameraMove().getCameraUp() != null) cmdUp = controltocopy.getCameraMove().getCameraUp();
                        if (controltocopy.getCameraMove().getCameraDown() != null) cmdDown = controltocopy.getCameraMove().getCameraDown();
                        if (controltocopy.getCameraMove().getCameraLeft() != null) cmdLeft = controltocopy.getCameraMove().getCameraLeft();
                        if (controltocopy.getCameraMove().getCameraRight() != null) cmdRight = controltocopy.getCameraMove().getCameraRight();
                        if (controltocopy.getCameraMove().getCameraZoomIn() != null) cmdZoomIn = controltocopy.getCameraMove().getCameraZoomIn();
                        if (controltocopy.getCameraMove().getCameraZoomOut() != null) cmdZoomOut = controltocopy.getCameraMove().getCameraZoomOut();
                        if (controltocopy.getCameraMove().getCameraFocusFar() != null) cmdFocusFar = controltocopy.getCameraMove().getCameraFocusFar();
                        if (controltocopy.getCameraMove().getCameraFocusNear() != null) cmdFocusNear = controltocopy.getCameraMove().getCameraFocusNear();
                    }
                    // A new CameraControlMove is assembled for the copy instead of the source's
                    // move object being set on it.
                    CameraControlMove cmdMove = new CameraControlMove();
                    cmdMove.setCameraHome(cmdHome);
                    cmdMove.setCameraUp(cmdUp);
                    cmdMove.setCameraDown(cmdDown);
                    cmdMove.setCameraLeft(cmdLeft);
                    cmdMove.setCameraRight(cmdRight);
                    cmdMove.setCameraZoomIn(cmdZoomIn);
                    cmdMove.setCameraZoomOut(cmdZoomOut);
                    cmdMove.setCameraFocusFar(cmdFocusFar);
                    cmdMove.setCameraFocusNear(cmdFocusNear);
                    CameraControl newCameraControl = new CameraControl(name, note);
                    newCameraControl.setCameraReset(cmdReset);
                    newCameraControl.setCameraReboot(cmdReboot);
                    newCameraControl.setCameraMove(cmdMove);
                    CameraControlList.getInstanceAddControl(newCameraControl);
                    updateControlSpinner();
                    int lastIndex = CameraControlList.getCount()-1;
                    mSpinner.setSelection(lastIndex);
                    Config.setInstanceControlSettingsIndex(lastIndex);
                    Intent intent = new Intent(this, CameraControlSettingsActivity.class);
                    startActivityForResult(intent, REQUEST_CONTROLS_SETTINGS);
                }
                break;
            }
            case R.id.editcontrol: {
                Logger.debug(TAG, "editcontrol");
                Spinner mSpinner = (Spinner)findViewById(R.id.controls);
                int position=(int) mSpinner.getSelectedItemId();
                // The index goes through Config as for models, and the return rebuilds the
                // controls spinner.
                Config.setInstanceControlSettingsIndex(position);
                Intent intent = new Intent(this, CameraControlSettingsActivity.class);
                startActivityForResult(intent, REQUEST_CONTROLS_SETTINGS);
                break;
            }
            default: {
                // Unmatched view ids, such as buttons in the custom action bar, are passed to
                // onClickId, and its return value is dropped.
                onClickId(v.getId());
            }
        }
  }  

    /**
     * Exchange sort of CameraList by name, done in place. For each i, every later camera j is
     * compared and swapped in when its name is smaller, so after step i position i holds the
     * smallest remaining name. Trace for [C, A, B]: at i=0, A swaps in to give [A, C, B]. At i=1,
     * B swaps with C to give [A, B, C].
     */
    private void sortByName() {
        int i=0; 
        int j=0;
        for (i=0; i<CameraList.getCount(); i++) {
            for (j=i+1; j<CameraList.getCount(); j++) {
                // Both cameras are read again on every inner step because a swap replaces the
                // element at i. Reading i only once per outer step would compare against a camera
                // that has already moved.
                Camera cameraI = CameraList.getInstanceCameraList().get(i);
                Camera cameraJ = CameraList.getInstanceCameraList().get(j);
                // A pair with a null name is never swapped.
                if ( (cameraI.getName() != null) && (cameraJ.getName() != null) ) {
                    // String.compareTo is case-sensitive and compares UTF-16 code units, so "Zed"
                    // sorts before "alpha".
                    if (cameraI.getName().compareTo(cameraJ.getName()) > 0) {
                        CameraList.getInstanceCameraList().set(i, cameraJ);
                        CameraList.getInstanceCameraList().set(j, cameraI);
                    }
                }
            }
        }
    }
    /**
     * Same exchange sort, keyed on the intranet host, with the name as tie-breaker. Hosts compare
     * as text rather than as numbers, so a host ending in .10 sorts before one ending in .9,
     * because '1' comes before '9'.
     */
    private void sortByIP() {
        int i=0; 
        int j=0;
        for (i=0; i<CameraList.getCount(); i++) {
            for (j=i+1; j<CameraList.getCount(); j++) {
                Camera cameraI = CameraList.getInstanceCameraList().get(i);
                Camera cameraJ = CameraList.getInstanceCameraList().get(j);
                if ( (cameraI.getIntranetHost() != null) && (cameraJ.getIntranetHost() != null)) {
                    if (cameraI.getIntranetHost().compareTo(cameraJ.getIntranetHost()) > 0) {
                        CameraList.getInstanceCameraList().set(i, cameraJ);
                        CameraList.getInstanceCameraList().set(j, cameraI);
                    } else {
                        // Equal hosts fall back to name order, so cameras on one host end up
                        // sorted by name if both names are non-null.
                        if (cameraI.getIntranetHost().compareTo(cameraJ.getIntranetHost()) == 0) {
                            if ( (cameraI.getName() != null) && (cameraJ.getName() != null) ) {
                                if (cameraI.getName().compareTo(cameraJ.getName()) > 0) {
                                    CameraList.getInstanceCameraList().set(i, cameraJ);
                                    CameraList.getInstanceCameraList().set(j, cameraI);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
      Logger.debug(TAG, "onItemSelected");
      if (parent instanceof Spinner) {
          Spinner spinner = (Spinner)parent;
          switch (spinner.getId()) {
              case R.id.h264codec: {
                  Logger.debug(TAG, "onItemSelected h264codec : " + spinner.getId());
                  Spinner mSpinner = (Spinner)findViewById(R.id.h264codec);
                  // Subtracting one undoes the empty entry at position 0. Position 0 gives -1,
                  // fails the bounds test and stores an empty codec name.
                  int position=mSpinner.getSelectedItemPosition()-1;
                  String codecName = "";
                  if ((position >= 0) && (position<h264CodecList.size())){
                      codecName = h264CodecList.get(position);
                  }
                  Logger.debug(TAG, "onItemSelected h264codec : '" + codecName + "'");
                  // Stored in Config at once, unlike the option fields, which wait for
                  // updateOtherFields. Writing to storage still happens only through the save ids.
                  Config.setInstanceH264CodecName(codecName);
                  break;
              }
              // Selections on the cameras and models spinners are only logged. The edit, move and
              // remove handlers read the selection when their button is pressed.
              default: {
                  Logger.debug(TAG, "onItemSelected : " + spinner.getId());
              }
          }
       }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Config is left unchanged when the selection disappears, so the last codec name stays.
        Logger.debug(TAG, "onNothingSelected");
    }

    @Override
    public void onPopupDialogSelection(DialogFragment dialog, int id) {
      Logger.debug(TAG, "onPopupDialogSelection : " + id);
      // LEAVE closes the popup with no action. Any other id goes through onClickId, so only ids
      // handled there have an effect.
      if (id != PopupDialogFragment.LEAVE) {
        onClickId(id);
      }
    }
}
