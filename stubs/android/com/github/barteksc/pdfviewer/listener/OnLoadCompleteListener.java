// Stand-in for barteksc android-pdf-viewer's OnLoadCompleteListener (its native PDF library cannot load here).
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {

	void loadComplete(int nbPages);
}
