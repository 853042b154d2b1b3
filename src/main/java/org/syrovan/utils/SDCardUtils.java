/*
 * Locates a secondary storage root through the SECONDARY_STORAGE environment variable and derives
 * app folder paths beneath it. It also reports whether external storage is mounted.
 * isSDCardAvailable combines these checks but returns false at once while ENABLE_SD_CARD is false,
 * so callers fall back to public folders.
 */
package org.syrovan.utils;

import android.os.Environment;

import java.io.File;

/***********************************************************************************************
 *** INFO - Class to get information from the SDCard
 ***********************************************************************************************/
public class SDCardUtils {
    private static final String TAG = SDCardUtils.class.getSimpleName();
    private static final String SECONDARY_STORAGE = "SECONDARY_STORAGE";
    /**
     * Master switch; while false, isSDCardAvailable never checks the storage state or the folder.
     */
    private static final boolean ENABLE_SD_CARD = false;

    public static File getSDRoot() {
        String path = System.getenv(SECONDARY_STORAGE);
        Logger.info(TAG, "SD Path :" + path);

        // Null when the variable is unset, and every method built on this one then returns null as
        // well.
        if (path == null) {
            return null;
        }

        return new File(path);
    }

    public static String getSDPath(String appDir) {
        File sdRoot = getSDRoot();
        if (sdRoot == null) {
            return null;
        }

        // Root "/mnt/ext" with appDir "App" gives "/mnt/ext/App".
        return sdRoot.getAbsolutePath() + File.separator + appDir;
    }

    public static File getSDRootDirectory(String appDir) {
        File sdRoot = getSDRoot();
        if (sdRoot == null) {
            return null;
        }

        return new File(sdRoot, appDir);
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Writable only when fully mounted; MEDIA_MOUNTED_READ_ONLY counts as not writable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Readable when mounted either read-write or read-only.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isSDCardAvailable(String appDir) {
        if (!ENABLE_SD_CARD) {
            return false;
        }

        if (!isExternalStorageWritable()) {
            return false;
        }

        File sdRoot = getSDRootDirectory(appDir);

        // Requires an existing, writable directory; the method never creates it.
        return sdRoot != null && sdRoot.exists() && sdRoot.canWrite() && sdRoot.isDirectory();
    }


}
