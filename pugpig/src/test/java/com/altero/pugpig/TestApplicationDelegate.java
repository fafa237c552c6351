/*
 * Test delegate that appends each callback's method name to calls and does nothing else, so tests
 * can assert the exact order in which the application invoked them. Nothing here clears the list,
 * so tests clear it before the steps they check.
 */
package com.altero.pugpig;

import com.altero.pugpig.app.ApplicationDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * The tests' application delegate, named by the test manifest.  It records the calls it gets.
 */
public class TestApplicationDelegate implements ApplicationDelegate {
    /** The names of the delegate methods called, in order. */
    public final List<String> calls = new ArrayList<String>();

    public void didFinishLaunching() {calls.add("didFinishLaunching");}

    public void didBecomeActive() {calls.add("didBecomeActive");}

    public void willResignActive() {calls.add("willResignActive");}

    public void didEnterBackground() {calls.add("didEnterBackground");}

    public void willEnterForeground() {calls.add("willEnterForeground");}
}
