/*
 * An immutable value object carrying a notification's name, sender and optional details, built
 * once per post and shared by every observer.
 */
package com.altero.pugpig.util;

/**
 * A notification posted through the NotificationCenter: its name, the object that posted it and
 * an optional dictionary of details.
 */
public class Notification
{
    private String name;
    /**
     * This is the poster, and observers registered for a specific sender match it by identity.
     */
    private Object object;
    private Dictionary userInfo;

    public Notification(String name, Object object, Dictionary userInfo) {
        this.name = name;
        this.object = object;
        this.userInfo = userInfo;
    }

    public String name() {
        return name;
    }

    public Object object() {
        return object;
    }

    /**
     * The details given when posting, or null.
     */
    public Dictionary userInfo() {
        return userInfo;
    }
}
