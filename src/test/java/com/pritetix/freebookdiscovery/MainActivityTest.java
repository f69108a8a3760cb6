/*
 * Drives the main screen under Robolectric: the tab setup and the disclaimer, ad loading and
 * teardown as read from the log, and the purchase flow against a recorded store purchase. It also
 * covers the menu actions, back-to-exit, and the book viewer's URL and progress bar. Each test
 * starts from a reset state with a freshly started MainActivity held through its controller, so
 * lifecycle steps such as pause, stop and destroy can be driven directly.
 */
package com.pritetix.freebookdiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.PlayStore;
import com.google.android.material.tabs.TabLayout;
import com.pritetix.freebookdiscovery.core.AdManager;
import com.pritetix.freebookdiscovery.core.BillingHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        AppDriver.reset();
        controller = AppDriver.startMain();
        activity = controller.get();
    }

    /**
     * Counts log entries under tag whose message starts with message. Tests take a count before an
     * action and compare it afterwards, because entries from startup stay in the log.
     */
    private static int logs(String tag, String message) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            n += item.msg.startsWith(message) ? 1 : 0;
        }
        return n;
    }

    /**
     * The menu is rebuilt first, so the visibility reflects the current purchase flag rather than
     * the state when the menu was last prepared.
     */
    private boolean purchaseItemVisible() {
        activity.invalidateOptionsMenu();
        AppDriver.idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.purchase).isVisible();
    }

    @Test
    public void startsWithTwoTabsAndTheSecondTabMovesThePager() {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.search_download), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.downloaded_books), tabs.getTabAt(1).getText().toString());
        // The disclaimer dialog is expected as soon as the activity starts.
        assertTrue(AppDriver.latestDialogTexts().contains("Disclaimer"));

        tabs.getTabAt(1).select();
        AppDriver.idle();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void adCallsRunThroughBothManagersWithTheStandIns() {
        String admob = AdManager.class.getName();
        // Baselines are taken after startup; the checks below compare against them, so only loads
        // caused by the tab switch count.
        int loads = logs(admob, "void loadNewAd");
        int mopubLoads = logs("MoPubInterstitial", "no fill");
        assertTrue(logs(admob, "onAdFailedToLoad") > 0);

        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        AppDriver.idle();
        assertTrue(logs(admob, "void loadNewAd") > loads);
        // Exactly one more interstitial "no fill" entry is logged for the switch, and no show is
        // logged at all.
        assertEquals(mopubLoads + 1, logs("MoPubInterstitial", "no fill"));
        assertEquals(0, logs(admob, "mInterstitialAd.show"));

        controller.pause().stop().destroy();
        // Destroying the activity must release the interstitial exactly once.
        assertEquals(1, logs("MoPubInterstitial", "destroyed"));
    }

    @Test
    public void purchaseFromTheMenuStaysUnpaidUntilTheStoreHasIt() {
        assertTrue(purchaseItemVisible());
        // With no purchase recorded, the flow is logged as cancelled, the paid flag stays false
        // and the menu item stays visible.
        shadowOf(activity).clickMenuItem(R.id.purchase);
        assertEquals(1, logs("BillingHelper", "user cancelled"));
        assertFalse(BillingHelper.purchased);
        assertTrue(purchaseItemVisible());

        // Records the product as bought in PlayStore, so the next click consumes it and sets the
        // flag. The menu item then hides, and settings shows the buy preference as done and
        // disabled.
        PlayStore.recordPurchase(BillingHelper.PRODUCT_ID);
        shadowOf(activity).clickMenuItem(R.id.purchase);
        assertEquals(1, logs("purchase", "Purchase Consumed"));
        assertTrue(BillingHelper.purchased);
        assertFalse(purchaseItemVisible());

        shadowOf(activity).clickMenuItem(R.id.settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        AppDriver.idle();
        Preference buy = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).findPreference("BUY_PRODUCT");
        assertEquals("The full version was bought", buy.getTitle().toString());
        assertFalse(buy.isEnabled());
    }

    @Test
    public void menuShowsAboutHelpShareAndBackExitsOnTheSecondPress() {
        shadowOf(activity).clickMenuItem(R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        String texts = String.join("\n", AppDriver.texts(about.getWindow().getDecorView()));
        assertTrue(texts, texts.contains("Help and news: online help") && texts.contains("stores no book of its own"));

        shadowOf(activity).clickMenuItem(R.id.help);
        assertEquals(Uri.parse("http://www.bookhelp.example/onlinehelp/free-book-discovery/help-en.html"), shadowOf(activity).getNextStartedActivity().getData());
        // Locale.setDefault changes the default for the whole JVM, so the finally block restores
        // it for later tests. Under "ar" the help link ends in help-ar.html.
        Locale.setDefault(new Locale("ar"));
        try {
            shadowOf(activity).clickMenuItem(R.id.help);
            assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("help-ar.html"));
        } finally {
            Locale.setDefault(Locale.US);
        }

        shadowOf(activity).clickMenuItem(R.id.share);
        // Sharing goes through startActivityForResult with a chooser wrapping a text/plain intent,
        // so it is read from the for-result queue rather than getNextStartedActivity.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        shadowOf(activity).clickMenuItem(R.id.sort);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The first back press only shows a toast and keeps the activity; the second finishes it.
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void viewBookLoadsTheDocsViewerAndHidesTheProgressWhenThePageFinishes() {
        Intent intent = new Intent(activity, ViewBookActivity.class).putExtra("PDF_URL", "http://gen.lib.rus.ec/get/phys01.pdf");
        ViewBookActivity viewer = Robolectric.buildActivity(ViewBookActivity.class, intent).setup().get();
        WebView web = viewer.findViewById(R.id.webview);
        // The PDF_URL extra is URL-encoded as a query value (":" becomes %3A, "/" becomes %2F) and
        // appended to the embedded viewer address.
        assertEquals("http://docs.google.com/gview?embedded=true&url=http%3A%2F%2Fgen.lib.rus.ec%2Fget%2Fphys01.pdf", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.progressbar).getVisibility());
        // The shadow WebView only records the URL, so the client's onPageFinished is called by
        // hand to check that the progress bar gets hidden.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, viewer.findViewById(R.id.progressbar).getVisibility());
    }
}
