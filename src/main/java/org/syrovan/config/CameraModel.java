/*
 * Holds a named camera model with a description, an audio flag, and separate photo and video
 * settings, each kept as a CameraURL. One constructor builds both CameraURL objects from raw URLs
 * and default sizes. The other stores ready-made ones and reads them back for logging. Getters and
 * setters give plain field access with no checks.
 */
package org.syrovan.config;

import java.io.Serializable;

import org.syrovan.utils.Logger;

public class CameraModel implements Serializable {
    private static final String TAG = CameraModel.class.getSimpleName();
    private String name;
    private String description;
    private CameraURL cameraVideoUrls;
    private CameraURL cameraPhotoUrls;
    private Boolean enableAudio;

    /**
     * Photo and video settings are each wrapped in a new CameraURL, passed in the order init URL,
     * URL, width, height; the init URLs are stored but not logged.
     */
    public CameraModel(
            String name,
            String description,
            String photoInitUrl,
            String photoUrl,
            Integer photoDefaultWidth,
            Integer photoDefaultHeight,
            String videoInitUrl,
            String videoUrl,
            Integer videoDefaultWidth,
            Integer videoDefaultHeight,
            Boolean enableAudio) {
        this.name = name;
        this.description = description;
        cameraPhotoUrls = new CameraURL(photoInitUrl, photoUrl, photoDefaultWidth, photoDefaultHeight);
        cameraVideoUrls = new CameraURL(videoInitUrl, videoUrl, videoDefaultWidth, videoDefaultHeight);
        this.enableAudio = enableAudio;
        Logger.debug(TAG, "Contructor " + name);
        Logger.debug(TAG, "Photo " + photoUrl + " " + photoDefaultWidth + "/" + photoDefaultHeight);
        Logger.debug(TAG, "Video " + videoUrl + " " + videoDefaultWidth + "/" + videoDefaultHeight);
    }

    /**
     * Stores the given CameraURL objects as they are; the log lines call methods on both, so
     * neither may be null here.
     */
    public CameraModel(
            String name,
            String description,
            CameraURL cameraPhotoUrls,
            CameraURL cameraVideoUrls,
            Boolean enableAudio) {
        this.name = name;
        this.description = description;
        this.cameraPhotoUrls = cameraPhotoUrls;
        this.cameraVideoUrls = cameraVideoUrls;
        this.enableAudio = enableAudio;
        Logger.debug(TAG, "Contructor " + name);
        Logger.debug(TAG, "Photo " + this.cameraPhotoUrls.getUrl() + " " + this.cameraPhotoUrls.getWidth() + "/" + this.cameraPhotoUrls.getHeight());
        Logger.debug(TAG, "Video " + this.cameraVideoUrls.getUrl() + " " + this.cameraVideoUrls.getWidth() + "/" + this.cameraVideoUrls.getHeight());
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CameraURL getCameraVideoUrls() {
        return cameraVideoUrls;
    }

    /**
     * Accepts null without a check, while the second constructor needs both URL objects to be set.
     */
    public void setCameraVideoUrls(CameraURL cameraVideoUrl) {
        this.cameraVideoUrls = cameraVideoUrl;
    }

    public CameraURL getCameraPhotoUrls() {
        return cameraPhotoUrls;
    }

    public void setCameraPhotoUrls(CameraURL cameraPhotoUrl) {
        this.cameraPhotoUrls = cameraPhotoUrl;
    }

    public Boolean getEnableAudio() {
        return enableAudio;
    }

    public void setEnableAudio(Boolean enableAudio) {
        this.enableAudio = enableAudio;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
