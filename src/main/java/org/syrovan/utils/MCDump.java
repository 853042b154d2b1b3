/*
 * Logs a byte buffer as a hex dump when the configured trace level is 2 or higher. Each line shows
 * a 4-digit hex offset, up to 32 bytes in hex, then the same bytes as ASCII with '.' for
 * non-printable ones.
 */
package org.syrovan.utils;

import org.syrovan.config.Config;

/***********************************************************************************************
 *** INFO - Class to trace binary buffer
 *** 0000 : FF FF 7F 1F 1A 01 ..... - ......
 ***********************************************************************************************/
public class MCDump {
    private static final String TAG = MCDump.class.getSimpleName();
    /**
     * Bytes per output line; a 100-byte buffer gives lines at offsets 0000, 0020, 0040 and 0060.
     */
    private static int LEN_LINE = 32;
    static final String HEXES = "0123456789ABCDEF";

    public static void dump(byte[] data, int len) {
        if (Config.getInstanceTraceLevel() >= 2) {
            if (data != null) {
                int index = 0;
                // Stops at the smaller of len and data.length. A zero or negative len prints
                // nothing.
                while (index < data.length && index < len) {
                    StringBuilder hex = new StringBuilder(LEN_LINE * 5);
                    int indexLine = index;

                    // Only the low 16 bits of the offset are printed, so offset 0x10000 shows as
                    // 0000 again.
                    hex.append(HEXES.charAt((index & 0xF000) >> 12));
                    hex.append(HEXES.charAt((index & 0xF00) >> 8));
                    hex.append(HEXES.charAt((index & 0xF0) >> 4));
                    hex.append(HEXES.charAt((index & 0xF)));
                    hex.append(" : ");
                    for (int i = 0; (i < LEN_LINE) && (index < data.length) && (index < len); i++) {
                        hex.append(HEXES.charAt((data[index] & 0xF0) >> 4));
                        hex.append(HEXES.charAt((data[index] & 0x0F)));
                        hex.append(" ");
                        ++index;
                    }
                    // Rewinds to the start of the line so the ASCII column shows the same bytes as
                    // the hex column.
                    index = indexLine;
                    hex.append(" - ");
                    for (int i = 0; (i < LEN_LINE) && (index < data.length) && (index < len); i++) {
                        // Bytes are signed, so values 128 and above are negative and fall to '.',
                        // as do control codes below 32 and 127.
                        if ((data[index] >= 32) && (data[index] < 127)) {
                            hex.append(new String(new byte[]{data[index]}));
                        } else {
                            hex.append(".");
                        }
                        ++index;
                    }

                    Logger.trace(TAG, hex.toString());
                }
            }
        }
    }

}
