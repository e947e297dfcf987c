package com.evsavex.gcprinter;

/**
 * One queued job. type 1 is text (obj a char[] of length chars), 2 converted bitmap bytes (obj a
 * byte[] of width x height), 3 a Bitmap (width holds the color mode, height the align flags).
 * status is the job mode that picks the step sequence.
 */
class PrintJob {
	final GCAndroidPrint owner;
	Object obj;
	int width;
	int height;
	int length;
	int status;
	int type;

	PrintJob(GCAndroidPrint owner) {
		this.owner = owner;
	}
}
