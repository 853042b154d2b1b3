/*
 * Keeps one process-wide list of Camera entries and answers lookups against it by name, position,
 * model, control or host address. Every static method reaches the list through getInstance, which
 * creates the shared CameraList lazily under a lock, and through getCameraList, which replaces a
 * null list with an empty one. Lookups scan in insertion order and stop at the first match, so
 * position numbers shift whenever an entry is removed. Adding, updating and removing go through a
 * name lookup first, and addDemoCameras and removeDemoCameras add and drop a fixed set of named
 * entries the same way.
 */
package org.syrovan.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.syrovan.utils.Logger;

public class CameraList implements Serializable {
    private static final String TAG = CameraList.class.getSimpleName();
    /**
     * Shared instance, created on the first call to getInstance; no other line in the class
     * assigns it.
     */
    private static CameraList instance = null;
    /**
     * Monitor for the lazy creation in getInstance; only that block synchronizes on it.
     */
    private static String lock = "CameraList";
    /**
     * Starts as an empty list in the constructor; setCameraList may replace it, even with null,
     * which getCameraList then turns back into a new empty list.
     */
    private ArrayList<Camera> cameraList = null;
    public static final boolean CREATE_CAMERA = false;
    public static final boolean RTSP_OVER_TCP = false;

    public CameraList() {
        Logger.debug(TAG, "CameraList Constructor");
        cameraList = new ArrayList<Camera>();
        Logger.debug(TAG, "CameraList: " + cameraList.size());
    }

    /**
     * Checking and creating under the lock makes concurrent first calls share one instance; later
     * calls still take the lock before returning it.
     */
    public static CameraList getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new CameraList();
            }
            return instance;
        }
    }

    /**
     * Adds each demo camera only when no camera with that name is listed yet, so repeated calls do
     * not duplicate entries and an existing camera keeps its settings. Cameras are appended in the
     * order below, which fixes their numbers for getCameraByNum when the list starts empty.
     */
    public static void addDemoCameras() {
        Logger.debug(TAG, "addDemoCameras");
        ArrayList<Camera> cameraList = getInstanceCameraList();

        // The same steps repeat for each camera: look it up by name, build it with port 80, empty
        // credential strings and no control, append it, then set its intranet host.
        Camera TRACKFIELD = getCameraByName("TRACKFIELD");
        Integer httpPort = 80;
        Boolean rtspOverTCP = false;
        if (TRACKFIELD == null) {
            TRACKFIELD = new Camera("TRACKFIELD", "OREGON800", CameraControlList.NO_CONTROL, "trackfield.webcam.campus.example", httpPort, "", "", rtspOverTCP);
            cameraList.add(TRACKFIELD);
            TRACKFIELD.setIntranetHost("203.0.113.123");
        }
        Camera MU = getCameraByName("MU");
        if (MU == null) {
            MU = new Camera("MU", "OREGON800", CameraControlList.NO_CONTROL, "mu.webcam.campus.example", httpPort, "", "", rtspOverTCP);
            cameraList.add(MU);
            MU.setIntranetHost("203.0.113.146");
        }
        Camera ASMA = getCameraByName("ASMA");
        if (ASMA == null) {
            ASMA = new Camera("ASMA", "OREGON800", CameraControlList.NO_CONTROL, "asma-cam.campus.example", httpPort, "", "", rtspOverTCP);
            cameraList.add(ASMA);
            ASMA.setIntranetHost("203.0.113.11");
        }
        Camera BASEBALL = getCameraByName("BASEBALL");
        if (BASEBALL == null) {
            BASEBALL = new Camera("BASEBALL", "OREGON800", CameraControlList.NO_CONTROL, "baseball.webcam.campus.example", httpPort, "", "", rtspOverTCP);
            cameraList.add(BASEBALL);
            BASEBALL.setIntranetHost("203.0.113.125");
        }
        Camera JOHNSON = getCameraByName("JOHNSON");
        if (JOHNSON == null) {
            JOHNSON = new Camera("JOHNSON", "OREGON800", CameraControlList.NO_CONTROL, "hall-cam1.campus.example", httpPort, "", "", rtspOverTCP);
            cameraList.add(JOHNSON);
            JOHNSON.setIntranetHost("203.0.113.138");
        }

        Camera CLASSROOM = getCameraByName("CLASSROOM");
        if (CLASSROOM == null) {
            CLASSROOM = new Camera("CLASSROOM", "OREGON800", CameraControlList.NO_CONTROL, "classroom.webcam.campus.example", httpPort, "", "", rtspOverTCP);
            cameraList.add(CLASSROOM);
            CLASSROOM.setIntranetHost("203.0.113.142");
        }
        Camera MONROE = getCameraByName("MONROE");
        if (MONROE == null) {
            MONROE = new Camera("MONROE", "OREGON800", CameraControlList.NO_CONTROL, "monroe.webcam.campus.example", httpPort, "", "", rtspOverTCP);
            cameraList.add(MONROE);
            MONROE.setIntranetHost("203.0.113.145");
        }
        Camera SOUTH = getCameraByName("SOUTH");
        if (SOUTH == null) {
            SOUTH = new Camera("SOUTH", "OREGON800", CameraControlList.NO_CONTROL, "south.webcam.campus.example", httpPort, "", "", rtspOverTCP);
            cameraList.add(SOUTH);
            SOUTH.setIntranetHost("203.0.113.149");
        }
        // NSR is never appended, so this lookup finds it only if it was added some other way;
        // otherwise each call builds a fresh object that is not listed.
        Camera NSR = getCameraByName("NSR");
        if (NSR == null) {
            // created but intentionally not added to the list
            NSR = new Camera("NSR", "OREGON800", CameraControlList.NO_CONTROL, "nsr.webcam.campus.example", httpPort, "", "", rtspOverTCP);
        }
        Camera LIBRARY = getCameraByName("LIBRARY");
        if (LIBRARY == null) {
            LIBRARY = new Camera("LIBRARY", "OREGON640", CameraControlList.NO_CONTROL, "library.webcam.campus.example", httpPort, "", "", rtspOverTCP);
            cameraList.add(LIBRARY);
            LIBRARY.setIntranetHost("203.0.113.144");
        }
        Camera WASHINGTON = getCameraByName("WASHINGTON");
        if (WASHINGTON == null) {
            WASHINGTON = new Camera("WASHINGTON", "OREGON800", CameraControlList.NO_CONTROL, "washington.webcam.campus.example", httpPort, "", "", rtspOverTCP);
            // Here the intranet host is set before appending; the same object is stored either
            // way, so the order gives the same result.
            WASHINGTON.setIntranetHost("203.0.113.122");
            cameraList.add(WASHINGTON);
        }

        // Uses a fixed address and port 554, turns off live view and conversion and turns on video
        // view; unlike the other demo cameras it gets no intranet host.
        Camera BigBucksBunny = getCameraByName("BIGBUCKSBUNNY");
        if (BigBucksBunny == null) {
            BigBucksBunny = new Camera("BIGBUCKSBUNNY", "BIGBUCK", CameraControlList.NO_CONTROL, "184.72.239.149", 554, "", "", false);
            BigBucksBunny.setUseLiveView(false);
            BigBucksBunny.setUseVideoView(true);
            BigBucksBunny.setUseVideoConversion(false);
            cameraList.add(BigBucksBunny);
        }
    }

    /**
     * Removes at most one camera per name, the first in list order, so a duplicate name added
     * another way leaves the later copy. Names not in the list are skipped.
     */
    public static void removeDemoCameras() {
        Logger.debug(TAG, "removeDemoCameras");
        ArrayList<Camera> cameraList = getInstanceCameraList();

        String cameraNames[] = {
                "TRACKFIELD",
                "MU",
                "ASMA",
                "BASEBALL",
                "JOHNSON",
                "CLASSROOM",
                "MONROE",
                "SOUTH",
                "NSR",
                "LIBRARY",
                "WASHINGTON",
                "BIGBUCKSBUNNY"
        };

        int size = cameraNames.length;
        for (int i = 0; i < size; i++) {
            String name = cameraNames[i];
            // size() is read again on each pass and the loop breaks right after remove, so the
            // shrinking list is never indexed past its end.
            for (int j = 0; j < cameraList.size(); j++) {
                if (cameraList.get(j).getName().equals(name)) {
                    cameraList.remove(j);
                    break;
                }
            }
        }
    }

    /**
     * Returns the first camera whose name equals the argument, or null for a null name or no
     * match. Because equals is called on the argument, a listed camera whose name is null is
     * simply not matched.
     */
    public static Camera getCameraByName(String name) {
        if (name == null) {
            return null;
        }

        Iterator<Camera> iterator = getInstanceCameraList().iterator();
        while (iterator.hasNext()) {
            Camera cam = iterator.next();
            if (name.equals(cam.getName())) {
                return cam;
            }
        }
        return null;
    }

    /**
     * The index is zero-based in list order: with three cameras, 2 returns the last one, while 3
     * or -1 returns null.
     */
    public static Camera getCameraByNum(int num) {
        ArrayList<Camera> cameraList = getInstanceCameraList();
        if (num < 0 || num >= cameraList.size()) {
            return null;
        }
        return cameraList.get(num);
    }

    /**
     * An index out of range gives false instead of throwing; preferHost is passed straight to the
     * camera's own check.
     */
    public static boolean isRTSPPhoto(int camIndex, boolean preferHost) {
        ArrayList<Camera> cameraList = getInstanceCameraList();
        if (camIndex < 0 || camIndex >= cameraList.size()) {
            return false;
        }
        Camera camera = cameraList.get(camIndex);
        if (camera != null && camera.isPhotoRtsp(preferHost)) {
            return true;
        }
        return false;
    }

    /**
     * Same bounds handling as isRTSPPhoto, but asks the camera about its video stream.
     */
    public static boolean isRTSPVideo(int camIndex, boolean preferHost) {
        ArrayList<Camera> cameraList = getInstanceCameraList();
        if (camIndex < 0 || camIndex >= cameraList.size()) {
            return false;
        }
        Camera camera = cameraList.get(camIndex);
        if (camera != null && camera.isVideoRtsp(preferHost)) {
            return true;
        }
        return false;
    }

    /**
     * Counts positions while scanning, so the result is the index getCameraByNum expects; returns
     * -1 for a null name or no match.
     */
    public static int getCameraIndex(String name) {
        if (name != null) {
            ArrayList<Camera> cameraList = getInstanceCameraList();
            Iterator<Camera> iterator = cameraList.iterator();
            int index = 0;
            while (iterator.hasNext()) {
                Camera cam = iterator.next();
                if (name.equals(cam.getName())) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    /**
     * True when any listed camera has a model whose name equals the argument; null cameras and
     * null models are skipped.
     */
    public static Boolean isModelNameUsed(String name) {
        if (name == null) {
            return false;
        }
        Iterator<Camera> camIt = getInstanceCameraList().iterator();
        while (camIt.hasNext()) {
            Camera cam = camIt.next();
            if (cam != null) {
                CameraModel cameraModel = cam.getCameraModel();
                if (cameraModel != null) {
                    String modelName = cameraModel.getName();
                    if (name.equals(modelName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares by model name rather than by object, so a different CameraModel with the same name
     * counts as used. A null model, or one with a null name, gives false.
     */
    public static Boolean isModelUsed(CameraModel cameraModel) {
        if ((cameraModel != null) && (cameraModel.getName() != null)) {
            Iterator<Camera> camIt = getInstanceCameraList().iterator();
            while (camIt.hasNext()) {
                Camera cam = camIt.next();
                if (cam != null) {
                    CameraModel cm = cam.getCameraModel();
                    if (cm != null) {
                        String cameraModelName = cameraModel.getName();
                        String name = cm.getName();
                        if (cameraModelName.equals(name)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same name-based test as isModelUsed, applied to each camera's control.
     */
    public static Boolean isControlUsed(CameraControl control) {
        if ((control != null) && (control.getName() != null)) {
            Iterator<Camera> camIt = getInstanceCameraList().iterator();
            while (camIt.hasNext()) {
                Camera cam = camIt.next();
                if (cam != null) {
                    CameraControl cc = cam.getCameraControl();
                    if (cc != null) {
                        String controlName = control.getName();
                        String name = cc.getName();
                        if (controlName.equals(name)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static int getCameraCount() {
        return CameraList.getInstance().getCameraList().size();
    }

    /**
     * Returns the live list itself, so a caller that adds or removes through it changes the state
     * every other method sees.
     */
    public static ArrayList<Camera> getInstanceCameraList() {
        return CameraList.getInstance().getCameraList();
    }

    /**
     * Reads the same list as getCameraCount, so both always return the same number.
     */
    public static int getCount() {
        return (CameraList.getInstance().getCameraList().size());
    }

    /**
     * Same test as isModelNameUsed, but returns a primitive boolean.
     */
    public static boolean isModelUsed(String modelName) {
        if (modelName != null) {
            Iterator<Camera> it = getInstanceCameraList().iterator();
            while (it.hasNext()) {
                Camera cam = it.next();
                if (cam != null) {
                    CameraModel model = cam.getCameraModel();
                    if (model != null) {
                        String name = model.getName();
                        if (modelName.equals(name)) {
                            return (true);
                        }
                    }
                }
            }
        }
        return (false);
    }

    /**
     * The getInstance-prefixed lookups forward unchanged to the plain static methods above.
     */
    public static Camera getInstanceCameraByName(String name) {
        return (CameraList.getCameraByName(name));
    }

    public static Camera getInstanceCameraByNum(int camNum) {
        return (CameraList.getCameraByNum(camNum));
    }

    public static int getInstanceCameraIndex(String name) {
        return (CameraList.getCameraIndex(name));
    }

    /**
     * Returns false for a null camera, a null name, or a name already listed; otherwise appends to
     * the end, so the new camera's number equals the old count.
     */
    public static boolean getInstanceAddCamera(Camera camera) {
        if ((camera != null) && (camera.getName() != null)) {
            Camera cam = getInstanceCameraByName(camera.getName());
            if (cam == null) {
                getInstanceCameraList().add(camera);
                Logger.info(TAG, "Camera created : " + camera.getName());
                return true;
            } else {
                Logger.error(TAG, "Camera already exists");
            }
        }
        return false;
    }

    /**
     * When the name already exists, the old entry is removed and the new one appended, so the
     * camera moves to the end: updating B in A, B, C gives A, C, B and shifts C from 2 to 1. True
     * is returned in both branches.
     */
    public static boolean getInstanceUpdateCamera(Camera camera) {
        if ((camera != null) && (camera.getName() != null)) {
            Camera cam = getInstanceCameraByName(camera.getName());
            if (cam == null) {
                getInstanceCameraList().add(camera);
                Logger.info(TAG, "Camera created : " + camera.getName());
                return true;
            } else {
                String name = camera.getName();
                // Removal must come first, because getInstanceAddCamera rejects the name while the
                // old entry is still listed.
                getInstanceRemoveCamera(name);
                getInstanceAddCamera(camera);
                Logger.info(TAG, "Camera Updated : " + camera.getName());
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the position by name and removes that entry, so only the first match goes; an unknown
     * name logs a warning, and both a null and an unknown name give false.
     */
    public static boolean getInstanceRemoveCamera(String name) {
        if (name != null) {
            int camNum = getInstanceCameraIndex(name);
            if (camNum >= 0 && camNum < getInstanceCameraList().size()) {
                getInstanceCameraList().remove(camNum);
                Logger.info(TAG, "Camera Deleted : " + name);
                return true;
            } else {
                Logger.warn(TAG, "Camera does not exists : " + name);
            }
        }
        return false;
    }

    /**
     * Looks for a camera whose internet or intranet host equals ip. A null preferHost accepts the
     * first such camera. True accepts only a camera that streams video or photo over RTSP, and
     * false only one that does neither. A match of the wrong kind lets the scan go on: if two
     * cameras share a host and only the first uses RTSP, false skips the first and returns true on
     * the second.
     */
    public static boolean getInstanceContainsIP(String ip, Boolean preferHost) {
        String intranetHost;
        if (ip == null) {
            Logger.warn(TAG, "ip is null");
            return false;
        }
        List<Camera> cams = getInstanceCameraList();
        if (cams == null) {
            Logger.warn(TAG, "cameraList is null");
            return false;
        }
        Iterator<Camera> it = cams.iterator();
        while (it.hasNext()) {
            Camera camera = it.next();
            if (camera != null) {
                intranetHost = camera.getIntranetHost();
                if (ip.equals(camera.getInternetHost()) || ip.equals(intranetHost)) {
                    if (preferHost != null) {
                        // The RTSP checks always pass false here, whatever preferHost this method
                        // received.
                        boolean videoRTSP = camera.isVideoRtsp(false);
                        boolean photoRTSP = camera.isPhotoRtsp(false);

                        if (preferHost) {
                            if (videoRTSP || photoRTSP) {
                                return true;
                            } else {
                                continue;
                            }
                        } else {
                            if (videoRTSP || photoRTSP) {
                                continue;
                            } else {
                                return true;
                            }
                        }
                    } else {
                        return true;
                    }
                }
            } else {
                Logger.warn(TAG, "camera is null");
            }
        }
        return false;
    }

    /**
     * Replaces a null list with an empty one, so getInstanceCameraList never returns null.
     */
    private ArrayList<Camera> getCameraList() {
        if (cameraList == null) {
            cameraList = new ArrayList<Camera>();
        }
        return cameraList;
    }

    /**
     * Stores the argument itself rather than a copy, so later changes made through the caller's
     * reference show up in every lookup.
     */
    public void setCameraList(ArrayList<Camera> cameraList) {
        this.cameraList = cameraList;
    }
}
