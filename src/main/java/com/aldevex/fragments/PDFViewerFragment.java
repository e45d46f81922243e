/*
 * Downloads a PDF from a URL given in the fragment arguments, caches it under the app cache
 * directory, and shows it in a PDFView inside a dialog fragment. createDialogView reads the
 * arguments, binds the views and starts a PdfDownloadTask. The task reuses or fetches the cached
 * file, reports percentage progress, and on success hands the file to loadPdfView, which sets
 * pdfFile. The menu's share, open and save actions all work from pdfFile, so they do nothing until
 * a load has begun. onStop cancels the task and onStart starts a new one, while the scroll offset
 * is kept across recreation through the saved state.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.aldevex.BaseApplication;
import com.aldevex.ColorResources;
import com.aldevex.LayoutRes;
import com.aldevex.MenuResources;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.PermissionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import timber.log.Timber;

public class PDFViewerFragment extends BaseDialogFragment {

	static final String TAG = PDFViewerFragment.class.getSimpleName();

	@Override
	@StringRes public int getTitleResId() {
		return StringResources.details_pdf_viewer_title;
	}

	View loadingContainer;
	TextView loadingProgressText;

	/**
	 * Shared by showPageIndicator and hidePageIndicator, and created in createDialogView through
	 * initHideHandler, so both methods assume the view has been built.
	 */
	Handler handler;
	Runnable hideIndicatorRunnable;

	/**
	 * Tracks whether the indicator is visible, so repeated page changes only restart the hide
	 * timer instead of replaying the fade-in.
	 */
	boolean pageIndicatorShown;

	private void initHideHandler() {
		handler = new Handler();
		hideIndicatorRunnable = new Runnable() {
			@Override
			public void run() {
				hidePageIndicator();
			}
		};
	}

	/**
	 * The three argument keys written here are read back in createDialogView, onStart and
	 * sharePdf; the annotation is only used for analytics when sharing.
	 */
	public static PDFViewerFragment newInstance(String url, String pdfName, HomeAnnotation annotation) {
		PDFViewerFragment fragment = new PDFViewerFragment();
		Bundle args = new Bundle();
		args.putString("pdfUrl", url);
		args.putString("pdfName", pdfName);
		args.putParcelable("annotation", annotation);
		fragment.setArguments(args);
		return fragment;
	}

	String pdfName;
	PDFView pdfView;

	/**
	 * File where PDF content has been downloaded to.
	 */
	File pdfFile;
	PdfDownloadTask downloadTask;

	/**
	 *  Saved current position offset when the Fragment is suspended.
	 */
	float savedOffset = 0F;

	private void openWithExternalApp() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The authority is the package name plus ".provider", which must match a FileProvider
		// declared with that authority and covering pdfFile's directory, or getUriForFile throws.
		Uri fileUri = FileProvider.getUriForFile(
				getContext(),
				getContext().getApplicationContext().getPackageName() + ".provider",
				pdfFile);
		intent.setDataAndType(fileUri, "application/pdf");
		// Read permission lets the chosen app open the content URI; NO_HISTORY keeps the viewer
		// out of the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);

		Intent document = Intent.createChooser(intent, "Open with...");
		try {
			startActivity(document);
		} catch (ActivityNotFoundException e)
		{
			Toast.makeText(getContext(),
					"No apps were found that can handle a PDF file. Please install one to use this feature.",
					Toast.LENGTH_LONG).show();
		}
	}

	private void sharePdf() {
		// The copy goes into the same hs-pdf cache directory the downloads use, under the display
		// name, so the shared file has a readable name and counts toward the 10 MiB limit checked
		// in getCacheFileFor.
		File cacheDir = new File(BaseApplication.getApp().getCacheDir() + "/hs-pdf", pdfName);
		copyFile(pdfFile, cacheDir);
		EmailValidator.shareFile(getContext(), cacheDir);

		HomeAnnotation annotation = null;
		if (getArguments() != null) {
			annotation = getArguments().getParcelable("annotation");
		}
		HsAnalytics.trackWithAnnotation("ldp", "share attachment", null, null, null, annotation);
	}

	protected void setLoadingProgress(int progress) {
		if (loadingProgressText != null) {
			String line = "Loaded " + progress + "%";
			loadingProgressText.setText(line);
		}
		if (progressBar != null) {
			progressBar.setProgress(progress);
		}
	}

	protected void setLoadingVisible(boolean visible) {
		if (loadingContainer != null) {
			loadingContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	TextView pageIndicator;
	ProgressBar progressBar;

	public void showPageIndicator(int page, int pageCount) {
		// page arrives one-based from loadPdfView, so the first page of a 12-page document reads
		// "Page 1 of 12".
		pageIndicator.setText(String.format(Locale.getDefault(), "Page %d of %d", page, pageCount));
		if (!pageIndicatorShown) {
			pageIndicatorShown = true;
			pageIndicator.setVisibility(View.VISIBLE);
			pageIndicator.clearAnimation();

			AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
			alpha.setDuration(300);
			pageIndicator.startAnimation(alpha);
		}

		// Dropping the pending hide before posting a new one restarts the 2250 ms countdown on
		// every page change, so the indicator hides only after scrolling pauses.
		handler.removeCallbacks(hideIndicatorRunnable);
		handler.postDelayed(hideIndicatorRunnable, 2250);
	}

	public void hidePageIndicator() {
		if (pageIndicatorShown) {
			pageIndicatorShown = false;
			pageIndicator.setVisibility(View.GONE);
			pageIndicator.clearAnimation();

			AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
			alpha.setDuration(300);
			pageIndicator.startAnimation(alpha);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Request code 5 is the one savePdfToStorage passes when it asks for storage access; the
		// save reruns once for each granted entry in grantResults.
		for (int result : grantResults) {
			if (result == PackageManager.PERMISSION_GRANTED) {
				switch (requestCode) {
					case 5:
						savePdfToStorage(pdfFile, pdfName);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pdfView is assigned in createDialogView, which is skipped when the URL is missing.
		if (pdfView != null) {
			outState.putFloat("progress", pdfView.getPositionOffset());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Only a task cancelled by onStop is restarted; on the first start, downloadTask is the
		// one createDialogView just launched, which is still running or already finished.
		if (downloadTask != null && downloadTask.isCancelled()) {
			downloadTask = new PdfDownloadTask();
			downloadTask.execute(getArguments().getString("pdfUrl"));
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelling the download on stop lets the read loop exit early; onStart starts it again.
		TaskUtils.cancelIfRunning(downloadTask, true);
	}

	@Override public String getDialogTag() {
		return TAG;
	}

	@Override public int getExtraThemeId() {
		return MenuResources.menu_pdf_viewer;
	}

	@Override protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutRes.fragment_pdf_viewer, container, false);

		// Without a URL no view is returned and no download starts, so the page indicator,
		// progress and PDF view fields all stay null.
		String url = getArguments().getString("pdfUrl");
		if (url == null) {
			String errMessage = "Unknown file found!";
			showErrorMessage(errMessage, true);
			return null;
		}

		if (savedInstanceState != null) {
			// Restores the offset stored under "progress" by onSaveInstanceState; loadPdfView
			// applies it once the document finishes loading.
			savedOffset = savedInstanceState.getFloat("progress");
		}

		pdfName = getArguments().getString("pdfName", "");
		Timber.d("File: " + pdfName + " " + url);

		loadingContainer = view.findViewById(ViewIds.loading_container);
		loadingProgressText = (TextView) view.findViewById(ViewIds.loading_progress);

		pageIndicator = (TextView) view.findViewById(ViewIds.page_indicator);
		initHideHandler();

		progressBar = (ProgressBar) view.findViewById(ViewIds.progress_bar);

		final Drawable progressDrawable = progressBar.getProgressDrawable();
		if (progressDrawable != null) {
			int color = ContextCompat.getColor(getContext(), ColorResources.primary_color);
			// Keeps the primary color's hue but sets alpha to 195 of 255, about 76% opaque, before
			// tinting the bar.
			int newColor = Color.argb(195, Color.red(color), Color.green(color), Color.blue(color));
			progressDrawable.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}

		this.pdfView = (PDFView) view.findViewById(ViewIds.pdf_view);

		downloadTask = new PdfDownloadTask();
		downloadTask.execute(url);
		return view;
	}

	@Override public boolean onMenuItemSelected(MenuItem item) {
		// pdfFile is assigned only in loadPdfView, so before a download succeeds no menu action is
		// handled.
		if (pdfFile == null) return false;

		int itemId = item.getItemId();
		if (itemId == ViewIds.menu_pdf_share) {
			sharePdf();
			return true;
		} else if (itemId == ViewIds.menu_pdf_open) {
			openWithExternalApp();
			return true;
		} else if (itemId == ViewIds.menu_pdf_save) {
			savePdfToStorage(pdfFile, pdfName);
			return true;
		} else {
			return false;
		}
	}

	private void savePdfToStorage(File pdf, String saveName) {
			String brandName = BrandConfig.getInstance().getBrandName();
			try {
				// Throws PermissionDeniedException when access is missing; the catch then asks for
				// it with request code 5, and onRequestPermissionsResult calls this method again
				// once access is granted.
				PermissionHelper.requirePermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});

				File sdCard = Environment.getExternalStorageDirectory();
				File dir = new File (sdCard, brandName);
				if (!dir.exists()) {
					boolean created = dir.mkdirs();
					Timber.d("Created Example Realty directory on SDCard: " + created);
				}
				// Ensures a .pdf extension, so "Listing" is saved as "Listing.pdf", which the
				// toast also shows.
				if (!saveName.endsWith(".pdf")) {
					saveName = saveName + ".pdf";
				}
				File saveFile = new File(dir, saveName);
				boolean copiedSuccessfully = copyFile(pdf, saveFile);

				// A failed copy shows no message.
				if (copiedSuccessfully) {
					String savedToText = "Saved to /SDCard/" + brandName + "/" + saveName;
					Toast.makeText(getContext(), savedToText, Toast.LENGTH_LONG).show();
				}

			} catch (PermissionDeniedException e) {
				String denialMessage = "In order to save the PDF to your device, " + brandName + " needs access to " +
					"save to your devices external storage.";
				PermissionHelper.requestPermissions(this, denialMessage, 5, e.getNeededPermissions());
			}
	}

	protected void loadPdfView(File file) {
		PDFView.Configurator view = this.pdfView.fromFile(file);
		view.enableSwipe(true);
		view.enableDoubletap(true);
		view.onPageChange(new com.github.barteksc.pdfviewer.listener.OnPageChangeListener() {
			@Override
			public void onPageChanged(int page, int pageCount) {
				// Pages are reported zero-based; show them one-based.
				showPageIndicator(page + 1, pageCount);
			}
		});
		view.onLoad(new com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener() {
			@Override
			public void loadComplete(int pagesLoaded) {
				if (pdfView != null) {
					// Zero doubles as "nothing saved", and clearing the offset after use keeps
					// later reloads from jumping back to the old position.
					if (savedOffset != 0F) {
						pdfView.setPositionOffset(savedOffset);
						savedOffset = 0F;
					}
				}
			}
		});
		view.load();
		// Assigned after load() is requested, which is what enables the menu actions.
		pdfFile = file;
	}

	/**
	 * The result is an exception rather than a thrown error: null means the file is ready or the
	 * task was cancelled, and anything else triggers the retry dialog in onPostExecute.
	 * downloadFile and pdfUrl are set during the background run and read later on the main thread.
	 */
	class PdfDownloadTask extends AsyncTask<String, Double, Exception> {

		File downloadFile;

		String pdfUrl;

		@Override protected void onPreExecute() {
			setLoadingVisible(true);
		}

		@Override protected Exception doInBackground(String... params) {
			OutputStream output = null;
			InputStream input = null;
			HttpURLConnection connection = null;

			try {
				pdfUrl = params[0];
				HsAnalytics.trackCategoryActionLabel("web integration", "attachment", pdfUrl);

				downloadFile = getCacheFileFor(pdfUrl);
				// An existing cache file counts as a full download. This holds because the content
				// is written to a separate file that is renamed only once it is complete.
				if (!downloadFile.exists()) {
					Timber.d("Download required; making HTTP request now...");
					URL url = new URL(pdfUrl);
					// The rewritten URL is used only for the request, while pdfUrl keeps the
					// original text for the cache name and for retries.
					if (url.getProtocol().equalsIgnoreCase("http")) {
						url = new URL(pdfUrl.replace("http://", "https://"));
						Timber.w("Non-secure url, replacing http with https: %s", pdfUrl);
					}

					connection = (HttpURLConnection) url.openConnection();
					BrandConfig.getInstance().applyHeaders(connection);
					connection.connect();

					// Handle redirects
					switch (connection.getResponseCode()) {
						// getResponseCode performs the request. Only one redirect hop is followed:
						// the Location target gets a fresh connection carrying the first
						// response's Set-Cookie value as its Cookie header, and its own status is
						// checked below.
						case HttpURLConnection.HTTP_MOVED_PERM:
						case HttpURLConnection.HTTP_MOVED_TEMP:
						case HttpURLConnection.HTTP_SEE_OTHER:
							String newUrl = connection.getHeaderField("Location");
							String cookies = connection.getHeaderField("Set-Cookie");

							connection = (HttpURLConnection)new URL(newUrl).openConnection();
							connection.setRequestProperty("Cookie", cookies);

							Timber.d("Redirect to URL : " + newUrl);
							break;
						default:
							break;
					}

					// Continue with the connection
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						// Returning rather than throwing still reaches onPostExecute, which
						// deletes any cache file and offers a retry.
						return new AldeVexException("Invalid response code: " + connection.getResponseCode());
					}

					Timber.d("File path: " + downloadFile.getPath());
					// might be -1: server did not report the length
					int fileLength = connection.getContentLength();

					// download the file
					input = connection.getInputStream();
					// Writing to a .part file keeps an interrupted download from leaving a file at
					// downloadFile's path.
					File partFile = new File(downloadFile.getPath() + ".part");
					output = new FileOutputStream(partFile);

					byte buf[] = new byte[4096];
					long total = 0;
					int count;
					while ((count = input.read(buf)) != -1) {
						// allow cancelling
						if (isCancelled()) {
							input.close();
							// Returning null ends the task; because it was cancelled, onCancelled
							// runs instead of onPostExecute.
							return null;
						}
						// Progress uses long integer division before the cast, so 2048 of 8192
						// bytes publishes 25.0; with an unknown length of -1, nothing is
						// published.
						total += count;
						// publishing the progress....
						if (fileLength > 0) {
							// only if total length is known
							publishProgress((double) (total * 100 / fileLength));
						}
						output.write(buf, 0, count);
					}
					output.close();
					// The rename is what makes a complete download visible to the exists() check
					// on later runs.
					if (!partFile.renameTo(downloadFile)) {
						return new IOException("Unable to store downloaded file");
					}
				} else {
					Timber.d("Same PDF file was found, no need to make HTTP call!");
				}
			} catch (Exception e) {
				Timber.d(e);
				return e;
			} finally {
				try {
					if (output != null) output.close();
					if (input != null) input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (connection != null) connection.disconnect();
			}
			return null;
		}

		@Override protected void onPostExecute(Exception e) {
			setLoadingVisible(false);
			// A cache hit also ends here with e null and goes straight to display.
			if (e == null && downloadFile != null) {
				loadPdfView(downloadFile);
				return;
			}

			if (e != null) {
				e.printStackTrace();
				// Deleting the cached file makes the next attempt download again instead of
				// trusting it.
				if (downloadFile != null && downloadFile.exists()) {
					boolean success = downloadFile.delete();
					Timber.d("Task failed. Deleting file: " + success);
				}
				if (e.getMessage() != null && e.getMessage().startsWith("Cleartext HTTP")) {
					Timber.d(e);
				}
				if (getActivity() != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Error");
					builder.setMessage("Uh oh, an error occurred while downloading the PDF. Would you like to retry?");
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel closes the whole host activity, not just this dialog
							// fragment.
							getActivity().finish();
						}
					});
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry uses the URL saved by this run and replaces downloadTask, so
							// onStop cancels the new task.
							downloadTask = new PdfDownloadTask();
							downloadTask.execute(pdfUrl);
						}
					});
					builder.show();
				}
			}
		}

		@Override protected void onProgressUpdate(Double... progress) {
			// Values are whole percentages from doInBackground, truncated to int for the bar and
			// the label.
			setLoadingProgress(progress[0].intValue());
		}

		@Override protected void onCancelled(Exception e) {
			if (downloadFile != null && downloadFile.exists()) {
				boolean success = downloadFile.delete();
				Timber.d("Task was cancelled. Deleting file: " + success);
			}
		}

		private File getCacheFileFor(String url) {
			// The name comes from String.hashCode of the full URL, so the same URL always maps to
			// one file. A negative hash gives names like hs-123.pdf, and two URLs with equal
			// hashes would share a file.
			String hashedName = "hs" + String.valueOf(url.hashCode()) + ".pdf";
			File pdfCacheDir = new File(getContext().getCacheDir(), "hs-pdf");

			// 10 MiB, which is 10,485,760 bytes.
			final long MAX_DIR_SIZE = 10*1024*1024;
			long directorySize = directorySize(pdfCacheDir);
			// A directory created just now is empty, so trimming is only considered when it
			// already existed.
			if (!pdfCacheDir.exists() && pdfCacheDir.mkdir()) {
				Timber.d("Successfully created /pdf directory");
			} else if (directorySize > MAX_DIR_SIZE) {
				trimCache(pdfCacheDir, directorySize);
			}

			Timber.d("Hashed file name: " + hashedName);
			return new File(pdfCacheDir, hashedName);
		}

		private long directorySize(File dir) {
			final long MAX_DIR_SIZE = 10*1024*1024;

			long directorySize = 0;
			if (dir.exists()) {
				File[] files = dir.listFiles();
				// Subdirectories are summed recursively.
				for (File file : files) {
					if (file.isFile()) {
						directorySize += file.length();
					} else {
						directorySize += directorySize(file);
					}
				}
			}
			Timber.d("Directory size: " + directorySize + " > " + MAX_DIR_SIZE);
			return directorySize;
		}

		private void trimCache(File dir, long directorySize) {
			final long MAX_DIR_SIZE = 10*1024*1024;

			// Sort File by last modified date from oldest to newest
			File[] files = dir.listFiles();
			// Oldest first, so the least recently written files are removed first.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
				}
			});

			long remaining = directorySize;
			int index = 0;
			// Each file's size is subtracted whether or not its delete succeeds. For example, 12
			// MiB with a 3 MiB oldest file leaves 9 MiB and stops after one deletion.
			while (remaining > MAX_DIR_SIZE) {
				File file = files[index];
				if (file != null) {
					Timber.d("");
					remaining -= file.length();
					if (file.delete()) {
						Timber.d("Successfully deleted file to reduce cache size");
					} else {
						Timber.d("Unable to delete file to reduce cache size");
					}
				}
				index++;
			}
			Timber.d("Before: " + directorySize + " -> " + directorySize(dir));
		}

	}

	protected boolean copyFile(File src, File dst) {
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			// The whole source is transferred in one call from offset 0; an IOException, including
			// a source or target that cannot be opened, yields false.
			inChannel.transferTo(0, inChannel.size(), outChannel);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			// Both channels are closed here on success and on failure; an error while closing is
			// only printed.
			try {
				if (inChannel != null) {
					inChannel.close();
				}
				if (outChannel != null) {
					outChannel.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
}
