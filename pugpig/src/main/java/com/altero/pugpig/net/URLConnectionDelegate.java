/*
 * Callback contract for a URLConnection; every method also receives the connection, so one
 * delegate can serve several connections and tell their reports apart.
 */
package com.altero.pugpig.net;

/**
 * Receives the progress of a {@link URLConnection}, on the main looper: the response, then the
 * data as it arrives, then either the end of the load or the error that stopped it.
 */
public interface URLConnectionDelegate {
    void connectionDidReceiveResponse(URLConnection connection, URLResponse response);

    void connectionDidReceiveData(URLConnection connection, byte[] data);

    void connectionDidFinishLoading(URLConnection connection);

    void connectionDidFailWithError(URLConnection connection, Exception error);
}
