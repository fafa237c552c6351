package com.altero.pugpig.app;

import android.content.Context;
import android.view.ViewGroup;

/**
 * The {@code ViewController} interface is implemented by Activities that receive view
 * controller style lifecycle callbacks.
 *
 * @see Application
 */
public interface ViewController {
    /**
     * Creates and displays a view controller using the information described by the specified
     * {@code ViewLauncher} object.<p>
     *
     * See {@link ViewLauncher} for details on how to launch a view controller.
     *
     * @see ViewLauncher
     *
     * @param viewLauncher A {@code ViewLauncher} object which contains all the information necessary
     *                     to create and display the view controller.
     */
    void presentViewController(ViewLauncher viewLauncher);

    /**
     * Dismisses the view controller that was presented by {@link #presentViewController}.  This
     * method should be called on the presented view controller (not the one that called {@code
     * presentViewController}).
     */
    void dismissViewController();

    /**
     * Returns the Android context object for the view controller.  The returned context will always
     * be an {@code Activity} object.
     *
     * @return The Android context object for the view controller.
     */
    Context getContext();

    /**
     * Called to initialise the view controller when it was not launched with an explicit
     * initialisation method.  Classes implementing this interface should perform any Pugpig
     * related initialisation tasks in this method.
     *
     * @see ViewLauncher
     *
     * @see #viewDidLoad
     */
    void init();

    /**
     * Called after the view controller has loaded its view hierarchy into memory.  Classes
     * implementing this interface should perform any view related initialisation tasks in this
     * method.
     *
     * @see #init
     *
     * @see #viewDidUnload
     */
    void viewDidLoad();

    /**
     * Called when the view controller's view has been removed from memory.  This handler can be
     * used to release references to any resources which can be reconstructed when the
     * {@link #viewDidLoad()} method is called.
     *
     * @see #viewDidLoad
     */
    void viewDidUnload();

    /**
     * Called immediately before the view controller's view is added to the view hierarchy.
     *
     * @see #viewDidAppear
     */
    void viewWillAppear();

    /**
     * Called immediately after the view controller's view is added to the view hierarchy.
     *
     * @see #viewWillAppear
     */
    void viewDidAppear();

    /**
     * Called immediately before the view controller's view is removed from the view hierarchy.
     *
     * @see #viewDidDisappear
     */
    void viewWillDisappear();

    /**
     * Called immediately after the view controller's view is removed from the view hierarchy.
     *
     * @see #viewWillDisappear
     */
    void viewDidDisappear();

    /**
     * Called when the system receives a low-memory warning.  Applications can use this function to
     * release any resources not essential to the operation of the application.
     */
    void didReceiveMemoryWarning();

    /**
     * Called immediately before the interface orientation is about to be changed.  Implement this
     * method in your view controller to perform orientation-sensitive UI operations.
     *
     * @param interfaceOrientation The new interface orientation.
     */
    void willRotateToInterfaceOrientation(int interfaceOrientation);

    /**
     * Called immediately after the interface orientation has changed.  Implement this method in
     * your view controller to perform any cleanup operations after an interface orientation
     * change.
     *
     * @param interfaceOrientation The previous interface orientation.
     */
    void didRotateFromInterfaceOrientation(int interfaceOrientation);

    /**
     * Returns the view hierarchy displayed by the view controller.  Typically the returned view
     * is the {@code contentView} for the Activity.
     *
     * @return The view hierarchy displayed by the view controller, or {@code null} if the view
     *         controller does not have an associated view hierarchy.
     */
    ViewGroup view();
}
