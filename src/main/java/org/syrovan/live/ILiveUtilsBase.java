/*
 * Extends ILiveUtils with four setters that register callbacks for video info, audio info, HTTP
 * content and HTTP headers.
 */
package org.syrovan.live;

public interface ILiveUtilsBase extends ILiveUtils {
    void setCallbackVideoInfo(ILiveCallbackVideoInfo value);

    void setCallbackAudioInfo(ILiveCallbackAudioInfo value);

    void setCallbackHttpContent(ILiveCallbackHttpContent value);

    void setCallbackHttpHeader(ILiveCallbackHttpHeader value);
}
