/*
 * Test activity that overrides every lifecycle hook only to append its own name to calls, without
 * calling the superclass, so tests see which hooks ran and in what order. initWithObject records
 * its call and keeps its argument in object, which lets presenting tests check what a launcher
 * passed.
 */
package com.altero.pugpig;

import com.altero.pugpig.app.StandardViewController;

import java.util.ArrayList;
import java.util.List;

/**
 * A view controller for the tests.  It records the lifecycle calls it gets.
 */
public class TestViewController extends StandardViewController {
    /** The names of the lifecycle methods called, in order. */
    public final List<String> calls = new ArrayList<String>();
    /** The argument given to {@link #initWithObject}. */
    public Object object;

    /** An initialising method for presenting through a {@code ViewLauncher}. */
    public Object initWithObject(Object object) {
        calls.add("initWithObject");
        this.object = object;
        return this;
    }

    /**
     * init is overridden as well, so a launch with no named init method shows up as an "init"
     * entry, and a launch that skips it shows none.
     */
    @Override public void init() {calls.add("init");}

    @Override public void viewDidLoad() {calls.add("viewDidLoad");}

    @Override public void viewDidUnload() {calls.add("viewDidUnload");}

    @Override public void viewWillAppear() {calls.add("viewWillAppear");}

    @Override public void viewDidAppear() {calls.add("viewDidAppear");}

    @Override public void viewWillDisappear() {calls.add("viewWillDisappear");}

    @Override public void viewDidDisappear() {calls.add("viewDidDisappear");}

    @Override public void willRotateToInterfaceOrientation(int orientation) {calls.add("willRotateToInterfaceOrientation");}

    @Override public void didRotateFromInterfaceOrientation(int orientation) {calls.add("didRotateFromInterfaceOrientation");}
}
