// Stands in for the handheld's native thermal-printer driver (com.evsavex.drv.print, a JNI library on
// the device): the members GCAndroidPrint calls. What comes out of the printer is kept in `printed`
// and logged; a run sets paperOut / tooHot / busy to make the status read c(1) report them.
package com.evsavex.drv;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class print {
	public static boolean isEvsavexDev = true;
	/**
	 * The paper as printed, in order: each text line (trailing blanks cut), "" for a blank line or a
	 * paper feed, and "[bitmap WxH, N dots]" for bitmap rows (rows printed one after another merged).
	 */
	public static final List<String> printed = Collections.synchronizedList(new ArrayList<String>());
	/** Status bits of c(1): paper out 0x10, print head too hot 0x40, busy 0x80. */
	public static volatile boolean paperOut, tooHot, busy;

	private static final String TAG = "print";
	private static final int WIDTH = 384;
	// dots of fonts 0 to 6, as GCAndroidPrint's FONT_WIDTHS
	private static final int[] FONT_WIDTHS = { 12, 12, 16, 24, 12, 12, 24 };
	// the fonts chosen by the chars '\u02ef' to '\u02f4'
	private static final int[] FONT_CHARS = { 0, 1, 2, 3, 5, 6 };

	private boolean power, open, rightToLeft;
	private int language, speed, density;
	private final StringBuilder line = new StringBuilder();
	private boolean lineDrawn;
	private int bitmapRows, bitmapDots;

	public class GcRect {
		public int x, y, width, height, right, bottom, font_w, font_h;
	}

	// power: 0 off (which also closes the device), anything else on
	public void a(int on) {
		power = on != 0;
		open = open && power;
	}

	// opens the device: 0, or -1 when it has no power
	public int a() {
		open = power;
		return open ? 0 : -1;
	}

	public void close() {
		open = false;
	}

	// status: the bits set by a run, 0 when fine; -1 when the device is not open
	public int c(int which) {
		if (!open) {
			return -1;
		}
		return (paperOut ? 0x10 : 0) | (tooHot ? 0x40 : 0) | (busy ? 0x80 : 0);
	}

	// ready check before speed and density are set
	public int d(int which) {
		return open ? 0 : -1;
	}

	// the language set with b(int), low 16 bits; 1 is Arabic, whose text is shaped before printing
	public int d() {
		return language & 0xffff;
	}

	public void b(int languageType) {
		language = languageType;
	}

	public void b(int which, int speed) {
		this.speed = speed;
		Log.i(TAG, "speed " + speed);
	}

	public void a(int which, int density) {
		this.density = density;
		Log.i(TAG, "density " + density);
	}

	// paper sensor: 1 when out, 0 when in
	public int j() {
		return paperOut ? 1 : 0;
	}

	// print head temperature in degrees C
	public int i() {
		return tooHot ? 75 : 35;
	}

	public char[] e() {
		return "GCPRN_JNI stand-in 1.0".toCharArray();
	}

	public char[] f() {
		return "GC thermal printer stand-in 1.0".toCharArray();
	}

	// print done: 1 when the last rows are out, 2 asks for the status check again (paper or heat)
	public int g() {
		return paperOut || tooHot ? 2 : 1;
	}

	// line feed: prints the line drawn so far, or feeds a blank line when nothing was drawn
	public void h() {
		String text = lineDrawn ? line.toString().replaceAll("\\s+$", "") : "";
		line.setLength(0);
		lineDrawn = false;
		bitmapRows = 0;
		printed.add(text);
		Log.i(TAG, "line: " + text);
	}

	// width in dots of a char in a font
	public int a(char ch, int font) {
		return FONT_WIDTHS[font % FONT_WIDTHS.length];
	}

	/**
	 * Draws count[0] chars of text from start into the current line at rect.x, in the font of
	 * mode[0] (font chars in the text switch it). Stops at the end of the 384 dot line, leaving the
	 * chars taken in count[0], and returns the x after them. Flag 16384 draws right to left. The
	 * line is kept in 12 dot columns.
	 */
	public int a(GcRect rect, int flags, char[] text, int start, int[] count, int[] mode, int unused) {
		int x = rect.x;
		int font = mode[0] & 7;
		StringBuilder piece = new StringBuilder();
		int i;
		for (i = 0; i < count[0]; i++) {
			char ch = text[start + i];
			if (ch >= '\u02ef' && ch <= '\u02ff') {
				if (ch <= '\u02f4') {
					font = FONT_CHARS[ch - '\u02ef'];
				}
				continue;
			}
			if (ch < ' ') {
				continue;
			}
			int w = a(ch, font);
			if (x + w > WIDTH) {
				break;
			}
			piece.append(ch);
			x += w;
		}
		count[0] = i;
		if ((flags & 16384) != 0) {
			piece.reverse();
		}
		int col = rect.x / 12;
		while (line.length() < col) {
			line.append(' ');
		}
		line.replace(col, col + piece.length(), piece.toString());
		lineDrawn = true;
		bitmapRows = 0;
		return x;
	}

	// prints rows of dots: width / 8 chars a row, the leftmost dot in bit 7
	public void a(int x, int y, int width, int rows, char[] data) {
		if (bitmapRows == 0) {
			bitmapDots = 0;
			printed.add("");
		}
		for (int k = 0; k < width / 8 * rows; k++) {
			bitmapDots += Integer.bitCount(data[k] & 0xff);
		}
		bitmapRows += rows;
		String entry = "[bitmap " + width + "x" + bitmapRows + ", " + bitmapDots + " dots]";
		printed.set(printed.size() - 1, entry);
		Log.i(TAG, "rows: " + entry);
	}

	// converts ARGB pixels to a byte a dot, 0 black and 0xff white, cutting the gray at threshold
	public void a(int[] src, byte[] dst, int width, int height, int mode, int threshold) {
		for (int k = 0; k < width * height; k++) {
			dst[k] = gray(src[k]) < threshold ? 0 : (byte) 0xff;
		}
	}

	// the other conversion modes cut at mid gray
	public void a(int[] src, byte[] dst, int width, int height, int mode) {
		a(src, dst, width, height, 0, 128);
	}

	// gray of a pixel laid on white paper
	private static int gray(int c) {
		int alpha = c >>> 24;
		int g = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
		return (g * alpha + 255 * (255 - alpha)) / 255;
	}

	// the Arabic chars (script 1) among text[start, start + len)
	public int a(int script, char[] text, int start, int len) {
		int n = 0;
		for (int k = start; k < start + len; k++) {
			if (script == 1 && text[k] >= '\u0600' && text[k] <= '\u06ff') {
				n++;
			}
		}
		return n;
	}

	// shapes text for printing into out; the chars are kept as they are. c() then tells right to left.
	public int a(char[] text, int len, char[] out) {
		System.arraycopy(text, 0, out, 0, len);
		rightToLeft = a(1, text, 0, len) > 0;
		return len;
	}

	public boolean c() {
		return rightToLeft;
	}

	/**
	 * Draws the '\0' ended code into image (height rows of width / 8 chars, the leftmost dot in
	 * bit 7) as a plain pattern, not a real symbology: one bar a char, 1 to 4 dots wide by the
	 * char's value, with 2 dots of space after it.
	 */
	public void a(char[] code, char[] image, int width, int height, int type) {
		int x = 0;
		for (int k = 0; k < code.length && code[k] != '\0' && x < width; k++) {
			for (int end = Math.min(width, x + 1 + code[k] % 4); x < end; x++) {
				for (int row = 0; row < height; row++) {
					image[row * (width / 8) + x / 8] |= 0x80 >> (x & 7);
				}
			}
			x += 2;
		}
	}
}
