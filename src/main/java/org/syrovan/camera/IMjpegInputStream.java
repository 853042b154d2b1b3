package org.syrovan.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Closeable;
import java.io.IOException;

import org.syrovan.exception.MCHttpException;

/**
 * Reads the JPEG pictures of a camera: one photo, or the frames of an MJPEG stream
 */
public interface IMjpegInputStream extends Closeable {
	Bitmap readJpegFrame(BitmapFactory.Options options, int width, int height, int usableWidth, int usableHeight) throws MCHttpException;

	Bitmap readJpegFrame() throws MCHttpException;

	Bitmap readMjpegFrame() throws MCHttpException;

	Bitmap readMjpegFrame(BitmapFactory.Options options, int width, int height, int usableWidth, int usableHeight) throws MCHttpException;

	@Override
	void close() throws IOException;
}
