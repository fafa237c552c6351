/*
 * Declares key-value observing and provides ObservationManager, a helper that an implementation
 * owns and forwards its four methods to. Observers are kept under the exact key-path string, each
 * with its context and a callback resolved in advance. didChangeValueForKey copies the key's list
 * under the lock, then calls each observer with the key, the observed object, a change dictionary
 * and that observer's context.
 */
package com.altero.pugpig.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Key-value observing: an observer added for a key path has its
 * observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) method
 * called when the value for that key changes.
 */
public interface Observable
{
    void addObserver(Object observer, String keyPath, int options, Object context);

    void removeObserver(Object observer, String keyPath);

    void willChangeValueForKey(String key);

    void didChangeValueForKey(String key);

    /**
     * Keeps the observers of an Observable by key path and calls them after its changes. The
     * change dictionary holds "kind" (1, a setting). The options are not used.
     */
    public static class ObservationManager
    {
        private static class Observation {
            private Object observer;
            private Object context;
            private Method method;
        }

        /**
         * This object is passed to observers as the changed object, which lets one manager serve
         * the Observable that owns it.
         */
        private Object observed;
        private HashMap<String,ArrayList<Observation>> observations = new HashMap<String,ArrayList<Observation>>();

        public ObservationManager(Object observed) {
            this.observed = observed;
        }

        public void addObserver(Object observer, String keyPath, int options, Object context) {
            Observation o = new Observation();
            o.observer = observer;
            o.context = context;
            // The callback is resolved when the observer is added, so an observer without a
            // compatible four-parameter method fails with NoSuchMethodError here rather than when
            // a change happens.
            o.method = Dispatch.method(observer.getClass(), "observeValueForKeyPath",
                    new Class[] {String.class, Object.class, Dictionary.class, Object.class});
            synchronized (observations) {
                ArrayList<Observation> list = observations.get(keyPath);
                if (list == null) {
                    list = new ArrayList<Observation>();
                    observations.put(keyPath, list);
                }
                list.add(o);
            }
        }

        public void removeObserver(Object observer, String keyPath) {
            synchronized (observations) {
                ArrayList<Observation> list = observations.get(keyPath);
                // Runs backward so entries can be removed in place; an unknown key path does
                // nothing, and an emptied list stays in the map.
                for (int i = list == null ? 0 : list.size(); i-- > 0;) {
                    if (list.get(i).observer == observer)
                        list.remove(i);
                }
            }
        }

        /**
         * Does nothing: observers are called after the change only.
         */
        public void willChangeValueForKey(String key) {}

        /**
         * Calls every observer of the key.
         */
        public void didChangeValueForKey(String key) {
            ArrayList<Observation> list;
            synchronized (observations) {
                list = observations.get(key);
                if (list == null)
                    return;
                // The list is copied under the lock and called outside it, so observers may add or
                // remove observers while being notified.
                list = new ArrayList<Observation>(list);
            }
            // One dictionary is built per change and shared by all observers of that change.
            Dictionary change = new Dictionary();
            change.setInteger(1, "kind");
            for (Observation o : list) {
                Dispatch.invokeMethod(o.method, o.observer, key, observed, change, o.context);
            }
        }
    }
}
