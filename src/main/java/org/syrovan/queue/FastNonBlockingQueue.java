package org.syrovan.queue;

import java.lang.reflect.Array;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.syrovan.utils.Logger;

public class FastNonBlockingQueue<T> implements IQueue<T> {
        private static final String TAG = FastNonBlockingQueue.class.getSimpleName();

        private int capacity;
        private volatile int read;
        private volatile int write;
        private T[] queue;
        private int maxLoop;
        private Semaphore semaphoreRead;
        private Semaphore semaphoreWrite;
        private int semaphoreUnit;

        /*
         * The read index is updated in poll() and accessed in offer(), the write
         * index is updated in offer() and accessed in poll(). So the verification
         * that read != write before reading is not a primary
         * discriminant, a confirmation should be done by using the semaphores.
         */
        public FastNonBlockingQueue(Class<T> clazz, int capacity)  {
            // One slot always stays empty, so read == write means empty and (write+1)%capacity ==
            // read means full; capacity 4 gives a 5-slot array holding at most 4 items.
            this.capacity = capacity+1;
            this.queue = (T[])Array.newInstance(clazz, this.capacity);
            // One check, one timed wait, one recheck; no further retries.
            this.maxLoop = 2;
            this.read = 0;
            this.write = 0;
            this.semaphoreUnit = 1;
            this.semaphoreRead = new Semaphore(semaphoreUnit);
            this.semaphoreWrite = new Semaphore(semaphoreUnit);
            // Both semaphores start with no permits, so a first wait blocks until the other side
            // releases one.
            this.semaphoreRead.drainPermits();
            this.semaphoreWrite.drainPermits();

        }

        @Override
        public T poll(long timeout, TimeUnit unit) throws InterruptedException {
            T tempValue;
            int i;
            boolean continueLoop = true;
            for (i=1; i<=maxLoop && continueLoop; i++) {
                // Snapshot write once so the emptiness test and the drain test agree.
                int counter = write;
                if (read != counter) {

                    tempValue = queue[read];
                    read = (read+1)%capacity;
                    if (read == counter) {
                        // Caught up with the snapshot: leftover permits are dropped so the next
                        // empty poll waits instead of passing at once.
                        semaphoreRead.drainPermits();
                    }
                    semaphoreWrite.release();
                    return tempValue;
                }
                else if (i<maxLoop) {
                    // On timeout the loop ends and the final return gives null.
                    continueLoop = semaphoreRead.tryAcquire(semaphoreUnit, timeout, unit);
                }
                else {
                    // Queue still empty after the last try
                    Logger.trace(TAG, "poll fails");
                    return null; // No data read
                }
            }

            return null; // No data read
        }

        @Override
        public boolean offer(T e, long timeout, TimeUnit unit) throws InterruptedException {

            int i;
            boolean continueLoop = true;
            for (i=1; i<=maxLoop && continueLoop; i++) {
                int counter = read;
                if ((write+1)%capacity != counter) {

                    queue[write] = e;
                    write = (write+1)%capacity;
                    if ((write+1)%capacity == counter) {
                        // Now full: leftover permits are dropped so the next full offer waits.
                        semaphoreWrite.drainPermits();
                    }
                    semaphoreRead.release();
                    return true; // Data written
                }
                else if (i<maxLoop) {
                    // On timeout the loop ends and false is returned.
                    continueLoop = semaphoreWrite.tryAcquire(semaphoreUnit, timeout, unit);
                }
                else {
                    // Queue full
                    return false; // Data not written
                }
            }

            return false;
        }
    };
