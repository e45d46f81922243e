// Stand-in for barteksc android-pdf-viewer's PDFView (the served fork's native PDF library cannot load here).
// Opens the file with android.graphics.pdf.PdfRenderer and shows one page at a time, paged by a vertical swipe;
// where PdfRenderer cannot open it (as under Robolectric: no native PDF library) it counts the file's page objects
// and reports load and pages to the listeners as the real view does, drawing nothing; a file that is not a PDF
// is logged and shows nothing, like the real view with no error listener.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.File;

public class PDFView extends RelativeLayout {

	private static final String TAG = PDFView.class.getSimpleName();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private PdfRenderer renderer;
	private int pageCount;
	private int currentPage = -1;
	private float positionOffset;
	private Bitmap pageBitmap;
	private int pageBitmapPage = -1;
	private boolean swipeEnabled = true;
	private float lastY;
	private OnPageChangeListener onPageChangeListener;

	public PDFView(Context context, AttributeSet set) {
		super(context, set);
		setWillNotDraw(false);
	}

	public Configurator fromFile(File file) {
		return new Configurator(file);
	}

	/** 0 at the top of the first page, 1 at the end of the last. */
	public float getPositionOffset() {
		return positionOffset;
	}

	public void setPositionOffset(float progress) {
		positionOffset = Math.max(0f, Math.min(1f, progress));
		showPage(pageCount == 0 ? 0 : Math.min(pageCount - 1, (int) (positionOffset * pageCount)));
	}

	public class Configurator {

		private final File file;
		private OnPageChangeListener onPageChangeListener;
		private OnLoadCompleteListener onLoadCompleteListener;
		private boolean enableSwipe = true;

		private Configurator(File file) {
			this.file = file;
		}

		public Configurator enableSwipe(boolean enableSwipe) {
			this.enableSwipe = enableSwipe;
			return this;
		}

		/** The stand-in has no zoom, so double tap does nothing either way. */
		public Configurator enableDoubletap(boolean enableDoubletap) {
			return this;
		}

		public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
			this.onPageChangeListener = onPageChangeListener;
			return this;
		}

		public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
			this.onLoadCompleteListener = onLoadCompleteListener;
			return this;
		}

		public void load() {
			PDFView.this.load(this);
		}
	}

	private void load(final Configurator configurator) {
		recycle();
		swipeEnabled = configurator.enableSwipe;
		onPageChangeListener = configurator.onPageChangeListener;
		try {
			renderer = new PdfRenderer(ParcelFileDescriptor.open(configurator.file, ParcelFileDescriptor.MODE_READ_ONLY));
			pageCount = renderer.getPageCount();
		} catch(Exception | LinkageError e) {
			renderer = null;
			pageCount = countPages(configurator.file);
			if(pageCount == 0) {
				Log.e(TAG, "load pdf error", e);
				return;
			}
		}
		// Like the real view: load complete first, then the page change for the first page, on the main looper.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(configurator.onLoadCompleteListener != null) {
					configurator.onLoadCompleteListener.loadComplete(pageCount);
				}
				if(pageCount > 0 && currentPage == -1) {
					showPage(0);
				}
			}
		});
	}

	private void recycle() {
		if(renderer != null) {
			renderer.close();
			renderer = null;
		}
		pageCount = 0;
		currentPage = -1;
		positionOffset = 0f;
		pageBitmap = null;
		pageBitmapPage = -1;
	}

	/** The page objects ("/Type /Page", not "/Pages") of a PDF file; 0 when it is not a PDF. */
	private static int countPages(File file) {
		try {
			String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
			if(!text.startsWith("%PDF-")) {
				return 0;
			}
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(text);
			int count = 0;
			while(m.find()) {
				count++;
			}
			return count;
		} catch(java.io.IOException e) {
			return 0;
		}
	}

	private void showPage(int page) {
		if(pageCount == 0 || page == currentPage) {
			return;
		}
		currentPage = page;
		invalidate();
		if(onPageChangeListener != null) {
			onPageChangeListener.onPageChanged(page, pageCount);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		recycle();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(renderer == null || currentPage < 0 || getWidth() == 0) {
			return;
		}
		// Only the current page is shown, scaled to the view width from the top, with no zoom. The
		// real PDFView lays the pages out one under another and scrolls through them.
		if(pageBitmapPage != currentPage || pageBitmap == null || pageBitmap.getWidth() != getWidth()) {
			PdfRenderer.Page page = renderer.openPage(currentPage);
			int height = Math.max(1, Math.round(getWidth() * (float) page.getHeight() / page.getWidth()));
			pageBitmap = Bitmap.createBitmap(getWidth(), height, Bitmap.Config.ARGB_8888);
			pageBitmap.eraseColor(Color.WHITE);
			page.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			page.close();
			pageBitmapPage = currentPage;
		}
		canvas.drawBitmap(pageBitmap, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A drag only moves the position offset and there is no fling. The real view keeps
		// scrolling after a fling and zooms on pinch.
		if(!swipeEnabled || pageCount == 0 || getHeight() == 0) {
			return super.onTouchEvent(event);
		}
		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				// One view height of drag moves one page.
				float delta = (lastY - event.getY()) / getHeight() / pageCount;
				lastY = event.getY();
				setPositionOffset(positionOffset + delta);
				return true;
			default:
				return true;
		}
	}
}
