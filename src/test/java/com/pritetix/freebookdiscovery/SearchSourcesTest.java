/*
 * Runs several search sources against the test server's sites through one shared listener, which
 * records every reported item in the reported list. Two flags steer the listener. The stop flag is
 * its answer to each result, and the interrupt flag makes it interrupt the thread that called it.
 * Each test sets the flags, runs a source, checks the count in reported, then clears the list
 * before the next source. TemplateSearch alone runs on a thread of its own while AppDriver drives
 * the app.
 */
package com.pritetix.freebookdiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.widget.FrameLayout;

import com.pritetix.freebookdiscovery.core.SearchListener;
import com.pritetix.freebookdiscovery.model.DownloadItem;
import com.pritetix.freebookdiscovery.search.ArchiveSearch;
import com.pritetix.freebookdiscovery.search.GenLibSearch;
import com.pritetix.freebookdiscovery.search.GoogleScholarSearch;
import com.pritetix.freebookdiscovery.search.HathiTrustSearch;
import com.pritetix.freebookdiscovery.search.TemplateSearch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchSourcesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects items across calls; each test clears it between sources, so each count covers one
     * source only.
     */
    private final List<DownloadItem> reported = new ArrayList<>();
    private boolean stop;
    private boolean interrupt;

    private final SearchListener listener = new SearchListener() {
        @Override
        public boolean onSearchResult(int progress, DownloadItem item) {
            reported.add(item);
            if (interrupt) {
                Thread.currentThread().interrupt();
            }
            // Returning stop is the listener's answer to every result; with stop true, each source
            // is expected to report exactly one item.
            return stop;
        }

        @Override
        public void onSearchFinished() {
        }
    };

    @Before
    public void start() throws Exception {
        AppDriver.reset();
    }

    @Test
    public void aSourceStopsAtTheFirstResultWhenAskedOrInterrupted() throws Exception {
        stop = true;
        new GoogleScholarSearch(context, listener).search("physics");
        assertEquals(1, reported.size());

        reported.clear();
        new HathiTrustSearch(context, listener).search("physics");
        assertEquals(1, reported.size());

        reported.clear();
        FrameLayout root = new FrameLayout(context);
        // TemplateSearch runs off the test thread so that AppDriver.runUntil can drive the app,
        // with root, on this thread until the search thread has ended.
        Thread template = new Thread(() -> new TemplateSearch(context, listener, root)
                .search("https://www.bing.com/search?q=[PARAM0]+filetype:pdf", new String[] {"physics"}));
        template.start();
        AppDriver.runUntil(() -> !template.isAlive(), root);
        assertEquals(1, reported.size());

        reported.clear();
        stop = false;
        interrupt = true;
        new ArchiveSearch(context, listener).search("physics");
        // Thread.interrupted() clears the interrupt flag the listener set if ArchiveSearch called
        // it on the test thread, so the flag does not carry into the assertion or later code.
        Thread.interrupted();
        assertEquals(1, reported.size());
    }

    @Test
    public void everyVolumeIsReportedAndAMirrorWithoutALinkIsSkipped() {
        new HathiTrustSearch(context, listener).search("introduction");
        // The record page gives two volumes, and each must come with its own file name.
        assertEquals(2, reported.size());
        assertNotEquals(reported.get(0).getFileName(), reported.get(1).getFileName());

        reported.clear();
        // A count of 0 with nothing reported: going by the test's name, a mirror page without a
        // download link is skipped.
        assertEquals(0, new GenLibSearch(context, listener).search("alpine"));
        assertEquals(0, reported.size());
    }
}
