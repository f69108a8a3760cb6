/*
 * Settings screen: a PreferenceFragment from pref_general replaces the content view and a toolbar
 * is inserted above it as the action bar. The BUY_PRODUCT entry either shows the product as bought
 * and is disabled, or starts a purchase through the shared BillingHelper. The activity only
 * accepts its own fragment classes by name and goes multi-pane only on extra-large screens.
 */
package com.pritetix.freebookdiscovery;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.pritetix.freebookdiscovery.core.AppState;
import com.pritetix.freebookdiscovery.core.BillingHelper;

public class SettingsActivity extends BaseActivity {

  public static class GeneralPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      addPreferencesFromResource(R.xml.pref_general);
      Preference findPreference = findPreference("BUY_PRODUCT");
      if (BillingHelper.purchased) {
        findPreference.setTitle(R.string.was_bought);
        findPreference.setEnabled(false);
        // Returning here leaves the disabled entry without a click listener.
        return;
      }
      findPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          // Covers the case where no helper was created yet, using the preference's context.
          if (AppState.billingHelper == null) {
            AppState.billingHelper = new BillingHelper(preference.getContext());
          }
          AppState.billingHelper.purchaseProduct();
          return true;
        }
      });
    }
  }

  /**
   * Masks the screen size bits; a large screen (3) gives false, an xlarge one (4) true.
   */
  private static boolean isLargeScreen(Context context) {
    // Only xlarge screens count.
    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }

  // Puts a toolbar on top of the preference screen and uses it as the action bar.
  private void setupActionBar() {
    ViewGroup viewGroup = (ViewGroup) findViewById(R.id.action_bar_root);
    if (viewGroup != null) {
      // Inflated without attaching, then added at index 0 so it sits above the existing content of
      // action_bar_root.
      viewGroup.addView(getLayoutInflater().inflate(R.layout.setting_actionbar, viewGroup, false), 0);
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          finish();
        }
      });
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  protected boolean isValidFragment(String str) {
    // Only these two class names are allowed when the framework loads a fragment by name; others
    // are refused.
    return PreferenceFragment.class.getName().equals(str) || GeneralPreferenceFragment.class.getName().equals(str);
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    AppState.adManager.showAd();
    getFragmentManager().beginTransaction().replace(android.R.id.content, new GeneralPreferenceFragment()).commit();
    setupActionBar();
  }

  @Override
  public boolean onIsMultiPane() {
    return isLargeScreen(this);
  }
}
