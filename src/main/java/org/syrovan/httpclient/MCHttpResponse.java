/*
 * Holds a content length, a content type and body bytes; MCCurlClient builds one per plain body or
 * multipart part, plus a multipart placeholder whose bytes are empty while its length is the whole
 * multipart's Content-Length.
 */
package org.syrovan.httpclient;

/**
 * One HTTP response, or one part of a multipart response
 */
public class MCHttpResponse {
    private int contentLength;
    private String contentType;
    private byte[] binary;

    public MCHttpResponse() {
    }

    public MCHttpResponse(int contentLength, String contentType, byte[] binary) {
        this.contentLength = contentLength;
        this.contentType = contentType;
        this.binary = binary;
    }

    public int getContentLength() {
        return contentLength;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public byte[] getBinary() {
        return binary;
    }

    /**
     * Stores the given array itself, not a copy.
     */
    public void setBinary(byte[] binary) {
        this.binary = binary;
    }
}
