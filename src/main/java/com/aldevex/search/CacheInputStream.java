/*
 * Buffers the stream and reads it with DataInputStream, matching what CacheFileWriter writes.
 */
package com.aldevex.search;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a property database from a stream (the saved file or the bundled resource).
 */
public class CacheInputStream implements CacheReader
{
	private final DataInputStream in;

	public CacheInputStream(InputStream in)
	{
		this.in = new DataInputStream(new BufferedInputStream(in));
	}

	@Override
	public void read(byte[] buffer) throws IOException
	{
		// Blocks until the whole array is filled; a stream that ends first throws EOFException.
		in.readFully(buffer);
	}

	@Override
	public int readLength() throws IOException
	{
		// A 4-byte big-endian int, as DataOutputStream.writeInt wrote it.
		return in.readInt();
	}

	public void closeStream() throws IOException
	{
		in.close();
	}
}
