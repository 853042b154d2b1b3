/*
 * Single hook that hands raw HTTP content bytes to a receiver.
 */
package org.syrovan.live;

public interface ILiveCallbackHttpContent {
    void setHttpContent(byte[] httpContent);
}
