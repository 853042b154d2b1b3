/*
 * Editor for one camera model, the item at the configured model index. onCreate shows the name,
 * the description, the audio flag and, for both photo and video, the init URL, stream URL, width
 * and height. updateFields, called by MCActivityEditor on Save, sets new CameraURL objects built
 * from the fields. Widths and heights go through getSize, so text that is not a whole number keeps
 * the value the model had. With no model at the index, the screen closes.
 */
package org.syrovan.camera;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import org.syrovan.config.CameraModel;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.CameraURL;
import org.syrovan.config.Config;
import org.syrovan.utils.Logger;

// Edits the model at Config.getInstanceModelSettingsIndex()
public class CameraModelSettingsActivity extends MCActivityEditor {
    private static final String TAG = CameraModelSettingsActivity.class.getSimpleName();
    /**
     * Set once in onCreate and written by updateFields.
     */
    private CameraModel model;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setEditorView(R.layout.activity_camera_model_settings, R.layout.action_bar_settings, R.layout.settings_menu);

        model = CameraModelList.getInstanceModelByNum(Config.getInstanceModelSettingsIndex());
        if (model == null) {
            Logger.error(TAG, "No model at " + Config.getInstanceModelSettingsIndex());
            finish();
            return;
        }
        // Used without a null check, so the model must have both photo and video URL groups.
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
            // E.g. "640" gives 640 and "-5" gives -5, while "" or "64O" throws
            // NumberFormatException and the old value is returned.
            return Integer.valueOf(Integer.parseInt(sTmp));
        } catch(Exception e) {
            Logger.debug(TAG, "getSize : " + e);
        }
        return value;
    }

    // New CameraURL objects: a copied model shares them with its original
    @Override
    protected void updateFields() {
        // Read before the setters replace them, to supply the fallback sizes to getSize.
        CameraURL photo = model.getCameraPhotoUrls();
        CameraURL video = model.getCameraVideoUrls();
        model.setName(((TextView)findViewById(R.id.nameedit)).getText().toString());
        model.setDescription(((TextView)findViewById(R.id.descriptionedit)).getText().toString());
        // Init URL and stream URL are taken as typed; only the sizes fall back.
        model.setCameraPhotoUrls(new CameraURL(((TextView)findViewById(R.id.photoiniturledit)).getText().toString(),
            ((TextView)findViewById(R.id.photourledit)).getText().toString(),
            getSize(R.id.photowidthedit, photo.getWidth()), getSize(R.id.photoheightedit, photo.getHeight())));
        model.setCameraVideoUrls(new CameraURL(((TextView)findViewById(R.id.videoiniturledit)).getText().toString(),
            ((TextView)findViewById(R.id.videourledit)).getText().toString(),
            getSize(R.id.videowidthedit, video.getWidth()), getSize(R.id.videoheightedit, video.getHeight())));
        // The checkbox is read as it stands, so unchecking it turns audio off.
        model.setEnableAudio(((CheckBox)findViewById(R.id.enableaudio)).isChecked());
    }
}
