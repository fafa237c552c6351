/*
 * Keeps one process-wide list of registrations, each holding the observer, its resolved method and
 * optional name and sender filters. addObserver resolves the method up front, and removeObserver
 * deletes entries by observer with optional filters. postNotification picks the matching entries
 * under the lock and calls them after releasing it.
 */
package com.altero.pugpig.util;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Delivers named notifications to observers. An observer names the method to call, which takes
 * either the Notification or no argument, and may be private. Notifications are delivered on the
 * posting thread, in the order the observers were added.
 */
public class NotificationCenter
{
    private static class Observer {
        private Object observer;
        private Method method;
        private String name;
        private Object object;
    }

    /**
     * The list holds each observer strongly until removeObserver drops it, and it is guarded by
     * synchronized (observers).
     */
    private static final ArrayList<Observer> observers = new ArrayList<Observer>();

    /**
     * Calls the observer's method for each notification of the name (any name when null) posted
     * by the object (any object when null).
     */
    public static void addObserver(Object observer, String methodName, String name, Object object) {
        Observer o = new Observer();
        o.observer = observer;
        // The method is resolved once, here: one taking Notification is preferred, a no-argument
        // one is the fallback, and if neither exists addObserver throws NoSuchMethodError.
        o.method = Dispatch.method(observer.getClass(), methodName, Notification.class, true);
        o.name = name;
        o.object = object;
        synchronized (observers) {
            observers.add(o);
        }
    }

    /**
     * Removes the observer's registrations for the name and object. A null name or object matches
     * every one.
     */
    public static void removeObserver(Object observer, String name, Object object) {
        synchronized (observers) {
            // Iterates from the end so that removing an entry never shifts entries not yet
            // visited.
            for (int i = observers.size(); i-- > 0;) {
                Observer o = observers.get(i);
                if (o.observer == observer && (name == null || name.equals(o.name))
                        && (object == null || object == o.object)) {
                    observers.remove(i);
                }
            }
        }
    }

    public static void postNotification(String name, Object object) {
        postNotification(name, object, null);
    }

    public static void postNotification(String name, Object object, Dictionary userInfo) {
        Notification notification = new Notification(name, object, userInfo);
        ArrayList<Observer> matching = new ArrayList<Observer>();
        synchronized (observers) {
            for (Observer o : observers) {
                // The sender is matched by identity, not by equals, and an observer registered
                // twice is called twice.
                if ((o.name == null || o.name.equals(name)) && (o.object == null || o.object == object)) {
                    matching.add(o);
                }
            }
        }
        // Observers are called after the lock is released, so an observer may add or remove
        // observers during delivery, and one removed mid-post still receives this notification.
        for (Observer o : matching) {
            if (o.method.getParameterTypes().length == 0) {
                Dispatch.invokeMethod(o.method, o.observer);
            } else {
                Dispatch.invokeMethod(o.method, o.observer, notification);
            }
        }
    }
}
