/*
 * Pairs a ReentrantLock with one Condition so a caller can lock, wait and signal through one
 * object; await, signal and signalAll need the lock held. await swallows InterruptedException and
 * returns, so waiters should recheck their condition.
 */
package com.altero.pugpig.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ConditionLock extends ReentrantLock
{
    private final Condition condition;

    public ConditionLock() {
        super();
        condition = newCondition();
    }

    public void await() {
        try {
            condition.await();
        } catch (InterruptedException ex) {}
    }

    public void signal() {
        condition.signal();
    }

    public void signalAll() {
        condition.signalAll();
    }
}
