/*
 * Holds the file extensions used across the app and builds time-stamped file names from a prefix
 * and one of those extensions.
 */
package org.syrovan.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/***********************************************************************************************
 *** INFO - Class to get files Utils
 ***********************************************************************************************/
public class FilesUtils {
    private static final String TAG = FilesUtils.class.getSimpleName();

    /**
     * Each extension already carries its leading dot, so it is appended directly after the date
     * with no separator.
     */
    public static final String FILETYPE_VIDEO = ".video";
    public static final String FILETYPE_AUDIO = ".audio";
    public static final String FILETYPE_H264 = ".h264";
    public static final String FILETYPE_PCM = ".pcm";
    public static final String FILETYPE_PCMU = ".pcmu";
    public static final String FILETYPE_PCMA = ".pcma";
    public static final String FILETYPE_AAC = ".aac";
    public static final String FILETYPE_MP4 = ".mp4";
    public static final String FILETYPE_MKV = ".mkv";
    public static final String FILETYPE_JPG = ".jpg";
    public static final String FILETYPE_LOG = ".log";

    // ----------------------------------------------------------------------------
    // Make a filename with prefix
    // ----------------------------------------------------------------------------
    public static String makeFilename(String prefix, String FILETYPE) {
        // Make a filename with prefix
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss");
        // Uses the current time in the default time zone and locale.
        String date = sdf.format(new Date());
        // Prefix "snap" with FILETYPE_JPG gives "snap_" + year.month.day_hour.minute.second +
        // ".jpg". Two calls in the same second with the same prefix produce identical names.
        String filename = prefix + "_" + date + FILETYPE;
        return filename;
    }





}
