package org.syrovan.httpclient;

import java.io.Closeable;
import java.io.IOException;

import org.syrovan.config.ControlEnum;
import org.syrovan.exception.MCHttpException;

/**
 * HTTP client of a camera: video true for the video URL, internet for the internet host, init for the init URL
 */
public interface IHttpClient extends Closeable {
    void open(boolean video, boolean internet, boolean init) throws MCHttpException;

    void sendCommand(boolean video, boolean internet, ControlEnum control, ControlEnum startOrStop) throws MCHttpException;

    MCHttpResponse getResponse(String expectedContentType) throws MCHttpException;

    @Override
    void close() throws IOException;
}
