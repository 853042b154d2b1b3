/*
 * Editor for one camera control, the item at the configured control index. onCreate fills the
 * name, the description and a start/stop URL pair for each of reboot, reset, home and eight moves.
 * A missing move group is replaced by an empty one, so all rows are filled the same way. On Save,
 * MCActivityEditor calls updateFields, which builds fresh URL objects from every field row and a
 * new move group and sets them on the control before the configuration is written.
 */
package org.syrovan.camera;

import android.os.Bundle;
import android.widget.TextView;

import org.syrovan.config.CameraControl;
import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraControlMove;
import org.syrovan.config.CameraControlURL;
import org.syrovan.config.Config;
import org.syrovan.utils.Logger;

// Edits the control at Config.getInstanceControlSettingsIndex()
public class CameraControlSettingsActivity extends MCActivityEditor {
    private static final String TAG = CameraControlSettingsActivity.class.getSimpleName();
    /**
     * Set once in onCreate and written by updateFields.
     */
    private CameraControl control;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setEditorView(R.layout.activity_camera_control_settings, R.layout.action_bar_settings, R.layout.settings_menu);

        control = CameraControlList.getInstanceControlByNum(Config.getInstanceControlSettingsIndex());
        // With no control at that index there is nothing to edit, so the screen closes at once.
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
            // Lets the nine move rows below be filled without null checks on move; showUrl still
            // skips any null URL.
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
        // A null URL leaves both fields as the layout has them.
        if (url != null) {
            ((TextView)findViewById(startId)).setText(url.getStartUrl());
            ((TextView)findViewById(stopId)).setText(url.getStopUrl());
        }
    }

    private CameraControlURL getUrl(int startId, int stopId) {
        // Both texts are taken as typed; an empty field gives an empty string, not null.
        return new CameraControlURL(((TextView)findViewById(startId)).getText().toString(),
            ((TextView)findViewById(stopId)).getText().toString());
    }

    // New URL objects: a copied control shares them with its original
    @Override
    protected void updateFields() {
        // Every field is copied back, whether or not it was changed.
        control.setName(((TextView)findViewById(R.id.nameedit)).getText().toString());
        control.setDescription(((TextView)findViewById(R.id.descriptionedit)).getText().toString());
        // Built fresh so every move row is replaced, including ones the control lacked before; a
        // blank row becomes a pair of empty strings.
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
        // Set last, after all nine rows are in the new move group.
        control.setCameraMove(move);
    }
}
