/*
 * Satisfies IQueue with LinkedBlockingQueue's own timed offer and poll, bounded by the
 * constructor's capacity.
 */
package org.syrovan.queue;

import java.util.concurrent.LinkedBlockingQueue;

public class StandardLinkedBlockingQueue<T> extends LinkedBlockingQueue<T> implements IQueue<T> {


        public StandardLinkedBlockingQueue(int capacity)
        {
            super(capacity);
        }

};
