/*
 * Blocks must be read back in the order and form they were written: a plain block by its known
 * size, and a length-prefixed one by calling readLength first.
 */
package com.aldevex.search;

import java.io.IOException;

/**
 * Sink of a saved property database; the counterpart of CacheReader.
 */
public interface CacheWriter
{
	/**
	 * Writes the whole array as it is.
	 */
	void write(byte[] buffer) throws IOException;

	/**
	 * Writes the length, then that part of the array, so that CacheReader.readLength() can size the
	 * block when it is read back.
	 */
	void write(byte[] buffer, int offset, int length) throws IOException;

	void close() throws IOException;
}
