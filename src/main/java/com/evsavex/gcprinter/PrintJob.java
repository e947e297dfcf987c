/*
 * Acts as a plain carrier for one print request. Only owner is fixed, tying the job to the
 * GCAndroidPrint that made it; the other fields stay mutable.
 */
package com.evsavex.gcprinter;

/**
 * One queued job. type 1 is text (data a char[] of length chars), 2 converted bitmap bytes (data a
 * byte[] of width x height), 3 a Bitmap (width holds the color mode, height the align flags).
 * mode is the job mode, which picks the step sequence.
 */
class PrintJob {
	final GCAndroidPrint owner;
	Object data;
	int width;
	int height;
	int length;
	int mode;
	int type;

	PrintJob(GCAndroidPrint owner) {
		this.owner = owner;
	}
}
