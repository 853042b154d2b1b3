/*
 * Resolves the folder where movie files are stored and creates it when missing, widening its
 * permissions to all users.
 */
package org.syrovan.utils;

import android.os.Environment;

import java.io.File;

/***********************************************************************************************
 *** INFO - Class to get the MOVIES folder on the SDCard or onto the device
 ***********************************************************************************************/
public class MoviesUtils {
    private static final String TAG = MoviesUtils.class.getSimpleName();

    public static File getMovieDirectory(String appFolderName) {
        File movieDirectory;

        // Always false while SD card support is disabled, so the folder sits under the public
        // Movies directory.
        if (SDCardUtils.isSDCardAvailable(appFolderName)) {
            movieDirectory = SDCardUtils.getSDRootDirectory(appFolderName);
        } else {
            movieDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), appFolderName);
        }

        // An existing writable directory is reused and only has its permissions widened.
        if (movieDirectory.exists() && movieDirectory.canWrite() && movieDirectory.isDirectory()) {
            Logger.info(TAG, "Directory is OK :" + movieDirectory.getAbsolutePath());
            movieDirectory.setReadable(true, false);
            movieDirectory.setWritable(true, false);
        } else {
            // On failure only an error is logged, and the returned File may not exist.
            if (!movieDirectory.mkdirs()) {
                Logger.error(TAG, "Directory not created :" + movieDirectory.getAbsolutePath());
            } else {
                movieDirectory.setReadable(true, false);
                movieDirectory.setWritable(true, false);
            }
        }
        return movieDirectory;
    }


}
