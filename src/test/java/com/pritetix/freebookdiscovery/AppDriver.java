/*
 * Test helper with only static methods. reset starts the sites and clears static app state.
 * startMain launches MainActivity, and runUntil pumps the paused main looper until a condition
 * holds. Robolectric's WebView renders nothing, so runUntil plays that part: it fetches each new
 * WebView's URL with PageFetcher and feeds the HTML back through the client callbacks, as
 * WebViewDriver expects.
 */
package com.pritetix.freebookdiscovery;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.PlayStore;
import com.pritetix.freebookdiscovery.core.AppState;
import com.pritetix.freebookdiscovery.core.BillingHelper;
import com.pritetix.freebookdiscovery.webdriver.PageFetcher;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import sites.SitesServer;

/**
 * Drives the app as a person would, with the stand-in sites running, and plays the WebView
 * renderer's part, which Robolectric leaves out.
 */
final class AppDriver {

    /**
     * An identity set, so each WebView object is rendered once, whatever its equals does. It is
     * static and lasts for the whole test JVM.
     */
    private static final Set<WebView> rendered = Collections.newSetFromMap(new IdentityHashMap<>());

    private AppDriver() {
    }

    /**
     * Starts the sites and forgets what an earlier test left in the app's static state.
     */
    static void reset() throws Exception {
        SitesServer.start();
        // Static fields outlive activities, so each test clears what an earlier test in the same
        // JVM left behind.
        AppState.books = null;
        AppState.billingHelper = null;
        BillingHelper.purchased = false;
        PlayStore.clear();
    }

    static ActivityController<MainActivity> startMain() {
        // setup drives the activity through create, start and resume. idle then runs the tasks
        // those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // Fails the test when no attached fragment has the type.
        throw new AssertionError("no " + type.getSimpleName());
    }

    static void idle() {
        // Runs every task that is due now on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until done, loading each page that a WebView under root asks for.
     */
    static void runUntil(BooleanSupplier done, ViewGroup root) {
        // A 60-second wall-clock limit; fail throws an AssertionError that ends the test.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            idle();
            if (root != null) {
                // Rendering after idle lets WebViews added by the tasks just run get their page in
                // the same pass.
                render(root);
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The short sleep gives background threads time to move, for example a search
                // thread waiting on WebViewDriver's latch.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs the tasks posted by the step that made done true.
        idle();
    }

    private static void render(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            // add returns false for a WebView already handled, so each one gets exactly one page.
            if (root.getChildAt(i) instanceof WebView && rendered.add((WebView) root.getChildAt(i))) {
                WebView webView = (WebView) root.getChildAt(i);
                ShadowWebView shadow = shadowOf(webView);
                // The page is fetched over HTTP in place of rendering, so no page scripts run.
                String html = PageFetcher.fetchPage(shadow.getLastLoadedUrl());
                // The order matters. onPageFinished makes WebViewDriver call evaluateJavascript,
                // which gives the shadow the callback invoked on the next line.
                shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
                // JSONObject.quote wraps the HTML as a JSON string literal, as evaluateJavascript
                // would deliver it. A failed fetch is sent as "null", which WebViewDriver's decode
                // turns into a null page.
                shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(html == null ? "null" : JSONObject.quote(html));
            }
        }
    }

    /**
     * The texts of the views under view, in order.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            // Collects depth first, each view before its children.
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static List<String> latestDialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives an empty list when no dialog was shown or the latest one has been dismissed.
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }
}
