/*
 * Extends the platform web view to show HTML pages loaded with loadHTMLString and to hand links,
 * page finishes and errors to a WebViewDelegate. initControl installs the settings, the inner
 * WebViewClient, a chrome client for console logging and fullscreen custom views, and the
 * JavaScript bridge. The isLoading flag is set by loadHTMLString and cleared by onPageFinished;
 * while it is set, touches are swallowed and ordinary links load in place. The finish report is
 * posted with a 500 ms delay, but it runs early when the next new picture is drawn.
 * stringByEvaluatingJavaScriptFromString blocks on a ConditionVariable that JavaScriptForwarder
 * opens, pumping the thread's message queue meanwhile. bringToFront is deferred to the next idle
 * pass of the queue, and scroll changes not made through scrollTo are reverted to the last
 * accepted offset.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.altero.pugpig.net.PugpigURLCacheProtocol;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.URLUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * Registered as an idle handler on the current thread's queue while attached to a window;
 * queueIdle does nothing unless a bring to front is pending.
 */
public class WebView extends android.webkit.WebView implements MessageQueue.IdleHandler {
	
    /**
     * May be null, and it can be replaced between posting a callback and running it, so each
     * posted runnable checks it again.
     */
    private WebViewDelegate delegate;
    
    // Page load state
    private boolean isLoading;
    
    // Layering and positioning
    
    private boolean pendingBringToFront = false;
    /**
     * Forces the deferred bring to front if no idle pass has handled it within a second; kept so
     * that a repeated call or a detach can cancel it.
     */
    private Runnable pendingBringToFrontFallback = null;
    /**
     * Cleared on the first call, so the body style change in bringToFront runs once per view.
     */
    private boolean firstBringToFront = true;
    
    // Touch tracking
    
    private int touchSlop;
    
    // Scrolling control
    
    private boolean scrollEnabled;
    
    
    /**
     * All three constructors end in initControl, so every instance gets the same settings, clients
     * and bridge, whichever way it is created.
     */
    WebView(Context context) {
        super(context);
        initControl();
    }
    
    WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }
    
    WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }
    
    /**
     * Installs the bridge object named PugpigAndroid, which the eval wrapper in
     * stringByEvaluatingJavaScriptFromString calls back into, so it must run before any script is
     * evaluated.
     */
    private void initControl() {
        
        // Run any pending finish-load callback as soon as a new picture is drawn
        
        this.setPictureListener(new PictureListener() {
            @Override
            public void onNewPicture(android.webkit.WebView view, Picture picture) {
                // delegateRunnable is set only by onPageFinished. The first new picture after a
                // finish reports it at once, and removing the posted copy first keeps the delegate
                // from hearing about the same finish twice.
                if (WebView.this.delegateRunnable != null) {
                    if (WebView.this.getHandler() != null) {
                        WebView.this.getHandler().removeCallbacks(WebView.this.delegateRunnable);
                    }
                    WebView.this.delegateRunnable.run();
                }
            }
        });
        
        // Reset the layer type, if setLayerType is available
        try {
            // Looked up by reflection so the call is skipped where the method does not exist.
            Method m = this.getClass().getMethod("setLayerType", int.class, Paint.class);
            m.invoke(this, View.LAYER_TYPE_NONE, null);
        } catch (Exception x) {
            // Ignored - setLayerType not here
        }
        
        // Drop message 113 from the private handler, pass everything else through
        try {
            final Field field;
            // If the field is missing or holds null, no wrapper is installed and messages reach
            // the original handler as before.
            field = android.webkit.WebView.class.getDeclaredField("mPrivateHandler");
            field.setAccessible(true);
            final Handler originalHandler = (Handler)field.get(this);
            if (originalHandler != null) {
                field.set(this, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what != 113) {
                            originalHandler.handleMessage(msg);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            // Ignored - private handler not available
        }
        
        // Toggled by setScrollEnabled; onScrollChanged reads it.
        this.scrollEnabled = true;
        
        // Setup touch tracking
        
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        // Compared against vertical drag distance in onTouchEvent.
        this.touchSlop = configuration.getScaledTouchSlop();
        
        // Turn off the overscroll effects
        
        ViewUtils.disableViewOverscroll(this);
        
        // Setup settings
        
        this.getSettings().setJavaScriptEnabled(true);
        
        // The inner WebViewClient declared below, which routes links to the delegate and serves
        // cached responses.
        this.setWebViewClient(new WebViewClient());
        
        // A fixed 100% scale with wide viewport and overview mode off lays the page out at the
        // view's own width.
        this.setInitialScale(100); // 100% scale
        this.getSettings().setLoadWithOverviewMode(false);
        this.getSettings().setUseWideViewPort(false);
        
        this.getSettings().setSupportZoom(false);
        this.getSettings().setBuiltInZoomControls(false);
        
        this.getSettings().setPluginState(WebSettings.PluginState.ON);
        
        // Set a chrome client to allow logging of console messages
        
        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Helper.Log("Web console %s - %s (line %d) - %s",
                           consoleMessage.messageLevel().name(),
                           consoleMessage.sourceId(),
                           consoleMessage.lineNumber(),
                           consoleMessage.message());
                // Returning false leaves the message to the default handling as well as logging it
                // here.
                return false;
            }
            
            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                // Both overloads go through showCustomView, so the requested orientation is
                // ignored.
                WebView.this.showCustomView(view, callback);
            }
            
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                WebView.this.showCustomView(view, callback);
            }
            
            @Override
            public void onHideCustomView() {
                WebView.this.hideCustomView();
            }
        });
        
        // Turn off fading edges and scrollbars
        
        this.setHorizontalFadingEdgeEnabled(false);
        this.setVerticalFadingEdgeEnabled(false);
        this.setScrollBarStyle(android.webkit.WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        
        this.setScrollbarFadingEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        
        // Add interface for javascript
        
        this.addJavascriptInterface(new JavaScriptForwarder(this), "PugpigAndroid");
    
        // White background for the view and its drawing cache
        this.setBackgroundColor(Color.WHITE);
        this.setDrawingCacheBackgroundColor(Color.WHITE);
        
    }
    
    @Override
    public void destroy() {
        // The custom view lives in the activity's decor view and not under this view, so it is
        // hidden before the view goes away; removeViewInLayout detaches from the parent without
        // requesting a layout pass.
        hideCustomView();
        Object parent = getParent();
        if (parent != null && ViewGroup.class.isAssignableFrom(parent.getClass())) {
            ((ViewGroup)parent).removeViewInLayout(this);
        }
        super.destroy();
    }
    
    @Override
    public void stopLoading() {
        super.stopLoading();
        
        // Cancels a pending finish report, so a stopped page does not later produce
        // webViewDidFinishLoad.
        if(this.delegateRunnable != null && getHandler() != null) {
            getHandler().removeCallbacks(this.delegateRunnable);
            this.delegateRunnable = null;
        }
        
        // Scroll back to the top and reset drawing
        
        scrollTo(0, 0);
        invalidate();
        clearAnimation();
        
        destroyDrawingCache();
        clearDisappearingChildren();
        
        try {
            final Field field;
            field = android.webkit.WebView.class.getDeclaredField("mPrivateHandler");
            field.setAccessible(true);
            Handler privateHandler = (Handler) field.get(this);
            // Uses the same private handler that initControl may have wrapped; the wrapper passes
            // this message on, since it drops only 113. Any failure, including a missing field, is
            // swallowed.
            privateHandler.sendEmptyMessage(7);
        } catch (Exception ex) {
        }
    }
    
    @Override
    public void bringToFront() {
        // Defer the bring to front until the message queue is idle,
        //  with a timer as fallback in case the queue never goes idle
        if (this.pendingBringToFrontFallback != null) {
            // Replacing the timer restarts the one-second countdown, so repeated calls leave only
            // the newest one pending.
            removeCallbacks(this.pendingBringToFrontFallback);
        }
        this.pendingBringToFront = true;
        this.pendingBringToFrontFallback = new Runnable() {
            @Override
            public void run() {
                WebView.this.pendingBringToFrontFallback = null;
                if (WebView.this.pendingBringToFront) {
                    WebView.this.queueIdle(); // Do the bring to front now
                }
            }
        };
        postDelayed(pendingBringToFrontFallback, 1000);
        
        // Puts work in the queue, so the queue goes idle again after it runs and queueIdle gets a
        // pass soon, even if the queue was already idle.
        post(new Runnable() {
            @Override
            public void run() {
                // Empty post through the message queue
            }
        });
        
        // Toggle the body's float clear once, on the first bring to front
        
        if(this.firstBringToFront) {
            this.firstBringToFront = false;
            // Both scripts go through the blocking evaluator, so the first returns before the
            // second starts, and once both have run the body style is back to empty.
            stringByEvaluatingJavaScriptFromString("document.body.style.clear = 'both'");
            stringByEvaluatingJavaScriptFromString("document.body.style.clear = ''");
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal in onDetachedFromWindow, which also drops any pending raise so a
        // detached view is never brought forward.
        Looper.myQueue().addIdleHandler(this);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Looper.myQueue().removeIdleHandler(this);
        this.pendingBringToFront = false;
        if (this.pendingBringToFrontFallback != null) {
            removeCallbacks(this.pendingBringToFrontFallback);
            this.pendingBringToFrontFallback = null;
        }
    }
    
    @Override
    public boolean queueIdle() {
        if (this.pendingBringToFront) {
            this.pendingBringToFront = false; // Turn off first in case parent chain re-calls bringToFront()
            // With no parent there is nothing to reorder, and the pending flag is already cleared,
            // so the raise is dropped.
            if (this.getParent() != null) {
                super.bringToFront();
                invalidate();
                // super.bringToFront reorders this view among its parent's children, so the parent
                // has to lay out again.
                this.getParent().requestLayout();
            }
        }
        // Returning true keeps the handler registered for later idle passes; it is removed only on
        // detach.
        return true;
    }
    
    /**
     * Returns this, so creation and framing can be chained.
     */
    WebView initWithFrame(Rect frame) {
        ViewUtils.setViewFrame(this, frame);
        return this;
    }
    
    /**
     * Returns null when the view has no size, the bitmap cannot be created or no picture is
     * captured. The clip is set after the scale, so it is in unscaled page units.
     */
    public Bitmap getImageFromView() {
        if (this.getWidth() > 0 && this.getHeight() > 0) {
            Bitmap viewBitmap = BitmapUtils.createBitmap(this.getWidth(), this.getHeight(), BitmapUtils.preferredConfig);
            if (viewBitmap != null) {
                Canvas canvas = new Canvas(viewBitmap);
                Picture snap = this.capturePicture();
                if (snap != null) {
                    float scale = this.getScale();
                    canvas.scale(scale, scale);
                    canvas.clipRect(0, 0, this.getWidth(), this.getHeight());
                    canvas.drawColor(Color.WHITE);
                    canvas.drawPicture(snap);
                    return viewBitmap;
                }
            }
        }
        return null;
    }
    
    /**
     * The emptiness check uses the view's size, while the bitmap takes the rect's size.
     */
    public Bitmap getImageFromViewInRect(Rect rect) {
        if (this.getWidth() > 0 && this.getHeight() > 0) {
            Bitmap viewBitmap = BitmapUtils.createBitmap(rect.size.width, rect.size.height, BitmapUtils.preferredConfig);
            if (viewBitmap != null) {
                Canvas canvas = new Canvas(viewBitmap);
                Picture snap = this.capturePicture();
                if (snap != null) {
                    float scale = this.getScale();
                    canvas.scale(scale, scale);
                    canvas.clipRect(0.0f, 0.0f, rect.size.width, rect.size.height);
                    canvas.drawColor(Color.WHITE);
                    // Shift the picture so the rect's x origin lands at the left edge
                    canvas.translate(-rect.origin.x / scale, 0.0f);
                    // With origin.x 600 and scale 2.0, the translate above moves the picture by
                    // 300 page units, which is 600 bitmap pixels after scaling; y is not shifted,
                    // so the capture starts at the top of the page.
                    canvas.drawPicture(snap);
                    return viewBitmap;
                }
            }
        }
        return null;
    }
    
    /**
     * Pending finish report. It is cleared when it runs, on stopLoading and on setDelegate, and
     * the picture listener may run it early.
     */
    private Runnable delegateRunnable;
    
    private class WebViewClient extends android.webkit.WebViewClient {
        
        public WebViewClient() {
        }
        
        @Override
        public boolean shouldOverrideUrlLoading (android.webkit.WebView view, String urlString) {
            
            // While loading, let the web view handle everything except pugpig: links
            final URL url = URLUtils.URLWithString(urlString);
            // A null url counts as not using the custom scheme.
            boolean isPugpigSchema = url != null && url.getProtocol().equals("pugpig");
            // While a loadHTMLString load is in progress, ordinary links load in place and only
            // the custom scheme reaches the delegate.
            if(WebView.this.isLoading && isPugpigSchema == false) {
                return false;
            }
            
            // Otherwise the link is posted to the delegate on the main queue and the web view is
            // told not to load it. The delegate's boolean result is not read, and navigationType
            // is fixed at 0. With no delegate or no parsed url, the web view loads the link
            // itself.
            if (WebView.this.delegate != null && url != null) {
                final WebView webView = (WebView)view;
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        if(WebView.this.delegate != null) {
                            final URLRequest request = new URLRequest(url);
                            int navigationType = 0;
                            WebView.this.delegate.webViewShouldStartLoadWithRequest(webView, request, navigationType);
                        }
                    }
                });
                return true;
            }
            return false;
        }
        
        @Override
        public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String urlString) {
            
            // Allow the protocol handler to provide a local cached version
            URL url = URLUtils.URLWithString(urlString);
            // A URL the cache protocol accepts but cannot answer falls through to the default
            // load.
            if (url != null && PugpigURLCacheProtocol.canInitWithURL(url)) {
                WebResourceResponse response = PugpigURLCacheProtocol.responseForURL(url);
                if (response != null) {
                    return response;
                }
            }
            
            return super.shouldInterceptRequest(view, urlString);
        }
        
        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            // Clearing the flag turns touches back on and sends later links to the delegate.
            WebView.this.isLoading = false;
            if(WebView.this.delegate != null) {
                final WebView capturedView = (WebView)view;
                // A finish reported again within 500 ms replaces the one still waiting.
                WebView.this.removeCallbacks(WebView.this.delegateRunnable);
                WebView.this.delegateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if(WebView.this.delegate != null) {
                            WebView.this.delegate.webViewDidFinishLoad(capturedView);
                        }
                        WebView.this.delegateRunnable = null;
                    }
                };
                // Runs sooner if a new picture arrives first, through the listener set in
                // initControl.
                WebView.this.postDelayed(WebView.this.delegateRunnable, 500);
            }
        }
        
        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            if(WebView.this.delegate != null) {
                // A description of "x" with code -2 gives "x (ErrorCode=-2)". isLoading is left as
                // it is here.
                String details = String.format("%s (ErrorCode=%d)", description, errorCode);
                WebView.this.delegate.webViewDidFailLoadWithError(
                    (WebView)view,
                    new Exception(details)
                );
            }
        }
        
        
    }
    
    @Override
    public boolean isOpaque() {
        // Matches the white background set in initControl, so views behind this one need not be
        // drawn.
        return true;
    }
    
    /**
     * Its methods are called from the try/catch wrapper built in
     * stringByEvaluatingJavaScriptFromString, on the bridge's thread, and each opens the condition
     * the caller waits on.
     */
    private static class JavaScriptForwarder {
        private WebView webView;
        
        private JavaScriptForwarder(WebView webView) {
            this.webView = webView;
        }
        
        @JavascriptInterface
        public void forwardJSResult(String result) {
            webView.lastJsResult = result;
            webView.jsEventWait.open();
        }
        
        @JavascriptInterface
        public void forwardJSError(String error) {
            Helper.Log("Exception in javascript: %s", error);
            // A thrown script yields null, which keeps it apart from a script whose result is an
            // empty string.
            webView.lastJsResult = null;
            webView.jsEventWait.open();
        }
    }
    
    /**
     * A fresh closed condition is made for each evaluation; the bridge opens whichever instance is
     * current.
     */
    private ConditionVariable jsEventWait;
    private String lastJsResult;
    
    public Point contentOffset() {
        return new Point(this.getScrollX(), this.getScrollY());
    }
    
    public void setContentOffset(Point contentOffset) {
        this.scrollTo((int)contentOffset.x, (int)contentOffset.y);
    }
    
    /**
     * animated is not used; the jump is immediate.
     */
    void setContentOffset(Point contentOffset, Boolean animated) {
        this.scrollTo((int)contentOffset.x, (int)contentOffset.y);
    }
    
    Size contentSize() {
        return new Size(this.contentWidth(), this.contentHeight());
    }
    
    /**
     * If getContentWidth cannot be found or called, the view's own width is returned.
     */
    private int contentWidth() {
        try {
            Method getContentWidth = android.webkit.WebView.class.getMethod("getContentWidth");
            return (Integer)getContentWidth.invoke(this);
        } catch (Exception ex) {
            // Exception, fall back
        }
        return this.getWidth();
    }
    
    /**
     * A content height of 1000 at scale 1.5 gives 1500.
     */
    private int contentHeight() {
        // Content height scaled to view pixels
        return (int) Math.floor(this.getContentHeight() * this.getScale());
    }
    
    // Track whether a scroll comes from scrollTo
    private boolean inScrollTo = false;
    
    /**
     * The flag tells onScrollChanged that the change came from here. This is one of the two paths
     * it accepts, the other being overscroll.
     */
    @Override
    public void scrollTo(int x, int y) {
        inScrollTo = true;
        super.scrollTo(x, y);
        inScrollTo = false;
    }
    
    private boolean inOverScroll = false;
    
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        inOverScroll = true;
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        inOverScroll = false;
    }
    
    /**
     * Tries the provider's abortAnimation first, then one declared on WebView. Reflection failures
     * are ignored, so where neither exists the animation is not aborted.
     */
    private void abortPendingScrollAnimation() {
        try {
            Method getWebViewProvider = android.webkit.WebView.class.getDeclaredMethod("getWebViewProvider");
            Object webViewProvider = getWebViewProvider.invoke(this);
            Method abortAnimation = webViewProvider.getClass().getDeclaredMethod("abortAnimation");
            abortAnimation.setAccessible(true);
            abortAnimation.invoke(webViewProvider);
            return;
        } catch (NoSuchMethodException ex) {
            // Exception, fall back
        } catch (IllegalAccessException ex) {
            // Exception, fall back
        } catch (InvocationTargetException ex) {
            // Exception, fall back
        }
        try {
            Method abortAnimation = android.webkit.WebView.class.getDeclaredMethod("abortAnimation");
            abortAnimation.setAccessible(true);
            abortAnimation.invoke(this);
        } catch (NoSuchMethodException ex) {
            // Ignored
        } catch (IllegalAccessException ex) {
            // Ignored
        } catch (InvocationTargetException ex) {
            // Ignored
        }
    }
    
    // Status tracking and helper methods
    
    private int lastScrollX = 0;
    
    /**
     * Last offset that onScrollChanged accepted; other changes are reverted to it.
     */
    private int lastScrollY = 0;
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The scrollTo below re-enters this method with t at 0 and inScrollTo set, so the clamped
        // position is then recorded as accepted.
        if (!scrollEnabled && t != 0) {
            
            // Stop any pending animations
            
            abortPendingScrollAnimation();
            
            // Bang the Y back to 0
            t = 0;
            
            this.scrollTo(l, t);
            
        } else if (!inScrollTo && !(inOverScroll && l == oldl)) {
            
            // A change made outside scrollTo, or an overscroll that moves x, jumps back. For
            // example, x going from 0 to 40 outside scrollTo returns to (lastScrollX,
            // lastScrollY).
            this.scrollTo(lastScrollX, lastScrollY);
            
        } else {
            lastScrollX = l;
            lastScrollY = t;
            super.onScrollChanged(l, t, oldl, oldt);
        }
    }
    
    void setMediaPlaybackRequiresUserAction(boolean mediaPlaybackRequiresUserAction) {
        // Intentionally does nothing
    }
    
    /**
     * Takes effect at the next scroll change; an offset already scrolled is not reset until then.
     */
    void setScrollEnabled(boolean newScrollEnabled) {
        this.scrollEnabled = newScrollEnabled;
    }
    
    void setLocalStorageEnabled(boolean localStorageEnabled) {
        this.getSettings().setDomStorageEnabled(localStorageEnabled);
    }
    
    void setDatabaseStorageEnabled(boolean databaseStorageEnabled, String databaseStoragePath) {
        this.getSettings().setDatabaseEnabled(databaseStorageEnabled);
        this.getSettings().setDatabasePath(databaseStoragePath);
    }
    
    /**
     * The pending finish report reads the delegate only when it runs, so cancelling it keeps the
     * new delegate from hearing about a load that finished under the old one.
     */
    void setDelegate(final WebViewDelegate newDelegate) {
        this.delegate = newDelegate;
        if (this.delegateRunnable != null && getHandler() != null) {
            getHandler().removeCallbacks(this.delegateRunnable);
            this.delegateRunnable = null;
        }
    }
    
    void loadHTMLString(String html, URL baseURL) {
        if(html == null) {
            html = "";
        }
        String baseURLString = null;
        if(baseURL == null) {
            baseURLString  = null;
        } else if (baseURL.getProtocol().equals("file") && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            baseURLString = "file:/" + baseURL.getFile();
        } else {
            baseURLString = baseURL.toString();
        }
        this.isLoading = true;
        this.loadDataWithBaseURL(baseURLString, html, null, null, null);
    }
    
    /**
     * Blocking: returns the eval result, or null if the script threw. While it waits it keeps
     * handling messages from the calling thread's queue.
     */
    public String stringByEvaluatingJavaScriptFromString(String script) {
        this.lastJsResult = "";
        this.jsEventWait = new ConditionVariable(false);
        // Escaping comes first because the script is placed inside a double-quoted string passed
        // to eval: a = "x" becomes eval("a = \"x\"").
        String runScript = escapeJavaScriptStringForEval(script);
        runScript = String.format("javascript:try { PugpigAndroid.forwardJSResult(eval(\"%s\")); } catch(e) { PugpigAndroid.forwardJSError(e.toString()); }",
            runScript);
        this.loadUrl(runScript);
        
        // Spool similar to CountDownLatch, but keep dispatching due main runloop messages
        //  while waiting for the javascript result
        try {
            final MessageQueue queue = Looper.myQueue();
            Method queueNext = MessageQueue.class.getDeclaredMethod("next");
            queueNext.setAccessible(true);
            Field queueMessages = MessageQueue.class.getDeclaredField("mMessages");
            queueMessages.setAccessible(true);
            Field messageWhen = Message.class.getDeclaredField("when");
            messageWhen.setAccessible(true);
            // Waits in 100 ms slices, and between slices runs one due message by hand, so messages
            // posted to this thread are still handled while it blocks.
            while (!this.jsEventWait.block(100)) {
                // Peeks at the head message under the queue's lock and skips an empty queue or a
                // message not yet due, so next() below is called only when a message is ready.
                synchronized (queue) {
                    long now = SystemClock.uptimeMillis();
                    Message msg = (Message)queueMessages.get(queue);
                    if (msg == null) {
                        continue;
                    }
                    long when = messageWhen.getLong(msg);
                    if (now < when) {
                        // Next message isn't due yet
                        continue;
                    }
                }
                Message msg = (Message)queueNext.invoke(queue);
                if (msg != null) {
                    Handler target = msg.getTarget();
                    if (target == null) {
                        // No target to dispatch to, stop pumping
                        break;
                    }
                    // Dispatched and recycled by hand, in the way the looper itself would.
                    target.dispatchMessage(msg);
                    msg.recycle();
                }
            }
        } catch (Exception ex) {
            // Reflection failed, fall back to a plain blocking wait
            this.jsEventWait.block();
        }
        return lastJsResult;
    }
    
    /**
     * Backslashes are doubled first, so the backslashes added for quotes and newlines are not
     * doubled again: a"b becomes a\"b.
     */
    private String escapeJavaScriptStringForEval(String script) {
        // escape backslashes
        script = script.replaceAll("\\\\", "\\\\\\\\");
        // escape quotes
        script = script.replaceAll("\"", "\\\\\"");
        // escape new lines
        script = script.replaceAll("\n", "\\\\n");
        return script;
    }
    
    /**
     * Set together in showCustomView and cleared together in hideCustomView; a non-null customView
     * means a fullscreen view is showing.
     */
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View customView;
    
    /**
     * Consumes every touch that reaches it, so touches do not fall through to views behind it in
     * the decor view.
     */
    private class CustomViewContainer extends FrameLayout {
        
        private CustomViewContainer(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
        
            // Don't touch us
            return true;
        }
    }
    
    /**
     * Allows one view at a time; a second request is refused by telling its callback it was
     * hidden. The casts require an Activity context whose decor view is a FrameLayout.
     * hideCustomView reverses each step taken here.
     */
    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        
        // Show in full screen mode
        Window window = ((Activity) getContext()).getWindow();
        
        ViewGroup.LayoutParams layoutParameters = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.customViewContainer = new CustomViewContainer(getContext());
        this.customViewContainer.addView(view, layoutParameters);
        this.customViewCallback = callback;
        this.customView = view;
        ((FrameLayout)window.getDecorView()).addView(this.customViewContainer, layoutParameters);
        
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        this.setVisibility(View.INVISIBLE);
    }
    
    /**
     * The callback is told only after the container is removed, and the fields are cleared last,
     * so a second call does nothing.
     */
    private void hideCustomView() {
        if (this.customView != null) {
            Window window = ((Activity) getContext()).getWindow();
            this.setVisibility(WebView.VISIBLE);
            this.customView.setSystemUiVisibility(SYSTEM_UI_FLAG_VISIBLE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ((FrameLayout)window.getDecorView()).removeView(this.customViewContainer);
            
            this.customViewCallback.onCustomViewHidden();
            
            this.customViewCallback = null;
            this.customViewContainer = null;
            this.customView = null;
        }
    }
    
    
    /**
     * True once a drag has moved vertically past the touch slop; reset on down, up and cancel.
     */
    private boolean trackingTouches = false;
    private Point startTouch = new Point();
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        
        // Just don't accept touches while the view is loading
        
        if (this.isLoading) {
            // Consumes every event while loading, so the page gets no touches.
            return true;
        }
        
        // Once vertical movement passes the touch slop, stop the parent intercepting
        //  and keep x pinned to where the touch started
        
        switch (ev.getAction() & android.view.MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                this.startTouch.x = ev.getX();
                this.startTouch.y = ev.getY();
                this.trackingTouches = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.trackingTouches = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!this.trackingTouches) {
                    
                    // Check vertical motion
                    float y = ev.getY();
                    // With touchSlop 16, a touch starting at y 100 and moving to y 120 gives dy
                    // 20, which is greater than 16, so tracking starts.
                    int dy = (int)Math.abs(y - this.startTouch.y);
                    if(dy > this.touchSlop) {
                        // The cast assumes the parent is a FixedAbsoluteLayout; the disallow
                        // request stops it from taking over the vertical drag.
                        FixedAbsoluteLayout parent = (FixedAbsoluteLayout)this.getParent();
                        if(parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        this.trackingTouches = true;
                    }
                    
                } else {
                    // Once tracking, each move is reported at the start x, so the page sees a
                    // purely vertical drag.
                    ev.setLocation(this.startTouch.x, ev.getY());
                }
                break;
        }
        
        return super.onTouchEvent(ev);
    }
    
}
