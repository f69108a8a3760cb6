/*
 * Binds each search-history Volume to a row showing its query, the time of the search and its
 * result count. Inflated rows are reused through a view holder stored in the tag.
 */
package com.pritetix.freebookdiscovery.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pritetix.freebookdiscovery.R;
import com.pritetix.freebookdiscovery.model.Volume;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class HistoryAdapter extends ArrayAdapter<Volume> {
    private final Activity activity;
    private List<Volume> items;

    public HistoryAdapter(Activity activity, List<Volume> items) {
        super(activity, R.layout.history_row_item, items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Volume historyItem = getItem(position);

        HistoryViewHolder viewHolder;
        View row;

        // The three text views are looked up only for a new row; a reused row takes them from its
        // tag.
        if (convertView == null) {
            viewHolder = new HistoryViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());

            row = inflater.inflate(R.layout.history_row_item, parent, false);

            viewHolder.queryText = (TextView) row.findViewById(R.id.textView);
            viewHolder.dateText = (TextView) row.findViewById(R.id.textView2);
            viewHolder.countText = (TextView) row.findViewById(R.id.textView3);

            row.setTag(viewHolder);
        } else {
            viewHolder = (HistoryViewHolder) convertView.getTag();
            row = convertView;
        }

        viewHolder.queryText.setText(this.activity.getString(R.string.search_text) + ": " + historyItem.getTitle());

        // The id holds the search time in milliseconds
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(historyItem.getId());
        String tdFormat = activity.getString(R.string.time_date_format);
        // The pattern comes from the time_date_format string resource, so each locale's resources
        // can choose the layout. The Calendar uses the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(tdFormat);
        String date = sdf.format(cal.getTime());

        viewHolder.dateText.setText(this.activity.getString(R.string.data_and_time) + " " + date);

        // The result count shown is the Volume's pages value.
        viewHolder.countText.setText("Number of results: " + historyItem.getPages());

        return row;
    }

    private static class HistoryViewHolder {
        TextView queryText;
        TextView dateText;
        TextView countText;
    }
}
