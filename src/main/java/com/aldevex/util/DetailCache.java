/*
 * Caches fetched listing details by serial number, with every access synchronized on the cache.
 * Java serialization of the map is written by hand. After the default fields come the entry count
 * and then, for each entry, the serial, the byte length and the listing's Parcel bytes. readObject
 * reads that same layout back into a new map.
 */
package com.aldevex.util;

import android.os.Parcel;

import com.aldevex.search.HomeAnnotation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Listing details already fetched, by listing serial, kept across runs (the property database
 * saves it with Java serialization; each listing goes in as its Parcel bytes).
 */
public class DetailCache implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The map is transient because HomeAnnotation goes through Parcel rather than Java
	 * serialization; writeObject and readObject handle it.
	 */
	private transient Map<Integer, HomeAnnotation> details = new HashMap<Integer, HomeAnnotation>();

	public synchronized HomeAnnotation get(int serial) {
		return details.get(serial);
	}

	public synchronized void put(int serial, HomeAnnotation annotation) {
		details.put(serial, annotation);
	}

	/**
	 * Returns the listing removed, or null when there was none.
	 */
	public synchronized HomeAnnotation remove(Integer serial) {
		return details.remove(serial);
	}

	public synchronized void removeCache() {
		details.clear();
	}

	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeInt(details.size());
		for (Map.Entry<Integer, HomeAnnotation> entry : details.entrySet()) {
			Parcel parcel = Parcel.obtain();
			try {
				// writeParcelable records the listing's class with its data, which readParcelable
				// needs in order to rebuild it.
				parcel.writeParcelable(entry.getValue(), 0);
				byte[] bytes = parcel.marshall();
				out.writeInt(entry.getKey());
				out.writeInt(bytes.length);
				out.write(bytes);
			} finally {
				parcel.recycle();
			}
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Field initializers do not run on deserialization, so the transient map must be created
		// here.
		details = new HashMap<Integer, HomeAnnotation>();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			int serial = in.readInt();
			// The length prefix lets readFully take exactly one listing's bytes before the next
			// serial.
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			Parcel parcel = Parcel.obtain();
			try {
				parcel.unmarshall(bytes, 0, bytes.length);
				// unmarshall leaves the position at the end of the data, so it is rewound before
				// reading.
				parcel.setDataPosition(0);
				HomeAnnotation annotation = parcel.readParcelable(HomeAnnotation.class.getClassLoader());
				// A listing that reads back as null is dropped rather than stored.
				if (annotation != null) {
					details.put(serial, annotation);
				}
			} finally {
				parcel.recycle();
			}
		}
	}
}
