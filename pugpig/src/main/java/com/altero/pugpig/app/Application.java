package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.altero.pugpig.net.PugpigURLCacheProtocol;
import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.net.documenttype.EPUBDocumentType;
import com.altero.pugpig.net.documenttype.HTMLManifestDocumentType;
import com.altero.pugpig.net.documenttype.OPFPackageDocumentType;
import com.altero.pugpig.net.documenttype.PugpigPackageDocumentType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLStreamHandler;

/** Provides application-level operations. */
public class Application {
    // Notification strings
    /** Notification name sent when the application finishes launching. */
    public static String DidFinishLaunchingNotification = "UIApplicationDidFinishLaunchingNotification";
    /** Notification name sent when the application is about to enter the foreground. */
    public static String WillEnterForegroundNotification = "UIApplicationWillEnterForegroundNotification";
    /** Notification name sent when the application becomes active. */
    public static String DidBecomeActiveNotification = "UIApplicationDidBecomeActiveNotification";
    /** Notification name sent when the application becomes inactive. */
    public static String WillResignActiveNotification = "UIApplicationWillResignActiveNotification";
    /** Notification name sent when the application enters the background. */
    public static String DidEnterBackgroundNotification = "UIApplicationDidEnterBackgroundNotification";
    /** Notification name sent when the application terminates. */
    public static String WillTerminateNotification = "UIApplicationWillTerminateNotification";

    /**
     * Set before the delegate lookup below, so this block runs at most once per process even if
     * that lookup throws. A second run would also fail, because URL.setURLStreamHandlerFactory
     * throws an Error when called twice in one JVM.
     */
    private static boolean initialised = false;
    static ViewController topViewController = null;

    static ApplicationDelegate delegate = null;

    /**
     * Holds the application context, not an activity. context() dereferences it without a null
     * check, so calling it before initialiseFromActivity throws NullPointerException.
     */
    private static WeakReference<Context> context = null;
    private static SharedPreferences preferences = null;
    private static Configuration configuration = null;
    private static File filesDir;
    private static AssetManager assets = null;

    /**
     * Created when this class loads. Its constructor subscribes to DidBecomeActiveNotification, so
     * the licence check runs on the first activation.
     */
    private static LicenceManager licenseManager = LicenceManager.getInstance();

    /**
     * Returns the application delegate.
     * 
     * @return The application delegate.
     */
    public static ApplicationDelegate delegate() {
        return delegate;
    }

    /**
     * Returns the view controller currently being presented to the user.
     *
     * @return The view controller currently being presented to the user.
     */
    public static ViewController topViewController() {
        return topViewController;
    }

    /**
     * Returns the Android {@link android.content.Context} object for the application.
     * 
     * @return The Android {@link android.content.Context} object for the application.
     */
    public static Context context() {
        return context.get();
    }

    /**
     * Returns the {@code SharedPreferences} object for the application.
     * 
     * @return The {@code SharedPreferences} object for the application.
     */
    public static SharedPreferences preferences() {
        return preferences;
    }

    /**
     * Returns the current device orientation.  The returned value will have the same meaning as
     * Android's {@code Configuration.orientation}.
     * 
     * @return The current device orientation.
     */
    public static int orientation() {
        // Before initialisation this reports ORIENTATION_UNDEFINED.
        if (Application.configuration != null)
            return Application.configuration.orientation;
        else
            return Configuration.ORIENTATION_UNDEFINED;
    }

    /**
     * Returns the current device screen size category. The returned value will have the same
     * meaning as Android's {@code Configuration.screenLayout}.
     * 
     * @return The current device screen size category.
     */
    public static int screenSize() {
        // Masks screenLayout down to its size bits. Before initialisation it reports
        // SCREENLAYOUT_SIZE_NORMAL.
        if (Application.configuration != null)
            return Application.configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        else
            return Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    /**
     * Returns the file folder for the application.
     * 
     * @return The file folder for the application.
     */
    public static File filesDir() {
        return filesDir;
    }

    /**
     * Returns the APK asset access object.
     *
     * @return The APK asset access object.
     */
    public static AssetManager assets() {
        return assets;
    }

    /**
     * Returns the device width in portrait mode, i.e. the smaller of the two display dimensions.
     * Where available the raw display size is used, which includes system bars.
     *
     * @see #deviceHeight()
     *
     * @return The device width in portrait mode.
     */
    public static int deviceWidth() {
        if (!deviceSizeCached)
            cacheDeviceSize();

        return deviceWidth;
    }

    /**
     * Returns the device height in portrait mode, i.e. the larger of the two display dimensions.
     * Where available the raw display size is used, which includes system bars.
     *
     * @see #deviceWidth()
     *
     * @return The device height in portrait mode.
     */
    public static int deviceHeight() {
        if (!deviceSizeCached)
            cacheDeviceSize();

        return deviceHeight;
    }

    /**
     * Filled lazily by whichever of deviceWidth() or deviceHeight() is called first, then never
     * recomputed. Needs context() to be set.
     */
    private static boolean deviceSizeCached = false;
    private static int deviceWidth;
    private static int deviceHeight;

    @SuppressWarnings("deprecation")
    private static void cacheDeviceSize() {
        WindowManager wm = (WindowManager)Application.context().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width, height;

        // Call methods by reflection to avoid NoSuchMethodErrors
        try {
            // If either lookup or invocation fails, the catch falls back to getWidth/getHeight.
            // Those do not include system bars.
            Method getRawWidth  = Display.class.getMethod("getRawWidth");
            Method getRawHeight = Display.class.getMethod("getRawHeight");

            width = (Integer)getRawWidth.invoke(display);
            height = (Integer)getRawHeight.invoke(display);
        }
        catch (Exception ex) {
            // Methods aren't available
            width = display.getWidth();
            height = display.getHeight();
        }

        // Store the portrait dimensions regardless of the current orientation
        if (width > height) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        deviceWidth = width;
        deviceHeight = height;
        deviceSizeCached = true;
    }

    /**
     * Opens the specified URL in the default browser.
     * 
     * @param url A URL object representing the web locator to be opened.
     * @return {@code true} if the application was able to open the URL, {@code false} otherwise.
     */
    public static boolean openURL(URL url) {
        try {
            // URI_INTENT_SCHEME also accepts "intent:" URIs. Component and selector are cleared so
            // the target activity is resolved only from action, data and categories. setSelector
            // exists only from API 15.
            Intent browserIntent = Intent.parseUri(url.toString(),Intent.URI_INTENT_SCHEME);
            browserIntent.setComponent(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                browserIntent.setSelector(null);
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK is required because the start comes from the application context, not an
            // Activity.
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Application.context().startActivity(browserIntent);
        }
        catch(Exception ex) {
            // Covers URI syntax errors and the case where no activity handles the intent.
            return false;
        }

        return true;
    }

    /**
     * This method does nothing on Android.
     * 
     * @param visible Ignored.
     */
    public static void setNetworkActivityIndicatorVisible(boolean visible) {

    }

    /**
     * Registers a handler for a new protocol.
     * <p>
     * This method allows for extending the protocols supported by {@code URL}.  You may provide
     * a custom handler for other protocols using this method.
     * 
     * @param protocol The protocol to register, for instance {@code "mailto"}.
     * @param handlerClass The protocol handler class that will deal with this protocol.
     */
    public static void registerProtocolHandler(String protocol, Class<? extends URLStreamHandler> handlerClass) {
        PugpigStreamHandlerFactory.registerProtocolHandler(protocol, handlerClass);
    }

    /**
     * Unregisters a handler for a previously registered protocol.
     * 
     * @param protocol The protocol to unregister.
     */
    public static void unregisterProtocolHandler(String protocol) {
        PugpigStreamHandlerFactory.unregisterProtocolHandler(protocol);
    }

    /**
     * Called from every ViewControllerHelper.onCreate. Only the first call does any work.
     */
    static void initialiseFromActivity(Activity activity) {
        if (!initialised) {
            URL.setURLStreamHandlerFactory(PugpigStreamHandlerFactory.getInstance());
            registerProtocolHandler("kgdoccache", PugpigURLCacheProtocol.Handler.class);
            registerProtocolHandler("pugpig", PugpigStreamHandler.class);
            registerProtocolHandler("mailto", PugpigStreamHandler.class);

            Application.context = new WeakReference<Context>(activity.getApplicationContext());
            // getPreferences returns the calling activity's own private file. Preferences
            // therefore belong to whichever activity was created first.
            Application.preferences = activity.getPreferences(Context.MODE_PRIVATE);
            Application.configuration = activity.getResources().getConfiguration();
            Application.filesDir = activity.getFilesDir();
            Application.assets = activity.getAssets();

            PugpigPackageDocumentType.register();
            AtomFeedDocumentType.register();
            HTMLManifestDocumentType.register();
            OPFPackageDocumentType.register();
            EPUBDocumentType.register();

            initialised = true;

            // The manifest meta-data "ApplicationDelegate" must name a class with an accessible
            // no-argument constructor. If that class does not implement ApplicationDelegate,
            // delegate stays null, and ViewControllerHelper then calls delegate methods on null.
            try {
                PackageManager pm = activity.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                String className = ai.metaData != null ? ai.metaData.getString("ApplicationDelegate") : null;

                if (className == null)
                    throw new Error("ApplicationDelegate not specified in Android manifest");

                Object delegate = Class.forName(className).newInstance();

                if (delegate instanceof ApplicationDelegate)
                    Application.delegate = (ApplicationDelegate)delegate;
            }
            catch (PackageManager.NameNotFoundException ex) {
                // Checked failures become Errors so a misconfigured app fails at launch.
                throw new Error(ex);
            }
            catch (ClassNotFoundException ex) {
                throw new Error(ex);
            }
            catch (InstantiationException ex) {
                throw new Error(ex);
            }
            catch (IllegalAccessException ex) {
                throw new Error(ex);
            }
        }
    }
}
