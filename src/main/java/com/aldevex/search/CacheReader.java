package com.aldevex.search;

import java.io.IOException;

/**
 * Source of a saved property database: fixed-size blocks, and blocks preceded by their length.
 */
public interface CacheReader
{
	/**
	 * Fills the whole array.
	 */
	void read(byte[] buffer) throws IOException;

	/**
	 * The length written before a block by CacheWriter.write(byte[], int, int).
	 */
	int readLength() throws IOException;
}
