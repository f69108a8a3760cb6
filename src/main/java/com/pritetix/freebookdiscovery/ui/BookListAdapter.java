/*
 * Binds each downloaded book to a list row that shows its numbered title, a cover or file-type
 * icon and a page count, and gives the row an options popup. Row views are inflated once and
 * reused through a holder kept in the view tag. The book file and its cover are found by
 * rebuilding the app's external files path from the item's key and extension. A missing page count
 * is read from that file and handed back to AppState.searchTask. The popup's share, rename and
 * delete choices call static helpers on DownloadedBooksFragment.
 */
package com.pritetix.freebookdiscovery.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.pritetix.freebookdiscovery.R;
import com.pritetix.freebookdiscovery.core.AppState;
import com.pritetix.freebookdiscovery.core.PdfUtils;
import com.pritetix.freebookdiscovery.model.DownloadItem;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Adapter over DownloadItem rows. The activity supplies the package name and hosts the dialogs and
 * share chooser that the menu opens.
 */
public class BookListAdapter extends ArrayAdapter<DownloadItem> {
    private final Activity activity;
    private List<DownloadItem> items;

    public BookListAdapter(Activity activity, List<DownloadItem> items) {
        super(activity, R.layout.list_book_row_item, items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DownloadItem item = getItem(position);

        BookViewHolder viewHolder;
        View row;

        // A null convertView means there is no row to reuse, so one is inflated and its four views
        // are looked up once and stored in its tag, letting later binds skip findViewById.
        if (convertView == null) {
            viewHolder = new BookViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());

            row = inflater.inflate(R.layout.list_book_row_item, parent, false);

            viewHolder.titleText = (TextView) row.findViewById(R.id.textView);
            viewHolder.pagesText = (TextView) row.findViewById(R.id.textView3);
            viewHolder.coverImage = (ImageView) row.findViewById(R.id.imageViewBook);
            viewHolder.optionsButton = (TextView) row.findViewById(R.id.textViewOptions);
            row.setTag(viewHolder);
        } else {
            // A reused row still shows its previous item, so every view field below is set again
            // on each call.
            viewHolder = (BookViewHolder) convertView.getTag();
            row = convertView;
        }

        // Positions are zero-based, so the first row reads "1 -" followed by the title.
        int n = position + 1;
        viewHolder.titleText.setText(n + " -" + item.getTitle());

        // Same directory layout that openBook and shareBook build: external storage, then
        // Android/data/<package>/files.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String dstDir = root + File.separator + "Android" + File.separator + "data" + File.separator + this.activity.getPackageName() + File.separator + "files";
        // Takes the file name's extension, e.g. "report.docx" gives ".docx".
        // Anything other than .pdf, .doc or .docx becomes ".pdf".
        String extension = "." + item.getExtension();

        if (!extension.equalsIgnoreCase(".pdf")
                && !extension.equalsIgnoreCase(".doc")
                && !extension.equalsIgnoreCase(".docx")) {
            extension = ".pdf";
        }

        // Files are named by the item key, not the title, so renaming a book leaves its path
        // unchanged; for example, key abc with a docx item gives .../files/abc.docx.
        File file = new File(dstDir + File.separator + item.getKey() + extension);

        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();

        String socialPDF = file.getAbsolutePath();
        // The cover is looked up beside the book with the extension swapped for .jpg, so
        // .../files/abc.pdf becomes .../files/abc.jpg.
        String coverImage = socialPDF.replace(extension, ".jpg");

        File coverFile = new File(coverImage);

        // A stored cover is decoded only for pdf items. Types without a cover get a type icon
        // instead, and a recycled row drops the cover of its earlier item first.
        viewHolder.coverImage.setImageDrawable(null);
        if (coverFile.exists()) {
            if (item.getExtension().equalsIgnoreCase("pdf")) {
                // A decode failure is swallowed and leaves the cleared image empty.
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The cover is decoded at one eighth of its width and height, so an 800x1200
                    // image becomes a 100x150 bitmap, keeping list rows light on memory.
                    options.inSampleSize = 8;
                    Bitmap bitmap = BitmapFactory.decodeFile(coverFile.getAbsolutePath(), options);
                    viewHolder.coverImage.setImageBitmap(bitmap);
                } catch (Exception e) {
                }
            }
        } else {
            // With no cover file, djvu, doc/docx and ppt/pptx get an icon, while pdf and other
            // types keep the empty image.
            if (item.getExtension().equalsIgnoreCase("djvu")) {
                viewHolder.coverImage.setImageResource(R.drawable.djvu_icon);
            } else if (item.getExtension().equalsIgnoreCase("doc") || item.getExtension().equalsIgnoreCase("docx")) {
                viewHolder.coverImage.setImageResource(R.drawable.word_icon);
            } else if (item.getExtension().equalsIgnoreCase("ppt") || item.getExtension().equalsIgnoreCase("pptx")) {
                viewHolder.coverImage.setImageResource(R.drawable.powerpoint_icon);
            }
        }

        int pages = item.getPages();

        // Zero means the count is not known yet, so it is read from the book file. If that read
        // throws, the value stays 0 and is still stored, so the read is tried again on the next
        // bind of that row.
        if (pages == 0) {
            try {
                pages = PdfUtils.getPageCount(socialPDF);
            } catch (Exception ex) {
            }

            item.setPages(pages);
            AppState.searchTask.updateBook(item);
        }

        // A count of 0 is shown as "--" after the pages label and colon.
        viewHolder.pagesText.setText(getContext().getText(R.string.pages) + ": " + (pages == 0 ? "--" : pages));

        // Final copy for the anonymous listener. The listener is replaced on every bind, so a
        // reused row's button acts on the item it currently shows.
        final BookViewHolder captured = viewHolder;

        viewHolder.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(BookListAdapter.this.getContext(), captured.optionsButton);

                // Force the popup menu to show its icons
                try {
                    // Looks for PopupMenu's field named mPopup and calls setForceShowIcon(true) on
                    // the helper it holds. Any failure is printed, and the popup still opens
                    // without icons.
                    Field[] fields = popup.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                    .getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod(
                                    "setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                popup.inflate(R.menu.listbooks_context_menu);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Each choice hands this row's item to the fragment's static helpers. An
                        // unknown id returns false, so the click is not reported as handled.
                        switch (menuItem.getItemId()) {
                            case R.id.share_file:
                                DownloadedBooksFragment.shareBook(BookListAdapter.this.activity, item);
                                return true;

                            case R.id.edit:
                                DownloadedBooksFragment.renameBook(BookListAdapter.this.activity, item);
                                return true;

                            case R.id.delete:
                                DownloadedBooksFragment.showDeleteDialog(BookListAdapter.this.activity, item);
                                return true;

                            default:
                        }

                        return false;
                    }
                });

                popup.show();
            }
        });
        return row;
    }

    /**
     * Holds a row's views, found once at inflation and kept as the row's tag.
     */
    private static class BookViewHolder {
        TextView titleText;
        TextView pagesText;
        ImageView coverImage;
        TextView optionsButton;
    }
}
