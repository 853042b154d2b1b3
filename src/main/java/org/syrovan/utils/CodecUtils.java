/*
 * Lists the names of the device's video codecs that can handle a given MIME type, in the requested
 * direction (encoder or decoder). Both methods walk MediaCodecList in the same way and keep a
 * codec only if it reports video capabilities for that exact type. The first method also requires
 * the codec to support the given frame size. Below Lollipop neither method queries anything, and
 * both return an empty list.
 */
package org.syrovan.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/***********************************************************************************************
 *** INFO - Class to get all the Mediacodec that are present on this Android plateform
 ***********************************************************************************************/

public class CodecUtils {
    private static final String TAG = CodecUtils.class.getSimpleName();

    // ----------------------------------------------------------------------------    
    // Find the codec corresponding to the MimeType and Width and Heigth
    // Return a list of valid names codec
    // ----------------------------------------------------------------------------    
    public static List<String> findSuitableCodec(String mime, int width, int height, boolean encoder) {
        Logger.debug(TAG, "findSuitableCodec :" + mime + " - " + width + "/" + height);

        // Starts empty and is returned as is when the API level is too low or nothing matches, so
        // callers must check for an empty list rather than null.
        List<String> listCodec = new ArrayList<String>();
        // The MediaCodecList constructor and getCodecInfos() need API 21 (Lollipop).
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // ALL_CODECS includes every codec the platform reports, not only those meant for
            // regular playback.
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            for (MediaCodecInfo codec : codecList.getCodecInfos()) {
                Logger.debug(TAG, "findSuitableCodec codec name :" + codec.getName());
                // Check if the cdodec is an Encoder or Decoder
                boolean typeMatches = codec.isEncoder() && encoder || !codec.isEncoder() && !encoder;
                // True when the codec's direction equals the flag: encoder=false keeps only
                // decoders, encoder=true keeps only encoders.
                if (typeMatches) {
                    for (String type : codec.getSupportedTypes()) {
                        // Exact, case-sensitive comparison against each supported type; mime must
                        // not be null or equals() throws NullPointerException.
                        if (mime.equals(type)) {
                            Logger.debug(TAG, "findSuitableCodec codec mimetype :" + type);
                            final MediaCodecInfo.CodecCapabilities capabilities = codec.getCapabilitiesForType(type);
                            if (capabilities != null) {
                                // Test if the VideoCapabilities is OK with this size
                                MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                                // Audio-only codecs return null here and are skipped, so only
                                // video codecs can reach the list.
                                if  (videoCapabilities != null) {
                                    // Checks the width and height against the codec's size limits
                                    // and alignment, e.g. 1920x1080 is rejected by a codec whose
                                    // maximum is 1280x720.
                                    boolean isSizeSupported = videoCapabilities.isSizeSupported(width, height);
                                    Logger.debug(TAG, "launchPlay codec size Supported :" + isSizeSupported);
                                    if (isSizeSupported) {
                                        listCodec.add(codec.getName());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Names appear in the order MediaCodecList reports them, with no sorting or ranking.
        return listCodec;
    }

    // ----------------------------------------------------------------------------    
    // find the codec corresponding to the MimeType
    // Return a list of valid names codec
    // ----------------------------------------------------------------------------    
    public static List<String> findSuitableCodec(String mime, boolean encoder) {
        Logger.debug(TAG, "findSuitableCodec :" + mime);

        // Same search as the sized variant, minus the frame size check; empty below Lollipop.
        List<String> listCodec = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            for (MediaCodecInfo codec : codecList.getCodecInfos()) {
                Logger.debug(TAG, "findSuitableCodec codec name :" + codec.getName());
                // Check if the cdodec is an Encoder or Decoder
                boolean typeMatches = codec.isEncoder() && encoder || !codec.isEncoder() && !encoder;
                if (typeMatches) {
                    for (String type : codec.getSupportedTypes()) {
                        if (mime.equals(type)) {
                            Logger.debug(TAG, "findSuitableCodec codec mimetype :" + type);
                            final MediaCodecInfo.CodecCapabilities capabilities = codec.getCapabilitiesForType(type);
                            if (capabilities != null) {
                                // Keep only codecs that have video capabilities
                                MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                                if  (videoCapabilities != null) {
                                    // Any video codec for the type is kept, whatever sizes it
                                    // supports.
                                    listCodec.add(codec.getName());
                                }
                            }
                        }
                    }
                }
            }
        }
        // The caller picks from these names; order follows MediaCodecList.
        return listCodec;
    }

}
