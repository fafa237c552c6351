/*
 * Holds two reflection-light utilities: a formatted debug logger under one shared tag, and a
 * factory that builds an object and runs its init() hook.
 */
package com.altero.pugpig.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import android.util.Log;

/**
 * Logging and class construction helpers.
 */
public class Helper
{
    /** The tag of every log line. */
    public static final String TAG = "Pugpig";

    /**
     * Formats the message with String.format and writes it to the Android log.
     */
    public static void Log(String format, Object... args) {
        // The message is always treated as a format string, so a literal percent sign must be
        // written %%.
        Log.d(TAG, String.format(format, args));
    }

    /**
     * Makes an instance of the class with its no-argument constructor and calls its init()
     * method, even when that is protected or private. A class without init() is returned as
     * constructed.
     */
    public static Object constructClass(Class cls) {
        try {
            Constructor constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object instance = constructor.newInstance();
            // The loop stops at the first class, from the most derived upward, that declares a
            // no-argument init(), so a superclass's init runs only if that one calls it.
            for (Class c = cls; c != null; c = c.getSuperclass()) {
                try {
                    Method init = c.getDeclaredMethod("init");
                    init.setAccessible(true);
                    init.invoke(instance);
                    break;
                } catch (NoSuchMethodException ex) {}
            }
            return instance;
        } catch (InvocationTargetException ex) {
            throw new RuntimeException(ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }
}
