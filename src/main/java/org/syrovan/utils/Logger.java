/*
 * Formats log calls into timestamped entries, sends each to the Android log and, when Config
 * enables storing, also writes it into a fixed ring of the latest 1000 entries. Trace and debug
 * calls pass only when their Config level is above 0, while info, warn and error always reach the
 * Android log. getNextMessage later walks the ring so the entries can be saved, and clearLogs
 * empties it.
 */
package org.syrovan.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.syrovan.config.Config;

/***********************************************************************************************
 *** INFO - Class logger to centralize the Log
 *** We store cyclically Log message to be able to see then after an issue
 ***********************************************************************************************/
public class Logger {
    /**
     * Shared formatter for "hours:minutes.seconds" stamps; it is only used inside the lock in
     * pushMessage, so calls to it never overlap.
     */
    static private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm.ss");

    public static final int BUFFER_CAPACITY = 1000;
    /**
     * Ring of formatted entries; once full, each new entry overwrites the oldest one.
     */
    private static String[] messagesList = new String[BUFFER_CAPACITY];
    /**
     * Built with new String so the lock is an object of its own, not the interned literal that
     * other code could also lock on.
     */
    private static String messagesListMutex = new String("messagesListMutex");
    /**
     * Write index is the next slot to fill; read index is the next slot getNextMessage returns.
     */
    private static int messageListRead, messageListWrite;

    static private void pushMessage(String tag, String level, String message) {
        // Store log message in cyclical buffer
        if (Config.getInstanceStoreLog()) {
            // The write, the index advance and the read reset must happen together, or a
            // concurrent reader could see a half-updated ring.
            synchronized (messagesListMutex) {
                // An entry looks like "14:05.32 W/Net:timeout".
                String date = sdf.format(new Date());
                messagesList[messageListWrite] = date + " " + level + "/" + tag + ":" + message;
                // Wraps to 0 after the last slot, e.g. (999 + 1) % 1000 = 0.
                messageListWrite = (messageListWrite + 1) % BUFFER_CAPACITY;
                // Points reading at the slot after the newest entry, which is the oldest entry
                // once the ring has wrapped and null before then.
                messageListRead = messageListWrite;
            }
        }
    }

    static public void trace(String tag, String message) {
        // Trace is gated by its own level but still goes to Log.d, like debug.
        if (Config.getInstanceTraceLevel() > 0) {
            if (Config.getInstanceStoreLog()) {
                pushMessage(tag, "T", message);
            }
            Log.d(tag, message);
        }
    }

    static public void trace(String tag, String message, Throwable t) {
        if (Config.getInstanceTraceLevel() > 0) {
            if (Config.getInstanceStoreLog()) {
                // The Throwable is joined to the stored text as its string form, while Log.d
                // receives it separately and can print its stack trace.
                pushMessage(tag, "T", message + t);
            }
            Log.d(tag, message, t);
        }
    }

    static public void debug(String tag, String message) {
        if (Config.getInstanceDebugLevel() > 0) {
            if (Config.getInstanceStoreLog()) {
                pushMessage(tag, "D", message);
            }
            Log.d(tag, message);
        }
    }

    static public void debug(String tag, String message, Throwable t) {
        if (Config.getInstanceDebugLevel() > 0) {
            if (Config.getInstanceStoreLog()) {
                pushMessage(tag, "D", message + t);
            }
            Log.d(tag, message, t);
        }
    }

    static public void info(String tag, String message) {
        // No level check here: info is stored and logged whenever called.
        if (Config.getInstanceStoreLog()) {
            pushMessage(tag, "I", message);
        }
        Log.i(tag, message);
    }

    static public void info(String tag, String message, Throwable t) {
        if (Config.getInstanceStoreLog()) {
            pushMessage(tag, "I", message + t);
        }
        Log.i(tag, message, t);
    }

    static public void warn(String tag, String message) {
        if (Config.getInstanceStoreLog()) {
            pushMessage(tag, "W", message);
        }
        Log.w(tag, message);
    }

    static public void warn(String tag, String message, Throwable t) {
        if (Config.getInstanceStoreLog()) {
            pushMessage(tag, "W", message + t);
        }
        Log.w(tag, message, t);
    }

    static public void error(String tag, String message) {
        if (Config.getInstanceStoreLog()) {
            pushMessage(tag, "E", message);
        }
        Log.e(tag, message);
    }

    static public void error(String tag, String message, Throwable t) {
        if (Config.getInstanceStoreLog()) {
            pushMessage(tag, "E", message + t);
        }
        Log.e(tag, message, t);
    }

    // --------------------------------------------------------------------
    // Get next message in the log messages buffer
    // Used when we want save all messages in a filename for later read
    // return the next message string or null if end of list
    // --------------------------------------------------------------------
    static public String getNextMessage() {
        String message = null;
        if (Config.getInstanceStoreLog()) {
            synchronized (messagesListMutex) {
                // Returns null for unfilled slots; the index keeps cycling, so after 1000 calls it
                // is back at the same slot.
                message = messagesList[messageListRead];
                messageListRead = (messageListRead + 1) % BUFFER_CAPACITY;
            }
        }
        return message;
    }

    // --------------------------------------------------------------------
    // Clear all logs messages
    // --------------------------------------------------------------------
    static public void clearLogs() {
        // Unlike the other methods, this runs even when storing is off, nulling every slot and
        // resetting both indexes to 0.
        synchronized (messagesListMutex) {
            for (int i = 0; i < messagesList.length; i++) {
                messagesList[i] = null;
                messageListRead = 0;
                messageListWrite = 0;
            }
        }
    }

}
