/*
 * Keeps a static list of observers, each paired with a no-argument method looked up by name, and
 * calls every one when Android broadcasts a connectivity change. The broadcast receiver is
 * registered when the first observer is added and unregistered when the last is removed.
 * isNetworkReachable asks the connectivity service directly and does not use the observer list.
 * All state is static and shared by every caller.
 */
package com.altero.pugpig.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dispatch;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * A more Cocoa-like interface to reachability, which only monitors the default reachability
 */
public class NetworkReachability {
    private static class Target {
        private Object target;
        private Method method;

        private Target(Object target, String action) {
            this.target = target;
            // The action is resolved once here, so each broadcast only invokes the stored method.
            method = Dispatch.method(target.getClass(), action, null, false);
        }
    }
    private static ArrayList<Target> targets = new ArrayList<Target>();
    private static BroadcastReceiver networkStateReceiver;


    /**
     * Checks if the device is currently connected to network
     */
    public static boolean isNetworkReachable() {
        ConnectivityManager cm = (ConnectivityManager)
                Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null result means there is no active network; it must also be both available and
        // connected.
        return (netInfo != null && netInfo.isAvailable() && netInfo.isConnected());
    }

    public static void addObserver(Object observer, String selector) {
        targets.add(new Target(observer, selector));
        // Only the first addition starts watching; adding the same observer twice gives two
        // entries, each called per broadcast.
        if (targets.size() == 1) {
            startWatchingReachability();
        }
    }
    public static void removeObserver(Object observer) {
        // Scans from the end and removes only one entry matched by identity, so a doubly added
        // observer needs two removals.
        for (int i=targets.size(); i-- > 0;) {
            if (targets.get(i).target == observer) {
                targets.remove(i);
                break;
            }
        }

        // The null check stops an unregister call when removal happens without a receiver ever
        // having been registered.
        if (targets.size() == 0 && networkStateReceiver != null) {
            stopWatchingReachability();
        }
    }

    private static void startWatchingReachability() {
        networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (Target t : targets) {
                    Dispatch.invokeMethod(t.method, t.target);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        Application.context().registerReceiver(networkStateReceiver, filter);
    }

    private static void stopWatchingReachability() {
        Application.context().unregisterReceiver(networkStateReceiver);
        networkStateReceiver = null;
    }
}
