package com.altero.pugpig.app;

/**
 * A class conforming to the {@code ApplicationDelegate} interface is responsible for taking the
 * appropriate action at the time of application state transitions.
 *
 * @see Application
 */
public interface ApplicationDelegate {
    /** Tells the delegate that the application has finished launching. */
    void didFinishLaunching();

    /** Tells the delegate that the application has become active. */
    void didBecomeActive();

    /** Tells the delegate that the application is about to become inactive. */
    void willResignActive();

    /** Tells the delegate that the application has entered the background. */
    void didEnterBackground();

    /** Tells the delegate that the application is about to leave the background. */
    void willEnterForeground();
}
