/*
 * Wraps an HTTP client, chosen once from configuration, and turns each fetched response body into
 * a Bitmap with BitmapFactory. Single-image reads ask the client for an image/jpeg response.
 * Stream reads first take one multipart response, then one image/jpeg response per frame. The
 * firstFrame flag and the client are shared by all reads. close releases the client and clears the
 * field.
 */
package org.syrovan.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

import org.syrovan.config.Camera;
import org.syrovan.config.Config;
import org.syrovan.exception.MCHttpException;
import org.syrovan.httpclient.IHttpClient;
import org.syrovan.httpclient.MCCurlClient;
import org.syrovan.httpclient.MCHttpClientSE;
import org.syrovan.httpclient.MCHttpResponse;
import org.syrovan.httpclient.MCHttpThread;
import org.syrovan.utils.CloseUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.MCDump;
import org.syrovan.utils.VideoUtils;

public class MjpegInputStream implements IMjpegInputStream {
    private final static String TAG = MjpegInputStream.class.getSimpleName();
    private final static int FRAME_MAX_LENGTH = 200000;
    private Context context;
    private IHttpClient httpClient;
    private Camera camera;
    /**
     * Starts true and is cleared by the first readMjpegFrame call of either kind, so the multipart
     * response is requested only once for this instance.
     */
    private boolean firstFrame;

    public MjpegInputStream(Context context, Camera camera, boolean video, boolean internet) throws MCHttpException {
        Logger.debug(TAG, "Constructor with Camera");

        this.context = context;
        this.camera = camera;
        this.firstFrame = true;

        // The libcurl setting is checked first, so it wins when both flags are on; with neither
        // set, MCHttpClientSE is used.
        if (Config.getInstanceUseLibCurl()) {
            this.httpClient = new MCCurlClient(context, camera);
        } else if (Config.getInstanceUseHttpThread()) {
            this.httpClient = new MCHttpThread(context, camera);
        } else {
            this.httpClient = new MCHttpClientSE(context, camera);
        }
        // The connection is opened here, so a failure shows up as an MCHttpException from the
        // constructor rather than at the first read.
        this.httpClient.open(video, internet, false);
    }

    @Override
    public Bitmap readJpegFrame (BitmapFactory.Options options, int width, int height, int usableWidth, int usableHeight) throws MCHttpException {
        Logger.debug(TAG, "readJpegFrame");

        MCHttpResponse response = httpClient.getResponse("image/jpeg");
        Logger.trace(TAG, "picture size :" + response.getBinary().length);

        Bitmap result;

        // Without options the image decodes at full size, and the client is closed right after
        // decoding; the options path leaves it open.
        if (options == null) {
            result = BitmapFactory.decodeByteArray(response.getBinary(), 0, response.getContentLength());
            CloseUtils.close(httpClient);
        } else {
            // reduce size
            int inSampleSize = options.inSampleSize = VideoUtils.calculateInSampleSize(options, width, height, usableWidth, usableHeight);
            Logger.debug(TAG, "readJpegFrame : " + inSampleSize);

            // The sample size was stored into options just above, so decoding reads it from there;
            // for example, a 640x480 JPEG with inSampleSize 2 decodes to 320x240.
            result = BitmapFactory.decodeByteArray(response.getBinary(), 0, response.getContentLength(), options);
            // decodeByteArray returns null when the bytes are not a decodable image, so only a
            // real bitmap is logged.
            if (result != null) {
                Logger.debug(TAG, "readJpegFrame : Width / Height :" + result.getWidth() + "/" + result.getHeight());
            }
        }
        return result;
    }

    @Override
    public Bitmap readJpegFrame () throws MCHttpException {
        Logger.debug(TAG, "readJpegFrame");

        MCHttpResponse response = httpClient.getResponse("image/jpeg");
        Logger.debug(TAG, "picture size :" + response.getBinary().length);
        MCDump.dump(response.getBinary(), response.getBinary().length);

        // Only getContentLength bytes are decoded, even if the binary array is longer.
        return BitmapFactory.decodeByteArray(response.getBinary(), 0, response.getContentLength());
    }

    @Override
    public Bitmap readMjpegFrame() throws MCHttpException {
        // The multipart response's own contents are discarded.
        if (firstFrame) {
            httpClient.getResponse("multipart");
            firstFrame = false;
        }
        MCHttpResponse response = httpClient.getResponse("image/jpeg");
        Logger.debug(TAG, "picture size :" + response.getBinary().length);
        MCDump.dump(response.getBinary(), 256);
        return BitmapFactory.decodeByteArray(response.getBinary(), 0, response.getContentLength());
    }

    @Override
    public Bitmap readMjpegFrame(BitmapFactory.Options options, int width, int height, int usableWidth, int usableHeight) throws MCHttpException {
        if (firstFrame) {
            httpClient.getResponse("multipart");
            firstFrame = false;
        }

        MCHttpResponse response = httpClient.getResponse("image/jpeg");
        Logger.trace(TAG, "picture size :" + response.getBinary().length);

        // Full-size decoding is used here, and unlike readJpegFrame the client stays open for
        // further frames.
        if (options == null) {
            return BitmapFactory.decodeByteArray(response.getBinary(), 0, response.getContentLength());
        } else {
            // reduce size
            int inSampleSize = options.inSampleSize = VideoUtils.calculateInSampleSize(options, width, height, usableWidth, usableHeight);
            Logger.debug(TAG, "readJpegFrame : " + inSampleSize);

            // This decode uses the inSampleSize just written into options, so that object is
            // changed for the caller too.
            return BitmapFactory.decodeByteArray(response.getBinary(), 0, response.getContentLength(), options);
        }
    }

    @Override
    public void close() throws IOException {
        Logger.debug(TAG, "Close Stream");
        if (httpClient != null) {
            httpClient.close();
            // Clearing the field makes a second close call do nothing.
            httpClient = null;
        }
    }
}
