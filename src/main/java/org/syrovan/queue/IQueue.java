/*
 * Defines a queue contract with interruptible, time-bounded offer and poll of elements.
 */
package org.syrovan.queue;

import java.util.concurrent.TimeUnit;

public interface IQueue<T> {

    abstract boolean offer(T t, long timeout, TimeUnit unit) throws InterruptedException;
    abstract T poll(long timeout, TimeUnit unit) throws InterruptedException;


};
