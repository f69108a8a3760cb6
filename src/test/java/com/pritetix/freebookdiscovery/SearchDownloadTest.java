/*
 * Exercises search and download from the search tab. A phrase fans out to many sources whose
 * results collect in AppState.books, the results are sorted by a saved preference, and a search
 * can be cancelled. Each result row's button downloads, opens, fails or pauses a file. Helpers
 * find the row for a URL fragment, press its button and map the item to its .pdf and .jpg paths in
 * the app's external files folder. Searches and downloads run off the main thread, so each step
 * waits with runUntil for a visible end condition before asserting.
 */
package com.pritetix.freebookdiscovery;

import static com.pritetix.freebookdiscovery.AppDriver.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.pritetix.freebookdiscovery.core.AppState;
import com.pritetix.freebookdiscovery.core.BookGrabber;
import com.pritetix.freebookdiscovery.core.PdfUtils;
import com.pritetix.freebookdiscovery.core.ResultCache;
import com.pritetix.freebookdiscovery.download.BookDownloader;
import com.pritetix.freebookdiscovery.download.DownloadListener;
import com.pritetix.freebookdiscovery.model.DownloadItem;
import com.pritetix.freebookdiscovery.model.Volume;
import com.pritetix.freebookdiscovery.ui.DownloadedBooksFragment;
import com.pritetix.freebookdiscovery.ui.SearchFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SearchDownloadTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View tab;

    @Before
    public void start() throws Exception {
        AppDriver.reset();
        controller = AppDriver.startMain();
        activity = controller.get();
        tab = AppDriver.fragment(activity, SearchFragment.class).getView();
    }

    /**
     * Looks up a view inside the search fragment captured in setup.
     */
    private <T extends View> T view(int id) {
        return tab.findViewById(id);
    }

    private void search(String phrase) {
        ((EditText) view(R.id.editText)).setText(phrase);
        view(R.id.imageButton).performClick();
        awaitSearchEnd();
    }

    /**
     * The search button is disabled while a search runs, so its re-enabling marks the end of the
     * search.
     */
    private void awaitSearchEnd() {
        runUntil(() -> view(R.id.imageButton).isEnabled(), view(R.id.relative_layout));
    }

    /**
     * Counts the results whose file name contains urlPart; used to check how many results came
     * from each source.
     */
    private int count(String urlPart) {
        int n = 0;
        for (DownloadItem item : AppState.books) {
            n += item.getFileName().contains(urlPart) ? 1 : 0;
        }
        return n;
    }

    /**
     * Builds a fresh row view for the first result whose file name contains urlPart. It passes no
     * convertView, so no state from another row carries over. The test fails when no result
     * matches.
     */
    private View row(String urlPart) {
        ListView list = view(R.id.listView);
        for (int i = 0; i < AppState.books.size(); i++) {
            if (AppState.books.get(i).getFileName().contains(urlPart)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no result from " + urlPart);
    }

    /**
     * The click disables the button at once. Its tag holds the item's index in AppState.books,
     * which is how the item is found again for status checks.
     */
    private DownloadItem download(String urlPart) {
        View row = row(urlPart);
        Button button = row.findViewById(R.id.button2);
        button.performClick();
        assertFalse(button.isEnabled());
        return AppState.books.get((Integer) button.getTag());
    }

    /**
     * Downloads are stored under the item's key plus the extension in the app's external files
     * folder, the same layout the library test builds by hand.
     */
    private static File file(DownloadItem item, String extension) {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + RuntimeEnvironment.getApplication().getPackageName()
                + "/files/" + item.getKey() + extension);
    }

    @Test
    public void searchListsEverySourceWithSizesAndKeepsTheHistory() {
        search("physics");

        Map<String, Integer> sources = new LinkedHashMap<>();
        // Expected result counts per source for "physics": six sources at 12, one at 2, one at 0,
        // then three hosts at 12 and one at 24. That gives 72 + 2 + 0 + 36 + 24 = 134, the total
        // asserted below. The LinkedHashMap keeps the checks in this order, and each failure names
        // its source.
        sources.put("gen.lib.rus.ec/get/", 12);
        sources.put("archive.org/download/", 12);
        sources.put("scholar.google.com.eg/files/", 12);
        sources.put("onlinelibrary.wiley.com/doi/", 12);
        sources.put("eric.ed.gov/fulltext/", 12);
        sources.put("patentimages.storage.googleapis.com/pdfs/", 12);
        sources.put("image.issuu.com/", 2);
        sources.put("hdl.handle.net", 0);
        for (String host : new String[] {"www.google.com/docs/", "www.bing.com/docs/", "duckduckgo.com/docs/", "search.yahoo.com/docs/"}) {
            sources.put(host, host.startsWith("www.google") ? 24 : 12);
        }
        for (Map.Entry<String, Integer> source : sources.entrySet()) {
            assertEquals(source.getKey(), (int) source.getValue(), count(source.getKey()));
        }
        assertEquals(134, AppState.books.size());
        assertEquals(12, count(".docx"));
        String size = ((TextView) row("gen.lib.rus.ec").findViewById(R.id.textView2)).getText().toString();
        // A known size shows in MB with one decimal place; an unknown size shows as "unknown",
        // followed by the page count.
        assertTrue(size, size.matches("File size: \\d+\\.\\d MB"));
        assertEquals("File size: unknown Pages:48", ((TextView) row("image.issuu.com").findViewById(R.id.textView2)).getText().toString());
        assertTrue(((TextView) view(R.id.tv_progress)).getText().toString().endsWith(" 14 of 14 (134 results)"));
        assertEquals(View.GONE, view(R.id.linear_search).getVisibility());

        // A finished search saves one history entry, whose pages field holds the result count.
        List<Volume> history = new ResultCache(activity).loadAllResults();
        assertEquals(1, history.size());
        assertEquals("physics", history.get(0).getTitle());
        assertEquals(134, history.get(0).getPages());
    }

    @Test
    public void keyboardSearchActionSearchesAndTheSortSettingOrdersTheResults() {
        EditText input = view(R.id.editText);
        input.setText("nothing matches this");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The editor action starts the search at once, so the input is already disabled before any
        // waiting.
        assertFalse(input.isEnabled());
        awaitSearchEnd();
        assertEquals(0, AppState.books.size());
        // A search with no results saves no history entry.
        assertEquals(0, new ResultCache(activity).loadAllResults().size());

        search("physics");
        assertEquals(134, AppState.books.size());
        for (String order : new String[] {"1", "2"}) {
            // commit writes synchronously; the pause and resume then make the activity reread the
            // setting and re-sort.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("sort_list", order).commit();
            controller.pause().resume();
            for (int i = 1; i < AppState.books.size(); i++) {
                long before = AppState.books.get(i - 1).getFileSize();
                long size = AppState.books.get(i).getFileSize();
                // Order "1" is ascending by size, with unknown (negative) sizes after all known
                // ones. For example, [1, 5, -1, -1] passes, while [-1, 5] fails because a negative
                // size may not come before a known one. Order "2" is plain descending, which also
                // leaves the negatives last.
                assertTrue(order + ": " + before + " before " + size, order.equals("1") ? size < 0 || before >= 0 && before <= size : before >= size);
            }
            // With 134 results, index 133 is the last one, so in both orders an unknown size must
            // be at the tail.
            assertTrue(AppState.books.get(133).getFileSize() < 0);
        }
        // After order "2", the first size must be strictly greater than the size at index 131,
        // which rules out every size being equal.
        assertTrue(AppState.books.get(0).getFileSize() > AppState.books.get(131).getFileSize());
    }

    @Test
    public void cancelStopsARunningSearchAndANewOneGetsOnlyItsOwnResults() throws Exception {
        ((EditText) view(R.id.editText)).setText("physics");
        view(R.id.imageButton).performClick();
        // Waits only for the first result, so the cancel lands while the search is still running.
        runUntil(() -> AppState.books.size() > 0, view(R.id.relative_layout));
        view(R.id.imageButton2).performClick();
        assertTrue(view(R.id.imageButton).isEnabled());
        assertEquals(View.GONE, view(R.id.linear_search).getVisibility());

        // The private searchThread field is read before the next search replaces it, so the test
        // can wait for the cancelled thread itself to end.
        java.lang.reflect.Field field = SearchFragment.class.getDeclaredField("searchThread");
        field.setAccessible(true);
        Thread searchThread = (Thread) field.get(AppDriver.fragment(activity, SearchFragment.class));
        search("introduction");
        runUntil(() -> !searchThread.isAlive(), view(R.id.relative_layout));
        // 11 is the full "introduction" result count: once the cancelled thread has ended, none of
        // its "physics" results are in this list.
        assertEquals(11, AppState.books.size());
    }

    @Test
    public void downloadedPdfOpensAndJoinsTheLibraryWithPagesAndCover() throws Exception {
        search("introduction");
        DownloadItem item = download("gen.lib.rus.ec");
        // Waits until the item reaches status 3; after that, both the PDF and its extracted cover
        // must exist.
        runUntil(() -> item.getStatus() == 3, null);
        assertTrue(file(item, ".pdf").isFile());
        assertTrue(file(item, ".jpg").isFile());
        assertEquals(12, PdfUtils.getPageCount(file(item, ".pdf").getPath()));

        Button open = row("gen.lib.rus.ec").findViewById(R.id.button2);
        assertEquals("Open", open.getText().toString());
        open.performClick();
        Intent view = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(file(item, ".pdf").getPath(), view.getData().getPath());

        // Makes startActivity fail when no activity can handle the intent, as on a device without
        // a PDF viewer; the app must answer with a dialog instead.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        open.performClick();
        AppDriver.idle();
        assertTrue(AppDriver.latestDialogTexts().contains("No application can open PDF"));

        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        AppDriver.idle();
        ListView library = AppDriver.fragment(activity, DownloadedBooksFragment.class).getView().findViewById(R.id.listView);
        View book = library.getAdapter().getView(0, null, library);
        // The new book comes first in the library, numbered 1, with the page count and cover of
        // the downloaded file.
        assertEquals("1 -Introduction to Physics", ((TextView) book.findViewById(R.id.textView)).getText().toString());
        assertEquals("Pages: 12", ((TextView) book.findViewById(R.id.textView3)).getText().toString());
        assertNotNull(((ImageView) book.findViewById(R.id.imageViewBook)).getDrawable());
    }

    @Test
    public void issuuResultDownloadsAsAPdfOfItsPageImages() throws Exception {
        search("problems");
        DownloadItem item = download("image.issuu.com");
        runUntil(() -> item.getStatus() == 3, null);
        // 48 matches the "Pages:48" shown for this result in the search list.
        assertEquals(48, PdfUtils.getPageCount(file(item, ".pdf").getPath()));
    }

    @Test
    public void aFileThatCannotBeFetchedEndsInTheErrorState() {
        search("ancient");
        DownloadItem item = download("gen.lib.rus.ec");
        // Status 4 is where the failed fetch ends. The download panel then hides, and the row's
        // button reverts to an enabled "Download".
        runUntil(() -> item.getStatus() == 4, null);
        runUntil(() -> View.GONE == view(R.id.linear_download).getVisibility(), null);
        Button button = row("gen.lib.rus.ec").findViewById(R.id.button2);
        assertEquals("Download", button.getText().toString());
        assertTrue(button.isEnabled());
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        // searchTask's list is empty afterwards, so the failed item is not kept there.
        assertEquals(0, AppState.searchTask.getBooks().size());
    }

    @Test
    public void pauseStopsARunningDownload() {
        // a sized file, a file sent with no length, and Issuu pages made into a PDF
        for (String[] source : new String[][] {{"organic", "gen.lib.rus.ec"}, {"river", "gen.lib.rus.ec"}, {"problems", "image.issuu.com"}}) {
            search(source[0]);
            DownloadItem item = download(source[1]);
            TextView progress = view(R.id.tv_progress1);
            // Waits for progress shown as a percent (length known) or as a KB count (no length
            // sent), so the pause hits a transfer that is under way.
            runUntil(() -> progress.getText().toString().matches(".*(%| KB).*"), null);
            view(R.id.imageButton21).performClick();
            runUntil(() -> item.getStatus() == 5, null);
            // Idles so the toast posted with the pause is shown before it is read.
            AppDriver.idle();
            assertEquals("Download paused", ShadowToast.getTextOfLatestToast());
            // A paused download leaves no file at the final PDF path.
            assertFalse(file(item, ".pdf").exists());
            assertEquals("Download", ((Button) row(source[1]).findViewById(R.id.button2)).getText().toString());
            assertEquals(0, AppState.searchTask.getBooks().size());
            // Clears the progress text so the next source's wait cannot match text left over from
            // this one.
            progress.setText("");
        }
    }

    @Test
    public void aDownloadKeepsItsQueryAndNeverFallsBackToPlainHttp() {
        // Only the space is percent-encoded; the query's "?", "=" and "&" are kept, so the query
        // reaches the server intact.
        assertEquals("http://gen.lib.rus.ec/get.php?md5=a%20b&key=1", BookGrabber.encodeUrl("http://gen.lib.rus.ec/get.php?md5=a b&key=1"));

        List<String> outcome = new ArrayList<>();
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "secure.pdf");
        // localhost is served on both ports, but the https certificate doesn't name it
        new BookDownloader().downloadFile("https://localhost/files/phys01.pdf", target.getPath(), new DownloadListener() {
            public void setProgress(int percent) {
            }

            public boolean onProgress(long loaded, long maxSize) {
                return false;
            }

            public void onError() {
                outcome.add("error");
            }

            public void onSuccess() {
                outcome.add("success");
            }

            public void onCancel() {
                outcome.add("cancel");
            }
        });
        // The listener must have been called before downloadFile returns, exactly once and through
        // onError: no success, no cancel, and no file left behind.
        assertEquals("[error]", outcome.toString());
        assertFalse(target.exists());
    }
}
