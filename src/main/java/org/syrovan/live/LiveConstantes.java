/*
 * Defines one static integer constant, 10, grouped under the existing threading heading.
 */
package org.syrovan.live;

public class LiveConstantes {

    // Threading
    public static final int THREAD_MILLIS_WAIT = 10;
}
