package org.syrovan.httpclient;

import android.content.Context;

import org.syrovan.config.Camera;

/**
 * Base of the HTTP clients that read in their own thread
 */
public abstract class AHttpClientThread extends Thread {
    protected Context context;
    protected Camera camera;

    public AHttpClientThread(Context context, Camera camera) {
        this.context = context;
        this.camera = camera;
    }
}
