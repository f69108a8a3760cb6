/*
 * Lets a preference screen use the AppCompat action bar, toolbar and menus by forwarding view and
 * lifecycle calls to one delegate per activity. The delegate is made on first use, so any
 * forwarded call may come first. In onCreate the delegate is set up before the platform. The other
 * lifecycle hooks run the platform first and then the delegate, and content views go only to the
 * delegate.
 */
package com.pritetix.freebookdiscovery;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

/**
 * PreferenceActivity that routes its content and lifecycle through an AppCompat delegate.
 */
public abstract class BaseActivity extends PreferenceActivity {

   /**
    * Null until getDelegate first runs; afterwards the same delegate serves every call on this
    * activity.
    */
   private AppCompatDelegate delegate;

   private AppCompatDelegate getDelegate() {
      if (delegate == null) {
         // No AppCompatCallback is given, so the activity gets no action-mode start or finish
         // notices from the delegate.
         delegate = AppCompatDelegate.create(this, null);
      }
      return delegate;
   }

   @Override public void addContentView(View v, ViewGroup.LayoutParams params) {
      getDelegate().addContentView(v, params);
   }

   public ActionBar getSupportActionBar() {
      return getDelegate().getSupportActionBar();
   }

   public void setSupportActionBar(Toolbar toolbar) {
      getDelegate().setSupportActionBar(toolbar);
   }

   @Override public MenuInflater getMenuInflater() {
      return getDelegate().getMenuInflater();
   }

   @Override public void invalidateOptionsMenu() {
      getDelegate().invalidateOptionsMenu();
   }

   @Override public void onConfigurationChanged(Configuration configuration) {
      super.onConfigurationChanged(configuration);
      getDelegate().onConfigurationChanged(configuration);
   }

   @Override protected void onCreate(Bundle savedInstanceState) {
      // These must precede super.onCreate so that views inflated from then on pass through
      // AppCompat's factory.
      getDelegate().installViewFactory();
      getDelegate().onCreate(savedInstanceState);
      super.onCreate(savedInstanceState);
   }

   @Override protected void onDestroy() {
      super.onDestroy();
      getDelegate().onDestroy();
   }

   @Override protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      getDelegate().onPostCreate(savedInstanceState);
   }

   @Override protected void onPostResume() {
      super.onPostResume();
      getDelegate().onPostResume();
   }

   @Override protected void onStop() {
      super.onStop();
      getDelegate().onStop();
   }

   @Override protected void onTitleChanged(CharSequence title, int color) {
      super.onTitleChanged(title, color);
      // Mirrors the title into the delegate so the support action bar shows it too.
      getDelegate().setTitle(title);
   }

   /**
    * None of the setContentView variants calls super, so the layout is placed only inside the
    * delegate's decor.
    */
   @Override public void setContentView(int resId) {
      getDelegate().setContentView(resId);
   }

   @Override public void setContentView(View v) {
      getDelegate().setContentView(v);
   }

   @Override public void setContentView(View v, ViewGroup.LayoutParams params) {
      getDelegate().setContentView(v, params);
   }

}
