/*
 * Callback of four setters receiving HTTP content type, content length, status and header strings.
 */
package org.syrovan.live;

public interface ILiveCallbackHttpHeader {
    void setHttpContentType(String contentType);
    void setHttpContentLength(int contentLength);
    void setHttpStatus(String httpStatus);
    void setHttpHeader(String httpHeader);
}
