/*
 * Static helpers that pack and unpack big-endian integers at an offset in a byte array, most
 * significant byte first. Each write method mirrors the read method of the same width.
 */
package com.aldevex.search;

/**
 * Big-endian integers of 2, 3 and 4 bytes in the property database's byte arrays. Reads of 2 and
 * 3 bytes are unsigned.
 */
public class BinaryReader
{
	public static int readInt(byte[] data, int offset)
	{
		// Masking each byte with 0xff stops sign extension. The top byte lands in the sign bit, so
		// bytes FF FF FF FE read as -2.
		return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8)
				| (data[offset + 3] & 0xff);
	}

	public static int readInt24(byte[] data, int offset)
	{
		return ((data[offset] & 0xff) << 16) | ((data[offset + 1] & 0xff) << 8) | (data[offset + 2] & 0xff);
	}

	public static int readShort(byte[] data, int offset)
	{
		// Bytes FF FE read as 65534, not -2, since the result is never narrowed to short.
		return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
	}

	/**
	 * Writes into data at offset; a null array gets a new one of 4 bytes. Returns the array.
	 */
	public static byte[] writeInt(int value, byte[] data, int offset)
	{
		// A newly made array is exactly the width of the value, so only offset 0 fits it.
		if (data == null)
		{
			data = new byte[4];
		}
		data[offset] = (byte) (value >>> 24);
		data[offset + 1] = (byte) (value >>> 16);
		data[offset + 2] = (byte) (value >>> 8);
		data[offset + 3] = (byte) value;
		return data;
	}

	public static byte[] writeInt24(int value, byte[] data, int offset)
	{
		if (data == null)
		{
			data = new byte[3];
		}
		data[offset] = (byte) (value >>> 16);
		data[offset + 1] = (byte) (value >>> 8);
		data[offset + 2] = (byte) value;
		return data;
	}

	public static byte[] writeShort(int value, byte[] data, int offset)
	{
		if (data == null)
		{
			data = new byte[2];
		}
		// Only the low 16 bits are kept: 65541 is stored as 00 05 and reads back as 5.
		data[offset] = (byte) (value >>> 8);
		data[offset + 1] = (byte) value;
		return data;
	}
}
