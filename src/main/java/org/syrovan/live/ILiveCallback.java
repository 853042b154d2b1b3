/*
 * Declares three hooks shaped like MediaCodec's asynchronous callbacks: an input buffer is free,
 * an output buffer is ready with its BufferInfo, and the output format changed.
 */
package org.syrovan.live;

import android.media.MediaCodec;
import android.media.MediaFormat;

public interface ILiveCallback {
    void onInputBufferAvailable(MediaCodec codec, int index);
    void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info);
    void onOutputFormatChanged(MediaCodec codec, android.media.MediaFormat format);
}
