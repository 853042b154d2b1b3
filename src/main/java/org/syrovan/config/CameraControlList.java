/*
 * Holds the process-wide catalogue of camera control profiles, each a CameraControl keyed by a
 * unique name, together with the URL templates the default profiles are built from. The first call
 * to any static accessor goes through getInstance, which builds the single instance under a lock;
 * if Config.getInstanceInitDefaultControls returns true, the constructor fills the list with nine
 * profiles in a fixed order. The static lookup, add, update and remove methods all work on that
 * one shared list through getInstanceCameraControlList. A profile's index can therefore shift when
 * another is removed or updated, and names are matched with exact, case-sensitive equality.
 */
package org.syrovan.config;

import java.util.ArrayList;
import java.util.List;

import org.syrovan.utils.Logger;

public class CameraControlList {
    /**
     * Tag passed to every Logger call from this class.
     */
    private static final String TAG = CameraControlList.class.getSimpleName();

    /**
     * Fills every start or stop slot for which this class defines no request, such as the stop
     * half of one-shot actions like reboot and home, and both halves of every action in the FIX
     * move sets.
     */
    public static String URL_EMPTY = "";
    
    /**
     * Templates for the FOSCAM_LR_ profiles carry the placeholders {user}, {password}, {host} and
     * {port}, and nothing in this class replaces them. This reboot template also puts the user and
     * password in the authority part before the host, as well as in the query string.
     */
    public static String FOSCAM_LR_REBOOT_START      = "http://{user}:{password}@{host}:{port}/reboot.cgi?usr={user}&pwd={password}";
    public static String FOSCAM_LR_REBOOT_STOP       = URL_EMPTY;
    public static String FOSCAM_LR_RESET_START       = URL_EMPTY;
    public static String FOSCAM_LR_RESET_STOP        = URL_EMPTY;
    /**
     * Movement templates come in START and STOP pairs that differ only in the command parameter,
     * while home is one-shot and has a START only.
     */
    public static String FOSCAM_LR_HOME_START        = "http://{host}:{port}/decoder_control.cgi?user={user}&pwd={password}&command=31&onestep=0";
    public static String FOSCAM_LR_HOME_STOP         = URL_EMPTY;
    public static String FOSCAM_LR_UP_START          = "http://{host}:{port}/decoder_control.cgi?user={user}&pwd={password}&command=0&onestep=0";
    public static String FOSCAM_LR_UP_STOP           = "http://{host}:{port}/decoder_control.cgi?user={user}&pwd={password}&command=1&onestep=0";
    public static String FOSCAM_LR_DOWN_START        = "http://{host}:{port}/decoder_control.cgi?user={user}&pwd={password}&command=2&onestep=0";
    public static String FOSCAM_LR_DOWN_STOP         = "http://{host}:{port}/decoder_control.cgi?user={user}&pwd={password}&command=3&onestep=0";
    public static String FOSCAM_LR_LEFT_START        = "http://{host}:{port}/decoder_control.cgi?user={user}&pwd={password}&command=4&onestep=0";
    public static String FOSCAM_LR_LEFT_STOP         = "http://{host}:{port}/decoder_control.cgi?user={user}&pwd={password}&command=5&onestep=0";
    public static String FOSCAM_LR_RIGHT_START       = "http://{host}:{port}/decoder_control.cgi?user={user}&pwd={password}&command=6&onestep=0";
    public static String FOSCAM_LR_RIGHT_STOP        = "http://{host}:{port}/decoder_control.cgi?user={user}&pwd={password}&command=7&onestep=0";
    public static String FOSCAM_LR_ZOOMIN_START      = "http://{host}:{port}/decoder_control.cgi?user={user}&pwd={password}&command=16&onestep=0";
    public static String FOSCAM_LR_ZOOMIN_STOP       = "http://{host}:{port}/decoder_control.cgi?user={user}&pwd={password}&command=17&onestep=0";
    public static String FOSCAM_LR_ZOOMOUT_START     = "http://{host}:{port}/decoder_control.cgi?user={user}&pwd={password}&command=18&onestep=0";
    public static String FOSCAM_LR_ZOOMOUT_STOP      = "http://{host}:{port}/decoder_control.cgi?user={user}&pwd={password}&command=19&onestep=0";
    public static String FOSCAM_LR_FOCUS_FAR_START   = "http://{host}:{port}/decoder_control.cgi?user={user}&pwd={password}&command=12&onestep=0";
    public static String FOSCAM_LR_FOCUS_FAR_STOP    = "http://{host}:{port}/decoder_control.cgi?user={user}&pwd={password}&command=13&onestep=0";
    public static String FOSCAM_LR_FOCUS_NEAR_START  = "http://{host}:{port}/decoder_control.cgi?user={user}&pwd={password}&command=14&onestep=0";
    public static String FOSCAM_LR_FOCUS_NEAR_STOP   = "http://{host}:{port}/decoder_control.cgi?user={user}&pwd={password}&command=15&onestep=0";

    /**
     * The FOSCAM_HD_ templates select the action through the cmd parameter instead of a numeric
     * command, and pass credentials as the usr and pwd query parameters.
     */
    public static String FOSCAM_HD_REBOOT_START      = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=rebootSystem&usr={user}&pwd={password}";
    public static String FOSCAM_HD_REBOOT_STOP       = URL_EMPTY;
    public static String FOSCAM_HD_RESET_START       = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=resetImageSetting&usr={user}&pwd={password}";
    public static String FOSCAM_HD_RESET_STOP        = URL_EMPTY;
    /**
     * Home goes to a preset point named Default instead of using a dedicated home command, and it
     * has no stop request.
     */
    public static String FOSCAM_HD_HOME_START        = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=ptzGotoPresetPoint&name=Default&usr={user}&pwd={password}";
    public static String FOSCAM_HD_HOME_STOP         = URL_EMPTY;
    public static String FOSCAM_HD_UP_START          = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=ptzMoveUp&usr={user}&pwd={password}";
    /**
     * All four direction STOP templates in this group are the same ptzStopRun request, so stopping
     * any direction sends one identical URL.
     */
    public static String FOSCAM_HD_UP_STOP           = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=ptzStopRun&usr={user}&pwd={password}";
    public static String FOSCAM_HD_DOWN_START        = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=ptzMoveDown&usr={user}&pwd={password}";
    public static String FOSCAM_HD_DOWN_STOP         = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=ptzStopRun&usr={user}&pwd={password}";
    public static String FOSCAM_HD_LEFT_START        = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=ptzMoveLeft&usr={user}&pwd={password}";
    public static String FOSCAM_HD_LEFT_STOP         = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=ptzStopRun&usr={user}&pwd={password}";
    public static String FOSCAM_HD_RIGHT_START       = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=ptzMoveRight&usr={user}&pwd={password}";
    public static String FOSCAM_HD_RIGHT_STOP        = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=ptzStopRun&usr={user}&pwd={password}";
    public static String FOSCAM_HD_ZOOM_STOP         = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=zoomStop&usr={user}&pwd={password}";
    public static String FOSCAM_HD_ZOOMIN_START      = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=zoomIn&usr={user}&pwd={password}";
    /**
     * Zoom in and zoom out both stop with the zoomStop request, and the two focus directions below
     * both stop with focusStop.
     */
    public static String FOSCAM_HD_ZOOMIN_STOP       = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=zoomStop&usr={user}&pwd={password}";
    public static String FOSCAM_HD_ZOOMOUT_START     = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=zoomOut&usr={user}&pwd={password}";
    public static String FOSCAM_HD_ZOOMOUT_STOP      = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=zoomStop&usr={user}&pwd={password}";
    public static String FOSCAM_HD_FOCUS_STOP        = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=focusStop&usr={user}&pwd={password}";
    public static String FOSCAM_HD_FOCUS_FAR_START   = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=focusFar&usr={user}&pwd={password}";
    public static String FOSCAM_HD_FOCUS_FAR_STOP    = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=focusStop&usr={user}&pwd={password}";
    public static String FOSCAM_HD_FOCUS_NEAR_START  = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=focusNear&usr={user}&pwd={password}";
    public static String FOSCAM_HD_FOCUS_NEAR_STOP   = "http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=focusStop&usr={user}&pwd={password}";

    /**
     * The HEDEN_LR_ reboot template has the same text as FOSCAM_LR_REBOOT_START. The control
     * templates below pass credentials as loginuse and loginpas, and this group defines no reset,
     * zoom or focus requests.
     */
    public static String HEDEN_LR_REBOOT_START       = "http://{user}:{password}@{host}:{port}/reboot.cgi?usr={user}&pwd={password}";
    public static String HEDEN_LR_REBOOT_STOP        = URL_EMPTY;
    public static String HEDEN_LR_RESET_START        = URL_EMPTY;
    public static String HEDEN_LR_RESET_STOP         = URL_EMPTY;
    public static String HEDEN_LR_HOME_START         = "http://{host}:{port}/decoder_control.cgi?loginuse={user}&loginpas={password}&command=25&onestep=0";
    public static String HEDEN_LR_HOME_STOP          = URL_EMPTY;
    public static String HEDEN_LR_UP_START           = "http://{host}:{port}/decoder_control.cgi?loginuse={user}&loginpas={password}&command=0&onestep=0";
    public static String HEDEN_LR_UP_STOP            = "http://{host}:{port}/decoder_control.cgi?loginuse={user}&loginpas={password}&command=1&onestep=0";
    public static String HEDEN_LR_DOWN_START         = "http://{host}:{port}/decoder_control.cgi?loginuse={user}&loginpas={password}&command=2&onestep=0";
    public static String HEDEN_LR_DOWN_STOP          = "http://{host}:{port}/decoder_control.cgi?loginuse={user}&loginpas={password}&command=3&onestep=0";
    public static String HEDEN_LR_LEFT_START         = "http://{host}:{port}/decoder_control.cgi?loginuse={user}&loginpas={password}&command=4&onestep=0";
    public static String HEDEN_LR_LEFT_STOP          = "http://{host}:{port}/decoder_control.cgi?loginuse={user}&loginpas={password}&command=5&onestep=0";
    public static String HEDEN_LR_RIGHT_START        = "http://{host}:{port}/decoder_control.cgi?loginuse={user}&loginpas={password}&command=6&onestep=0";
    public static String HEDEN_LR_RIGHT_STOP         = "http://{host}:{port}/decoder_control.cgi?loginuse={user}&loginpas={password}&command=7&onestep=0";

    /**
     * The HEDEN_HD_ templates carry credentials only in the {user}:{password} authority part, with
     * none in the query string.
     */
    public static String HEDEN_HD_REBOOT_START       = "http://{user}:{password}@{host}:{port}/cgi-bin/hi3510/sysreboot.cgi";
    public static String HEDEN_HD_REBOOT_STOP        = URL_EMPTY;
    public static String HEDEN_HD_RESET_START        = URL_EMPTY;
    public static String HEDEN_HD_RESET_STOP         = URL_EMPTY;
    /**
     * Home, the four directions and stop differ only in the -act value. -step and -speed are the
     * same in every template, and every direction stops with the same act=stop request.
     */
    public static String HEDEN_HD_HOME_START         = "http://{user}:{password}@{host}:{port}/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=home&-speed=45";
    public static String HEDEN_HD_HOME_STOP          = URL_EMPTY;
    public static String HEDEN_HD_UP_START           = "http://{user}:{password}@{host}:{port}/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=up&-speed=45";
    public static String HEDEN_HD_UP_STOP            = "http://{user}:{password}@{host}:{port}/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=stop&-speed=45";
    public static String HEDEN_HD_DOWN_START         = "http://{user}:{password}@{host}:{port}/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=down&-speed=45";
    public static String HEDEN_HD_DOWN_STOP          = "http://{user}:{password}@{host}:{port}/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=stop&-speed=45";
    public static String HEDEN_HD_LEFT_START         = "http://{user}:{password}@{host}:{port}/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=left&-speed=45";
    public static String HEDEN_HD_LEFT_STOP          = "http://{user}:{password}@{host}:{port}/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=stop&-speed=45";
    public static String HEDEN_HD_RIGHT_START        = "http://{user}:{password}@{host}:{port}/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=right&-speed=45";
    public static String HEDEN_HD_RIGHT_STOP         = "http://{user}:{password}@{host}:{port}/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=stop&-speed=45";

    /**
     * Profile names: each default CameraControl is created with one of these, and lookups later
     * match against them by exact string equality.
     */
    public static String NO_CONTROL                  = "NO_CONTROL";
    
    public static String HEDEN_LR_FIX                = "HEDEN_LR_FIX";
    public static String HEDEN_HD_FIX                = "HEDEN_HD_FIX";
    public static String HEDEN_LR_PTZ                = "HEDEN_LR_PTZ";
    public static String HEDEN_HD_PTZ                = "HEDEN_HD_PTZ";
    public static String FOSCAM_LR_FIX               = "FOSCAM_LR_FIX";
    public static String FOSCAM_LR_PTZ               = "FOSCAM_LR_PTZ";
    public static String FOSCAM_HD_FIX               = "FOSCAM_HD_FIX";
    public static String FOSCAM_HD_PTZ               = "FOSCAM_HD_PTZ";

    /**
     * Created lazily by getInstance and shared by every static method; it stays null until the
     * first call.
     */
    private static CameraControlList instance        = null;
    /**
     * Monitor for getInstance: every caller synchronizes on this same object, so the constructor
     * runs at most once even when threads race on the first call.
     */
    private static String lock                       = "CameraControlList";

    /**
     * Backing store for every profile. Insertion order defines the indexes used by
     * getInstanceControlByNum and getInstanceControlIndex.
     */
    private List<CameraControl> cameraControlList    = null;

    /**
     * Private, so the only instance is the one getInstance creates.
     */
    private CameraControlList () {
        Logger.debug(TAG, "CameraControlList Constructor");

        // The list is created even when defaults are off, so getCount starts at zero and lookups
        // simply miss.
        cameraControlList = new ArrayList<CameraControl>();

        // Config is read only here, during the single construction, so later changes to that
        // setting do not rebuild the list. When it returns false the list stays empty until
        // profiles are added through getInstanceAddControl or getInstanceUpdateControl.
        if (Config.getInstanceInitDefaultControls ( )) {

            /* HEDEN LR MOVE */
            CameraControlMove mHedenLrPtz = new CameraControlMove();
            // This move set gets only home and the four directions. Zoom and focus are left as the
            // CameraControlMove constructor makes them, because the HEDEN_LR_ group has no
            // templates for them.
            mHedenLrPtz.setCameraHome(new CameraControlURL(HEDEN_LR_HOME_START, HEDEN_LR_HOME_STOP));
            mHedenLrPtz.setCameraUp(new CameraControlURL(HEDEN_LR_UP_START, HEDEN_LR_UP_STOP));
            mHedenLrPtz.setCameraDown(new CameraControlURL(HEDEN_LR_DOWN_START, HEDEN_LR_DOWN_STOP));
            mHedenLrPtz.setCameraLeft(new CameraControlURL(HEDEN_LR_LEFT_START, HEDEN_LR_LEFT_STOP));
            mHedenLrPtz.setCameraRight(new CameraControlURL(HEDEN_LR_RIGHT_START, HEDEN_LR_RIGHT_STOP));

            // Move set for fixed cameras: each of the nine actions gets URL_EMPTY for both start
            // and stop. Every action slot is therefore filled, unlike the HEDEN PTZ sets, which
            // leave zoom and focus unset.
            CameraControlMove mHedenLrFix = new CameraControlMove();
            mHedenLrFix.setCameraHome(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mHedenLrFix.setCameraUp(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mHedenLrFix.setCameraDown(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mHedenLrFix.setCameraLeft(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mHedenLrFix.setCameraRight(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mHedenLrFix.setCameraZoomIn(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mHedenLrFix.setCameraZoomOut(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mHedenLrFix.setCameraFocusFar(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mHedenLrFix.setCameraFocusNear(new CameraControlURL(URL_EMPTY, URL_EMPTY));

            /* HEDEN HD MOVE */
            CameraControlMove mHedenHdPtz = new CameraControlMove();
            // Like the HEDEN_LR_ PTZ set, this one fills only home and the four directions and
            // leaves zoom and focus as constructed.
            mHedenHdPtz.setCameraHome(new CameraControlURL(HEDEN_HD_HOME_START, HEDEN_HD_HOME_STOP));
            mHedenHdPtz.setCameraUp(new CameraControlURL(HEDEN_HD_UP_START, HEDEN_HD_UP_STOP));
            mHedenHdPtz.setCameraDown(new CameraControlURL(HEDEN_HD_DOWN_START, HEDEN_HD_DOWN_STOP));
            mHedenHdPtz.setCameraLeft(new CameraControlURL(HEDEN_HD_LEFT_START, HEDEN_HD_LEFT_STOP));
            mHedenHdPtz.setCameraRight(new CameraControlURL(HEDEN_HD_RIGHT_START, HEDEN_HD_RIGHT_STOP));

            CameraControlMove mHedenHdFix = new CameraControlMove();
            mHedenHdFix.setCameraHome(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mHedenHdFix.setCameraUp(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mHedenHdFix.setCameraDown(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mHedenHdFix.setCameraLeft(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mHedenHdFix.setCameraRight(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mHedenHdFix.setCameraZoomIn(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mHedenHdFix.setCameraZoomOut(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mHedenHdFix.setCameraFocusFar(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mHedenHdFix.setCameraFocusNear(new CameraControlURL(URL_EMPTY, URL_EMPTY));

            /* FOSCAM LR MOVE */
            CameraControlMove mFoscamLrPtz = new CameraControlMove();
            // The two FOSCAM PTZ move sets are the only ones that get non-empty templates for zoom
            // and focus, so all nine of their actions carry a request.
            mFoscamLrPtz.setCameraHome(new CameraControlURL(FOSCAM_LR_HOME_START, FOSCAM_LR_HOME_STOP));
            mFoscamLrPtz.setCameraUp(new CameraControlURL(FOSCAM_LR_UP_START, FOSCAM_LR_UP_STOP));
            mFoscamLrPtz.setCameraDown(new CameraControlURL(FOSCAM_LR_DOWN_START, FOSCAM_LR_DOWN_STOP));
            mFoscamLrPtz.setCameraLeft(new CameraControlURL(FOSCAM_LR_LEFT_START, FOSCAM_LR_LEFT_STOP));
            mFoscamLrPtz.setCameraRight(new CameraControlURL(FOSCAM_LR_RIGHT_START, FOSCAM_LR_RIGHT_STOP));
            mFoscamLrPtz.setCameraZoomIn(new CameraControlURL(FOSCAM_LR_ZOOMIN_START, FOSCAM_LR_ZOOMIN_STOP));
            mFoscamLrPtz.setCameraZoomOut(new CameraControlURL(FOSCAM_LR_ZOOMOUT_START, FOSCAM_LR_ZOOMOUT_STOP));
            mFoscamLrPtz.setCameraFocusFar(new CameraControlURL(FOSCAM_LR_FOCUS_FAR_START, FOSCAM_LR_FOCUS_FAR_STOP));
            mFoscamLrPtz.setCameraFocusNear(new CameraControlURL(FOSCAM_LR_FOCUS_NEAR_START, FOSCAM_LR_FOCUS_NEAR_STOP));
            
            // Same all-empty layout as the other FIX move sets; each set is a separate object, so
            // a change to one profile's move set does not affect another.
            CameraControlMove mFoscamLrFix = new CameraControlMove();
            mFoscamLrFix.setCameraHome(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mFoscamLrFix.setCameraUp(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mFoscamLrFix.setCameraDown(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mFoscamLrFix.setCameraLeft(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mFoscamLrFix.setCameraRight(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mFoscamLrFix.setCameraZoomIn(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mFoscamLrFix.setCameraZoomOut(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mFoscamLrFix.setCameraFocusFar(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mFoscamLrFix.setCameraFocusNear(new CameraControlURL(URL_EMPTY, URL_EMPTY));

            /* FOSCAM HD MOVE */
            CameraControlMove mFoscamHdPtz = new CameraControlMove();
            // Fills all nine actions from the FOSCAM_HD_ templates; three different START requests
            // share the ptzStopRun, zoomStop or focusStop STOP text.
            mFoscamHdPtz.setCameraHome(new CameraControlURL(FOSCAM_HD_HOME_START, FOSCAM_HD_HOME_STOP));
            mFoscamHdPtz.setCameraUp(new CameraControlURL(FOSCAM_HD_UP_START, FOSCAM_HD_UP_STOP));
            mFoscamHdPtz.setCameraDown(new CameraControlURL(FOSCAM_HD_DOWN_START, FOSCAM_HD_DOWN_STOP));
            mFoscamHdPtz.setCameraLeft(new CameraControlURL(FOSCAM_HD_LEFT_START, FOSCAM_HD_LEFT_STOP));
            mFoscamHdPtz.setCameraRight(new CameraControlURL(FOSCAM_HD_RIGHT_START, FOSCAM_HD_RIGHT_STOP));
            mFoscamHdPtz.setCameraZoomIn(new CameraControlURL(FOSCAM_HD_ZOOMIN_START, FOSCAM_HD_ZOOMIN_STOP));
            mFoscamHdPtz.setCameraZoomOut(new CameraControlURL(FOSCAM_HD_ZOOMOUT_START, FOSCAM_HD_ZOOMOUT_STOP));
            mFoscamHdPtz.setCameraFocusFar(new CameraControlURL(FOSCAM_HD_FOCUS_FAR_START, FOSCAM_HD_FOCUS_FAR_STOP));
            mFoscamHdPtz.setCameraFocusNear(new CameraControlURL(FOSCAM_HD_FOCUS_NEAR_START, FOSCAM_HD_FOCUS_NEAR_STOP));

            // All-empty move set used only by the FOSCAM_HD_FIX profile below.
            CameraControlMove mFoscamHdFix = new CameraControlMove();
            mFoscamHdFix.setCameraHome(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mFoscamHdFix.setCameraUp(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mFoscamHdFix.setCameraDown(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mFoscamHdFix.setCameraLeft(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mFoscamHdFix.setCameraRight(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mFoscamHdFix.setCameraZoomIn(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mFoscamHdFix.setCameraZoomOut(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mFoscamHdFix.setCameraFocusFar(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            mFoscamHdFix.setCameraFocusNear(new CameraControlURL(URL_EMPTY, URL_EMPTY));
            
            // NO_CONTROL is added first, so it sits at index 0 right after construction. No
            // reboot, reset or move set is given to it here.
            CameraControl cNOCONTROL = new CameraControl (NO_CONTROL, "For Camera without any Control");
            cameraControlList.add(cNOCONTROL);

            // Each of the remaining eight profiles pairs a reboot and reset with one of the move
            // sets built above. Right after construction the indexes are 1 HEDEN_LR_FIX, 2
            // HEDEN_HD_FIX, 3 HEDEN_LR_PTZ, 4 HEDEN_HD_PTZ, 5 FOSCAM_LR_FIX, 6 FOSCAM_LR_PTZ, 7
            // FOSCAM_HD_FIX and 8 FOSCAM_HD_PTZ.
            CameraControl cHEDENLRFIX = new CameraControl (HEDEN_LR_FIX, "For Heden Low Resolution Fix Cameras without Pan Tilt Zoom");
            // The FIX and PTZ profiles of one group use the same reboot and reset templates and
            // differ only in their move set. Each profile still gets its own CameraControlURL
            // objects.
            cHEDENLRFIX.setCameraReboot(new CameraControlURL(HEDEN_LR_REBOOT_START, HEDEN_LR_REBOOT_STOP));
            cHEDENLRFIX.setCameraReset(new CameraControlURL(HEDEN_LR_RESET_START,HEDEN_LR_RESET_STOP));
            cHEDENLRFIX.setCameraMove(mHedenLrFix);
            cameraControlList.add(cHEDENLRFIX);

            CameraControl cHEDENHDFIX = new CameraControl (HEDEN_HD_FIX, "For Heden High Definition Fix Cameras without Pan Tilt Zoom");
            cHEDENHDFIX.setCameraReboot(new CameraControlURL(HEDEN_HD_REBOOT_START, HEDEN_HD_REBOOT_STOP));
            cHEDENHDFIX.setCameraReset(new CameraControlURL(HEDEN_HD_RESET_START, HEDEN_HD_RESET_STOP));
            cHEDENHDFIX.setCameraMove(mHedenHdFix);
            cameraControlList.add(cHEDENHDFIX);

            CameraControl cHEDENLRPTZ = new CameraControl (HEDEN_LR_PTZ, "For Heden Low Resolution Cameras with Pan Tilt Zoom");
            cHEDENLRPTZ.setCameraReboot(new CameraControlURL(HEDEN_LR_REBOOT_START, HEDEN_LR_REBOOT_STOP));
            cHEDENLRPTZ.setCameraReset(new CameraControlURL(HEDEN_LR_RESET_START, HEDEN_LR_RESET_STOP));
            cHEDENLRPTZ.setCameraMove(mHedenLrPtz);
            cameraControlList.add(cHEDENLRPTZ);

            CameraControl cHEDENHDPTZ = new CameraControl (HEDEN_HD_PTZ, "For Heden High Definition Cameras with Pan Tilt Zoom");
            cHEDENHDPTZ.setCameraReboot(new CameraControlURL(HEDEN_HD_REBOOT_START, HEDEN_HD_REBOOT_STOP));
            cHEDENHDPTZ.setCameraReset(new CameraControlURL(HEDEN_HD_RESET_START, HEDEN_HD_RESET_STOP));
            cHEDENHDPTZ.setCameraMove(mHedenHdPtz);
            cameraControlList.add(cHEDENHDPTZ);

            CameraControl cFOSCAMLRFIX = new CameraControl (FOSCAM_LR_FIX, "For Foscam Low Resolution Fix Cameras without Pan Tilt Zoom (FI89 series)");
            cFOSCAMLRFIX.setCameraReboot(new CameraControlURL(FOSCAM_LR_REBOOT_START, FOSCAM_LR_REBOOT_STOP));
            cFOSCAMLRFIX.setCameraReset(new CameraControlURL(FOSCAM_LR_RESET_START, FOSCAM_LR_RESET_STOP));
            cFOSCAMLRFIX.setCameraMove(mFoscamLrFix);
            cameraControlList.add(cFOSCAMLRFIX);

            CameraControl cFOSCAMLRPTZ = new CameraControl (FOSCAM_LR_PTZ, "For Foscam Low Resolution Cameras with Pan Tilt Zoom (FI89 series)");
            cFOSCAMLRPTZ.setCameraReboot(new CameraControlURL(FOSCAM_LR_REBOOT_START, FOSCAM_LR_REBOOT_STOP));
            cFOSCAMLRPTZ.setCameraReset(new CameraControlURL(FOSCAM_LR_RESET_START, FOSCAM_LR_RESET_STOP));
            cFOSCAMLRPTZ.setCameraMove(mFoscamLrPtz);
            cameraControlList.add(cFOSCAMLRPTZ);

            CameraControl cFOSCAMHDFIX = new CameraControl (FOSCAM_HD_FIX, "For Foscam High Definition Fix Cameras without Pan Tilt Zoom (such as FI9805)");
            cFOSCAMHDFIX.setCameraReboot(new CameraControlURL(FOSCAM_HD_REBOOT_START, FOSCAM_HD_REBOOT_STOP));
            cFOSCAMHDFIX.setCameraReset(new CameraControlURL(FOSCAM_HD_RESET_START, FOSCAM_HD_RESET_STOP));
            cFOSCAMHDFIX.setCameraMove(mFoscamHdFix);
            cameraControlList.add(cFOSCAMHDFIX);

            CameraControl cFOSCAMHDPTZ = new CameraControl (FOSCAM_HD_PTZ, "For Foscam High Definition Cameras with Pan Tilt Zoom (such as FI9828)");
            cFOSCAMHDPTZ.setCameraReboot(new CameraControlURL(FOSCAM_HD_REBOOT_START, FOSCAM_HD_REBOOT_STOP));
            cFOSCAMHDPTZ.setCameraReset(new CameraControlURL(FOSCAM_HD_RESET_START, FOSCAM_HD_RESET_STOP));
            cFOSCAMHDPTZ.setCameraMove(mFoscamHdPtz);
            cameraControlList.add(cFOSCAMHDPTZ);

        } // end InitDefaultControls
        
    }

    /**
     * The lock is taken on every call, not only the first. The null check inside it guarantees
     * that all callers receive the same instance and that the default profiles are built exactly
     * once.
     */
    public static CameraControlList getInstance() {
        synchronized(lock) {
            if(instance == null) {
                instance = new CameraControlList();
            }
            return instance;
        }
    }

    /**
     * Scans the list in order and returns the first profile whose name equals iName. A miss is
     * logged and returns null. iName must not be null, since equals is called on it. With the
     * default list, "FOSCAM_HD_FIX" is found as the element at index 7.
     */
    public static CameraControl getInstanceControlByName(String iName) {
        List<CameraControl> ccl = getInstanceCameraControlList();
        if(ccl != null) {
            for(CameraControl cc : ccl) {
                if(iName.equals(cc.getName())) {
                    return cc;
                }
            }
        }
        Logger.debug(TAG, "Control Not Found " + iName);
        return null;
    }

    /**
     * Positional access with a bounds check: with the nine defaults, 0 returns the NO_CONTROL
     * profile and 8 the FOSCAM_HD_PTZ one, while -1 or 9 log and return null instead of throwing.
     */
    public static CameraControl getInstanceControlByNum(int iNum) {
        List<CameraControl> ccl = getInstanceCameraControlList();
        if(ccl != null) {
            // getCount reads the same shared list, so this bound equals ccl.size().
            if(iNum >= 0 && iNum < getCount()) {
                return ccl.get(iNum);
            }
        }  
        Logger.debug(TAG, "Model Not Found " + iNum);
        return null;
    }

    /**
     * Returns the position of the first profile with this name, or -1 for a null or unknown name.
     * With the defaults, "HEDEN_HD_PTZ" gives 4.
     */
    public static int getInstanceControlIndex(String iName) {
        if (iName != null) {
            List<CameraControl> ccl = getInstanceCameraControlList();
            if (ccl != null) {
                for (int i = 0; i < getCount(); i++) {
                    if (iName.equals(ccl.get(i).getName())) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * A null profile or a null name returns false without logging, and a name already present
     * returns false with an error log. On success the profile is appended and takes index
     * getCount() - 1.
     */
    public static boolean getInstanceAddControl(CameraControl cc) {
        if (cc != null && cc.getName() != null) {
            if (getInstanceControlByName(cc.getName()) == null) {
                getInstanceCameraControlList().add(cc);
                Logger.info(TAG, "Control created : "+cc.getName());
                return true;
            } else {
                Logger.error(TAG, "Control already exists");
            }
        }
        return false;
    }

    /**
     * Inserts or replaces by name: an unknown name is appended as in getInstanceAddControl, and a
     * known one is removed and the new object appended. An updated profile therefore moves to the
     * end and every entry after its old slot shifts down by one; updating HEDEN_LR_FIX in the
     * default list moves it from index 1 to 8. It returns false only when cc or its name is null.
     */
    public static boolean getInstanceUpdateControl(CameraControl cc) {
        if (cc != null && cc.getName() != null) {
            if (getInstanceControlByName(cc.getName()) == null) {
                getInstanceCameraControlList().add(cc);
                Logger.info(TAG, "Control created : "+cc.getName());
                return true;
            } else {
                // Removal comes before the add, so the list never holds two entries with the same
                // name, even briefly.
                getInstanceRemoveControl(cc.getName());
                getInstanceCameraControlList().add(cc);
                Logger.info(TAG, "Control Updated : "+cc.getName());
                return true;
            }                
        }
        return false;
    }
    
    /**
     * Removes the first entry with this name. A found index always lies inside the list, so the
     * warning is reached only when the name is unknown. A null name returns false with no log.
     */
    public static boolean getInstanceRemoveControl(String iName) {
        if (iName != null) {
            // The index lookup itself goes through getInstance, so removing from a list that has
            // not been built yet first builds the default profiles.
            int i = getInstanceControlIndex(iName);
            if ((i >= 0) && (i < getInstanceCameraControlList().size())) {
                getInstanceCameraControlList().remove(i);
                Logger.info(TAG, "Control Deleted : "+iName);
                return true;
            } else {
                Logger.warn(TAG, "Control does not exists : "+iName);
            }

        }
        return false;
    }

    /**
     * Every static accessor goes through here, which creates the singleton and its default
     * profiles on first use. Callers get the live list, not a copy, so changes made through it are
     * seen by all lookups.
     */
    public static List<CameraControl>getInstanceCameraControlList(){
        return getInstance().getCameraControlList();
    }
    
    /**
     * Size of the shared list; it calls getInstance on every use, so it also triggers creation.
     */
    public static int getCount(){
        return getInstance().getCameraControlList().size();
    }

    /**
     * Recreates an empty list if setCameraControlList was given null, so callers never get null
     * from here.
     */
    public List<CameraControl> getCameraControlList() {
        if(cameraControlList == null) {
            cameraControlList = new ArrayList<CameraControl>();
        }
        return cameraControlList;
    }

    /**
     * Replaces the backing list with the caller's reference as is. Indexes and name lookups then
     * follow that list, and its contents are not checked for duplicate names.
     */
    public void setCameraControlList(List<CameraControl> cameraControlList) {
        this.cameraControlList = cameraControlList;
    }


}
