/*
 * Queues three operations on an OperationQueue limited to one at a time, with a latch holding them
 * until the count has been checked. It then waits for six operationCount changes. The test
 * observes "operationCount" through observeValueForKeyPath, which may be called from the queue's
 * threads, so counts is a synchronized list.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * An OperationQueue runs its operations in the background within its limit, and its observers hear
 * "operationCount" change.
 */
public class OperationQueueTest {
    private final List<Integer> counts = Collections.synchronizedList(new ArrayList<Integer>());

    /**
     * Reads the queue's count at the moment of each reported change.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        counts.add(((OperationQueue)object).operationCount());
    }

    @Test
    public void runsOperationsOneAtATimeAndReportsTheCount() throws Exception {
        OperationQueue queue = new OperationQueue();
        queue.setMaxConcurrentOperationCount(1);
        queue.addObserver(this, "operationCount", 1, null);
        // Keeps the first operation from finishing, so all three are still counted when the test
        // checks.
        final CountDownLatch gate = new CountDownLatch(1);
        final AtomicInteger active = new AtomicInteger();
        final AtomicInteger maxActive = new AtomicInteger();
        final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        for (int i = 0; i < 3; i++) {
            final int n = i;
            queue.addOperation(new Runnable() {
                public void run() {
                    try {
                        gate.await();
                        // active counts operations inside run at the same moment, and maxActive
                        // keeps the highest value seen.
                        maxActive.set(Math.max(maxActive.get(), active.incrementAndGet()));
                        // Widens the window in which a second operation would overlap if the limit
                        // were not kept.
                        Thread.sleep(20);
                    } catch (InterruptedException ex) {}
                    order.add(n);
                    active.decrementAndGet();
                }
            });
        }
        assertEquals(3, queue.operationCount());
        gate.countDown();
        // Polls for up to 5 s for six changes: three additions and three completions.
        for (long end = System.currentTimeMillis() + 5000; counts.size() < 6 && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(0, 1, 2), order);
        assertEquals(1, maxActive.get());
        // The count rises 1, 2, 3 as operations are added, then falls 2, 1, 0 as each finishes.
        assertEquals(Arrays.asList(1, 2, 3, 2, 1, 0), counts);
    }
}
