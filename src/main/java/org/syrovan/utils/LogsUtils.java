/*
 * Finds or creates the folder used for log files and dumps the Logger's buffered messages into a
 * new, time-stamped log file there. saveLogs depends on getLogDirectory for the folder and on
 * Logger.getNextMessage for the content.
 */
package org.syrovan.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/***********************************************************************************************
 *** INFO - Class to get the log on the SDCard or onto the device
 ***********************************************************************************************/
public class LogsUtils {
    private static final String TAG = LogsUtils.class.getSimpleName();

    /**
     * Returns the target folder even when it could not be created, so callers must not assume that
     * it exists.
     */
    public static File getLogDirectory(String appFolderName) {
        File logDirectory;

        // isSDCardAvailable always returns false while SD card support is disabled, so the public
        // Documents folder is always used.
        if (SDCardUtils.isSDCardAvailable(appFolderName)) {
            logDirectory = SDCardUtils.getSDRootDirectory(appFolderName);
        } else {
            logDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), appFolderName);
        }

        if (logDirectory.exists() && logDirectory.canWrite() && logDirectory.isDirectory()) {
            Logger.info(TAG, "Directory is OK :" + logDirectory.getAbsolutePath());
            // ownerOnly=false widens read and write access to all users, not just the app.
            logDirectory.setReadable(true, false);
            logDirectory.setWritable(true, false);
        } else {
            // mkdirs also creates missing parent folders. On failure only an error is logged.
            if (!logDirectory.mkdirs()) {
                Logger.error(TAG, "Directory not created :" + logDirectory.getAbsolutePath());
            } else {
                logDirectory.setReadable(true, false);
                logDirectory.setWritable(true, false);
            }
        }
        return logDirectory;
    }

    // --------------------------------------------------------------------
    // Save all the logs in the file system
    // --------------------------------------------------------------------
    static public void saveLogs(Context applicationContext) {
        // The folder name is fixed here rather than taken from the caller.
        File logDirectory = getLogDirectory("MCIPCameraView19");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
        String date = sdf.format(new Date());
        // Gives "MC.Log." + year.month.day.hour.minute.second + ".log". A second save within the
        // same second overwrites the earlier file.
        String filename = "MC.Log." + date + ".log";
        Logger.info(TAG, "Log Filename :" + filename);

        File logFile = new File(logDirectory, filename);
        Logger.info(TAG, "Log Filepath :" + logFile.getAbsolutePath());
        OutputStream output = null;
        try {
            output = new FileOutputStream(logFile);
            int i = 0;
            String message;
            // Calls getNextMessage exactly BUFFER_CAPACITY times. A null result is skipped without
            // ending the loop, so a partly filled buffer still costs the full number of calls.
            while (i < Logger.BUFFER_CAPACITY) {
                message = Logger.getNextMessage();
                if (message != null) {
                    // Each message ends with CRLF and is encoded with the platform default
                    // charset.
                    output.write((message + "\r\n").getBytes());
                }
                i++;
            }
            output.flush();
            output.close();
            // Opens the file to all users, matching the folder's permissions.
            logFile.setReadable(true, false);
            logFile.setWritable(true, false);
        } catch (FileNotFoundException e) {
            Logger.debug(TAG, "FileNotFoundException :" + e);
        } catch (IOException e) {
            Logger.debug(TAG, "IOException :" + e);
        } finally {
            // Closing in finally also covers the path where write or flush threw before the close
            // in the try block.
            CloseUtils.close(output);
        }
    }






}
