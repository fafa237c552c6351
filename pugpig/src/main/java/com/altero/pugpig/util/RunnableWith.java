/*
 * A generic one-argument callback interface for passing a result back.
 */
package com.altero.pugpig.util;

/**
 * A Runnable that takes an argument, used for completion callbacks.
 */
public interface RunnableWith<T>
{
    void run(T object);
}
