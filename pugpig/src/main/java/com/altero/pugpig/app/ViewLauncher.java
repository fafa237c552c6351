/*
 * Bundles what presenting a view controller needs: the Activity class, a reflective handle on its
 * initialising method with the arguments for it, and two optional callbacks. The constructor
 * resolves the method once through Dispatch.method, so a wrong name or signature shows up as a
 * null method rather than as an exception later. The setters can be called any time before the
 * launcher is used. The fields are package-private, so code in this package reads them directly.
 */
package com.altero.pugpig.app;

import android.app.Activity;

import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Method;

/**
 * Describes a view controller to be shown by {@link ViewController#presentViewController}: the
 * Activity class to start, the method that initialises it with its arguments, and runnables
 * that are run with the new Activity after its initialisation and after its view has loaded.
 * <p>
 * The initialising method is found by its name and argument types, for example:
 * <pre>
 * new ViewLauncher(ImageViewController.class, "initWithPagedDocControl",
 *                  new Class[] {PagedDocControl.class, String.class}, control, imageID);
 * </pre>
 * Without a method name, the view controller's {@code init()} method is used.  If the method
 * cannot be found, the presented Activity finishes at once.
 */
public class ViewLauncher {
    Class<?> cls;
    /**
     * Null when no method with the requested name and parameter types was found.
     */
    Method method;
    /**
     * Null, not an empty array, when there are no arguments.
     */
    Object[] args;
    RunnableWith<Activity> onInitRunnable;
    RunnableWith<Activity> onLoadRunnable;

    /**
     * Creates a launcher for a view controller that is initialised by its {@code init()} method.
     *
     * @param cls The Activity class to start.
     */
    public ViewLauncher(Class<?> cls) {
        this(cls, null, null);
    }

    /**
     * Creates a launcher for a view controller that is initialised by the named method.
     *
     * @param cls The Activity class to start.
     * @param methodName The name of the initialising method, or {@code null} for {@code init}.
     * @param argTypes The initialising method's parameter types, or {@code null} for none.
     * @param args The arguments passed to the initialising method.
     */
    public ViewLauncher(Class<?> cls, String methodName, Class<?>[] argTypes, Object... args) {
        this.cls = cls;
        // An empty varargs array is stored as null, so "no arguments" has one form: new
        // ViewLauncher(X.class) and a call with an empty args list both leave args null.
        this.args = (args != null && args.length != 0) ? args : null;

        try {
            // A missing name and missing types default to "init" with an empty parameter list, so
            // the one-argument constructor resolves a no-argument init().
            this.method = Dispatch.method(cls, methodName != null ? methodName : "init", argTypes != null ? argTypes : new Class[0]);
        }
        catch (NoSuchMethodError ex) {
            // A method that cannot be found is recorded as null instead of failing the
            // constructor, so building a launcher never throws for this reason.
            this.method = null;
        }
    }

    /**
     * Sets the runnable that is run with the new Activity once it has been initialised.
     *
     * @param onInitRunnable The runnable, or {@code null}.
     */
    public void setOnInitRunnable(RunnableWith<Activity> onInitRunnable) {
        this.onInitRunnable = onInitRunnable;
    }

    /**
     * Sets the runnable that is run with the new Activity once its view has loaded.
     *
     * @param onLoadRunnable The runnable, or {@code null}.
     */
    public void setOnLoadRunnable(RunnableWith<Activity> onLoadRunnable) {
        this.onLoadRunnable = onLoadRunnable;
    }
}
