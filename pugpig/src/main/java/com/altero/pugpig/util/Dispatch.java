/*
 * Provides Android handler-based queues and calls to methods looked up by name. mainQueue and
 * globalQueue return handlers, method resolves a method by name and argument type, and
 * invokeMethod calls it with reflection exceptions unwrapped. performSelectorAfterDelay combines
 * these, resolving the method on the caller's thread and invoking it later on the main looper. The
 * per-priority background handlers are shared across the process through one synchronized map.
 */
package com.altero.pugpig.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Queues for running work on the main thread or in the background, and calling methods by name.
 */
public class Dispatch
{
    private static final HashMap<Integer,Handler> globalQueues = new HashMap<Integer,Handler>();

    /**
     * A handler on the main looper.
     */
    public static Handler mainQueue() {
        // Each call makes a new Handler, but all of them post to the same main looper, so work
        // posted through different calls still runs in one sequence.
        return new Handler(Looper.getMainLooper());
    }

    /**
     * A handler on a background thread, one for each priority. Work posted to it runs in order.
     */
    public static Handler globalQueue(int priority) {
        synchronized (globalQueues) {
            Handler queue = globalQueues.get(priority);
            // A handler whose thread has died is replaced, so callers always receive a live queue.
            if (queue == null || !queue.getLooper().getThread().isAlive()) {
                HandlerThread thread = new HandlerThread(String.format("Dispatch global queue %d", priority));
                // The thread is a daemon, so these threads never keep the process from ending.
                thread.setDaemon(true);
                thread.start();
                queue = new Handler(thread.getLooper());
                globalQueues.put(priority, queue);
            }
            return queue;
        }
    }

    /**
     * Finds the method of the class or its superclasses with the name and one parameter that
     * takes the parameter type, or no parameters when the type is null. When parameterOptional is
     * set, a method with no parameters is accepted too. The method is made accessible even when it
     * is private.
     *
     * @throws NoSuchMethodError when there is no such method.
     */
    public static Method method(Class cls, String name, Class parameterType, boolean parameterOptional) {
        if (parameterType != null) {
            try {
                // For example, a String parameterType finds name(String) or name(Object); if
                // neither exists and parameterOptional is set, name() is tried next.
                return method(cls, name, new Class[] {parameterType});
            } catch (NoSuchMethodError ex) {
                if (!parameterOptional)
                    throw ex;
            }
        }
        return method(cls, name, new Class[0]);
    }

    /**
     * Finds the method of the class or its superclasses with the name whose parameters take the
     * types given, and makes it accessible.
     *
     * @throws NoSuchMethodError when there is no such method.
     */
    public static Method method(Class cls, String name, Class[] parameterTypes) {
        // The search walks from the class upward, so a subclass's method wins over a superclass's
        // method of the same name and shape.
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Class[] types = m.getParameterTypes();
                if (!m.getName().equals(name) || types.length != parameterTypes.length)
                    continue;
                boolean matches = true;
                for (int i = 0; i < types.length && matches; i++) {
                    // The declared type must accept the given one: Object accepts String, but int
                    // does not accept Integer, so primitive parameters are never matched from
                    // wrapper classes.
                    matches = types[i].isAssignableFrom(parameterTypes[i]);
                }
                if (matches) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new NoSuchMethodError(String.format("%s.%s", cls.getName(), name));
    }

    /**
     * Calls the method and returns its result. An exception the method throws is rethrown,
     * wrapped in a RuntimeException when it is checked.
     */
    public static Object invokeMethod(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException ex) {
            // Unwrapping lets callers see the method's own exception rather than the reflection
            // wrapper.
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException)
                throw (RuntimeException)cause;
            if (cause instanceof Error)
                throw (Error)cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Calls the target's method of that name on the main thread later, with the argument, or with
     * none when the argument is null or the method takes none.
     */
    public static void performSelectorOnMainThread(Object target, String selector, Object arg) {
        performSelectorAfterDelay(target, selector, arg, 0);
    }

    /**
     * As performSelectorOnMainThread, after the delay in seconds.
     */
    public static void performSelectorAfterDelay(final Object target, String selector, final Object arg, double delay) {
        // The method is resolved now, on the calling thread, so a missing method throws
        // NoSuchMethodError here rather than later on the main thread.
        final Method method = method(target.getClass(), selector, arg == null ? null : arg.getClass(), true);
        // Seconds become milliseconds truncated toward zero, so 0.0015 gives 1 ms, and 0 queues
        // the call behind work already posted.
        mainQueue().postDelayed(new Runnable() {
            public void run() {
                // When the no-argument fallback was chosen, arg is dropped.
                if (method.getParameterTypes().length == 0)
                    invokeMethod(method, target);
                else
                    invokeMethod(method, target, arg);
            }
        }, (long)(delay * 1000));
    }
}
