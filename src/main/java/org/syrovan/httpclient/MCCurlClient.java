/*
 * Fetches camera pictures and sends camera commands over HTTP through a native transfer that runs
 * on a separate thread. open or sendCommand starts the transfer, blocks in await until the curl
 * thread's callbacks report first content or the end, and then checkStatus closes and throws for
 * anything but status 200. The callbacks fill a shared byte buffer, and finish or nextPart turn it
 * into MCHttpResponse objects on a two-slot queue that getResponse drains through next. close
 * stops the transfer and frees the native handle; lock guards the handles, closed and
 * contentStarted, and carries the wake-ups.
 */
package org.syrovan.httpclient;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.syrovan.camera.R;
import org.syrovan.config.Camera;
import org.syrovan.config.Config;
import org.syrovan.config.ControlEnum;
import org.syrovan.exception.MCHttpException;
import org.syrovan.live.ILiveCallbackHttpContent;
import org.syrovan.live.ILiveCallbackHttpHeader;
import org.syrovan.live.LiveUtilsCurl;
import org.syrovan.queue.FastNonBlockingQueue;
import org.syrovan.queue.IQueue;
import org.syrovan.queue.StandardLinkedBlockingQueue;
import org.syrovan.utils.Logger;
import org.syrovan.utils.StringsUtils;

/**
 * HTTP client on libcurl (LiveUtilsCurl): the transfer runs in its own thread, the native callbacks bring the
 * status, the headers and the body chunks; a multipart body is cut into parts here, one response per part.
 */
public class MCCurlClient extends AHttpClient implements IHttpClient, ILiveCallbackHttpHeader, ILiveCallbackHttpContent {
    private static final String TAG = MCCurlClient.class.getSimpleName();
    /**
     * Offers wait at most 1 ms, so a full queue drops the response instead of stalling the curl
     * thread.
     */
    private static final int MILLIS_TO_WAIT_ON_WRITE = 1;
    /**
     * next polls in 50 ms steps and checks between polls whether the transfer has ended.
     */
    private static final int MILLIS_TO_WAIT_ON_READ = 50;
    private static final int BUFFER_CAPACITY = 2;
    private static final int HTTP_OK = 200;
    private IQueue<MCHttpResponse> httpBuffers;
    private final Object lock = new Object();
    private LiveUtilsCurl liveUtilsCurl = null;
    private Thread curlThread = null;
    private boolean closed = false;
    private boolean contentStarted = false;
    /**
     * These are written by the curl thread and read by the caller's thread, hence volatile; finish
     * makes error non-null at every end of transfer, not only on failure.
     */
    private volatile boolean finished = false;
    private volatile String error = null;
    private volatile int status = 0;
    private volatile String contentType = "";
    private volatile int contentLength = 0;
    private volatile boolean multiPart = false;
    /**
     * Makes next return one placeholder for the multipart itself before any part.
     */
    private boolean firstResponse = true;
    // what the callbacks received and did not yet cut into responses
    private byte[] buffer = new byte[4096];
    private int bufferUsed = 0;
    private String partType;
    /**
     * -1 means the headers of the next part are still unread.
     */
    private int partLength = -1;

    /**
     * Both queue kinds hold at most BUFFER_CAPACITY responses.
     */
    public MCCurlClient(Context context, Camera camera) {
        super(context, camera);

        if (Config.getInstanceUseFastQueue()) {
            httpBuffers = new FastNonBlockingQueue<>(MCHttpResponse.class, BUFFER_CAPACITY);
        } else {
            httpBuffers = new StandardLinkedBlockingQueue<>(BUFFER_CAPACITY);
        }
    }

    @Override
    public void open(boolean video, boolean internet, boolean init) throws MCHttpException {
        String url;
        // Picks one of four URLs from video and init, with internet passed through to the camera.
        if (video) {
            url = init ? camera.getVideoInitUrl(internet) : camera.getVideoUrl(internet);
        } else {
            url = init ? camera.getPhotoInitUrl(internet) : camera.getPhotoUrl(internet);
        }
        start(url);
        // an init request only has to reach the camera: the caller closes at once
        await(init, Config.getInstanceConnectTimeOutMillis() + Config.getInstanceConnexionRequestTimeOutMillis());
        // On timeout await simply returns, so a transfer still without a status is reported by
        // checkStatus.
        checkStatus();
    }

    @Override
    public void sendCommand(boolean video, boolean internet, ControlEnum control, ControlEnum startOrStop) throws MCHttpException {
        String url = camera.getControlUrl(internet, control, startOrStop);
        // A missing control URL is not an error: nothing is started and nothing is closed.
        if (url == null || "".equals(url)) {
            Logger.debug(TAG, "sendCommand url null or empty");
            return;
        }
        start(url);
        // Waits for the whole answer, bounded only by the request timeout.
        await(true, Config.getInstanceConnexionRequestTimeOutMillis());
        checkStatus();
        // CR and LF are shown as <cr> and <lf>; the transfer is closed afterwards even on success.
        Logger.debug(TAG, "Result : '" + new String(buffer, 0, bufferUsed).replaceAll("\r", "<cr>").replaceAll("\n", "<lf>") + "'");
        closeAnyway();
    }

    @Override
    public MCHttpResponse getResponse(String expectedContentType) throws MCHttpException {
        MCHttpResponse response = next();
        if (response == null) {
            throw new MCHttpException(StringsUtils.getString(context, R.string.responseisnull));
        }
        if (response.getContentType() == null) {
            throw new MCHttpException(StringsUtils.getString(context, R.string.contenttypeisnull));
        }
        // a document was expected and the camera sends a multipart
        if (expectedContentType.toLowerCase().indexOf("multipart") < 0
                && response.getContentType().toLowerCase().indexOf("multipart") >= 0) {
            Logger.debug(TAG, "getResponse : But we have 'multipart'");
            // The placeholder first response of a multipart is skipped here, so the first real
            // part is checked instead.
            response = next();
        }
        // Only the response type is lowered, so expectedContentType must be lower case; a
        // substring match lets "image/jpeg" accept "Image/JPEG; charset=x".
        if (response.getContentType().toLowerCase().indexOf(expectedContentType) < 0) {
            throw new MCHttpException(StringsUtils.getString(context, R.string.contenttypeisnot) + " " + expectedContentType);
        }
        return response;
    }

    @Override
    public void close() throws IOException {
        LiveUtilsCurl curl;
        Thread thread;
        // The handles are swapped out and closed is set under the lock, so setHttpContent drops
        // later chunks and a second close finds nothing to stop.
        synchronized (lock) {
            curl = liveUtilsCurl;
            thread = curlThread;
            liveUtilsCurl = null;
            curlThread = null;
            closed = true;
        }
        if (curl != null) {
            Logger.debug(TAG, "Close");
            // Stopping and joining happen outside the lock, because the curl thread takes the same
            // lock in setHttpContent and finish; holding it here would stall that thread until the
            // join timed out.
            curl.liveCurlStop();
            try {
                thread.join(Config.getInstanceSocketTimeOutMillis());
            } catch (InterruptedException eint) {
                Logger.debug(TAG, "InterruptedException :" + eint);
            }
            // The native handle is closed only after the thread ended or the socket timeout
            // passed.
            curl.liveCurlClose();
        }
    }

    private void closeAnyway() {
        try {
            close();
        } catch (IOException eio) {
            Logger.debug(TAG, "Close Request failed Exception :", eio);
        }
    }

    /** Starts the transfer of the URL in the curl thread */
    private void start(String url) throws MCHttpException {
        // rectifyUrl moves any credentials out of the URL into parsedUsername and parsedPassword.
        url = rectifyUrl(url);
        try {
            // Only checks the syntax; the object is discarded.
            new URL(url);
        } catch (MalformedURLException eurl) {
            Logger.debug(TAG, "MalformedURLException :" + eurl);
            throw new MCHttpException(StringsUtils.getString(context, R.string.error) + " : " + eurl.getMessage());
        }
        // curl sends Basic authentication for the credentials of the URL
        if (parsedUsername != null && !"".equals(parsedUsername) && parsedPassword != null && !"".equals(parsedPassword)) {
            // Credentials go back right after the scheme, URL-encoded, and only when both user
            // name and password are non-empty.
            int host = url.indexOf("://") + 3;
            url = url.substring(0, host) + encode(parsedUsername) + ":" + encode(parsedPassword) + "@" + url.substring(host);
        }

        final LiveUtilsCurl curl = new LiveUtilsCurl();
        curl.setCallbackHttpHeader(this);
        curl.setCallbackHttpContent(this);
        // On a failed init the new curl object is neither stored nor started.
        if (curl.liveCurlInit(url, "GET", "", 0, 0) != 0) {
            throw new MCHttpException(StringsUtils.getString(context, R.string.error) + " : " + curl.liveLastErrorMessage());
        }
        curl.liveCurlOpen();
        // The thread runs the whole transfer and then calls finish, which marks the end and wakes
        // await.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                curl.liveCurlStart();
                finish(curl);
            }
        }, TAG);
        thread.setDaemon(true);
        // The handles are stored before the thread starts, so close can stop the transfer as soon
        // as it runs.
        synchronized (lock) {
            liveUtilsCurl = curl;
            curlThread = thread;
        }
        thread.start();
    }

    private static String encode(String s) {
        try {
            // URLEncoder encodes for forms and turns a space into '+', which is changed to %20 for
            // a URL: "a b@c" becomes "a%20b%40c".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /** Waits for the end of the transfer, or (untilFinished false) for its first content */
    private void await(boolean untilFinished, int millis) {
        // The deadline is fixed once and left is recomputed after each wake-up, because wait can
        // return early, for example on the contentStarted notice while untilFinished holds; with
        // millis 5000 and a wake-up after 1200 ms, the next wait lasts 3800 ms.
        long end = System.currentTimeMillis() + millis;
        synchronized (lock) {
            long left = millis;
            while (!finished && (untilFinished || !contentStarted) && left > 0) {
                try {
                    lock.wait(left);
                } catch (InterruptedException eint) {
                    Logger.debug(TAG, "InterruptedException :" + eint);
                    // An interrupt ends the wait early, and checkStatus then judges whatever state
                    // the transfer reached.
                    return;
                }
                left = end - System.currentTimeMillis();
            }
        }
    }

    /** Closes and throws unless the camera answered 200 */
    private void checkStatus() throws MCHttpException {
        if (status == HTTP_OK) {
            return;
        }
        // Three cases in order: a status other than 0 and 200 reports its code, a finished
        // transfer without a status reports its error text, and otherwise the wait timed out.
        String message;
        if (status != 0) {
            Logger.debug(TAG, "Response Code is not correct :" + status);
            message = StringsUtils.getString(context, R.string.error) + " : " + status;
        } else if (finished && error != null) {
            message = error;
        } else {
            message = StringsUtils.getString(context, R.string.noresponse);
        }
        // Closes before throwing, so the curl thread and native handle are released.
        closeAnyway();
        throw new MCHttpException(message);
    }

    /** In the curl thread, when the transfer has ended */
    private void finish(LiveUtilsCurl curl) {
        // A plain body is offered once, and only if the status was 200, the body is not empty and,
        // when Content-Length was given, at least that many bytes arrived; with Content-Length
        // 1000 and 800 bytes received, nothing is offered.
        if (!multiPart && status == HTTP_OK && bufferUsed > 0 && (contentLength <= 0 || bufferUsed >= contentLength)) {
            offer(new MCHttpResponse(bufferUsed, contentType, Arrays.copyOf(buffer, bufferUsed)));
        }
        String message = curl.liveLastErrorMessage();
        // error is set at every end of transfer, even a successful one, because next uses a
        // non-null error to stop waiting once the queue is empty; curl's own message wins, then an
        // empty plain body, then a generic text.
        if (error == null) {
            if (!"".equals(message)) {
                error = StringsUtils.getString(context, R.string.error) + " : " + message;
            } else if (!multiPart && bufferUsed == 0) {
                error = StringsUtils.getString(context, R.string.contentlengthiszero);
            } else {
                error = StringsUtils.getString(context, R.string.ioexception);
            }
        }
        Logger.debug(TAG, "Transfer ended, then : " + error);
        // finished is set last, after any offer, so a waiter that sees it can count on the queue
        // already holding the body.
        synchronized (lock) {
            finished = true;
            lock.notifyAll();
        }
    }

    private void offer(MCHttpResponse response) {
        try {
            // With both slots full, the response is dropped after MILLIS_TO_WAIT_ON_WRITE rather
            // than blocking the curl thread.
            if (!httpBuffers.offer(response, MILLIS_TO_WAIT_ON_WRITE, TimeUnit.MILLISECONDS)) {
                Logger.trace(TAG, "Response dropped");
            }
        } catch (InterruptedException eint) {
            Logger.debug(TAG, "InterruptedException :" + eint);
        }
    }

    /** The next response: the multipart itself first, then one part per call */
    private MCHttpResponse next() throws MCHttpException {
        // The placeholder carries the multipart's type and Content-Length with no bytes, and only
        // the first call returns it.
        if (multiPart && firstResponse) {
            Logger.debug(TAG, "Multipart : First Time");
            firstResponse = false;
            return new MCHttpResponse(contentLength, contentType, new byte[0]);
        }
        MCHttpResponse response = null;
        long end = System.currentTimeMillis() + Config.getInstanceSocketTimeOutMillis();
        try {
            while (response == null && System.currentTimeMillis() < end) {
                // ended is read before the poll because finish and nextPart offer before setting
                // error or finished; if ended was already true, an empty poll means no response
                // can come, so the error is thrown.
                boolean ended = finished || error != null;
                response = httpBuffers.poll(MILLIS_TO_WAIT_ON_READ, TimeUnit.MILLISECONDS);
                if (response == null && ended) {
                    throw new MCHttpException(error);
                }
            }
        } catch (InterruptedException eint) {
            Logger.debug(TAG, "InterruptedException :" + eint);
        }
        // Reached on the socket timeout or on an interrupt.
        if (response == null) {
            throw new MCHttpException(StringsUtils.getString(context, R.string.noresponse));
        }
        return response;
    }

    @Override
    public void setHttpStatus(String httpStatus) {
        Logger.debug(TAG, "Status : " + httpStatus);
        // a new response (redirect, authentication): the last one wins
        String[] words = httpStatus.trim().split(" +");
        try {
            // For "HTTP/1.1 401 Unauthorized" the second word gives 401, and a bare "200" is read
            // from the first word; anything unparsable leaves status 0, which checkStatus does not
            // accept.
            status = Integer.parseInt(words.length > 1 && words[0].startsWith("HTTP") ? words[1] : words[0]);
        } catch (NumberFormatException e) {
            status = 0;
        }
        // Buffered body bytes and a half-read part from an earlier response are discarded here.
        contentType = "";
        contentLength = 0;
        multiPart = false;
        bufferUsed = 0;
        partLength = -1;
    }

    @Override
    public void setHttpHeader(String httpHeader) {
        Logger.trace(TAG, "Header : " + httpHeader);
    }

    @Override
    public void setHttpContentType(String contentType) {
        Logger.debug(TAG, "Content-Type : " + contentType);
        this.contentType = contentType;
        // Any type containing "multipart" switches setHttpContent to cutting parts.
        multiPart = contentType.toLowerCase().indexOf("multipart") >= 0;
    }

    @Override
    public void setHttpContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    @Override
    public void setHttpContent(byte[] httpContent) {
        // Chunks after close are ignored, and the first chunk wakes await(false) in open.
        synchronized (lock) {
            if (closed) {
                return;
            }
            if (!contentStarted) {
                contentStarted = true;
                lock.notifyAll();
            }
        }
        // The buffer grows to twice its size or to exactly what is needed, whichever is larger:
        // 4000 bytes used of 4096 plus a 10000-byte chunk gives 14000.
        if (bufferUsed + httpContent.length > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(2 * buffer.length, bufferUsed + httpContent.length));
        }
        System.arraycopy(httpContent, 0, buffer, bufferUsed, httpContent.length);
        bufferUsed += httpContent.length;
        if (multiPart) {
            // Cuts every complete part now buffered and stops once nextPart sets error.
            while (error == null && nextPart()) {
                Logger.trace(TAG, "Part : " + partLength);
            }
        }
    }

    /**
     * Cuts the next part out of the buffer: its headers up to an empty line, then Content-Length bytes
     * @return true if a part was offered
     */
    private boolean nextPart() {
        if (partLength < 0) {
            int start = 0;
            // CR and LF left after the previous part's data are skipped.
            while (start < bufferUsed && (buffer[start] == '\r' || buffer[start] == '\n')) {
                start++;
            }
            int end = -1;
            // Headers end at LF LF or LF CR LF; for "Content-Length: 3\r\n\r\nabc" the match at
            // the LF after "3\r" ends the headers just before 'a'.
            for (int i = start; i < bufferUsed - 1 && end < 0; i++) {
                if (buffer[i] == '\n' && buffer[i + 1] == '\n') {
                    end = i + 2;
                } else if (buffer[i] == '\n' && buffer[i + 1] == '\r' && i + 2 < bufferUsed && buffer[i + 2] == '\n') {
                    end = i + 3;
                }
            }
            if (end < 0) {
                // Without a blank line yet, only the skipped CR and LF are dropped and the rest
                // waits for more data.
                remove(start);
                return false;
            }
            partType = "";
            partLength = 0;
            // Header names match without case, and other lines such as the boundary are ignored; a
            // Content-Length that is not a number throws NumberFormatException out of the
            // callback.
            for (String line : new String(buffer, start, end - start).split("\r?\n")) {
                String[] values = line.split(":", 2);
                if (values.length == 2 && "content-type".equals(values[0].trim().toLowerCase())) {
                    partType = values[1].trim();
                } else if (values.length == 2 && "content-length".equals(values[0].trim().toLowerCase())) {
                    partLength = Integer.parseInt(values[1].trim());
                }
            }
            remove(end);
            // A part without a positive length sets error, which stops cutting; next throws that
            // error once the queue is empty.
            if (partLength <= 0) {
                error = StringsUtils.getString(context, R.string.contentlengthiszero);
                return false;
            }
        }
        // partLength stays set while the data is incomplete, so the next chunk resumes here
        // without reparsing headers.
        if (bufferUsed < partLength) {
            return false;
        }
        offer(new MCHttpResponse(partLength, partType, Arrays.copyOf(buffer, partLength)));
        remove(partLength);
        partLength = -1;
        return true;
    }

    private void remove(int count) {
        // Shifts the unread tail to the front of the buffer.
        System.arraycopy(buffer, count, buffer, 0, bufferUsed - count);
        bufferUsed -= count;
    }
}
