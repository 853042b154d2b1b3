/*
 * Resolves the picture folder and saves a Bitmap into it as a time-stamped JPEG, which is then
 * registered with the system gallery. savePicture relies on getPhotoDirectory for the folder and
 * on FilesUtils.makeFilename for a name like prefix_date.jpg.
 */
package org.syrovan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/***********************************************************************************************
 *** INFO - Class to get the PICTURES folder on the SDCard or onto the device
 ***********************************************************************************************/
public class PhotosUtils  {
    private static final String TAG = PhotosUtils.class.getSimpleName();


    // ----------------------------------------------------------------------------
    // Get the File where we store the photo jpeg
    // ----------------------------------------------------------------------------
    public static File getPhotoDirectory(String appFolderName) {

        File photoDirectory;
        // Always false while SD card support is disabled, so the public Pictures folder is used.
        if (SDCardUtils.isSDCardAvailable(appFolderName)) {
            photoDirectory = SDCardUtils.getSDRootDirectory(appFolderName);
        } else {
            photoDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appFolderName);
        }

        if (photoDirectory.exists() && photoDirectory.canWrite() && photoDirectory.isDirectory()) {
            Logger.info(TAG, "Directory is OK :" + photoDirectory.getAbsolutePath());
            photoDirectory.setReadable(true, false);
            photoDirectory.setWritable(true, false);
        } else {
            // On failure only an error is logged. The File is still returned, and a later write
            // into it fails with FileNotFoundException.
            if (!photoDirectory.mkdirs()) {
                Logger.error(TAG, "Directory not created :" + photoDirectory.getAbsolutePath());
            } else {
                photoDirectory.setReadable(true, false);
                photoDirectory.setWritable(true, false);
            }
        }
        return photoDirectory;
    }


    // --------------------------------------------------------------------
    // Save a picture as JPEG and add it to the gallery
    // --------------------------------------------------------------------
    static public void savePicture(Context context, String prefix, Bitmap bitmap) {

        // The folder name is fixed rather than taken from the caller.
        File photoDirectory = getPhotoDirectory("MCIPCameraView19");

        // Pictures taken within the same second with the same prefix get the same name and
        // overwrite each other.
        String filename = FilesUtils.makeFilename(prefix, FilesUtils.FILETYPE_JPG);
        Logger.info(TAG, "Snaphot Filename :" + filename);

        File pictureFile = new File(photoDirectory, filename);
        Logger.info(TAG, "Snaphot Filepath :" + pictureFile.getAbsolutePath());
        OutputStream output = null;
        try {
            output = new FileOutputStream(pictureFile);
            // Quality 100 is the highest JPEG quality. bitmap must not be null.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
            output.flush();
            output.close();
            // insertImage below copies the finished file into the gallery, so it must run after
            // the stream is closed. It throws FileNotFoundException if the path cannot be read,
            // which the first catch handles.
            pictureFile.setReadable(true, false);
            pictureFile.setWritable(true, false);

            // Save the Bitmap into the gallery
            MediaStore.Images.Media.insertImage(context.getContentResolver(), pictureFile.getAbsolutePath(), pictureFile.getName(), pictureFile.getName());

        } catch (FileNotFoundException e) {
            Logger.debug(TAG, "FileNotFoundException :" + e);
        } catch (IOException e) {
            Logger.debug(TAG, "IOException :" + e);
        } finally {
            // Closing in finally covers the path where compress or flush threw.
            CloseUtils.close(output);
        }
    }


}
