/*
 * Converts any bitmap to the printer's 384-dot line width. It reads every pixel into an array,
 * picks the output height, and fills a white 384-wide array. It then either samples the source
 * down by nearest neighbour or copies it unchanged at the left offset. The result is a new
 * ARGB_8888 bitmap, and the input is only read.
 */
package com.evsavex.gcprinter;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

final class BitmapUtils {
	private static final int WIDTH = 384;

	private BitmapUtils() {
	}

	/**
	 * Returns a bitmap 384 dots wide. A narrower one is placed at dot left on white; a wider one
	 * is scaled down to 384, keeping its aspect ratio.
	 */
	static Bitmap toPrintWidth(Bitmap bitmap, int left) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] src = new int[w * h];
		bitmap.getPixels(src, 0, w, 0, 0, w, h);
		// The height scales by the same ratio as the width, rounding down: 500x100 gives
		// 100*384/500 = 76 rows. The minimum of 1 keeps a very wide, thin strip from giving zero
		// rows.
		int outH = w > WIDTH ? Math.max(1, h * WIDTH / w) : h;
		int[] dst = new int[WIDTH * outH];
		Arrays.fill(dst, Color.WHITE);
		for (int y = 0; y < outH; y++) {
			for (int x = 0; x < WIDTH; x++) {
				if (w > WIDTH) {
					// Each output dot takes the source pixel at the proportional row and column,
					// rounding down. For a 500-wide source, column x reads column x*500/384.
					dst[y * WIDTH + x] = src[y * h / outH * w + x * w / WIDTH];
				} else if (x >= left && x - left < w) {
					dst[y * WIDTH + x] = src[y * w + x - left];
				}
			}
		}
		return Bitmap.createBitmap(dst, WIDTH, outH, Bitmap.Config.ARGB_8888);
	}
}
