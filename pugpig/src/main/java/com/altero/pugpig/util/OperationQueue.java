/*
 * Runs operations first in, first out, on a shared daemon thread pool, with an optional limit on
 * how many run at once. addOperation appends to pending, and startOperations moves operations to
 * the pool while slots remain. Each wrapper then calls operationFinished, which frees a slot and
 * starts the next. The pending list and running count are guarded by the queue's own lock, while
 * observer callbacks run outside it, on the adding thread for additions and on the worker thread
 * for completions.
 */
package com.altero.pugpig.util;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs operations on background threads in the order they were added, at most
 * maxConcurrentOperationCount at a time (no limit when it is negative). Observers of
 * "operationCount" are called as operations are added and finish.
 */
public class OperationQueue implements Observable
{
    /**
     * The pool is shared by every queue, and a cached pool grows as needed, so only
     * maxConcurrentOperationCount limits concurrency.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "OperationQueue");
            thread.setDaemon(true);
            return thread;
        }
    });

    private LinkedList<Runnable> pending = new LinkedList<Runnable>();
    private int running = 0;
    private int maxConcurrentOperationCount = -1;

    public synchronized void setMaxConcurrentOperationCount(int count) {
        // A new limit takes effect at the next add or finish, because that is when startOperations
        // runs.
        maxConcurrentOperationCount = count;
    }

    /**
     * The number of operations waiting or running.
     */
    public synchronized int operationCount() {
        return pending.size() + running;
    }

    public void addOperation(Runnable operation) {
        willChangeValueForKey("operationCount");
        synchronized (this) {
            pending.add(operation);
        }
        // Observers see a count that already includes the new operation.
        didChangeValueForKey("operationCount");
        startOperations();
    }

    private synchronized void startOperations() {
        // For example, with a limit of 2 and three pending, two start, and the third waits until
        // one finishes and operationFinished calls back in here.
        while (!pending.isEmpty() && (maxConcurrentOperationCount < 0 || running < maxConcurrentOperationCount)) {
            final Runnable operation = pending.removeFirst();
            running++;
            executor.execute(new Runnable() {
                public void run() {
                    try {
                        operation.run();
                    } finally {
                        operationFinished();
                    }
                }
            });
        }
    }

    private void operationFinished() {
        willChangeValueForKey("operationCount");
        synchronized (this) {
            running--;
        }
        didChangeValueForKey("operationCount");
        startOperations();
    }

    /* Observable. */

    private Observable.ObservationManager om = new Observable.ObservationManager(this);

    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        om.addObserver(observer, keyPath, options, context);
    }

    @Override
    public void removeObserver(Object observer, String keyPath) {
        om.removeObserver(observer, keyPath);
    }

    @Override
    public void willChangeValueForKey(String key) {
        om.willChangeValueForKey(key);
    }

    @Override
    public void didChangeValueForKey(String key) {
        om.didChangeValueForKey(key);
    }
}
