/*
 * Shows the downloaded books from AppState.searchTask in a list and lets the user open, share,
 * rename or delete each one. onCreateView finds the list, registers this fragment for taps and
 * long-presses, and fills it with a BookListAdapter; refresh fills it again. A tap opens the book
 * file in an external viewer. A long-press or the context menu sends share, rename and delete to
 * static helpers that BookListAdapter also calls. Rename and a confirmed delete end by recreating
 * the host activity, so the screen is rebuilt from the changed data.
 */
package com.pritetix.freebookdiscovery.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.pritetix.freebookdiscovery.R;
import com.pritetix.freebookdiscovery.core.AppState;
import com.pritetix.freebookdiscovery.core.BillingHelper;
import com.pritetix.freebookdiscovery.core.BookGrabber;
import com.pritetix.freebookdiscovery.model.DownloadItem;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Registered as both click listeners of the list in onCreateView; the positions those callbacks
 * receive index the books field.
 */
public class DownloadedBooksFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ListView listView;
    private BookListAdapter adapter;
    /**
     * The same list object handed to the adapter, so row positions match its indices.
     */
    private List<DownloadItem> books;

    public DownloadedBooksFragment() {
    }

    /**
     * Builds a fresh adapter from the current book list on each call. listView must already be
     * assigned, which onCreateView does before its own call.
     */
    private void populateList() {
        books = AppState.searchTask.getBooks();
        adapter = new BookListAdapter(getActivity(), books);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        adapter.notifyDataSetInvalidated();
        Log.d("done", "done");
    }

    /**
     * Asks for confirmation. Only the positive button removes the book through AppState.searchTask
     * and recreates the activity, while the negative one just closes the dialog.
     */
    public static void showDeleteDialog(final Activity activity, final DownloadItem book) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        AppState.searchTask.removeBook(book);
                        dialog.dismiss();
                        activity.recreate();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.are_you_sure_to_delete);
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.show();
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // Flags of 0 request hiding with no extra conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Does nothing when the expected file is missing; otherwise it hands the file to whichever app
     * handles ACTION_VIEW for its MIME type.
     */
    public static void openBook(final Context context, final DownloadItem book) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String dstDir = root + File.separator + "Android" + File.separator + "data" + File.separator + context.getPackageName() + File.separator + "files";
        // The greedy match keeps the text after the last dot, so "My.Book.DJVU" gives "djvu". A
        // name with no dot does not match, so the whole lowercased name is checked and falls back
        // to pdf unless it is itself a supported extension.
        String extension = book.getFileName().replaceAll("^.*\\.(.*)$", "$1").toLowerCase();

        if(!Arrays.asList(BookGrabber.SUPPORTED_EXTENSIONS).contains(extension)) {
            extension = "pdf";
        }

        // Final copy of the extension for the store-dialog listener below.
        final String ext = extension;
        // Same path layout as BookListAdapter and shareBook, but here the extension comes from the
        // file name rather than getExtension.
        File file = new File(dstDir + File.separator + book.getKey() + "." + extension);

        if (file.exists()) {

            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            // The MIME type is looked up from the extension; for example, pdf gives
            // application/pdf.
            String mimeType = myMime.getMimeTypeFromExtension(extension);

            newIntent.setDataAndType(Uri.fromFile(file), mimeType);
            // context may be any Context, not only an Activity, and starting an activity from a
            // non-activity context needs a new task.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                context.startActivity(newIntent);
            } catch (ActivityNotFoundException e) {
                // No viewer installed: offer to open the store page of a suitable app
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // The title is the no_application text followed by the extension in capitals, for
                // example DOCX.
                builder.setTitle(context.getString(R.string.no_application) + extension.toUpperCase());
                builder.setMessage(R.string.download_pdf_play);
                builder.setPositiveButton(R.string.yes_please, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String pName = null;
                        // Picks one store package per family: pdf, djvu, doc/docx and ppt/pptx.
                        if (ext.equalsIgnoreCase("pdf")) {
                            pName = "com.adobe.reader";
                        } else if (ext.equalsIgnoreCase("djvu")) {
                            pName = "org.sufficientlysecure.viewer";
                        } else if (ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx")) {
                            pName = "com.microsoft.office.word";
                        } else if (ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pptx")) {
                            pName = "com.microsoft.office.powerpoint";
                        }
                        intent.setData(Uri.parse("market://details?id=" + pName));
                        context.startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.no_thanks, null);

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Only purchased users can share. Without a purchase it shows the purchase dialog and returns
     * without sharing.
     */
    public static void shareBook(final Activity activity, DownloadItem book) {
        if(!BillingHelper.purchased) {
            AppState.billingHelper.showPurchaseDialog();
            return;
        }

        // Unlike openBook and the adapter, this path uses the stored extension as is, with no
        // fallback to pdf.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String dstDir = root + File.separator + "Android" + File.separator + "data" + File.separator + activity.getPackageName() + File.separator + "files";
        String socialPDF = dstDir + File.separator + book.getKey() + "." + book.getExtension();
        Intent share = new Intent(Intent.ACTION_SEND);

        // Share the file through the system chooser
        File file = new File(socialPDF);

        // When the file is missing, the call ends without any message.
        if (file.exists()) {
            // The MIME type is looked up from the extension, e.g. "docx" gives the Word type.
            share.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(book.getExtension()));
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + socialPDF));
            share.putExtra(Intent.EXTRA_SUBJECT, book.getTitle());
            share.putExtra(Intent.EXTRA_TEXT, book.getTitle());

            // The chooser, titled with the book title, lets the user pick the receiving app.
            activity.startActivity(Intent.createChooser(share, book.getTitle()));
        }
    }

    public static void renameBook(final Activity activity, final DownloadItem book) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.change_book_title);

        // A one-line editor prefilled with the current title.
        final EditText input = new EditText(activity);
        input.setText(book.getTitle());
        input.setSingleLine(true);
        builder.setView(input);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only a non-blank title is saved, and it is trimmed first, so "  Moby Dick "
                // becomes "Moby Dick". A blank entry leaves the title unchanged, but OK recreates
                // the activity either way.
                if (!input.getText().toString().trim().equals("")) {
                    book.setTitle(input.getText().toString().trim());
                    AppState.searchTask.updateBook(book);
                }
                activity.recreate();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }


    /**
     * Skips hiding the keyboard when getActivity() gives null, but always repopulates the list.
     */
    public void refresh() {
        if(getActivity() != null)
            hideKeyboard(getActivity());
        populateList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info carries the pressed row's position, used as an index into books. Unhandled
        // ids fall through to the superclass.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.share_file:
                shareBook(getActivity(), books.get(info.position));
                return true;

            case R.id.edit:
                renameBook(getActivity(), books.get(info.position));
                return true;

            case R.id.delete:
                showDeleteDialog(getActivity(), books.get(info.position));
                return true;

            default:
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int id = v.getId();
        // Only the book list gets this menu. It is the same menu resource the popups use, so the
        // ids handled above match it.
        if (id == R.id.listView) {
            android.view.MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.listbooks_context_menu, menu);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        DownloadItem book = books.get(position);
        openBook(getContext(), book);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A long-press shows the same popup as a row's options button, anchored to the pressed
        // row, with the book fixed when the popup opens.
        PopupMenu popup = new PopupMenu(getContext(), view);
        final DownloadItem book = books.get(position);

        // Force the popup menu to show its icons
        try {
            // Same reflective icon forcing as in BookListAdapter; a failure is printed and the
            // popup opens without icons.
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
            public boolean onMenuItemClick(MenuItem item) {
                // getActivity() is read when an entry is picked, not when the popup opened. An
                // unknown id returns false.
                switch (item.getItemId()) {
                    case R.id.share_file:
                        shareBook(getActivity(), book);
                        return true;

                    case R.id.edit:
                        renameBook(getActivity(), book);
                        return true;

                    case R.id.delete:
                        showDeleteDialog(getActivity(), book);
                        return true;

                    default:
                }

                return false;
            }
        });

        popup.show();
        return true; // True if the listener has consumed the event, false otherwise.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.downloaded_book_fragment, container, false);

        // listView must be assigned before populateList, which sets the adapter on it.
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);


        populateList();

        return view;
    }
}
