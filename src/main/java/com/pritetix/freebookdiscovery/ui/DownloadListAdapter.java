/*
 * Binds DownloadItem rows to a title, a size and page line, and an action button whose label and
 * enabled state follow the item's status. The button's tag holds the row position, which onClick
 * uses to find the item in the list the adapter wraps. Clicking a downloadable item gives it a
 * time-based key and status 1 and queues it on AppState.searchTask; clicking a finished one
 * (status 3) opens it. The constructor also makes the fragment that search task's listener.
 */
package com.pritetix.freebookdiscovery.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pritetix.freebookdiscovery.R;
import com.pritetix.freebookdiscovery.core.AdManager;
import com.pritetix.freebookdiscovery.core.AppState;
import com.pritetix.freebookdiscovery.model.DownloadItem;

import java.util.List;


public class DownloadListAdapter extends ArrayAdapter<DownloadItem>
        implements View.OnClickListener {
    /**
     * Caches a row's three subviews in the row tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {

        TextView titleView;
        TextView pagesView;
        Button actionButton;
    }

    /**
     * The same list given to super, so getItem and items.get agree on positions.
     */
    private List<DownloadItem> items;
    private final AdManager adManager;

    public DownloadListAdapter(SearchFragment cx, List<DownloadItem> items) {
        super(cx.getActivity(), R.layout.download_book_row_item, items);
        this.items = items;
        adManager = new AdManager(cx.getActivity());
        AppState.searchTask.setListener(cx);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        DownloadItem item = this.getItem(position);
        ViewHolder viewHolder;
        // A null row is inflated and tagged; otherwise the recycled row's holder is reused.
        if (row == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            row = inflater.inflate(R.layout.download_book_row_item, parent, false);
            viewHolder.titleView = (TextView) row.findViewById(R.id.textView);
            viewHolder.pagesView = (TextView) row.findViewById(R.id.textView2);
            viewHolder.actionButton = (Button) row.findViewById(R.id.button2);
            row.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) row.getTag();

        if (item != null) {
            viewHolder.titleView.setText(item.getTitle());

        }
        // negative sizes are status codes: -3 connection error, -2 pending, -1 unknown
        if (item.getFileSize() > 0)
            viewHolder.pagesView.setText(getContext().getString(R.string.file_size) + ": " + (Math.round((double) item.getFileSize() / (double) 1000000 * 10) / 10.0) + " MB");
        else if (item.getFileSize() == -3)
            viewHolder.pagesView.setText(getContext().getString(R.string.file_size) + ": " + getContext().getString(R.string.file_connection_error));

        else if (item.getFileSize() == -2)
            viewHolder.pagesView.setText(getContext().getString(R.string.file_size) + ": " + getContext().getString(R.string.pinding_please_wait));

        else if (item.getFileSize() == -1)
            viewHolder.pagesView.setText(getContext().getString(R.string.file_size) + ": " + getContext().getString(R.string.unknown));

        else if (item.getFileSize() == 0)
            viewHolder.pagesView.setText(getContext().getString(R.string.file_size) + ": " + getContext().getString(R.string.unknown));
        // The size text above is in decimal megabytes to one place: 2,345,678 bytes gives
        // round(23.45678)/10 = 2.3 MB. The page count is appended only when positive.
        if (item.getPages() > 0)
            viewHolder.pagesView.setText(viewHolder.pagesView.getText() + " " + getContext().getString(R.string.pages) + ":" + item.getPages());

        // The position is re-tagged on each bind because recycled buttons move between rows.
        viewHolder.actionButton.setTag(Integer.valueOf(position));
        viewHolder.actionButton.setOnClickListener(this);

        if (item != null) {
            // 1 and 2 disable the button; 3 offers opening; 0, 4 and 5 offer downloading.
            switch (item.getStatus()) {
                case 1:
                    viewHolder.actionButton.setText(R.string.pending);
                    viewHolder.actionButton.setEnabled(false);
                    break;
                case 2:
                    viewHolder.actionButton.setText(R.string.downloading);
                    viewHolder.actionButton.setEnabled(false);
                    break;
                case 3:
                    viewHolder.actionButton.setText(R.string.open);
                    viewHolder.actionButton.setEnabled(true);
                    break;
                case 4:
                case 5:
                    viewHolder.actionButton.setText(R.string.download);
                    viewHolder.actionButton.setEnabled(true);
                    break;
                case 0:
                    viewHolder.actionButton.setText(R.string.download);
                    viewHolder.actionButton.setEnabled(true);
                    break;
            }
        }
        return row;
    }

    @Override
    public void onClick(View view) {

        int position = (Integer) view.getTag();
        DownloadItem item = (DownloadItem) items.get(position);


        // The statuses for which the button offers Download.
        if (item.getStatus() == 0 || item.getStatus() == 4 || item.getStatus() == 5) {


            // The current time in milliseconds, as a string.
            item.setKey("" + System.currentTimeMillis());
            item.setStatus(1);
            AppState.searchTask.addToQueue(item);
            // Disables the clicked button at once; the refresh then redraws it as Pending from
            // status 1.
            view.setEnabled(false);
            this.notifyDataSetInvalidated();
            this.notifyDataSetChanged();

        } else if (item.getStatus() == 3) {
            adManager.onOpenBook();

            DownloadedBooksFragment.openBook(getContext(), item);


        }
    }
}
