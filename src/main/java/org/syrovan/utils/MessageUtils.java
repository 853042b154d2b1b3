/*
 * Passes strings between callers through one shared queue that holds at most one message. Writes
 * and reads each wait about a millisecond and then give up, so neither side blocks for long. The
 * static push and pull methods both go through the lazily created singleton.
 */
package org.syrovan.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/*************************************************************************************
 * INFO - Class Message - Used to pass messages through a small bounded queue
 ***********************************************************************************************/
public class MessageUtils {
    private static final String TAG = MessageUtils.class.getSimpleName();
    /**
     * Capacity 1 means at most one message can be pending at a time.
     */
    private static final int BUFFER_CAPACITY = 1;
    private LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<String>(BUFFER_CAPACITY);
    private static MessageUtils instance;
    private static String lock = "lockMessageUtils";
    private static final int MILLIS_TO_WAIT_ON_READ = 1;
    private static final int MILLIS_TO_WAIT_ON_WRITE = 1;

    // ----------------------------------------------------------------------------
    // Private Constructor
    // ----------------------------------------------------------------------------
    private MessageUtils() {

    }

    // ----------------------------------------------------------------------------
    // Getter
    // ----------------------------------------------------------------------------
    public static MessageUtils getInstance() {
        // Creation is synchronized so that concurrent first calls build only one instance.
        synchronized (lock) {
            if (instance == null) {
                instance = new MessageUtils();
            }
        }
        return instance;
    }

    public static void pushMessage(String message) {
        MessageUtils.getInstance().pushOneMessage(message);
    }

    public static String pullMessage() {
        return MessageUtils.getInstance().pullOneMessage();
    }

    private void pushOneMessage(String message) {
        try {
            // Waits up to 1 ms for room. If the previous message is still unread, the offer
            // returns false, which is ignored, so the new message is lost.
            messages.offer(message, MILLIS_TO_WAIT_ON_WRITE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.debug(TAG, "Message not written :" + e);
        }
    }

    private String pullOneMessage() {
        String message = null;
        try {
            // Returns null when no message arrives within 1 ms or when the wait is interrupted.
            message = messages.poll(MILLIS_TO_WAIT_ON_READ, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.debug(TAG, "Message not read :" + e);
        }
        return message;
    }
}
