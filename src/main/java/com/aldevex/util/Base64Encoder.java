/*
 * Encodes bytes as Base64 text without line breaks, using the Android codec.
 */
package com.aldevex.util;

import android.util.Base64;

/**
 * Base64 text of bytes, on one line (as HTTP Basic authorization needs it).
 */
public class Base64Encoder {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
