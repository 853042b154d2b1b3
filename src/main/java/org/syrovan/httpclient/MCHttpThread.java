/*
 * Wraps one of two HTTP client kinds, picked from Config, and buffers its responses in a queue
 * bounded to 30 so a consumer can read them through getResponse(contentType). open opens that
 * client, then either calls start() for a video stream or runs run() on the caller to fetch one
 * response. run() is the only producer: it pushes responses into httpBuffers and keeps any failure
 * in httpException, which the consumer side rethrows on its next read. close() only clears active,
 * and run() closes and drops the client when it finishes. Commands go through a separate
 * short-lived client.
 */
package org.syrovan.httpclient;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.syrovan.camera.R;
import org.syrovan.config.Camera;
import org.syrovan.config.Config;
import org.syrovan.config.ControlEnum;
import org.syrovan.exception.MCHttpException;
import org.syrovan.queue.FastNonBlockingQueue;
import org.syrovan.queue.IQueue;
import org.syrovan.queue.StandardLinkedBlockingQueue;
import org.syrovan.utils.CloseUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.StringsUtils;

/**
 * Thread that manages multiples requests in order of HTTP requests
 */
public class MCHttpThread extends AHttpClientThread implements Runnable, IHttpClient, Closeable {
    private static final String TAG = MCHttpThread.class.getSimpleName();

    /** Timeout when storing a new response */
    private static final int MILLIS_TO_WAIT_ON_WRITE = 1;

    /** Set the max number of stored buffer waiting between thread and UI */
    private static final int BUFFER_CAPACITY = 30;

    /** Used to manage Movie or Snapshot mode */
    private Boolean videoMode;

    /** HttpClient to requests to webserver */
    private IHttpClient httpClient;

    /** List of buffers to store responses */
    private IQueue<MCHttpResponse> httpBuffers;

    /** Used to stop thread */
    private volatile Boolean active;

    /** Used to keep Exception during http requests */
    // TODO A gérer correctement
    private volatile MCHttpException httpException;

    /**
     * Response from webserver are stored in a bounded queue.
     * @param c
     * @param camera
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public MCHttpThread(final Context c, final Camera camera) {
        super(c, camera);
        Logger.debug(TAG, "MCHttpThread");

        this.httpClient = null;

        // The same Config flag is read again in sendCommand, which builds its own client of the
        // matching kind.
        if (Config.getInstanceUseLibCurl()) {
            this.httpClient = new MCCurlClient(context, camera);
        } else {
            this.httpClient = new MCHttpClientSE(context, camera);
        }

        // Either queue holds at most BUFFER_CAPACITY (30) responses between the producing run()
        // and the consumer.
        if (Config.getInstanceUseFastQueue()) {
            this.httpBuffers = new FastNonBlockingQueue<MCHttpResponse>(MCHttpResponse.class, BUFFER_CAPACITY);
        } else {
            this.httpBuffers = new StandardLinkedBlockingQueue<MCHttpResponse>(BUFFER_CAPACITY);
        }

        // active stays false until open has opened the client.
        this.active = false;
        this.httpException = null;
    }

    /**
     * open session and send request to the accessCamera in order to receive callbacks
     * Video = responses are read in a separate thread
     */
    @Override
    public void open(final boolean videoAsked, final boolean internet, final boolean init) throws MCHttpException {
        Logger.debug(TAG, "MCHttpThread open");
        this.videoMode = videoAsked;
        // The client is opened before active is set, so if it throws, open exits with active still
        // false and neither start() nor run() is reached.
        this.httpClient.open(videoAsked, internet, init);
        this.active = true;

        // Only video outside init goes to start(). Snapshots and init calls execute run() on the
        // caller, so open returns after one response has been queued or an error stored, and the
        // client closed.
        if (this.videoMode && !init) {
            this.start();
        } else {
            this.run();
        }
    }

    /**
     * send command to the accessCamera
     */
    @Override
    public void sendCommand(final boolean video, final boolean internet, final ControlEnum control, final ControlEnum value) throws MCHttpException {
        // Each command uses a fresh client and never touches httpClient, which run() reads from.
        IHttpClient tempHttpClient = null;
        try {
            if (Config.getInstanceUseLibCurl()) {
                tempHttpClient = new MCCurlClient(context, camera);
            } else {
                tempHttpClient = new MCHttpClientSE(context, camera);
            }
            tempHttpClient.sendCommand(video, internet, control, value);
            tempHttpClient.close();
        } catch (final IOException e) {
            Logger.debug(TAG, "IOException :" + e);
        } finally {
            CloseUtils.close(tempHttpClient);
        }
    }

    /**
     * Close Http session
     */
    @Override
    public void close() throws IOException {
        Logger.debug(TAG, "close");
        // The read loop sees this flag only after its current getResponse returns, and run() then
        // closes the client.
        this.active = false;
    }

    /**
     * Method used to received buffered response in a new thread
     */
    @SuppressWarnings("unused")
    @Override
    public void run() {
        // videoMode is boxed and set only by open, so open must come first. Video mode reads the
        // first response as the multipart header, then reads image/jpeg parts until active turns
        // false. Each failure clears active and is kept for the consumer.
        if (this.videoMode) {
            try {
                final MCHttpResponse response = this.httpClient.getResponse("multipart");
                this.httpBuffers.offer(response, MILLIS_TO_WAIT_ON_WRITE, TimeUnit.MILLISECONDS);
            } catch (final InterruptedException e) {
                this.active = false;
                this.httpException = new MCHttpException(e);
            } catch (final MCHttpException e) {
                this.active = false;
                this.httpException = new MCHttpException(e);
            }

            // If the header read failed, active is already false and the loop is skipped.
            while (this.active) {
                try {
                    final MCHttpResponse response = this.httpClient.getResponse("image/jpeg");
                    this.httpBuffers.offer(response, MILLIS_TO_WAIT_ON_WRITE, TimeUnit.MILLISECONDS);
                } catch (final MCHttpException e) {
                    this.active = false;
                    this.httpException = e;
                } catch (final InterruptedException e) {
                    this.active = false;
                    this.httpException = new MCHttpException(e);
                }
            }
        } else {
            try {
                final MCHttpResponse response = this.httpClient.getResponse("image/jpeg");
                this.httpBuffers.offer(response, MILLIS_TO_WAIT_ON_WRITE, TimeUnit.MILLISECONDS);
            } catch (final MCHttpException e) {
                this.active = false;
                this.httpException = e;
            } catch (final InterruptedException e) {
                this.active = false;
                this.httpException = new MCHttpException(e);
            }
            // Snapshot mode reads exactly one image/jpeg response and always ends inactive.
            this.active = false;
        }

        // Reached on every path. Since open calls httpClient.open, a finished object cannot be
        // opened again once httpClient is null.
        CloseUtils.close(this.httpClient);
        this.httpClient = null;
    }

    /**
     * Polls the next buffered response, rethrowing any exception kept by the thread
     */
    private MCHttpResponse getResponse() throws MCHttpException {
        // A stored failure takes precedence over responses still buffered, and because it is never
        // cleared it is rethrown on every later call.
        if (this.httpException != null) {
            Logger.debug(TAG, "throw Exception :" + httpException);
            throw this.httpException;
        }

        try {
            // Waits up to the configured socket timeout. A null result, including the one returned
            // on interruption, becomes a responseisnull error in getResponse(contentType).
            return this.httpBuffers.poll(Config.getInstanceSocketTimeOutMillis().intValue(), TimeUnit.MILLISECONDS);
        } catch (final InterruptedException e) {
            // TODO Manage exception properly
            Logger.debug(TAG, "InterruptedException :" + e);
            return null;
        }
    }

    /**
     * Get Buffered Response
     */
    @Override
    public MCHttpResponse getResponse(final String contentType) throws MCHttpException {
        MCHttpResponse response = this.getResponse();
        if (response == null) {
            throw new MCHttpException(StringsUtils.getString(this.context, R.string.responseisnull));
        } else if (response.getContentType() == null) {
            throw new MCHttpException(StringsUtils.getString(this.context, R.string.contenttypeisnull));
        }
        // When the caller wants a non-multipart type but the head of the queue is multipart, that
        // one response is skipped. For example, asking for image/jpeg right after a video open
        // discards the multipart header and checks the next response. Only one skip is made.
        if ((contentType.toLowerCase().indexOf("multipart") < 0)
            && (response.getContentType().toLowerCase().indexOf("multipart") >= 0)) {
            Logger.debug(TAG, "getResponse : But we have 'multipart'");
            response = this.getResponse();
            if (response == null) {
                throw new MCHttpException(StringsUtils.getString(this.context, R.string.responseisnull));
            } else if (response.getContentType() == null) {
                throw new MCHttpException(StringsUtils.getString(this.context, R.string.contenttypeisnull));
            }
        }
        // The lowercased response type must contain contentType exactly as given, so a request for
        // image/jpeg matches a response typed Image/JPEG.
        if ((response.getContentType().toLowerCase().indexOf(contentType) < 0)) {
            throw new MCHttpException(StringsUtils.getString(this.context, R.string.contenttypeisnot) + " " + contentType);
        }
        return response;
    }
}
