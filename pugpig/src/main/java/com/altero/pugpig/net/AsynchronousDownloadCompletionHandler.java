/*
 * Callback that receives a finished download's response and data, or its error.
 */
package com.altero.pugpig.net;

public interface AsynchronousDownloadCompletionHandler 
{
	/**
	 * Failures pass null response and data; a 304 passes null data.
	 */
	public void run(URLResponse response, byte[] data, Exception error);
}
