package org.syrovan.httpclient;

import android.content.Context;

import org.syrovan.config.Camera;

/**
 * Base of the HTTP clients: the context, the camera and the credentials found in the URL
 */
public abstract class AHttpClient implements IHttpClient {
    protected Context context;
    protected Camera camera;
    protected String parsedUsername;
    protected String parsedPassword;

    public AHttpClient(Context context, Camera camera) {
        this.context = context;
        this.camera = camera;
    }

    /**
     * Removes user:password@ from the URL and keeps them in parsedUsername and parsedPassword
     * @param url the URL of the camera
     * @return the URL without its credentials
     */
    protected String rectifyUrl(String url) {
        parsedUsername = null;
        parsedPassword = null;
        int start = url.indexOf("://");
        if (start < 0) {
            return url;
        }
        start += 3;
        String credentials = camera.getUsername() + ":" + camera.getPassword() + "@";
        if (url.startsWith(credentials, start)) {
            parsedUsername = camera.getUsername();
            parsedPassword = camera.getPassword();
            return url.substring(0, start) + url.substring(start + credentials.length());
        }
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        int at = url.lastIndexOf('@', end - 1);
        if (at < start) {
            return url;
        }
        String userInfo = url.substring(start, at);
        int colon = userInfo.indexOf(':');
        parsedUsername = colon < 0 ? userInfo : userInfo.substring(0, colon);
        parsedPassword = colon < 0 ? "" : userInfo.substring(colon + 1);
        return url.substring(0, start) + url.substring(at + 1);
    }
}
