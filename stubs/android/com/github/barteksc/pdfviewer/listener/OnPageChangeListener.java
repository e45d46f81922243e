// Stand-in for barteksc android-pdf-viewer's OnPageChangeListener (its native PDF library cannot load here).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {

	/** page is zero-based. */
	void onPageChanged(int page, int pageCount);
}
