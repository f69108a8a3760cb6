/*
 * Shows a dialog with a plain legal text and an HTML info text with clickable links, both read
 * from raw resources.
 */
package com.pritetix.freebookdiscovery.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

import com.pritetix.freebookdiscovery.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;


public class AboutDialog extends Dialog {
    /**
     * Static and set by each constructor call, so readRawText works only after an AboutDialog
     * exists and uses the latest one's context.
     */
    private static Context context;
    public AboutDialog(Context context) {
        super(context);
        this.context=context;
    }

    /**
     * Each line is re-ended with '\n'; a read error returns null instead of partial text.
     */
    public static String readRawText(int id) {
        InputStream inputStream = context.getResources().openRawResource(id);
        InputStreamReader in = new InputStreamReader(inputStream);
        BufferedReader buf = new BufferedReader(in);
        String line;
        StringBuilder text = new StringBuilder();
        try {
            while ((line = buf.readLine()) != null)
                text.append(line).append('\n');
            buf.close();
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.about_dialog);
        TextView licTextView = (TextView) this.findViewById(R.id.legal_text);
        // Set as plain text, so any markup in the legal text shows literally.
        licTextView.setText(readRawText(R.raw.legal));
        TextView textView = (TextView) this.findViewById(R.id.info_text);
        textView.setText(Html.fromHtml(readRawText(R.raw.info)));
        textView.setLinkTextColor(Color.BLUE);
        // Scans the text for web, email, phone and map patterns.
        Linkify.addLinks(textView, Linkify.ALL);

    }
}
