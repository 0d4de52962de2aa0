package com.solletia.nscreen.mobile.image.component;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.Closeable;
import java.io.IOException;

public class Util {
	private Util() {
	}

	/**
	 * Returns a copy of b turned by degrees about its centre. A null bitmap, 0 degrees or a
	 * copy that runs out of memory gives b back unchanged.
	 */
	public static Bitmap rotate(Bitmap b, int degrees) {
		if (degrees == 0 || b == null) {
			return b;
		}
		Matrix m = new Matrix();
		m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
		try {
			return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		} catch (OutOfMemoryError ex) {
			return b;
		}
	}

	public static void closeSilently(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException ex) {
			// nothing to do
		}
	}

	/** Null-safe: two nulls are equal. */
	public static boolean equals(String a, String b) {
		return a == b || (a != null && a.equals(b));
	}
}
