/*
 * Home screen: a toolbar, two tabs for searching and for downloaded books kept in step with a
 * ViewPager, and an options menu for about, help, purchase, history, settings and sharing.
 * onCreate also sets the shared ad managers and, if still missing, the billing helper in AppState,
 * which other screens then use. Lifecycle callbacks forward pause, resume and stop to MoPub, load
 * an ad on start and destroy the interstitial on destroy. Leaving needs two back presses per
 * visible session.
 */
package com.pritetix.freebookdiscovery;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.material.tabs.TabLayout;
import com.pritetix.freebookdiscovery.core.AdManager;
import com.pritetix.freebookdiscovery.core.AppState;
import com.pritetix.freebookdiscovery.core.BillingHelper;
import com.pritetix.freebookdiscovery.core.InterstitialAdManager;
import com.pritetix.freebookdiscovery.ui.AboutDialog;
import com.pritetix.freebookdiscovery.ui.SectionsPagerAdapter;
import com.mopub.common.MoPub;

import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.SSLContext;

public class MainActivity extends AppCompatActivity {

  private Toolbar toolbar;

  private ViewPager viewPager;

  private SectionsPagerAdapter pagerAdapter;

  private int backPressCount;

  /**
   * Failures in both steps are only printed, so the activity starts even without Play services.
   */
  private void installSecurityProvider() {
    try {
      // The returned context is discarded; the call only probes that TLSv1.2 exists.
      SSLContext.getInstance("TLSv1.2");
    } catch (NoSuchAlgorithmException ex) {
      ex.printStackTrace();
    }
    try {
      // Asks Google Play services to update the platform security provider if needed; this call is
      // synchronous and runs here on the main thread.
      com.google.android.gms.security.ProviderInstaller.installIfNeeded(getApplicationContext());
    } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException ex) {
      ex.printStackTrace();
    }
  }

  // Installs an empty VM policy, so file URI exposure is not detected.
  private void resetVmPolicy() {
    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
    StrictMode.setVmPolicy(builder.build());
    builder.detectFileUriExposure();
  }

  // Leaves only on the second back press.
  @Override
  public void onBackPressed() {
    // backPressCount is reset in onStart, so the count restarts each time the activity becomes
    // visible.
    // The first press only shows a short toast; the second calls through to super.
    if (++this.backPressCount < 2) {
      Toast.makeText(this, R.string.exit_message, Toast.LENGTH_SHORT).show();
      return;
    }
    super.onBackPressed();
    Intent intent = new Intent("android.intent.action.MAIN");
    intent.addCategory("android.intent.category.HOME");
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.activity_main);
    // Recreating the activity, such as on rotation, replaces both managers in AppState with new
    // ones bound to this instance.
    AppState.adManager = new AdManager(this);
    AppState.interstitialAdManager = new InterstitialAdManager(this);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    this.toolbar = toolbar;
    setSupportActionBar(toolbar);
    TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
    // Tab order sets pager positions: 0 is search, 1 is downloaded books; the adapter is sized
    // from the tab count, 2.
    TabLayout.Tab searchTab = tabLayout.newTab();
    searchTab.setText(R.string.search_download);
    tabLayout.addTab(searchTab);
    TabLayout.Tab downloadedTab = tabLayout.newTab();
    downloadedTab.setText(R.string.downloaded_books);
    tabLayout.addTab(downloadedTab);
    tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    this.viewPager = (ViewPager) findViewById(R.id.pager);
    SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
    this.pagerAdapter = sectionsPagerAdapter;
    this.viewPager.setAdapter(sectionsPagerAdapter);
    // Swipes select the matching tab here, and the tab listener below moves the pager, keeping
    // both in step.
    this.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        MainActivity.this.viewPager.setCurrentItem(tab.getPosition());
        // Every tab switch refreshes the fragments and asks both ad managers to show an ad.
        MainActivity.this.pagerAdapter.refreshFragments();
        AppState.adManager.showAd();
        AppState.interstitialAdManager.showAd();
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
      }
    });
    // The field is static and only filled when null, so the helper survives activity recreation;
    // SettingsActivity also creates one if it is still null.
    if (AppState.billingHelper == null) {
      AppState.billingHelper = new BillingHelper(this);
    }
    installSecurityProvider();
    // API 18 or higher.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      resetVmPolicy();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main_menu, menu);
    return true;
  }

  @Override
  protected void onDestroy() {
    // The interstitial is released before the framework tears the activity down.
    AppState.interstitialAdManager.destroyAd();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case R.id.about:
        Dialog aboutDialog = new AboutDialog(this);
        aboutDialog.setTitle(R.string.about);
        aboutDialog.show();
        break;
      case R.id.help:
        String helpUrl = "http://www.bookhelp.example/onlinehelp/free-book-discovery/help-en.html";
        // Only the language code is checked: any Arabic locale, such as ar-EG, gets the Arabic
        // page, every other language the English one.
        if (Locale.getDefault().getLanguage().equals("ar")) {
          helpUrl = "http://www.bookhelp.example/onlinehelp/free-book-discovery/help-ar.html";
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(helpUrl));
        startActivity(intent);
        break;
      case R.id.purchase:
        AppState.billingHelper.purchaseProduct();
        break;
      case R.id.searchHistory:
        startActivity(new Intent(this, SearchHistoryActivity.class));
        break;
      case R.id.settings:
        startActivity(new Intent(this, SettingsActivity.class));
        break;
      case R.id.share:
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "#Book #Books https://play.google.com/store/apps/details?id=com.example.freebookdiscovery");
        // Wrapping in a chooser makes the user pick the target app each time.
        startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.share_app)), 7);
        break;
      case R.id.sort:
        // Sort opens the same settings screen as the settings item.
        startActivity(new Intent(this, SettingsActivity.class));
        break;
    }
    // Every branch falls through to super, so handled items still report whatever the base class
    // returns.
    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MoPub.onPause(this);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    (BillingHelper.purchased ? menu.findItem(R.id.purchase) : menu.findItem(R.id.purchase)).setVisible(!BillingHelper.purchased);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onResume() {
    super.onResume();
    MoPub.onResume(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Reloads the ad on every start, including a return from another screen.
    AppState.adManager.loadAd();
    this.backPressCount = 0;
  }

  @Override
  protected void onStop() {
    super.onStop();
    MoPub.onStop(this);
  }

  // Makes the overflow menu show its icons, through reflection on MenuBuilder.
  @Override
  protected boolean onPrepareOptionsPanel(View view, Menu menu) {
    // Reads as: the menu is non-null and its runtime class is named MenuBuilder; other menu types
    // are left alone.
    if (!(menu == null || !menu.getClass().getSimpleName().equals("MenuBuilder"))) {
      try {
        Method declaredMethod = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
        declaredMethod.setAccessible(true);
        declaredMethod.invoke(menu, Boolean.TRUE);
      } catch (Exception ex) {
        // Reflection failures are logged and the panel is still prepared normally.
        Log.e(getClass().getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", ex);
      }
    }
    return super.onPrepareOptionsPanel(view, menu);
  }
}
