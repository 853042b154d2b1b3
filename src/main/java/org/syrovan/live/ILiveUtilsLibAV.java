/*
 * Extends ILiveUtilsBase with recording calls: an init taking a file name and flags, separate
 * video and audio setup with bit rates, sizes, sample rate and channel count, writers for
 * timestamped video and audio byte arrays, and a close. Each int return lets callers check the
 * outcome.
 */
package org.syrovan.live;

public interface ILiveUtilsLibAV extends ILiveUtilsBase {
    int liveLibAVInit(
            String recorderFilename,
            int flags);

    //------------------------------------------------------------------
    // LibAV API only
    // -----------------------------------------------------------------
    int liveLibAVInitVideo(
            int recordingBitRate,
            int recordingWidthVideo,
            int recordingHeightVideo);

    int liveLibAVInitAudio(
            String recordingAudioCodecName,
            int recordingSampleRate,
            int recordingChannelCount,
            int recordingBitRate);

    void liveLibAVClose();

    int liveWriteLibAVVideo(
            byte[] data,
            int length,
            long timestamp,
            long videoNumTicks);

    /**
     * Takes exactly the same arguments as liveWriteLibAVVideo above.
     */
    int liveWriteLibAVVideoDirect(
            byte[] data,
            int length,
            long timestamp,
            long videoNumTicks);

    /**
     * The final argument is a sample rate, where both video writers take a tick count.
     */
    int liveWriteLibAVAudio(
            byte[] data,
            int length,
            long timestamp,
            long audioSampleRate);
}
