/*
 * Exercises the downloaded-books tab with one book set up before each test: a three-page PDF, a
 * cover image extracted beside it, and a matching row in the book database. Setup builds that
 * book, starts the main activity, switches to the second tab and keeps the first list row. The
 * tests then drive that row through its options popup and the dialogs that follow: share, rename
 * and delete, chosen by position. makePdf also builds the files for the PdfUtils checks on page
 * counts, cover extraction and missing files.
 */
package com.pritetix.freebookdiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.pritetix.freebookdiscovery.core.BookDatabaseHelper;
import com.pritetix.freebookdiscovery.core.BookGrabber;
import com.pritetix.freebookdiscovery.core.PdfUtils;
import com.pritetix.freebookdiscovery.model.DownloadItem;
import com.pritetix.freebookdiscovery.ui.BookListAdapter;
import com.pritetix.freebookdiscovery.ui.DownloadedBooksFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * The base name is the same value as the bookId inserted in setup; the delete test relies on
     * that pairing by checking that this file vanishes with the row.
     */
    private final File book = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.pritetix.freebookdiscovery/files/1700000000000.pdf");
    private MainActivity activity;
    private View row;

    /**
     * Writes a PDF with exactly pages pages, each holding the paragraph "Page n". With withImage,
     * a blank 40x60 JPEG is added first, so it sits on page 1 ahead of the text. Parent folders
     * are made first because FileOutputStream does not create them.
     */
    static void makePdf(File file, int pages, boolean withImage) throws Exception {
        file.getParentFile().mkdirs();
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        if (withImage) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            document.add(Image.getInstance(jpeg.toByteArray()));
        }
        for (int page = 1; page <= pages; page++) {
            // A new page is opened only between paragraphs, so pages=3 gives three pages, not
            // four.
            if (page > 1) {
                document.newPage();
            }
            document.add(new Paragraph("Page " + page));
        }
        document.close();
    }

    @Before
    public void bookInPlace() throws Exception {
        AppDriver.reset();
        makePdf(book, 3, true);
        // The cover goes next to the PDF, with the .pdf suffix swapped for .jpg; the last test
        // reads it back under that name.
        PdfUtils.extractImages(book.getPath(), book.getPath().replace(".pdf", ".jpg"));
        ContentValues values = new ContentValues();
        values.put("bookId", "1700000000000");
        values.put("bookTitle", "Kept Book");
        values.put("bookUrl", "http://example.org/kept.pdf");
        // Stored as 0 although the file has 3 pages, so the "Pages: 3" assertion shows the list
        // takes the count from the file rather than from this column.
        values.put("bookPageNum", 0);
        new BookDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("book_grabber", null, values);

        activity = AppDriver.startMain().get();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        AppDriver.idle();
        ListView list = AppDriver.fragment(activity, DownloadedBooksFragment.class).getView().findViewById(R.id.listView);
        row = list.getChildAt(0);
    }

    /**
     * Opens the row's options popup and clicks the entry at position item: the tests use 0 for
     * share, 1 for rename and 2 for delete. Both idles let the popup appear and the click's
     * handlers finish before the caller looks at dialogs.
     */
    private void choose(int item) {
        row.findViewById(R.id.textViewOptions).performClick();
        AppDriver.idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        items.performItemClick(null, item, item);
        AppDriver.idle();
    }

    /**
     * Depth-first search: returns view itself when it matches, else the first match among its
     * descendants in child order, or null. The loop condition makes a view that is not a group
     * skip the loop.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks a DialogInterface.BUTTON_* button of the latest dialog, then idles so its listener's
     * work is done before the next assertion.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        AppDriver.idle();
    }

    @Test
    public void bookIsListedWithPagesAndCoverAndSharingAsksForThePurchase() {
        assertEquals("1 -Kept Book", AppDriver.texts(row).get(0));
        assertEquals("Pages: 3", AppDriver.texts(row).get(1));
        assertNotNull(((ImageView) row.findViewById(R.id.imageViewBook)).getDrawable());

        choose(0);
        assertTrue(AppDriver.latestDialogTexts().contains("Sharing books is part of the full version. Buy it now?"));
        // Drains every started intent and checks that none is a chooser, so sharing was refused
        // rather than offered.
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null; started = shadowOf(activity).getNextStartedActivity()) {
            assertFalse(Intent.ACTION_CHOOSER.equals(started.getAction()));
        }

        ListView list = (ListView) row.getParent();
        ((BookListAdapter) list.getAdapter()).add(new DownloadItem("1700000000001", "No Cover", "http://example.org/none.pdf", 2));
        assertNull(((ImageView) list.getAdapter().getView(1, row, list).findViewById(R.id.imageViewBook)).getDrawable());
    }

    @Test
    public void renameChangesTheTitle() {
        choose(1);
        // The spaces around the name are deliberate; the stored title must come out trimmed as
        // "New Title".
        find(dialog().getWindow().getDecorView(), EditText.class).setText("  New Title ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("New Title", new BookGrabber(activity).getBooks().get(0).getTitle());
    }

    @Test
    public void deleteRemovesTheBookAfterConfirming() {
        choose(2);
        // Cancelling the confirmation must leave the file in place; only the second, confirmed
        // delete removes both the file and the database row.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(book.exists());
        choose(2);
        assertTrue(AppDriver.latestDialogTexts().contains("Are you sure you want to delete this book?"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(book.exists());
        assertEquals(0, new BookGrabber(activity).getBooks().size());
    }

    @Test
    public void pdfUtilsCountsPagesAndTakesTheFirstImageAsCover() throws Exception {
        File cover = new File(book.getPath().replace(".pdf", ".jpg"));
        assertEquals(3, PdfUtils.getPageCount(book.getPath()));
        assertTrue(cover.length() > 0);
        // 0xFF is the first byte of the JPEG start marker, so the extracted cover is a JPEG rather
        // than copied PDF bytes.
        assertEquals((byte) 0xFF, java.nio.file.Files.readAllBytes(cover.toPath())[0]);

        File plain = new File(book.getParentFile(), "plain.pdf");
        makePdf(plain, 2, false);
        PdfUtils.extractImages(plain.getPath(), plain.getPath() + ".jpg");
        assertFalse(new File(plain.getPath() + ".jpg").exists());
        try {
            PdfUtils.getPageCount(new File(book.getParentFile(), "missing.pdf").getPath());
            // This is thrown inside the try but is not an IOException, so it escapes the catch and
            // fails the test when no error is raised.
            throw new AssertionError("no error for a missing file");
        } catch (IOException expected) {
        }
    }
}
