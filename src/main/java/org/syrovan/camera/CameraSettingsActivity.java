/*
 * Editor for one camera, the item at the configured camera index. onCreate fills text fields and
 * checkboxes with the host, port, user and flag values, and fills two spinners with every model
 * and control name after a blank first entry. Spinner position and list index differ by one:
 * position 0 is the blank, and position i+1 is list item i. updateFields, called on Save, copies
 * every field back into the camera and turns the selected positions back into list items by
 * subtracting one. Ports are passed as text and parsed by the camera's setters.
 */
package org.syrovan.camera;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.syrovan.config.Camera;
import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraList;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.Config;
import org.syrovan.utils.Logger;

// Edits the camera at Config.getInstanceCameraSettingsIndex()
public class CameraSettingsActivity extends MCActivityEditor {
    private static final String TAG = CameraSettingsActivity.class.getSimpleName();
    /**
     * Set once in onCreate; updateFields writes into this same object.
     */
    private Camera camera;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setEditorView(R.layout.activity_camera_settings, R.layout.action_bar_settings, R.layout.settings_menu);

        // The index comes from the Settings spinner, an empty one gives 0
        camera = CameraList.getCameraByNum(Config.getInstanceCameraSettingsIndex());
        // With no camera at that index there is nothing to edit, so the screen closes at once.
        if (camera == null) {
            Logger.error(TAG, "No camera at " + Config.getInstanceCameraSettingsIndex());
            finish();
            return;
        }

        // Entry 0 is no model / no control
        String[] modelArray = new String[CameraModelList.getCount()+1];
        modelArray[0] = "";
        for (int i=0; i<CameraModelList.getCount(); i++) {
            modelArray[i+1] = CameraModelList.getInstanceModelByNum(i).getName();
        }
        // Built the same way as the model array: the blank at 0, control i at position i+1.
        String[] controlArray = new String[CameraControlList.getCount()+1];
        controlArray[0] = "";
        for (int i=0; i<CameraControlList.getCount(); i++) {
            controlArray[i+1] = CameraControlList.getInstanceControlByNum(i).getName();
        }
        Spinner mSpinner = (Spinner)findViewById(R.id.models);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_item, modelArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        // With no model, the spinner stays on its first entry, the blank.
        if (camera.getCameraModel() != null) {
            // The +1 turns the list index found by name into the spinner position; e.g. model
            // index 2 selects position 3.
            mSpinner.setSelection(CameraModelList.getInstanceModelIndex(camera.getCameraModel().getName())+1);
        }
        mSpinner = (Spinner)findViewById(R.id.controls);
        adapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_item, controlArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        // With no control, the spinner stays on the blank entry.
        if (camera.getCameraControl() != null) {
            mSpinner.setSelection(CameraControlList.getInstanceControlIndex(camera.getCameraControl().getName())+1);
        }

        ((TextView)findViewById(R.id.nameedit)).setText(camera.getName());
        ((TextView)findViewById(R.id.descriptionedit)).setText(camera.getDescription());
        ((TextView)findViewById(R.id.intranethostedit)).setText(camera.getIntranetHost());
        ((TextView)findViewById(R.id.intranetportedit)).setText(String.valueOf(camera.getIntranetPort()));
        ((TextView)findViewById(R.id.intranetcontrolportedit)).setText(String.valueOf(camera.getIntranetControlPort()));
        ((TextView)findViewById(R.id.internethostedit)).setText(camera.getInternetHost());
        ((TextView)findViewById(R.id.internetportedit)).setText(String.valueOf(camera.getInternetPort()));
        ((TextView)findViewById(R.id.internetcontrolportedit)).setText(String.valueOf(camera.getInternetControlPort()));
        ((TextView)findViewById(R.id.usernameedit)).setText(camera.getUsername());
        ((TextView)findViewById(R.id.passwordedit)).setText(camera.getPassword());
        ((CheckBox)findViewById(R.id.rtspovertcp)).setChecked(camera.getRtspOverTCP());
        ((CheckBox)findViewById(R.id.usevideoview)).setChecked(camera.getUseVideoView());
        ((CheckBox)findViewById(R.id.useliveview)).setChecked(camera.getUseLiveView());
        ((CheckBox)findViewById(R.id.usevideoconversion)).setChecked(camera.getUseVideoConversion());
        ((CheckBox)findViewById(R.id.enableaudio)).setChecked(camera.getEnableAudio());
    }

    // Bad port numbers are ignored by the String setters
    @Override
    protected void updateFields() {
        camera.setName(((TextView)findViewById(R.id.nameedit)).getText().toString());
        camera.setDescription(((TextView)findViewById(R.id.descriptionedit)).getText().toString());
        camera.setIntranetHost(((TextView)findViewById(R.id.intranethostedit)).getText().toString());
        // Text such as "80" is passed as it is; the String setter does the conversion.
        camera.setIntranetPort(((TextView)findViewById(R.id.intranetportedit)).getText().toString());
        camera.setIntranetControlPort(((TextView)findViewById(R.id.intranetcontrolportedit)).getText().toString());
        camera.setInternetHost(((TextView)findViewById(R.id.internethostedit)).getText().toString());
        camera.setInternetPort(((TextView)findViewById(R.id.internetportedit)).getText().toString());
        camera.setInternetControlPort(((TextView)findViewById(R.id.internetcontrolportedit)).getText().toString());
        camera.setUsername(((TextView)findViewById(R.id.usernameedit)).getText().toString());
        camera.setPassword(((TextView)findViewById(R.id.passwordedit)).getText().toString());
        // Position minus one: position 3 gives model 2, and the blank at position 0 gives index
        // -1, which is passed to the lookup as it is.
        camera.setCameraModel(CameraModelList.getInstanceModelByNum(((Spinner)findViewById(R.id.models)).getSelectedItemPosition()-1));
        // Same shift for controls: the blank gives -1, and position i+1 gives control i.
        camera.setCameraControl(CameraControlList.getInstanceControlByNum(((Spinner)findViewById(R.id.controls)).getSelectedItemPosition()-1));
        // Each checkbox is copied as it stands, so unchecking it clears the flag.
        camera.setRtspOverTCP(((CheckBox)findViewById(R.id.rtspovertcp)).isChecked());
        camera.setUseVideoView(((CheckBox)findViewById(R.id.usevideoview)).isChecked());
        camera.setUseLiveView(((CheckBox)findViewById(R.id.useliveview)).isChecked());
        camera.setUseVideoConversion(((CheckBox)findViewById(R.id.usevideoconversion)).isChecked());
        camera.setEnableAudio(((CheckBox)findViewById(R.id.enableaudio)).isChecked());
    }
}
