/*
 * Works as the asynchronous MediaCodec callback for an audio decoder that is fed from a live RTSP
 * source. Each input-buffer callback takes at most one audio frame from the inherited RTSP object
 * and copies it into the codec's input buffer. The same bytes also go either to the libav writer
 * or to a recorder stream, and for ".aac" files each frame gets a 7-byte ADTS header in front.
 * Each output-buffer callback copies the decoded bytes into the AudioTrack. The inherited stopFlag
 * drives shutdown: 0 means keep feeding, 1 means send end-of-stream on the next input callback,
 * and 2 or more means queue nothing.
 */
package org.syrovan.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.widget.TextView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.syrovan.config.Config;
import org.syrovan.exception.MCException;
import org.syrovan.utils.Logger;
import org.syrovan.utils.Utils;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.BitWriterBuffer;

public class LiveCallbackAudio extends LiveCallback implements ILiveCallbackAudio {
    private static final String TAG = LiveCallbackAudio.class.getSimpleName();
    /**
     * Only the exact, case-sensitive value ".aac" makes the recorder branch write ADTS headers.
     */
    private String             fileType;
    /**
     * Must be a frequency key in SAMPLING_FREQUENCY_INDEX_MAP, because writeAACHeader unboxes the
     * lookup result and throws a NullPointerException for an unmapped rate.
     */
    private int                frequency;
    /**
     * Written into the 3-bit ADTS channel field, so only values 0 to 7 fit.
     */
    private int                numChannel;

    private LiveRecorderStream liveRecorderStream;

    /**
     * Hands the shared parts to LiveCallback and keeps the AudioTrack that onOutputBufferAvailable
     * writes decoded samples into.
     */
    public LiveCallbackAudio(Context savedContext,
			     LiveUtilsH264   liveUtilsH264,
			     LiveUtilsLibAV  liveLibAVObject,
			     TextView        textView,
			     String          liveCodecName,

			     AudioTrack      audioTrack,

			     LiveRecorderStream liveRecorderStream,
			     String          fileType,
			     int             frequency,
			     int             numChannel) {
	super(savedContext, liveUtilsH264, liveLibAVObject, textView, liveCodecName);

	this.audioTrack = audioTrack;

	this.liveRecorderStream = liveRecorderStream;
	this.fileType   = fileType;
	this.frequency  = frequency;
	this.numChannel = numChannel;
    }

    @Override
    @SuppressLint("NewApi")
    public void onInputBufferAvailable(MediaCodec codec, int index) {
        Logger.trace(TAG, "onInputBufferAvailable : " + codec.getName() + "/" + index);

        try {
	    ByteBuffer inputBuffer  = inputBuffers[index];
	    long       presentationTimeUS = 0;
	    int        sampleSize   = 0;

	    // The codec check comes before any frame is taken, so with a wrong codec the exception
	    // reaches the catch below and stops RTSP without losing a frame.
	    if (liveAudioCodec == false) {
		throw new MCException("Invalid Codec " + liveCodecName);
	    }

	    // A null frame means nothing is ready yet, and that case goes to the timeout branch.
	    LiveFrame frame = liveRtspObject.getAudioFrame();

	    if (frame != null) {

		lastActiveTime   = System.currentTimeMillis();
		// Converts the frame's seconds and microseconds to microseconds, for example 12 s and
		// 500000 us give 12500000; the long literal keeps the product in long arithmetic.
		presentationTimeUS = frame.getTv_sec() * 1000000L + frame.getTv_usec();

		if (liveAudioCodec == true) {
		    Logger.trace(TAG, "Audio Length :" + frame.getBytes().length);
		}

		// A frame larger than the buffer's remaining space throws BufferOverflowException, which
		// the outer catch turns into an RTSP stop.
		inputBuffer.put(frame.getBytes());
		sampleSize += frame.getBytes().length;

		// Recording goes to exactly one sink: libav when configured, otherwise the recorder
		// stream.
		if (Config.getInstanceUseLibAV() == true) {
		    if (liveLibAVObject != null) {
			liveLibAVObject.liveWriteLibAVAudio(frame.getBytes(), frame.getBytes().length, presentationTimeUS, 0);
		    }
		} else {
		    if (liveRecorderStream != null) {
			if (".aac".equals(fileType)) {
			    Logger.debug(TAG, "Audio Length :" + frame.getBytes().length);
			    // Writes one header per frame, so each recorded frame becomes its own ADTS frame;
			    // buffer fullness is passed as 0.
			    writeAACHeader(liveRecorderStream, frequency, numChannel, frame.getBytes().length, 0);
			}
			liveRecorderStream.write(frame.getBytes());
		    }
		}

	    } else {

		long nowTimestamp = System.currentTimeMillis();
		// Integer division truncates, so 2999 ms of silence counts as 2 seconds.
		long secondsPassed = (nowTimestamp - lastActiveTime) / 1000;

		if (secondsPassed > Config.getInstanceRtspNothingMaxSeconds()) {
		    Logger.error(TAG, "Nothing received - Consider changing TCP/UDP Mode: " + secondsPassed + "s");
		    // Setting 1 here makes this same call send end-of-stream in the block below.
		    stopFlag = 1;
		}

	    }

	    // stopFlag 1: send end of stream once, then stop queueing input
	    if (stopFlag == 1) {
		// The inner try keeps an end-of-stream failure from reaching the outer catch, which would
		// stop RTSP.
		try {
		    Logger.debug(TAG, "onInputBufferAvailable sending BUFFER_FLAG_END_OF_STREAM");
		    codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		} catch (Exception ex) {
		    Logger.debug(TAG, "onInputBufferAvailable Exception : ", ex);
		}
		// The increment happens even after a failed queue, so end-of-stream is tried only once; at
		// 2 neither branch runs and the buffer stays unqueued.
		stopFlag++;
	    } else if (stopFlag < 1) {

		if (liveAudioCodec == true) {
		    // With no frame and no timeout, sampleSize is 0 and time 0, so an empty buffer goes
		    // back to the codec.
		    codec.queueInputBuffer(index, 0, sampleSize, presentationTimeUS, 0);
		} else {
		    throw new MCException("Unknown Codec " + liveCodecName);
		}

	    }

        }
        catch (Exception ex) {
	    // Any failure in the input path shows the full stack trace to the user and stops the RTSP
	    // session.
	    Logger.debug(TAG, "onInputBufferAvailable Exception : ", ex);
	    displayTextView(Utils.getFullStacktrace(ex));
	    liveRtspObject.liveStopRtsp();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onOutputBufferAvailable(MediaCodec codec, int index, BufferInfo info) {
	ByteBuffer outputBuffer = outputBuffers[index];
	Logger.debug(TAG, "onOutputBufferAvailable Position : " + info.size);

	if (info.size > 0) {
	    // Copies info.size bytes into a fresh array for each output buffer before passing them to
	    // AudioTrack.
	    final byte[] chunk = new byte[info.size];
	    outputBuffer.get(chunk);                // Read the buffer all at once
	    audioTrack.write(chunk, 0, chunk.length);    // AudioTrack write data
	}
	// clear resets position and limit, then the buffer is released with render false because the
	// audio goes to AudioTrack and not to a surface.
	outputBuffer.clear();
	codec.releaseOutputBuffer(index, false);
    }

  @Override
  public void setCameraName(String cameraName) {
    Logger.debug(TAG, "setCameraName : " + cameraName);
    this.cameraName = cameraName;
  }

    /**
     * Builds a 7-byte ADTS header of 56 bits; for example 44100 Hz maps to index 4 and a 300-byte
     * payload gives a frame length of 307.
     */
    public static void writeAACHeader(LiveRecorderStream aacOutStream,
				      int                samplingFrequency,
				      int                channelConfig,
				      int                payloadLength,
				      int                buffersFullness) throws IOException {
	    Logger.trace(TAG, "writeAACHeader");

	    int samplingFrequencyIndex = SAMPLING_FREQUENCY_INDEX_MAP.get(samplingFrequency);

	    // The ADTS frame length counts the 7 header bytes as well, and the 13-bit field limits the
	    // payload to 8184 bytes.
	    int fullLength = payloadLength + 7;
	    ByteBuffer byteBuffer = ByteBuffer.allocate(7);
	    BitWriterBuffer bitWriterBuffer = new BitWriterBuffer(byteBuffer);
	    bitWriterBuffer.writeBits(0xFFF, 12); // syncword
	    bitWriterBuffer.writeBits(0, 1); // id Mpeg4
	    bitWriterBuffer.writeBits(0, 2); // layer
	    bitWriterBuffer.writeBits(1, 1); // no CRC
	    bitWriterBuffer.writeBits(1, 2); // profile: AAC LC (audio object type 2, less one)
	    bitWriterBuffer.writeBits(samplingFrequencyIndex, 4);
	    bitWriterBuffer.writeBits(0, 1); // private
	    bitWriterBuffer.writeBits(channelConfig, 3);
	    bitWriterBuffer.writeBits(0, 1); // originality
	    bitWriterBuffer.writeBits(0, 1); // home
	    bitWriterBuffer.writeBits(0, 1);
	    bitWriterBuffer.writeBits(0, 1);
	    bitWriterBuffer.writeBits(fullLength, 13);
	    bitWriterBuffer.writeBits(buffersFullness, 11);
	    // The number of raw data blocks minus one is 0, so each ADTS frame holds one AAC frame.
	    bitWriterBuffer.writeBits(0, 2);
	    // array() returns the whole 7-byte backing array, which holds all 56 bits that were
	    // written.
	    aacOutStream.write(byteBuffer.array());
    }

    // Maps sampling frequency to ADTS index and index back to frequency
    public static final Map<Integer, Integer> SAMPLING_FREQUENCY_INDEX_MAP = new HashMap<Integer, Integer>();
    static {
	// Frequencies are all at least 8000 and indices at most 11, so both directions can share one
	// map without key clashes.
	SAMPLING_FREQUENCY_INDEX_MAP.put(96000, 0);
	SAMPLING_FREQUENCY_INDEX_MAP.put(88200, 1);
	SAMPLING_FREQUENCY_INDEX_MAP.put(64000, 2);
	SAMPLING_FREQUENCY_INDEX_MAP.put(48000, 3);
	SAMPLING_FREQUENCY_INDEX_MAP.put(44100, 4);
	SAMPLING_FREQUENCY_INDEX_MAP.put(32000, 5);
	SAMPLING_FREQUENCY_INDEX_MAP.put(24000, 6);
	SAMPLING_FREQUENCY_INDEX_MAP.put(22050, 7);
	SAMPLING_FREQUENCY_INDEX_MAP.put(16000, 8);
	SAMPLING_FREQUENCY_INDEX_MAP.put(12000, 9);
	SAMPLING_FREQUENCY_INDEX_MAP.put(11025, 10);
	SAMPLING_FREQUENCY_INDEX_MAP.put(8000, 11);

	SAMPLING_FREQUENCY_INDEX_MAP.put(0, 96000);
	SAMPLING_FREQUENCY_INDEX_MAP.put(1, 88200);
	SAMPLING_FREQUENCY_INDEX_MAP.put(2, 64000);
	SAMPLING_FREQUENCY_INDEX_MAP.put(3, 48000);
	SAMPLING_FREQUENCY_INDEX_MAP.put(4, 44100);
	SAMPLING_FREQUENCY_INDEX_MAP.put(5, 32000);
	SAMPLING_FREQUENCY_INDEX_MAP.put(6, 24000);
	SAMPLING_FREQUENCY_INDEX_MAP.put(7, 22050);
	SAMPLING_FREQUENCY_INDEX_MAP.put(8, 16000);
	SAMPLING_FREQUENCY_INDEX_MAP.put(9, 12000);
	SAMPLING_FREQUENCY_INDEX_MAP.put(10, 11025);
	SAMPLING_FREQUENCY_INDEX_MAP.put(11, 8000);

    }
    
    /**
     * Maps MPEG-4 audio object type numbers 1 to 45 to readable names; any other number returns
     * null.
     */
    static Map<Integer, String> audioObjectTypes = new HashMap<Integer, String>();
    static {
    audioObjectTypes.put(1,"AAC Main");
    audioObjectTypes.put(2,"AAC LC (Low Complexity)");
    audioObjectTypes.put(3,"AAC SSR (Scalable Sample Rate)");
    audioObjectTypes.put(4,"AAC LTP (Long Term Prediction)");
    audioObjectTypes.put(5,"SBR (Spectral Band Replication)");
    audioObjectTypes.put(6,"AAC Scalable");
    audioObjectTypes.put(7,"TwinVQ");
    audioObjectTypes.put(8,"CELP (Code Excited Linear Prediction)");
    audioObjectTypes.put(9,"HXVC (Harmonic Vector eXcitation Coding)");
    audioObjectTypes.put(10,"Reserved");
    audioObjectTypes.put(11,"Reserved");
    audioObjectTypes.put(12,"TTSI (Text-To-Speech Interface)");
    audioObjectTypes.put(13,"Main Synthesis");
    audioObjectTypes.put(14,"Wavetable Synthesis");
    audioObjectTypes.put(15,"General MIDI");
    audioObjectTypes.put(16,"Algorithmic Synthesis and Audio Effects");
    audioObjectTypes.put(17,"ER (Error Resilient) AAC LC");
    audioObjectTypes.put(18,"Reserved");
    audioObjectTypes.put(19,"ER AAC LTP");
    audioObjectTypes.put(20,"ER AAC Scalable");
    audioObjectTypes.put(21,"ER TwinVQ");
    audioObjectTypes.put(22,"ER BSAC (Bit-Sliced Arithmetic Coding)");
    audioObjectTypes.put(23,"ER AAC LD (Low Delay)");
    audioObjectTypes.put(24,"ER CELP");
    audioObjectTypes.put(25,"ER HVXC");
    audioObjectTypes.put(26,"ER HILN (Harmonic and Individual Lines plus Noise)");
    audioObjectTypes.put(27,"ER Parametric");
    audioObjectTypes.put(28,"SSC (SinuSoidal Coding)");
    audioObjectTypes.put(29,"PS (Parametric Stereo)");
    audioObjectTypes.put(30,"MPEG Surround");
    audioObjectTypes.put(31,"(Escape value)");
    audioObjectTypes.put(32,"Layer-1");
    audioObjectTypes.put(33,"Layer-2");
    audioObjectTypes.put(34,"Layer-3");
    audioObjectTypes.put(35,"DST (Direct Stream Transfer)");
    audioObjectTypes.put(36,"ALS (Audio Lossless)");
    audioObjectTypes.put(37,"SLS (Scalable LosslesS)");
    audioObjectTypes.put(38,"SLS non-core");
    audioObjectTypes.put(39,"ER AAC ELD (Enhanced Low Delay)");
    audioObjectTypes.put(40,"SMR (Symbolic Music Representation) Simple");
    audioObjectTypes.put(41,"SMR Main");
    audioObjectTypes.put(42,"USAC (Unified Speech and Audio Coding) (no SBR)");
    audioObjectTypes.put(43,"SAOC (Spatial Audio Object Coding)");
    audioObjectTypes.put(44,"LD MPEG Surround");
    audioObjectTypes.put(45,"USAC");
    }
}
