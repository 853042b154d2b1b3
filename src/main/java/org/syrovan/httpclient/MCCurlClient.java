package org.syrovan.httpclient;

import android.content.Context;

import org.syrovan.config.Camera;
import org.syrovan.config.ControlEnum;
import org.syrovan.exception.MCHttpException;

public class MCCurlClient extends AHttpClient implements IHttpClient {
    public MCCurlClient(Context context, Camera camera) {
        super(context, camera);
    }

    @Override
    public void open(boolean video, boolean internet, boolean init) throws MCHttpException {
        throw new MCHttpException("MCCurlClient");
    }

    @Override
    public void sendCommand(boolean video, boolean internet, ControlEnum control, ControlEnum startOrStop) throws MCHttpException {
        throw new MCHttpException("MCCurlClient");
    }

    @Override
    public MCHttpResponse getResponse(String expectedContentType) throws MCHttpException {
        throw new MCHttpException("MCCurlClient");
    }

    @Override
    public void close() {
    }
}
