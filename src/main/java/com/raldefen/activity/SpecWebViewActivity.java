/*
 * Shows a spec item's page in a WebView. onCreate picks the title from the name or title extra and
 * the page URL from the graphic, link and url extras. It routes PDFs through an online document
 * viewer and prefixes relative paths with the domain root, and it builds a separate absolute share
 * link. The options menu offers Share for ordinary pages, an Info dialog for html5 eCatalog pages,
 * or a Profile item. Sharing may first offer to download the file named by the "cad" extra.
 * DownloadFile saves it in a RALDEFEN folder on external storage, reports progress through
 * mProgressDialog and then opens it with a viewer for its extension.
 */
package com.raldefen.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raldefen.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class SpecWebViewActivity extends SherlockActivity {

	private static final String HTTP = "http://";
	private static final String HTTPS = "https://";
	private static final String TAG = SpecWebViewActivity.class.getSimpleName();

	private transient String title;
	private transient String url;
	private transient String company;
	/**
	 * Link put into the share text. It prefers link, then url, then graphic, which is a different
	 * order from the page URL, and onCreate always makes it absolute.
	 */
	private transient String shareLink;
	/**
	 * From the "profile" extra; when true, the menu shows only the Profile item.
	 */
	private transient boolean showProfile;
	/**
	 * Created in the View CAD handler before DownloadFile executes. onPreExecute, onProgressUpdate
	 * and onPostExecute all use it, so it must exist before execute is called.
	 */
	private transient ProgressDialog mProgressDialog;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.spec_web);

		String baseUrl = ActivityUtil.getDomainRootUrl(this);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		
		String name = intent.getStringExtra("name");

		// The title falls back from name to title and then to a fixed placeholder.
		if (name == null) {
			String title = intent.getStringExtra("title");
			if (title == null) {
				this.title = "Missing item name";
			} else {
				this.title = title;
			}
		} else {
			this.title = name;
		}

		this.company = intent.getStringExtra("company");

		actionBar.setTitle(title);

		WebView webview = (WebView) findViewById(R.id.webView);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);

		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);

		String iGraphic = intent.getStringExtra("graphic");
		String iLink = intent.getStringExtra("link");
		String iUrl = intent.getStringExtra("url");

		// Take the graphic one if it is not null, unless the link is an html5 eCatalog
		if (iGraphic != null) {
			if (iLink != null && iLink.contains("html5")) {
				url = iLink;
			} else {
				url = iGraphic;
			}
		} else if (iUrl != null) {
			url = iUrl;
		} else {
			url = iLink;
		}

		// PDFs are shown through the Google Docs viewer, relative links get the base url
		if (url.endsWith("pdf")) {
			url = "https://docs.google.com/gview?embedded=true&url=" + ActivityUtil.ensureHttpUrl(this, url);
		} else if (!url.startsWith(HTTP) && !url.startsWith(HTTPS)) {
			url = baseUrl + url;
		}

		if (iLink != null) {
			shareLink = iLink;
		} else if (iUrl != null) {
			shareLink = iUrl;
		} else {
			shareLink = iGraphic;
		}
		// This uses contains rather than startsWith, so a link with a scheme anywhere inside it is
		// left as it is.
		if (!shareLink.contains(HTTP) && !shareLink.contains(HTTPS)) {
			shareLink = baseUrl + shareLink;
		}

		showProfile = intent.getBooleanExtra("profile", false);

		boolean isWrapped = intent.getBooleanExtra("isWrapped", false);
		// Only wrapped pages get SimpleWebViewClient, which keeps clicked links inside this
		// WebView; without a client the WebView hands links to the system.
		if (isWrapped) {
			webview.setWebViewClient(new SimpleWebViewClient());
		}

		Log.e(TAG, "SPEC VIEW URL = " + url);

		webview.loadUrl(url);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Share and Info are offered only outside profile mode; the html5 test runs on the final,
		// rewritten url.
		if (!showProfile) {

			if (!url.contains("html5")) {
				
				MenuItem shareItem = menu.add("Share");
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				shareItem.setIcon(R.drawable.ic_title_share_default);
				shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						doShareDialog();
						return false;
					}
				});

			} else {

				MenuItem infoItem = menu.add("Info");
				infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				infoItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								SpecWebViewActivity.this);
						// The help text comes from the ecatalog_msg string and needs the Ok button
						// to close, since the dialog is not cancelable.
						builder.setTitle("How to use the eCatalog");
						String msg = SpecWebViewActivity.this.getResources()
								.getString(R.string.ecatalog_msg);
						builder.setMessage(msg)
								.setCancelable(false)
								.setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});

						AlertDialog alert = builder.create();

						alert.show();
						return false;
					}
				});

			}
		}

		if (showProfile) {

			MenuItem profileItem = menu.add("Profile");
			profileItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			profileItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// TODO: NOT IMPLEMENTED YET
					if (item != null) {
						throw new IllegalStateException("Not implemented");
					}
					return false;
				}
			});
		}

		return super.onCreateOptionsMenu(menu);
	}

	// ---------------------------------SHARE DIALOG--------------------------------------------
	/**
	 * Build share dialog from Action Bar
	 */
	void doShareDialog() {
		// The Share / View CAD choice appears only when ActivityUtil reports AutoCAD installed and
		// the intent carries a "cad" extra; otherwise sharing starts at once.
		if (ActivityUtil.isAutoCADInstalled(this) && getIntent().hasExtra("cad")) {
			// Share or view cad
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("Share", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					doShare();
				}
			});
			builder.setNegativeButton("View CAD", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mProgressDialog = new ProgressDialog(
							SpecWebViewActivity.this);
					mProgressDialog.setMessage("Downloading DWG file...");
					mProgressDialog.setIndeterminate(false);
					mProgressDialog.setMax(100);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					String cadURL = getIntent().getStringExtra("cad");

					// The saved name is the last path segment, so "host/dir/part.dwg" is saved as
					// part.dwg. split drops trailing empty strings, so "a/b/" gives "b".
					String[] urls = cadURL.split("/");
					new DownloadFile(cadURL, urls[urls.length - 1]).execute();
				}
			});
			builder.create().show();
		} else {
			doShare();
		}
	}

	private void doShare() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		String company;
		// An empty or null company adds nothing; otherwise " by " plus the company follows the
		// title in the share text.
		if (TextUtils.isEmpty(this.company)) {
			company = "";
		} else {
			company = " by " + this.company;
		}

		shareIntent.putExtra(Intent.EXTRA_TEXT, "Have a look at the " + title + company
				+ " that I found on specs.example or using the RALDEFEN mobile app."
				+ "\n\n" + shareLink);

		// The chooser lets the user pick the target app for the plain-text message every time.
		startActivity(Intent.createChooser(shareIntent, "Select..."));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// CLEAR_TOP closes any activities above an existing RaldefenHomeActivity instance. Every
		// item is reported as handled.
		if (item.getItemId() == android.R.id.home) {
			// app icon in action bar clicked; go home
			Intent intent = new Intent(getApplicationContext(), RaldefenHomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		return true;
	}

	/**
	 * Returns null when the URL has no extension or the platform knows no type for it; the view
	 * intent then carries no type.
	 */
	private static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension == null) {
			type = null;
		} else {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}

		return type;
	}

	// ---------------------------------CUSTOM WEB VIEW CLIENT
	// --------------------------------------------

	private class SimpleWebViewClient extends WebViewClient {

		// Returning false keeps navigation inside this WebView
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			return false;
		}
	}

	// ------------------------------------DOWNLOAD FILE ASYNTASK
	// ------------------------------------------------------------
	/**
	 * Background Async Task to download file
	 * */
	private class DownloadFile extends AsyncTask<Void, Integer, Void> {

		private String inUrl;
		/**
		 * Target file; it is set to null on any failure so onPostExecute opens nothing.
		 */
		private File file;
		private final String name;

		public DownloadFile(String url, String name) {
			this.inUrl = url;
			if (!inUrl.startsWith(HTTP) && !inUrl.startsWith(HTTPS)) {
				inUrl = HTTP + inUrl;
			}
			this.name = name;
		}

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.show();
		}

		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread. One catch covers the connection, the folder and the copy,
			// so any error ends in cleanup rather than a crash.
			int count;
			try {

				URL url = new URL(inUrl);
				URLConnection connection = url.openConnection();
				connection.connect();
				// Get Content Length of File...
				int lengthOfFile = connection.getContentLength();

				// RALDEFEN folder on external storage
				File sdCard = new File(
						Environment.getExternalStorageDirectory()
								+ File.separator + "RALDEFEN");
				if (!sdCard.exists()) {

					boolean isOk1 = sdCard.mkdir();
					boolean isOk2 = sdCard.mkdirs();

					Log.v(TAG, "Mkdir results: " + isOk1 + " " + isOk2);

				}

				// Files are keyed by name alone, so an existing file with the same name is opened
				// without being downloaded again.
				file = new File(sdCard.getAbsolutePath() + File.separator + name);
				// Only download file if not already exists
				if (!file.exists()) {
					// The streams are closed when the block ends, also on an error
					try (InputStream input = new BufferedInputStream(url.openStream());
							OutputStream output = new FileOutputStream(file)) {

						byte data[] = new byte[1024];
						long total = 0;

						while ((count = input.read(data)) != -1) {
							total += count;
							// Publishing the progress, when the length is known....
							// After this onProgressUpdate will be called
							if (lengthOfFile > 0) {
								// Percent of bytes read, for example 2048 of 4096 gives
								// 2048*100/4096 = 50. total is a long, so total*100 does not
								// overflow on large files.
								publishProgress((int) ((total * 100) / lengthOfFile));
							}

							// Writing data to file
							output.write(data, 0, count);
						}

						output.flush();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				// A partial file is removed, so it is downloaded again next time and never opened
				if (file != null) {
					file.delete();
				}
				file = null;
			}

			return null;
		}

		/**
		 * Updating progress bar
		 * */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// Set progress percentage
			mProgressDialog.setProgress(progress[0]);
		}

		/**
		 * After completing background task Dismiss the progress Bar Dialog
		 * */
		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			// Dismiss after download has been completed
			mProgressDialog.dismiss();
			// Nothing to open when the download failed
			if (file == null) {
				return;
			}
			Uri targetUri;

			targetUri = Uri.fromFile(file);

			// The view intent passes the file URI and the type guessed from the download URL to
			// another app. startActivity throws if no installed app handles it.
			Intent intent = new Intent(Intent.ACTION_VIEW);

			String mimeType = getMimeType(inUrl);

			intent.setDataAndType(targetUri, mimeType);
			startActivity(intent);

		}

	}

}
