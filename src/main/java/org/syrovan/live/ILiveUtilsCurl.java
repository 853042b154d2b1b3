/*
 * Adds four curl operations named open, start, stop and close alongside the inherited callback
 * setters.
 */
package org.syrovan.live;

public interface ILiveUtilsCurl extends ILiveUtilsBase {
    //------------------------------------------------------------------
    // CURL API only
    // -----------------------------------------------------------------
    void liveCurlOpen();

    void liveCurlStart();

    void liveCurlStop();

    void liveCurlClose();
}
