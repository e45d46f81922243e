package com.aldevex.http;

/**
 * Told how far an upload has got.
 */
public interface ProgressListener {
	/**
	 * @param fraction the part of the data sent so far, from 0 to 1
	 */
	void onProgress(double fraction);
}
