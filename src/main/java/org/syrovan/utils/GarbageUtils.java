/*
 * Wraps an explicit garbage-collection request behind a compile-time switch.
 */
package org.syrovan.utils;

/***********************************************************************************************
 *** INFO - Class to manage garbage collection
 ***********************************************************************************************/
public class GarbageUtils {
    static final private String TAG = GarbageUtils.class.getSimpleName();

    /**
     * Constant true, so every call requests a collection; setting it false turns
     * invokeGarbageCollector into a no-op.
     */
    final static private boolean GABAGE_COLLECT = true;

    // ----------------------------------------------------------------------------
    // Invoke garbage collector
    // ----------------------------------------------------------------------------
    static public void invokeGarbageCollector() {
        if (GABAGE_COLLECT) {
            try {
                // System.gc() is only a hint to the VM and may return without collecting.
                System.gc();
            } catch (Exception e) {
                Logger.debug(TAG, "Exception : " + e);
            }
        }
    }

}
