/*
 * About screen with no options menu and no save. It shows the version string from LiveUtilsBase
 * and handles one extra button. That button empties the model, camera and control lists and
 * reloads them through MCStorage. Other ids go to MCActivityEditor.onClickId, which handles the
 * popup menu ids.
 */
package org.syrovan.camera;

import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;

import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraList;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.MCStorage;
import org.syrovan.live.ILiveUtils;
import org.syrovan.live.LiveUtilsBase;
import org.syrovan.utils.Logger;

// The app's name and the version of the native library
public class AboutActivity extends MCActivityEditor {
    private static final String TAG = AboutActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A menu id of 0 turns off both the options menu and the save action in MCActivityEditor.
        setEditorView(R.layout.activity_about, R.layout.action_bar_about, 0);

        ILiveUtils liveUtils = new LiveUtilsBase();
        TextView version = (TextView)findViewById(R.id.version);
        version.setText(liveUtils.getVersion());
    }

    @Override
    public boolean onClickId(int id) {
        if (id == R.id.loadconfig) {
            // As the main screen does it: empty the lists then read them back.
            Logger.info(TAG, "Reset Camera, Model and Control Settings");
            CameraModelList.getInstance().setCameraModelList(new ArrayList<>());
            CameraList.getInstance().setCameraList(new ArrayList<>());
            CameraControlList.getInstance().setCameraControlList(new ArrayList<>());
            MCStorage storage = new MCStorage();
            // Reads the stored configuration back into the lists that were just emptied.
            storage.deSerializeConfigurationA(this);
            return true;
        }
        // Lets the shared handler open the popup for the menu and title buttons.
        return super.onClickId(id);
    }
}
