/*
 * Registers this test with NotificationCenter by method name, then posts notifications and checks
 * which of them reach withNotification and once through the shared calls list. NotificationCenter
 * is used through static methods, so registrations outlive the test unless removed. Both are gone
 * by the end: "B" is removed by once itself and "A" by the test.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Notifications reach observer methods by name, with or without the Notification.
 */
public class NotificationCenterTest {
    private final List<Object> calls = new ArrayList<Object>();

    /**
     * A private method with one parameter, reached by name, receives the Notification itself.
     */
    private void withNotification(Notification notification) {
        calls.add(notification);
    }

    /** Removes itself on the first call, as LicenceManager.startupNotification does. */
    private void once() {
        calls.add("once");
        NotificationCenter.removeObserver(this, "B", null);
    }

    @Test
    public void deliversByNameAndObjectUntilRemoved() {
        Object sender = new Object();
        Dictionary info = Dictionary.withObject("v", "k");
        NotificationCenter.addObserver(this, "withNotification", "A", null);
        // Registered for this sender only.
        NotificationCenter.addObserver(this, "once", "B", sender);

        NotificationCenter.postNotification("A", sender, info);
        // Posted by another object, so once is not called.
        NotificationCenter.postNotification("B", new Object());
        NotificationCenter.postNotification("B", sender);
        // once has already removed itself, so this post reaches nothing and calls stays at 2.
        NotificationCenter.postNotification("B", sender);
        assertEquals(2, calls.size());
        Notification notification = (Notification)calls.get(0);
        assertEquals("A", notification.name());
        assertSame(sender, notification.object());
        assertSame(info, notification.userInfo());
        assertEquals("once", calls.get(1));

        // The "A" registration has no object, so a post with a null object reaches it too.
        NotificationCenter.postNotification("A", null);
        assertEquals(3, calls.size());
        NotificationCenter.removeObserver(this, "A", null);
        NotificationCenter.postNotification("A", null);
        assertEquals(3, calls.size());
    }
}
