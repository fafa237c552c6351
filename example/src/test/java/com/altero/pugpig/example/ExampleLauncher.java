/*
 * Runs the example app headless under Robolectric and prints its screen text. main hands this
 * class to JUnit, whose single test launches the activity named by the manifest's launcher intent.
 * It pumps the main looper until the picker has documents, then prints the visible texts, document
 * states, new log lines and the latest toast. It then clicks the first button it finds and prints
 * again once no document is busy. printedLogs and printedToast carry over between the two prints,
 * so each print shows only what is new.
 */
package com.altero.pugpig.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.DocumentPicker;
import com.altero.pugpig.util.Helper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the example app under Robolectric, the Android host here, and prints what its screen
 * holds.  It is a launcher, not a test: {@link #main} has JUnit run it so that Robolectric can
 * host the app.  Run it with
 * {@code mvn -q -pl example -am test -DskipTests -Prun [-Dpugpig.example.feed=URL]}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    /**
     * Index of the next Helper log entry to print; print advances it, so the second print skips
     * lines already shown.
     */
    private int printedLogs = 0;
    /**
     * The last toast text printed, so the same toast is not printed twice.
     */
    private String printedToast = null;

    public static void main(String[] args) {
        // Running through JUnit lets the Robolectric runner set up the Android environment first;
        // failures come back as results and are printed as traces, not thrown.
        Result result = JUnitCore.runClasses(ExampleLauncher.class);

        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());

        // The framework's threads would keep the JVM running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Launches the app's launcher activity from its manifest, as Android does, and presses the
     * first document's download button.
     */
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class is read from the launch intent, so whatever the manifest names as
        // launcher is started.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        View screen = activity.findViewById(android.R.id.content);

        if (System.getProperty(ExampleViewController.FeedSetting) == null)
            System.out.println("No OPDS feed set (-D" + ExampleViewController.FeedSetting + "=URL): the picker is empty.");

        // Two seconds for the feed load to begin, then up to 20 seconds more in 100 ms steps until
        // the picker has been given a list.
        idle(2000);
        DocumentPicker picker = find(screen, DocumentPicker.class);
        for (long end = System.currentTimeMillis() + 20000; picker.documents() == null && System.currentTimeMillis() < end; )
            idle(100);

        print("Screen after launch", screen, picker);

        // The first Button in screen order; when none is shown, nothing is clicked and the second
        // print is skipped.
        Button download = find(screen, Button.class);
        if (download != null) {
            download.performClick();
            idle(1000);
            // Waits at most a minute, stopping as soon as no document is in a busy state.
            for (long end = System.currentTimeMillis() + 60000; isBusy(picker) && System.currentTimeMillis() < end; )
                idle(100);

            print("Screen after pressing the first download button", screen, picker);
        }
    }

    /** Runs the main looper for about that many milliseconds, letting background threads work. */
    private static void idle(long millis) throws InterruptedException {
        // Whole 50 ms steps, rounding up: idle(100) runs two steps, and idle(120) runs three, at i
        // = 0, 50 and 100.
        for (long i = 0; i < millis; i += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** True while a document is authorising, downloading, processing or being reset. */
    private static boolean isBusy(DocumentPicker picker) {
        for (Object d : picker.documents()) {
            int state = ((Document)d).state();
            // Codes 2, 3, 4 and 6 count as busy; any other state lets the wait end.
            if (state == 2 || state == 3 || state == 4 || state == 6)
                return true;
        }
        return false;
    }

    private void print(String title, View screen, DocumentPicker picker) {
        System.out.println("== " + title);
        printTexts(screen);

        if (picker.documents() != null)
            for (Object d : picker.documents())
                System.out.println("Document \"" + ((Document)d).name() + "\": state " + ((Document)d).state());

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Helper.TAG);
        // Starts from printedLogs, so only entries added since the last call are printed.
        for (; printedLogs < logs.size(); printedLogs++)
            System.out.println("Log: " + logs.get(printedLogs).msg);

        // Only the latest toast can be seen, so a toast that is replaced between prints is never
        // printed.
        if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(printedToast))
            System.out.println("Toast: " + (printedToast = ShadowToast.getTextOfLatestToast()));
    }

    /** Prints the text of each shown text view, buttons in brackets, in the order of the screen. */
    private static void printTexts(View view) {
        // Hidden views and everything under them are skipped, so the output matches what is on
        // screen.
        if (!view.isShown())
            return;

        // Button is tested before TextView because Button extends TextView; swapping the two would
        // lose the brackets.
        if (view instanceof Button)
            System.out.println("  [" + ((Button)view).getText() + "]");
        else if (view instanceof TextView)
            System.out.println("  " + ((TextView)view).getText());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                printTexts(((ViewGroup)view).getChildAt(i));
    }

    /** Returns the first view of the class in the hierarchy, in the order of the screen. */
    private static <T extends View> T find(View view, Class<T> cls) {
        // Depth-first, each parent before its children, so the first match in layout order wins;
        // null when there is none.
        if (cls.isInstance(view))
            return cls.cast(view);

        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                T found = find(((ViewGroup)view).getChildAt(i), cls);
                if (found != null)
                    return found;
            }

        return null;
    }
}
