/*
 * Wraps the file stream in a buffer and a DataOutputStream. A block written with a length gets a
 * 4-byte big-endian prefix, which CacheInputStream.readLength reads back.
 */
package com.aldevex.search;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the property database to its file.
 */
public class CacheFileWriter implements CacheWriter
{
	private final DataOutputStream out;

	public CacheFileWriter(FileOutputStream out)
	{
		this.out = new DataOutputStream(new BufferedOutputStream(out));
	}

	@Override
	public void write(byte[] buffer) throws IOException
	{
		out.write(buffer);
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException
	{
		out.writeInt(length);
		out.write(buffer, offset, length);
	}

	@Override
	public void close() throws IOException
	{
		// Closing flushes the buffer; until close runs, buffered bytes may not have reached the
		// file.
		out.close();
	}
}
