/*
 * Implements the application lifecycle callbacks only to write one log line each, so the example
 * shows when the framework calls them; it keeps no state.
 */
package com.altero.pugpig.example;

import com.altero.pugpig.app.ApplicationDelegate;
import com.altero.pugpig.util.Helper;

/**
 * The example app's delegate, named by its manifest.  It logs the application's state changes.
 */
public class ExampleApplicationDelegate implements ApplicationDelegate {
    public void didFinishLaunching() {Helper.Log("Example: did finish launching");}

    public void didBecomeActive() {Helper.Log("Example: did become active");}

    public void willResignActive() {Helper.Log("Example: will resign active");}

    public void didEnterBackground() {Helper.Log("Example: did enter background");}

    public void willEnterForeground() {Helper.Log("Example: will enter foreground");}
}
