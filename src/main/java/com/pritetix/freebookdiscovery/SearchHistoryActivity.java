/*
 * Shows saved searches from ResultCache in a list through HistoryAdapter. A tap, or the first
 * choice in the long-press menu, loads that search's results into AppState.books and finishes; the
 * second choice asks to delete the entry, and the menu's clear-all item asks to wipe the cache.
 * After each change the adapter is rebuilt from loadAllResults() and set again on the list rather
 * than updated in place.
 */
package com.pritetix.freebookdiscovery;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pritetix.freebookdiscovery.core.AppState;
import com.pritetix.freebookdiscovery.core.ResultCache;
import com.pritetix.freebookdiscovery.ui.HistoryAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Lists cached searches; picking one places its results in AppState.books and closes the
 * screen.
 */
public class SearchHistoryActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

  private ResultCache resultCache;

  private ListView listView;

  private HistoryAdapter historyAdapter;

  /**
   * The toolbar may be missing from the layout; when present its navigation icon closes the
   * screen, and the up arrow is shown on whatever action bar exists.
   */
  private void setupToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          SearchHistoryActivity.this.finish();
        }
      });
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  /**
   * Confirmation dialog; "yes" clears the whole result cache and the list.
   */
  private void showClearAllDialog() {
    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
    builder.iconRes(R.mipmap.ic_launcher);
    builder.limitIconToDefaultSize();
    builder.title(R.string.alert);
    builder.content(R.string.shure_delete);
    builder.positiveText(R.string.yes);
    builder.negativeText(R.string.no);
    builder.cancelable(true);
    builder.onPositive(new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(MaterialDialog dialog, DialogAction action) {
        // Clearing runs on a new ResultCache while the list reloads through the field's instance,
        // both built on this activity.
        new ResultCache(SearchHistoryActivity.this).clearCache();
        historyAdapter = new HistoryAdapter(SearchHistoryActivity.this, resultCache.loadAllResults());
        listView.setAdapter(historyAdapter);
      }
    });
    builder.onNegative(new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(MaterialDialog dialog, DialogAction action) {
      }
    });
    builder.show();
  }

  /**
   * The id comes from the adapter item at the long-pressed position; the negative button has no
   * callback, so choosing no just closes the dialog.
   */
  private void showDeleteItemDialog(final long id) {
    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
    builder.iconRes(R.mipmap.ic_launcher);
    builder.limitIconToDefaultSize();
    builder.title(R.string.alert);
    builder.content(R.string.shure_delete_item);
    builder.positiveText(R.string.yes);
    builder.negativeText(R.string.no);
    builder.cancelable(true);
    builder.onPositive(new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(MaterialDialog dialog, DialogAction action) {
        new ResultCache(SearchHistoryActivity.this).deleteResult(id);
        SearchHistoryActivity.this.historyAdapter = new HistoryAdapter(SearchHistoryActivity.this, SearchHistoryActivity.this.resultCache.loadAllResults());
        // Rebuilding the adapter from the cache shows the list as it stands after the deletion.
        SearchHistoryActivity.this.listView.setAdapter(SearchHistoryActivity.this.historyAdapter);
      }
    });
    builder.show();
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // Uses the ad manager set by MainActivity; the ad is requested before the layout is set.
    AppState.adManager.showAd();
    setContentView(R.layout.activity_search_history);
    setupToolbar();
    this.listView = (ListView) findViewById(R.id.listView);
    this.resultCache = new ResultCache(this);
    this.historyAdapter = new HistoryAdapter(this, this.resultCache.loadAllResults());
    this.listView.setAdapter(this.historyAdapter);
    this.listView.setOnItemClickListener(this);
    this.listView.setOnItemLongClickListener(this);
    this.historyAdapter.notifyDataSetChanged();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.history_activity_menu, menu);
    return true;
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
    // i is the tapped row's position; the id passed in j is not used, the item's own id is.
    AppState.books = this.resultCache.loadResults(this.historyAdapter.getItem(i).getId());
    finish();
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long j) {
    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
    builder.title(R.string.choose);
    builder.items(R.array.items);
    builder.itemsCallback(new MaterialDialog.ListCallback() {
      @Override
      public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // which is the index in R.array.items: 0 opens the results, 1 deletes.
        if (which == 0) {
          AppState.books = SearchHistoryActivity.this.resultCache.loadResults(SearchHistoryActivity.this.historyAdapter.getItem(position).getId());
          SearchHistoryActivity.this.finish();
        } else if (which == 1) {
          // show() does not block, so the list is rebuilt right away, before the user answers; the
          // refresh after a confirmed delete happens in the dialog's own callback.
          SearchHistoryActivity.this.showDeleteItemDialog(SearchHistoryActivity.this.historyAdapter.getItem(position).getId());
          SearchHistoryActivity.this.historyAdapter = new HistoryAdapter(SearchHistoryActivity.this, SearchHistoryActivity.this.resultCache.loadAllResults());
          SearchHistoryActivity.this.listView.setAdapter(SearchHistoryActivity.this.historyAdapter);
        }
      }
    });
    builder.show();
    // Returning true consumes the long press, so no item click follows it.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    // Other items, such as the home arrow, go straight to super.
    if (menuItem.getItemId() == R.id.clearAll) {
      showClearAllDialog();
    }
    return super.onOptionsItemSelected(menuItem);
  }
}
