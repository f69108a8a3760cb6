/*
 * Exercises the search history screen after two real searches made in setup, "introduction" and
 * then "ancient". The history activity is opened from the intent fired by the main menu. A tap on
 * an entry finishes it and brings that search's results back into the search tab, while a long
 * press offers Open or Delete. Clearing all asks for confirmation, and the checks read both the
 * list adapter and the ResultCache store.
 */
package com.pritetix.freebookdiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pritetix.freebookdiscovery.core.AppState;
import com.pritetix.freebookdiscovery.core.ResultCache;
import com.pritetix.freebookdiscovery.ui.SearchFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    private ActivityController<MainActivity> main;

    @Before
    public void searchTwice() throws Exception {
        AppDriver.reset();
        main = AppDriver.startMain();
        View tab = AppDriver.fragment(main.get(), SearchFragment.class).getView();
        for (String phrase : new String[] {"introduction", "ancient"}) {
            ((EditText) tab.findViewById(R.id.editText)).setText(phrase);
            tab.findViewById(R.id.imageButton).performClick();
            // Waits until the search button is enabled again, which marks the search as finished.
            AppDriver.runUntil(() -> tab.findViewById(R.id.imageButton).isEnabled(), tab.findViewById(R.id.relative_layout));
            // Puts at least 2 ms between the two searches, so their saved times differ and the
            // newest-first order is decided.
            Thread.sleep(2);
        }
    }

    private SearchHistoryActivity openHistory() {
        shadowOf(main.get()).clickMenuItem(R.id.searchHistory);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        SearchHistoryActivity history = Robolectric.buildActivity(SearchHistoryActivity.class, intent).setup().get();
        AppDriver.idle();
        return history;
    }

    private static List<String> row(ListView list, int position) {
        return AppDriver.texts(list.getAdapter().getView(position, null, list));
    }

    @Test
    public void finishedSearchesAreListedNewestFirstAndATapBringsResultsBack() {
        SearchHistoryActivity history = openHistory();
        ListView list = history.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Search: ancient", row(list, 0).get(0));
        // Dates are shown to the minute, in the form yyyy-MM-dd HH:mm.
        assertTrue(row(list, 0).get(1), row(list, 0).get(1).matches("Date: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("Number of results: 11", row(list, 1).get(2));

        // The main activity is paused before the tap and resumed after it, as when returning from
        // the history screen; its results are checked after the resume.
        main.pause();
        // Position 1 is the older "introduction" search, whose 11 results come back with
        // "Introduction to Physics" first.
        list.performItemClick(null, 1, 1);
        assertTrue(history.isFinishing());
        main.resume();
        AppDriver.idle();
        ListView results = AppDriver.fragment(main.get(), SearchFragment.class).getView().findViewById(R.id.listView);
        assertEquals(11, results.getAdapter().getCount());
        assertEquals("Introduction to Physics", row(results, 0).get(0));
        assertEquals(11, AppState.books.size());
    }

    @Test
    public void deleteAfterConfirmingAndClearAll() {
        SearchHistoryActivity history = openHistory();
        ListView list = history.findViewById(R.id.listView);
        // Long-pressing position 0, the newest ("ancient") entry, opens a chooser whose second
        // item is Delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        MaterialDialog choose = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("[Open, Delete]", choose.getItems().toString());
        // Idles so the dialog's recycler view lays out its rows before child 1 is clicked.
        AppDriver.idle();
        choose.getRecyclerView().getChildAt(1).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Search: introduction", row(list, 0).get(0));

        shadowOf(history).clickMenuItem(R.id.clearAll);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(1, new ResultCache(history).loadAllResults().size());
        shadowOf(history).clickMenuItem(R.id.clearAll);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(0, new ResultCache(history).loadAllResults().size());
        assertEquals(0, list.getAdapter().getCount());
    }
}
