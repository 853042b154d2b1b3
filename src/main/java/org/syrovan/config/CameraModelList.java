/*
 * Holds a single, process-wide registry of camera models, each pairing a name with photo and video
 * URL templates and their frame sizes. The constructor fills the list with nine built-in models
 * when the Config flag allows it. Static helpers all reach the list through getInstance, so the
 * first static call creates the registry. Later lookups, additions, updates and removals share
 * that one list. The three demo models can be added and removed as a group, but removal skips any
 * model that a camera still uses.
 */
package org.syrovan.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.syrovan.utils.Logger;

/**
 * Only the instance field cameraModelList is serialized; the static singleton and lock are not
 * part of the saved state.
 */
public class CameraModelList  implements Serializable {

    private static final String TAG = CameraModelList.class.getSimpleName();

    // Photo and video URL templates
    private static final String HEDEN360RTSP = "rtsp://{user}:{password}@{host}:{port}/12";
    private static final String HEDEN176RTSP = "rtsp://{user}:{password}@{host}:{port}/13";

    /**
     * The HEDEN576 and FOSCAM576 pairs differ only in their path and query parameter names, so
     * each brand is given its own templates.
     */
    private static final String HEDEN576PHOTOURL = "http://{host}:{port}/snapshot.cgi?loginuse={user}&loginpas={password}";
    private static final String HEDEN576VIDEOURL = "http://{host}:{port}/videostream.cgi?loginuse={user}&loginpas={password}";

    private static final String HEDEN720PHOTOURL = "http://{host}:{port}/tmpfs/snap.jpg?-usr={user}&-pwd={password}";
    private static final String HEDEN720VIDEOURL = "http://{host}:{port}/cgi-bin/hi3510/mjpegstream.cgi?-chn=11&-usr={user}&-pwd={password}";
    private static final String HEDEN720RTSP = "rtsp://{user}:{password}@{host}:{port}/11";

    private static final String FOSCAM576PHOTOURL = "http://{host}:{port}/snapshot.cgi?user={user}&pwd={password}";
    private static final String FOSCAM576VIDEOURL = "http://{host}:{port}/videostream.cgi?user={user}&pwd={password}";
        
    private static final String FOSCAM720PHOTOURL = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=snapPicture2&usr={user}&pwd={password}";
    /**
     * This is the only template passed in the slot before the video URL; every other built-in
     * model passes an empty string there.
     */
    private static final String FOSCAM720VIDEOINIT = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=setSubStreamFormat&format=1&usr={user}&pwd={password}";
    private static final String FOSCAM720VIDEOURL = "http://{host}:{port}/cgi-bin/CGIStream.cgi?cmd=GetMJStream&usr={user}&pwd={password}";
    private static final String FOSCAM720RTSPMAIN = "rtsp://{user}:{password}@{host}:{port}/videoMain";
    private static final String FOSCAM720RTSPSUB = "rtsp://{user}:{password}@{host}:{port}/videoSub";

    /**
     * Holds the same template text as HEDEN576PHOTOURL, and VIDEONOURL below likewise matches
     * HEDEN576VIDEOURL.
     */
    public static final String PHOTONOURL = "http://{host}:{port}/snapshot.cgi?loginuse={user}&loginpas={password}";

    public static final String VIDEONOURL = "http://{host}:{port}/videostream.cgi?loginuse={user}&loginpas={password}";

    /**
     * Unlike the other templates, these use {dummy} and no {port} placeholder.
     */
    public static final String OREGON640x480VIDEOURL = "http://{host}/axis-cgi/mjpg/video.cgi?resolution=640x480&dummy={dummy}";
    public static final String OREGON800x600VIDEOURL = "http://{host}/axis-cgi/mjpg/video.cgi?resolution=800x600&dummy={dummy}";

    public static final String BIGBUCKBUNNYVIDEOURL = "rtsp://{host}:{port}/vod/mp4:BigBuckBunny_115k.mov"; // Video Test

    // Model names
    public static final String HEDEN576 = "HEDEN576"; // 640 * 480
    public static final String HEDEN720 = "HEDEN720"; // 1280 * 720
    public static final String HEDENRTSP11 = "HEDENRTSP11"; // 1280 * 720
    public static final String HEDENRTSP12 = "HEDENRTSP12"; // 640 * 352
    public static final String HEDENRTSP13 = "HEDENRTSP13"; // 320 * 176
    public static final String FOSCAM720 = "FOSCAM720"; // 1280 * 720
    public static final String FOSCAMRTSPMAIN = "FOSCAMRTSPMAIN"; // 1280 * 720
    public static final String FOSCAMRTSPSUB = "FOSCAMRTSPSUB"; // 1280 * 720
    public static final String FOSCAM576 = "FOSCAM576";   // 640 * 480
    public static final String OREGON640 = "OREGON640";   // 640 * 480
    public static final String OREGON800 = "OREGON800";   // 800 * 600
    public static final String BIGBUCK = "BIGBUCK";

    /**
     * The instance is created lazily by getInstance while holding lock.
     */
    private static CameraModelList instance = null;
    private static String lock = "CameraModelList";

    /**
     * All static helpers read and change this one list in place, so the registry keeps the order
     * in which models were added.
     */
    private List<CameraModel> cameraModelList = null;


    public CameraModelList() {
        Logger.debug(TAG, "CameraModelList Constructor");

        cameraModelList = new ArrayList<CameraModel>();

	// When the flag is false the registry starts empty, and models must come from
	// getInstanceAddModel, getInstanceUpdateModel, setCameraModelList or the demo helpers.
	if (Config.getInstanceInitDefaultModels()) {
        
		    // Heden Low Resolution
		    CameraModel m = new CameraModel(
		            HEDEN576,
		            "For Heden Low Resolution Cameras (640x480)",
		            "",
		            HEDEN576PHOTOURL,
		            640, 480,
		            "",
		            HEDEN576VIDEOURL,
		            640, 480,
		            false);
		    cameraModelList.add(m);
		    
		    // Heden High Definition
		    m = new CameraModel(
		            HEDEN720,
		            "For Heden High Definition Cameras with MJPEG Stream",
		            "",
		            HEDEN720PHOTOURL,
		            1280, 720,
		            "",
		            HEDEN720VIDEOURL,
		            1280, 720,
		            false);
		    cameraModelList.add(m);
		    
		    // Heden High Definition RTSP 11 (1280 by 720)
		    m = new CameraModel(
		            HEDENRTSP11,
		            "For Heden High Definition Cameras supporting RTSP/H264",
		            "",
		            HEDEN720RTSP,
		            1280, 720,
		            "",
		            HEDEN720RTSP,
		            1280, 720,
		            false);
		    cameraModelList.add(m);
		    
		    // Heden High Definition RTSP 12 (640 by 352)
		    m = new CameraModel(
		            HEDENRTSP12,
		            "For Heden High Definition Cameras supporting RTSP/H264",
		            "",
		            HEDEN360RTSP,
		            640, 352,
		            "",
		            HEDEN360RTSP,
		            640, 352,
		            false);
		    cameraModelList.add(m);
		    
		    // Heden High Definition RTSP 13 (320 by 176)
		    m = new CameraModel(
		            HEDENRTSP13,
		            "For Heden High Definition Cameras supporting RTSP/H264",
		            "",
		            HEDEN176RTSP,
		            320, 176,
		            "",
		            HEDEN176RTSP,
		            320, 176,
		            false);
		    cameraModelList.add(m);
		    
            	//Foscam Low Resolution Cameras
		    m = new CameraModel(
		            FOSCAM576,
		            "For Foscam Low Resolution Cameras (FI89 series)",
		            "",
		            FOSCAM576PHOTOURL,
		            640, 480,
		            "",
		            FOSCAM576VIDEOURL,
		            640, 480,
		            false);
		    cameraModelList.add(m);
            
       	// Foscam High Definition Cameras
		    m = new CameraModel(
		            FOSCAM720,
		            "For Foscam High Definition Cameras (FI98 series)",
		            "",
		            FOSCAM720PHOTOURL,
		            1280, 720,
		            FOSCAM720VIDEOINIT,
		            FOSCAM720VIDEOURL,
		            640, 480,
		            false);
		    // FOSCAM720 is the only default model whose video size (640x480) differs from its
		    // photo size (1280x720).
		    cameraModelList.add(m);
		    
		    // Foscam High Definition RTSP Main Stream (1280 by 720)
		    m = new CameraModel(
		            FOSCAMRTSPMAIN,
		            "For Foscam High Definition Cameras supporting RTSP/H264 - Main Stream (FI98 series)",
		            "",
		            FOSCAM720PHOTOURL,
		            1280, 720,
		            "",
		            FOSCAM720RTSPMAIN,
		            1280, 720,
		            false);
		    cameraModelList.add(m);
        
		    // Foscam High Definition RTSP Sub Stream (1280 by 720)
		    m = new CameraModel(
		            FOSCAMRTSPSUB,
		            "For Foscam High Definition Cameras supporting RTSP/H264 - Sub Stream (FI98 series)",
		            "",
		            FOSCAM720PHOTOURL,
		            1280, 720,
		            "",
		            FOSCAM720RTSPSUB,
		            1280, 720,
		            false);
		    cameraModelList.add(m);
		
	}
        // With the default models the logged size is 9.
        Logger.debug(TAG, "CameraModelList " + cameraModelList.size());

    }

    /**
     * The null check and the construction run inside the same synchronized block, so two threads
     * calling at once still get the same instance.
     */
    public static CameraModelList getInstance() {
        synchronized(lock) {
            if (instance == null) {
                instance = new CameraModelList();
            }
            return(instance);
        }
    }

    /**
     * Each demo model is added only if no model of that name exists yet, so calling this twice
     * leaves 3 demo entries, not 6. With the 9 defaults present the count rises to 12. The demo
     * models use the same template for both photo and video.
     */
    public static void addDemoCameraModels() {
        Logger.debug(TAG, "addDemoCameraModels");
        List<CameraModel> modelList = getInstanceCameraModelList();

        CameraModel cmDemo = getInstanceModelByName(OREGON800);
        if (cmDemo == null) {
            cmDemo = new CameraModel(
                    OREGON800,
                    "Demo : " + OREGON800,
                    "",
                    OREGON800x600VIDEOURL,
                    800, 600,
                    "",
                    OREGON800x600VIDEOURL,
                    800, 600,
                    false);
            modelList.add(cmDemo);
        }

        cmDemo = getInstanceModelByName(OREGON640);
        if (cmDemo == null) {
            cmDemo = new CameraModel(
                    OREGON640,
                    "Demo : " + OREGON640,
                    "",
                    OREGON640x480VIDEOURL,
                    640, 480,
                    "",
                    OREGON640x480VIDEOURL,
                    640, 480,
                    false);
            modelList.add(cmDemo);
        }

        cmDemo = getInstanceModelByName(BIGBUCK);
        if (cmDemo == null) {
            cmDemo = new CameraModel(
                    BIGBUCK,
                    "Demo : " + BIGBUCK,
                    "",
                    BIGBUCKBUNNYVIDEOURL,
                    240, 160,
                    "",                            	
                    BIGBUCKBUNNYVIDEOURL,
                    240, 160,
                    true);
            modelList.add(cmDemo);
        }
    }

    /**
     * Removes the OREGON800, OREGON640 and BIGBUCK entries by name, leaving the other models in
     * place.
     */
    public static void removeDemoCameraModels() {
        Logger.debug(TAG, "removeDemoCameraModels");
        List<CameraModel> modelList = getInstanceCameraModelList();
        String[] models = { OREGON800, OREGON640, BIGBUCK };
        for (String name : models) {
            for (int j=0; j<modelList.size(); j++) {
                if (modelList.get(j).getName().equals(name)) {
                    // If any camera still refers to this model name, the entry stays and the scan
                    // for that name stops.
                    if (CameraList.isModelNameUsed(name)) {
                        Logger.warn(TAG, "removeDemoCameraModels : " + name + " not removed because used");
                        break;
                    }
                    modelList.remove(j);
                }
            }
        }
    }

    /**
     * Returns the first model whose name matches, or null when none matches. The name must not be
     * null, because it is the receiver of equals.
     */
    public static CameraModel getInstanceModelByName(String name) {
        List<CameraModel> modelList = getInstanceCameraModelList();
        if (modelList != null) {
            for (CameraModel cm : modelList) {
                if (name.equals(cm.getName())) return(cm);
            }
        }
        Logger.debug(TAG, "Model Not Found " + name);
        return(null);
    }

    /**
     * Index is zero-based and follows list order. With the 9 default models, num 8 returns
     * FOSCAMRTSPSUB, while num 9 or -1 returns null.
     */
    public static CameraModel getInstanceModelByNum(int num) {
        List<CameraModel> modelList = getInstanceCameraModelList();
        if (modelList != null && num >= 0 && num < getCount()) {
            return(modelList.get(num));
        }
        Logger.debug(TAG, "Model Not Found " + num);
        return(null);
    }

    /**
     * Returns the zero-based index of the first model with this name. It returns -1 when the name
     * is null or no model matches, for example -1 for OREGON640 before addDemoCameraModels runs.
     */
    public static int getInstanceModelIndex(String name) {
        int index = -1;
        if (name != null) {
            List<CameraModel> modelList = getInstanceCameraModelList();
            if (modelList != null) {
                for (int i=0; i<getCount(); i++) {
                    CameraModel cm = modelList.get(i);
                    if (name.equals(cm.getName())) {
                        index = i;
                        break;
                    }
                }
            }
        }
        return(index);
    }

    /**
     * Adds the model only if its name is new, which keeps names unique. It returns false for a
     * null model, a null name or a duplicate, and logs an error for the duplicate.
     */
    public static boolean getInstanceAddModel(CameraModel cm) {
        boolean success = false;
        if (cm != null && cm.getName() != null) {
            CameraModel cmFound = getInstanceModelByName(cm.getName());
            if (cmFound == null) {
                getInstanceCameraModelList().add(cm);
                Logger.info(TAG, "Model created : " + cm.getName());
                success = true;
            } else {
                Logger.error(TAG, "Model already exists");
            }
        }
        return(success);
    }

    /**
     * Acts as an upsert keyed by name: a new name is appended, and an existing name is replaced.
     * It returns false only for a null model or null name.
     */
    public static boolean getInstanceUpdateModel(CameraModel cm) {
        boolean success = false;
        if (cm != null && cm.getName() != null) {
            CameraModel cmFound = getInstanceModelByName(cm.getName());
            if (cmFound == null) {
                getInstanceCameraModelList().add(cm);
                Logger.info(TAG, "Model created : " + cm.getName());
                success = true;
            } else {
                // The old entry is removed before the new one is added, so the name stays unique.
                // However, the replacement lands at the end of the list, so indices from
                // getInstanceModelIndex or getInstanceModelByNum change. Updating HEDEN576 in the
                // default list moves it from index 0 to 8.
                getInstanceRemoveModel(cm.getName());
                getInstanceCameraModelList().add(cm);
                Logger.info(TAG, "Model Updated : " + cm.getName());
                success = true;
            }
        }
        return(success);
    }

    /**
     * Removes only the first model with this name and returns true; a null or unknown name returns
     * false.
     */
    public static boolean getInstanceRemoveModel(String name) {
        boolean success = false;
        if (name != null) {
            int index = getInstanceModelIndex(name);
            if (index >= 0 && index < getInstanceCameraModelList().size()) {
                getInstanceCameraModelList().remove(index);
                Logger.info(TAG, "Model Deleted : " + name);
                success = true;
            } else {
                Logger.warn(TAG, "Model does not exists : " + name);
            }
        }
        return(success);
    }

    /**
     * Returns the live list rather than a copy, so callers that add to it, as addDemoCameraModels
     * does, change the registry directly.
     */
    public static List<CameraModel> getInstanceCameraModelList() {
        return(getInstance().getCameraModelList());
    }

    /**
     * Creates the singleton on first use, so the count reflects the defaults even if no other call
     * was made yet.
     */
    public static int getCount() {
        return(getInstance().getCameraModelList().size());
    }

    /**
     * Replaces a null list with an empty one, for example after setCameraModelList(null), so
     * callers never receive null from here.
     */
    public List<CameraModel> getCameraModelList() {
        if (cameraModelList == null) cameraModelList = new ArrayList<CameraModel>();
        return cameraModelList;
    }

    /**
     * Stores the given list itself, so later static calls read and change the caller's list.
     */
    public void setCameraModelList(List<CameraModel> cameraModelList) {
        this.cameraModelList = cameraModelList;
    }
}
