/*
 * Callbacks through which WebView passes link navigation, page finishes and load errors to its
 * owner.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.net.URLRequest;

public interface WebViewDelegate {
	public boolean webViewShouldStartLoadWithRequest(WebView webView, URLRequest request, int navigationType);
	public void webViewDidFinishLoad(WebView webView);
	public void webViewDidFailLoadWithError(WebView webView, Exception error);
}
