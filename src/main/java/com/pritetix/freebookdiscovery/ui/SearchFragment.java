/*
 * Runs a book search over a fixed series of sources and then a list of template URLs on one
 * background thread, and shows the results and download progress in a list. Each source reports
 * items through onSearchResult, which matches them against the BookGrabber's library, fetches a
 * file size, and posts the item to the UI thread, where it joins the shared AppState.books list
 * that backs the adapter. The thread stored in searchThread acts as the token of the current
 * search: results, cancel checks and the final finishSearch from any other thread are ignored. The
 * BookGrabber created in onCreateView reports download events back to this fragment, which updates
 * the status text and download bar. stopRequested and cancelled are the flags the buttons set to
 * stop a download or a search.
 */
package com.pritetix.freebookdiscovery.ui;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pritetix.freebookdiscovery.R;
import com.pritetix.freebookdiscovery.core.AppState;
import com.pritetix.freebookdiscovery.core.BookGrabber;
import com.pritetix.freebookdiscovery.core.BookGrabberListener;
import com.pritetix.freebookdiscovery.core.FileSizeFetcher;
import com.pritetix.freebookdiscovery.core.ResultCache;
import com.pritetix.freebookdiscovery.core.SearchListener;
import com.pritetix.freebookdiscovery.core.SearchUrls;
import com.pritetix.freebookdiscovery.search.ArchiveSearch;
import com.pritetix.freebookdiscovery.search.EricSearch;
import com.pritetix.freebookdiscovery.search.GenLibSearch;
import com.pritetix.freebookdiscovery.search.GooglePatentsSearch;
import com.pritetix.freebookdiscovery.search.GoogleScholarSearch;
import com.pritetix.freebookdiscovery.search.HathiTrustSearch;
import com.pritetix.freebookdiscovery.search.IssuuSearch;
import com.pritetix.freebookdiscovery.search.TemplateSearch;
import com.pritetix.freebookdiscovery.search.WileySearch;
import com.pritetix.freebookdiscovery.model.DownloadItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as the BookGrabber's listener for download events and as the SearchListener that every
 * search source reports to.
 */
public class SearchFragment extends Fragment implements View.OnClickListener,
		BookGrabberListener, SearchListener {

	/**
	 * Set by the pause button and returned by onDownloadProgress to ask the grabber to stop;
	 * onBookUpdated clears it.
	 */
	private boolean stopRequested;
	private ListView resultList;
	private EditText searchInput;
	private DownloadListAdapter adapter;
	private LinearLayout searchLayout;
	private LinearLayout downloadLayout;
	private TextView progressText;

	/**
	 * Set by the cancel button and cleared when a search starts; onSearchResult returns it so that
	 * a running source can stop.
	 */
	private boolean cancelled;
	/**
	 * Volatile because worker threads compare themselves to it to learn whether their search is
	 * still the current one.
	 */
	private volatile Thread searchThread;
	private ImageButton searchButton;
	private ProgressBar searchProgress;
	private ProgressBar downloadProgress;
	private TextView statusText;
	/**
	 * Index of the source being run, shown plus one in the progress text: 0 to 8 for the fixed
	 * sources, then one more for each template URL.
	 */
	private int currentStep;
	private FileSizeFetcher sizeFetcher;

	private RelativeLayout rootLayout;
	private String sortOrder;

	/**
	 * sortOrder stays "0" (no sorting) until the preference is read in onResume or startSearch.
	 */
	public SearchFragment() {
		currentStep = 1;
		sortOrder = "0";
	}

	/**
	 * Compares file names case-insensitively against the grabber's books and stops at the first
	 * match. AppState.searchTask must already exist; onCreateView creates it.
	 */
	private void matchLibraryEntry(DownloadItem item) {
		if (item == null)
			return;
		List<DownloadItem> libItems = AppState.searchTask.getBooks();
		for (int i = 0; i < libItems.size(); i++)
			if (libItems.get(i) != null
					&& libItems.get(i).getFileName() != null
					&& item.getFileName() != null
					&& item.getFileName().equalsIgnoreCase(
							libItems.get(i).getFileName())) {
				// already present in the library: mark as finished
				item.setStatus(3);
				// Copying the key ties this result to the existing library entry.
				item.setKey(libItems.get(i).getKey());
				break;
			}
	}

	/**
	 * All three are requested together under request code 124, which onRequestPermissionsResult
	 * expects.
	 */
	private static final String[] permissions = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.INTERNET };

	/**
	 * Requests the whole set if any single permission is not yet granted.
	 */
	private void checkPermissions() {
		boolean isRequired = false;
		for (int i = 0; i < permissions.length; i++)
			if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
				isRequired = true;
				break;
			}

		if (isRequired)
			requestPermissions();
		else
			onPermissionsGranted();
	}

	private void onPermissionsGranted() {

	}

	private void requestPermissions() {
		// The fragment's own request, so its onRequestPermissionsResult gets the answer.
		requestPermissions(permissions, 124);
	}

	/**
	 * Only the first grant result decides which toast is shown, so with three permissions asked, a
	 * grant of the write permission alone counts as granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 124: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				Toast.makeText(getContext(),
						"permission was granted", Toast.LENGTH_LONG).show();
				onPermissionsGranted();

			} else {
				Toast.makeText(getContext(),
						"permission denied", Toast.LENGTH_LONG).show();
				// permission denied, can not do anything
			}
			return;
		}
		}
	}

	/**
	 * Sorts AppState.books in place by file size. "0" leaves the order unchanged, "1" sorts
	 * ascending with unknown (negative) sizes last, and any other value sorts descending. For
	 * example, with "1" the sizes 5, -1, 3 become 3, 5, -1.
	 */
	private void sortResults() {
		if (!sortOrder.equals("0")) {
			try {
				List<DownloadItem> fileList = AppState.books;

				Collections.sort(fileList, new Comparator<DownloadItem>() {
					@Override
					public int compare(DownloadItem item, DownloadItem item2) {
						if (sortOrder.equals("1")) {
							// True when exactly one of the two sizes is negative; that item is
							// placed after the other.
							if (item.getFileSize() < 0 != item2.getFileSize() < 0)
								return item.getFileSize() < 0 ? 1 : -1;

							return Long.compare(item.getFileSize(), item2.getFileSize());
						}

						else {
							// Arguments are swapped for descending order, so negative sizes fall
							// to the end without a special case.
							return Long.compare(item2.getFileSize(), item.getFileSize());
						}

					}
				});
			} catch (Exception e) {

			}
		}
	}

	/**
	 * The input is disabled because the search thread rereads the query text at every step. A new
	 * books list and adapter drop earlier results. sizeFetcher must exist before the thread
	 * starts because onSearchResult uses it.
	 */
	private void startSearch() {
		AppState.adManager.clear();
		AppState.fileManager.clear();

		sortOrder = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("sort_list", "0");
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		searchButton.setEnabled(false);
		searchInput.setEnabled(false);
		cancelled = false;
		searchLayout.setVisibility(View.VISIBLE);
		AppState.books = new ArrayList<DownloadItem>();
		adapter = new DownloadListAdapter(this, AppState.books);
		resultList.setAdapter(adapter);
		progressText.setText("Searching...");
		searchProgress.setProgress(0);
		sizeFetcher = new FileSizeFetcher(getContext());
		searchThread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					// GenLib and Archive share one try block, so an exception from GenLib also
					// skips Archive. Each later source has its own block, so a failure does not
					// stop the sources after it.
					currentStep = 0;
					GenLibSearch genLibSearch = new GenLibSearch(getContext(),
							SearchFragment.this);
					// isCancelled is checked only before a source starts. A source that is already
					// running sees the cancel through the return value of onSearchResult.
					if (!isCancelled())
						genLibSearch.search(searchInput.getText().toString()
								.trim());

					currentStep = 1;
					ArchiveSearch archiveSearch = new ArchiveSearch(getContext(),
							SearchFragment.this);
					if (!isCancelled())
						archiveSearch.search(searchInput.getText().toString()
								.trim());

				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					currentStep = 2;
					// The query is passed untrimmed here and to Wiley, ERIC and Google Patents,
					// unlike the other sources.
					GoogleScholarSearch googleScholarSearch = new GoogleScholarSearch(
							getContext(), SearchFragment.this);
					if (!isCancelled())
						googleScholarSearch.search(searchInput.getText()
								.toString());

				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					currentStep = 3;

					WileySearch wileySearch = new WileySearch(getContext(),
							SearchFragment.this);
					if (!isCancelled())
						wileySearch.search(searchInput.getText().toString());

				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					currentStep = 4;

					EricSearch ericSearch = new EricSearch(getContext(),
							SearchFragment.this);
					if (!isCancelled())
						ericSearch.search(searchInput.getText().toString());

				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					currentStep = 5;

					GooglePatentsSearch gpSearch = new GooglePatentsSearch(getContext(),
							SearchFragment.this);
					if (!isCancelled())
						gpSearch.search(searchInput.getText().toString());

				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// Step 6 runs no source but still advances the counter, so the step count in
					// the progress text stays at nine fixed steps.
					currentStep = 6;

				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					currentStep = 7;

					HathiTrustSearch hathi = new HathiTrustSearch(getContext(),
							SearchFragment.this);
					if (!isCancelled())
						hathi.search(searchInput.getText().toString().trim());

				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					currentStep = 8;
					IssuuSearch issuuSearch = new IssuuSearch(getContext(),
							SearchFragment.this);
					if (!isCancelled())
						issuuSearch.search(searchInput.getText().toString()
								.trim());

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Cancellation is checked after each template search rather than before it, and
				// currentStep counts on from 8 with one step per URL.
				for (int i = 0; i < SearchUrls.searchUrls.length; i++) {

					try {
						currentStep++;
						new TemplateSearch(getContext(), SearchFragment.this, rootLayout)
								.search(SearchUrls.searchUrls[i],
										new String[] { searchInput.getText()
												.toString().trim() });
						if (isCancelled())
							break;
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				// This runs on the search thread. A thread that a new search replaced, even while
				// this waits for the UI thread, leaves the UI to that search.
				final Thread finished = Thread.currentThread();
				if (getActivity() != null && isAdded())
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							// Only the thread that is still current resets the UI and saves the
							// results.
							if (finished == searchThread)
								finishSearch();
						}
					});
			}
		});
		searchThread.start();

	}

	/**
	 * True on a search thread once the user has cancelled, or once a new search has replaced it:
	 * the new search resets cancelled.
	 */
	private boolean isCancelled() {
		return cancelled || Thread.currentThread() != searchThread;
	}

	/**
	 * AppState.books is static, so results outlive the view; a new adapter over that list is
	 * attached here, and the sort preference is read again and applied in place.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null && isAdded() && AppState.books != null) {
			adapter = new DownloadListAdapter(SearchFragment.this,
					AppState.books);
			resultList.setAdapter(adapter);
		}

		if (getActivity() != null && isAdded() && adapter != null)
			adapter.notifyDataSetChanged();
		sortOrder = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("sort_list", "0");
		sortResults();

	}

	/**
	 * The return value tells the source whether to stop: true for a thread that a newer search
	 * replaced, otherwise the cancelled flag.
	 */
	@Override
	public boolean onSearchResult(final int progress, final DownloadItem item) {
		// A cancelled search's thread that is still running after a new search started is
		// stopped, and its result dropped.
		final Thread source = Thread.currentThread();
		if (source != searchThread)
			return true;

		matchLibraryEntry(item);
		// The size is fetched on the calling search thread, before anything is posted to the UI
		// thread.
		item.setFileSize(sizeFetcher.fetchContentLength(item.getFileName()));
		if (AppState.books == null)
			AppState.books = new ArrayList<DownloadItem>();
		if (getActivity() != null && isAdded())
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// The list is the adapter's, so it changes only on the UI thread. A result
					// posted just before a new search started is dropped too.
					if (source != searchThread)
						return;
					// Only items with a positive size or page count are shown; an item with no
					// known size and zero pages is dropped.
					if (item.getFileSize() > 0 || item.getPages() > 0)
						AppState.books.add(item);
					if (adapter != null)
						adapter.notifyDataSetChanged();
					
					if (searchProgress != null)
						searchProgress.setProgress(progress);
					if (searchProgress != null)
						searchProgress.invalidate();

					// With 3 template URLs, the last step reads, for example, "45% 12 of 12 (7
					// results)": currentStep 11 plus 1, out of 3 plus 9.
					if (progressText != null)
						progressText
								.setText(getString(R.string.searchingwithpoints)
										+ " "
										+ progress
										+ "% "
										+ (currentStep + 1)
										+ " "
										+ getString(R.string.of)
										+ " "
										+ (SearchUrls.searchUrls.length + 9)
										+ " "
										+ "(" + adapter.getCount() + " "
										+ getString(R.string.results) +  ")");
					if (progressText != null)
						progressText.invalidate();
				}
			});

		return cancelled;
	}

	/**
	 * The grabber reports a failed download: the list is refreshed, the download bar is hidden and
	 * an error is shown.
	 */
	@Override
	public void onBookCancelled(DownloadItem book) {
		if (getActivity() != null && isAdded())
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					adapter.notifyDataSetInvalidated();
					adapter.notifyDataSetChanged();
					statusText.setText(R.string.download_error);
					downloadLayout.setVisibility(View.GONE);
					Toast.makeText(getContext(), R.string.download_error,
							Toast.LENGTH_LONG).show();

				}
			});

	}

	/**
	 * Replaces the adapter with a new one over AppState.books, creating that list if it is null;
	 * if the view has no list yet, the new adapter is kept but not attached.
	 */
	public void refreshAdapter() {
		if (getActivity() != null && isAdded())
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (AppState.books == null)
						AppState.books = new ArrayList<DownloadItem>();

					adapter = new DownloadListAdapter(SearchFragment.this,
							AppState.books);
					if (resultList == null)
						return;
					resultList.setAdapter(adapter);
					adapter.notifyDataSetInvalidated();
					adapter.notifyDataSetChanged();
				}
			});

	}

	/**
	 * Re-enables the search controls and, when there are results, saves them under the trimmed
	 * query text. Called from the search thread's final post and from the cancel button.
	 */
	public void finishSearch() {
		if (getActivity() != null && isAdded())
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					statusText.setText("");
					searchProgress.setProgress(0);
					searchLayout.setVisibility(View.GONE);
					searchButton.setEnabled(true);
					searchInput.setEnabled(true);
					if (AppState.books.size() > 0)
						new ResultCache(getContext()).saveResults(searchInput.getText()
								.toString().trim(), AppState.books);

				}
			});
	}

	@Override
	public void onSearchFinished() {

	}

	/**
	 * The grabber confirms a stop that was asked for through onDownloadProgress.
	 */
	@Override
	public void onBookPaused(DownloadItem book) {
		if (getActivity() != null && isAdded())
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					adapter.notifyDataSetInvalidated();
					adapter.notifyDataSetChanged();
					statusText.setText(R.string.download_canceled);
					downloadLayout.setVisibility(View.GONE);
					Toast.makeText(getContext(), R.string.download_canceled,
							Toast.LENGTH_LONG).show();

				}
			});

	}

	/**
	 * Clearing stopRequested here keeps an earlier pause from stopping the download now being
	 * reported.
	 */
	@Override
	public void onBookUpdated(DownloadItem book) {
		stopRequested = false;
		if (getActivity() != null && isAdded())
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (downloadLayout.getVisibility() == View.GONE)
						downloadLayout.setVisibility(View.VISIBLE);
					adapter.notifyDataSetInvalidated();
					adapter.notifyDataSetChanged();

				}
			});

	}

	/**
	 * The whole download queue is done, so the download bar is hidden.
	 */
	@Override
	public void onQueueFinished() {
		if (getActivity() != null && isAdded())
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					adapter.notifyDataSetInvalidated();
					adapter.notifyDataSetChanged();
					statusText.setText(R.string.download_completed);
					downloadLayout.setVisibility(View.GONE);

				}
			});
	}

	@Override
	public void onBookQueued(DownloadItem book) {
		if (getActivity() != null && isAdded())
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					adapter.notifyDataSetInvalidated();
					adapter.notifyDataSetChanged();
					statusText.setText(R.string.downloadingwihpoint);

				}
			});

	}

	@Override
	public void onBookChanged(DownloadItem book) {
		if (getActivity() != null && isAdded())
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					adapter.notifyDataSetInvalidated();
					adapter.notifyDataSetChanged();
				}
			});

	}

	/**
	 * Runs on the grabber's thread; the UI work is posted, and the stop flag is read at once, not
	 * after the post runs.
	 */
	@Override
	public boolean onDownloadProgress(final long downloaded, final long total) {
		if (getActivity() != null && isAdded())
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// For example, 512 of 2048 bytes gives 25 percent.
					int value = (int) ((100.0 * downloaded) / total);
					if (downloadProgress != null) {
						downloadProgress.setProgress(value);
					}
					if (downloadProgress != null)
						downloadProgress.invalidate();

					// A total of 1 or less is treated as an unknown length, so the bytes received
					// are shown in KB instead, e.g. 2500 bytes reads "2 KB".
					if (total > 1) {
						if (statusText != null && AppState.searchTask != null)
							statusText.setText(getString(R.string.downloadingwihpoint)
									+ " "+
									 value
									+ "% "
									+ AppState.searchTask.getQueueSize()
									+ " "
									+ getString(R.string.files_remaining));
					} else {
						if (statusText != null && AppState.searchTask != null)
							statusText.setText("Downloading.. "
									+ downloaded
									/ 1000
									+ " KB "
									+ AppState.searchTask.getQueueSize()
									+ " "
									+ getString(R.string.files_remaining));

					}
					if (statusText != null)
						statusText.invalidate();

				}
			});
		if (stopRequested)
			return true;

		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imageButton:
			startSearch();
			break;

		case R.id.imageButton21:
			// Takes effect at the next onDownloadProgress call, whose return value asks the
			// grabber to stop.
			stopRequested = true;
			break;
		// The UI is reset at once without waiting for the thread. finishSearch can then run a
		// second time when the thread ends, saving the results again.
		case R.id.imageButton2:
			cancelled = true;
			if (searchThread != null && searchThread.isAlive())
				searchThread.interrupt();
			finishSearch();
			break;
		}

	}

	/**
	 * Finds and wires the views, then creates a new BookGrabber each time the view is built and
	 * stores it in AppState.searchTask with this fragment as its listener.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.search_download_fragment, container, false);
		rootLayout = (RelativeLayout) view.findViewById(R.id.relative_layout);
		searchInput = (EditText) view.findViewById(R.id.editText);
		searchButton = (ImageButton) view.findViewById(R.id.imageButton);
		searchButton.setOnClickListener(this);
		resultList = (ListView) view.findViewById(R.id.listView);
		searchProgress = (ProgressBar) view.findViewById(R.id.progressBar);
		progressText = (TextView) view.findViewById(R.id.tv_progress);
		Button cancelButton = (Button) view.findViewById(R.id.imageButton2);
		cancelButton.setOnClickListener(this);
		downloadProgress = (ProgressBar) view.findViewById(R.id.progressBar1);
		statusText = (TextView) view.findViewById(R.id.tv_progress1);
		Button pauseButton = (Button) view.findViewById(R.id.imageButton21);
		pauseButton.setOnClickListener(this);
		checkPermissions();
		AppState.searchTask = new BookGrabber(getContext());
		AppState.searchTask.setListener(SearchFragment.this);

		searchLayout = (LinearLayout) view.findViewById(R.id.linear_search);
		downloadLayout = (LinearLayout) view.findViewById(R.id.linear_download);
		searchLayout.setVisibility(View.GONE);
		downloadLayout.setVisibility(View.GONE);

		// The keyboard's search action starts a search the same way the search button does.
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(android.widget.TextView textView, int actionId, android.view.KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					startSearch();
					return true;
				}
				return false;
			}
		});

		SharedPreferences preferences = getActivity().getPreferences(Activity.MODE_PRIVATE);
		final String dontAgainCode = "dont_show_again";
		// Returning here skips the adapter restore below; onResume, which follows onCreateView,
		// attaches an adapter over AppState.books anyway.
		if (preferences.getBoolean(dontAgainCode, false)) {
			return view;
		}

		com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity());
		builder.iconRes((R.mipmap.ic_launcher));
		builder.limitIconToDefaultSize();
		builder.title(R.string.disclaimer);
		builder.content(R.string.copy_right_text);
		builder.positiveText(R.string.ok);
		builder.onAny(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
				SharedPreferences preferences = SearchFragment.this.getActivity().getPreferences(Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				// Any button stores the checkbox state, so the disclaimer is skipped next time
				// only if the box was ticked.
				editor.putBoolean(dontAgainCode, dialog.isPromptCheckBoxChecked());
				editor.commit();

			}
		});
		// The "don't ask again" box starts unchecked.
		builder.checkBoxPromptRes(R.string.dont_ask_again, false, null);
		builder.show();

		if (AppState.books != null) {
			adapter = new DownloadListAdapter(SearchFragment.this,
					AppState.books);
			resultList.setAdapter(adapter);
		}
		return view;
	}
}
