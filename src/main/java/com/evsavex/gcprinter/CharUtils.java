/*
 * Gives C-style operations on fixed char buffers: length up to the '\0' terminator, block copies,
 * zero-fill and comparison. They all work in place on arrays the caller owns and allocate nothing.
 */
package com.evsavex.gcprinter;

/**
 * The char array helpers GCAndroidPrint uses on its '\0' ended text buffers.
 */
final class CharUtils {
	private CharUtils() {
	}

	// chars before the first '\0', or the whole length when there is none
	static int strlen(char[] text) {
		for (int i = 0; i < text.length; i++) {
			if (text[i] == '\0') {
				return i;
			}
		}
		return text.length;
	}

	/**
	 * Copies len chars from the start of src to the start of dst. System.arraycopy throws when
	 * either array is shorter than len.
	 */
	static void copy(char[] dst, char[] src, int len) {
		System.arraycopy(src, 0, dst, 0, len);
	}

	static void copy(char[] dst, int dstPos, char[] src, int srcPos, int len) {
		System.arraycopy(src, srcPos, dst, dstPos, len);
	}

	/**
	 * Overwrites chars pos to pos+len-1 with '\0'. A len of 0 writes nothing.
	 */
	static void clear(char[] buf, int pos, int len) {
		for (int i = pos; i < pos + len; i++) {
			buf[i] = '\0';
		}
	}

	/**
	 * Compares up to len chars and returns 0 when they are equal. The comparison stops at the end
	 * of either array.
	 */
	static int compare(char[] a, int aPos, char[] b, int bPos, int len) {
		for (int i = 0; i < len && aPos + i < a.length && bPos + i < b.length; i++) {
			if (a[aPos + i] != b[bPos + i]) {
				// The result is the difference of the first unequal chars, so its sign tells which
				// buffer orders first.
				return a[aPos + i] - b[bPos + i];
			}
		}
		return 0;
	}
}
