/*
 * Checks that DocumentManager treats a download failure as handled only when its delegate has a
 * connectionDidFailWithError method that answers true. Neither delegate class here implements an
 * interface, so the outcome depends only on which methods the delegate object has.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.net.newsstand.AssetURLConnection;

import org.junit.Test;

/**
 * A download delegate's connectionDidFailWithError is optional: without it a failure is unhandled.
 * The delegate can be cleared again.
 */
public class DownloadDelegateTest {
    /**
     * Has only willSendRequest, so it stands for a delegate that lacks the failure method.
     */
    public static class Delegate {
        public void willSendRequest(URLRequest request) {}
    }

    public static class HandlingDelegate extends Delegate {
        /**
         * Answering true is what marks the failure as handled.
         */
        public boolean connectionDidFailWithError(AssetURLConnection connection, Exception error) {
            return true;
        }
    }

    @Test
    public void failureIsHandledOnlyByADelegateWithTheMethod() {
        DocumentManager manager = new DocumentManager();
        manager.setDownloadDelegate(new Delegate());
        assertFalse(manager.connectionDidFailWithError(null, new Exception()));
        manager.setDownloadDelegate(new HandlingDelegate());
        assertTrue(manager.connectionDidFailWithError(null, new Exception()));
        // Clearing the delegate must not throw, and failures become unhandled again.
        manager.setDownloadDelegate(null);
        assertFalse(manager.connectionDidFailWithError(null, new Exception()));
    }
}
