/*
 * Displays a PDF, whose address arrives as the PDF_URL extra, by loading Google Docs' embedded
 * viewer in a WebView with JavaScript on, and hides the progress bar once the page finishes.
 */
package com.pritetix.freebookdiscovery;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.pritetix.freebookdiscovery.core.AppState;

public class ViewBookActivity extends AppCompatActivity {

  private WebView webView;

  private ProgressBar progressBar;

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    AppState.adManager.showAd();
    setContentView(R.layout.activity_view_book);
    this.webView = (WebView) findViewById(R.id.webview);
    this.progressBar = (ProgressBar) findViewById(R.id.progressbar);
    this.webView.getSettings().setJavaScriptEnabled(true);
    String pdfUrl = getIntent().getStringExtra("PDF_URL");
    // Uri.encode escapes the PDF address so its own ? and & characters stay inside the url
    // parameter.
    this.webView.loadUrl("http://docs.google.com/gview?embedded=true&url=" + Uri.encode(pdfUrl));
    this.webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView webView, String str) {
        // The progress bar hides once the page finishes loading.
        ViewBookActivity.this.progressBar.setVisibility(View.GONE);
      }
    });
  }
}
