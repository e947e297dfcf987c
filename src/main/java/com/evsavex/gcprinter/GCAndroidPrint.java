/*
 * Drives a 384-dot print head through the print driver object. Text calls collect characters in a
 * growing buffer, with private control characters for fonts, alignment, styles and barcodes.
 * GcPrintText, GcPrintBitmap, GcPrintPicture and GcWalkPaper turn that buffer, a bitmap or a feed
 * count into jobs in a ring queue of reusable slots. The first job resets state, powers the device
 * and starts PrintThread, or wakes it with notify; calls made while a job runs only enqueue.
 * runState advances one step per call through a step sequence chosen by the job mode, runStep
 * walks the stage numbers in stepState and leaves its wait in stepDelay, and drawLine with its
 * align helpers lays out one text line per step. When the queue drains, the device is closed and
 * powered off and a finish message goes to the handler.
 */
package com.evsavex.gcprinter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evsavex.drv.print;

public class GCAndroidPrint {
	/**
	 * Alignment codes read by GcDrawBarcode and the bitmap paths: 2 centers, 3 puts the item at
	 * the right edge, and any other value, 1 included, leaves it at the left.
	 */
	public static final int GC_ALIGN_Center = 2;
	public static final int GC_ALIGN_Left = 1;
	public static final int GC_ALIGN_Right = 3;
	/**
	 * Stored by GcSetArabMode, which turns 3 or more into 0. When a text job is loaded, 1 forces
	 * right-to-left drawing, 2 forces left-to-right, and 0 keeps whatever the driver check
	 * reported.
	 */
	public static final int GC_ARAB_MODE_AUTO = 0;
	public static final int GC_ARAB_MODE_MAX = 3;
	public static final int GC_ARAB_MODE_OFF = 2;
	public static final int GC_ARAB_MODE_ON = 1;
	/**
	 * Passed unchanged as the last argument of the barcode image call in drawLine;
	 * GcSetBarcodeType replaces the default CODE93 without checking the value.
	 */
	public static final int GC_BARCODE_CODE128 = 4;
	public static final int GC_BARCODE_CODE39 = 5;
	public static final int GC_BARCODE_CODE93 = 8;
	public static final int GC_BARCODE_CODEBAR = 6;
	public static final int GC_BARCODE_EAN13 = 3;
	public static final int GC_BARCODE_EAN8 = 2;
	public static final int GC_BARCODE_ITF = 7;
	public static final int GC_BARCODE_UPCA = 0;
	public static final int GC_BARCODE_UPCE = 1;
	/**
	 * Color mode argument of the bitmap calls: 1 runs the driver pixel conversion with 2, 3 runs
	 * it with 1, and every other value, 0 and 2 included, uses the threshold call with
	 * MONO_THRESHOLD.
	 */
	public static final int GC_BMP_COLOR_BITMAP = 1;
	public static final int GC_BMP_COLOR_BITMAP_II = 3;
	public static final int GC_BMP_COLOR_TEXT = 0;
	public static final int GC_BMP_MONO_DEFAULT = 2;
	/**
	 * Font values taken by GcDrawText and GcPrintString and turned into control characters by
	 * fontChar. They are not indices of FONT_WIDTHS and the other font tables: 6 maps to
	 * Unicode_FontS0, and 0 or 1 map to Unicode_FontS1.
	 */
	public static final int GC_FONT_Big = 3;
	public static final int GC_FONT_Default = 0;
	public static final int GC_FONT_DoubleHeight = 4;
	public static final int GC_FONT_DoubleWidth = 5;
	public static final int GC_FONT_Medium = 2;
	public static final int GC_FONT_Small = 1;
	public static final int GC_FONT_SmallBold = 6;
	public static final int GC_LANG_ARAB = 1;
	public static final int GC_LANG_DEFAULT = 0;
	public static final int GC_LANG_FLAG_CLOSE_NEWFONT = 64;
	public static final int GC_LANG_FLAG_CLOSE_NEWTYPE = 16;
	public static final int GC_LANG_FLAG_CLOSE_RIGHTALIGN = 32;
	public static final int GC_LANG_FLAG_PERSIAN = 128;
	public static final int GC_LANG_THAI = 2;
	/**
	 * Codes put in Message.what by sendMessage: FINISH after the last queued job, PAPER and HOT
	 * while a status read shows those errors, and NORMAL once the error has cleared.
	 */
	public static final int GC_MSG_FINISH = 0;
	public static final int GC_MSG_HOT = 2;
	public static final int GC_MSG_NORMAL = 3;
	public static final int GC_MSG_PAPER = 1;
	/**
	 * Values returned by GcGetPrnStatus, which maps printState and errorState onto them.
	 */
	public static final int GC_PRN_BUSY = 1;
	public static final int GC_PRN_HOT = 3;
	public static final int GC_PRN_IDLE = 0;
	public static final int GC_PRN_PAPER = 2;
	public static final int ORDER_SMALLFONT_LEN_MAX = 32;
	private static final String TAG = "GCPRN_LIB";
	private static final int TRUE = 1;
	public static final char Unicode_BarCode = '\u02fe';
	public static final int Unicode_FontS0 = 751;
	public static final int Unicode_FontS1 = 752;
	public static final int Unicode_FontS2 = 753;
	public static final int Unicode_FontS3 = 754;
	public static final int Unicode_FontS4 = 755;
	public static final int Unicode_FontS5 = 756;
	private static final int BMP_MODE_MONO = 2;
	private static final int BMP_MODE_BITMAP_II = 3;
	/**
	 * Threshold handed to the conversion call used for color modes 0 and 2 and any unknown mode.
	 */
	private static final int MONO_THRESHOLD = 188;
	/**
	 * Width of one printed row. Bitmaps are padded or scaled to it, and 384 / 8 gives the 48 bytes
	 * per row used for barcode images.
	 */
	private static final int PRINT_WIDTH = 384;
	private static final int IMG_LEFT = 0;
	private static final int IMG_CENTER = 1;
	private static final int IMG_RIGHT = 2;
	private static final int FONT_INDEX_DEFAULT = 0;
	private static final int FONT_INDEX_SMALL = 1;
	private static final int FONT_INDEX_MEDIUM = 2;
	private static final int FONT_INDEX_BIG = 3;
	private static final int FONT_INDEX_DOUBLE_HEIGHT = 4;
	private static final int FONT_INDEX_DOUBLE_WIDTH = 5;
	private static final int FONT_INDEX_SMALL_BOLD = 6;
	private static final int FONT_WIDTH_DEFAULT = 12;
	private static final int FONT_WIDTH_SMALL = 12;
	private static final int FONT_WIDTH_MEDIUM = 16;
	private static final int FONT_WIDTH_BIG = 24;
	private static final int FONT_MASK = 7;
	private static final int LANG_BIT_NEWTYPE = 16;
	private static final int LANG_BIT_RIGHTALIGN = 32;
	private static final int LANG_BIT_NEWFONT = 64;
	private static final int LANG_BIT_PERSIAN = 128;
	/**
	 * The ring queue keeps one slot free to tell full from empty, so 21 slots hold at most 20
	 * jobs. An enqueue fails when tail + 1, wrapped to 0, equals head.
	 */
	private static final int DEFAULT_QUEUE_SIZE = 21;
	/**
	 * convertBitmapChunk converts all remaining rows when there are at most 2688 of them;
	 * otherwise it takes 1536. A 4000-row picture becomes bands of 1536 and 2464 rows, since 4000
	 * <= 1536 + 2688.
	 */
	private static final int BITMAP_SPLIT_LIMIT = 2688;
	private static final int BITMAP_CHUNK_ROWS = 1536;
	/**
	 * textBuffer starts at this size and grows by whole multiples of it.
	 */
	private static final int TEXT_BUFFER_STEP = 8192;
	private static final int BMP_MODE_TEXT = 0;
	private static final int BMP_MODE_BITMAP = 1;
	private static final int CTRL_BARCODE = 766;
	private static final int CTRL_LINE_END = 767;
	private static final int CTRL_LAST = 767;
	private static final int DISABLED = 0;
	private static final int ENABLED = 1;
	private static final int LINE_WIDTH = 384;
	private static final int BARCODE_HEIGHT = 80;
	private static final int STEP_BITMAP = 0;
	private static final int STEP_PAPER_CHECK = 1;
	private static final int STEP_HEAT_CHECK = 2;
	private static final int STEP_TEXT = 3;
	private static final int STEP_WALK = 4;
	private static final int DRAW_NONE = 0;
	private static final int DRAW_CENTER = 4;
	private static final int DRAW_RIGHT = 16;
	private static final int DRAW_TEXT = 256;
	private static final int DRAW_RTL = 16384;
	private static final int STATE_OFF = 0;
	private static final int STATE_INIT = 0;
	private static final int STATE_IDLE = 2;
	private static final int STATE_PRINTING = 3;
	private static final int STATE_FINISHING = 4;
	private static final int STATE_COUNT = 5;
	private static final int STAGE_POWER = 0;
	private static final int STAGE_SETUP = 1;
	private static final int STAGE_WORK = 2;
	private static final int STAGE_STATUS = 3;
	private static final int STAGE_FEED = 4;
	private static final int JOB_TEXT = 1;
	private static final int JOB_BITMAP_DATA = 2;
	private static final int JOB_BITMAP = 3;
	private static final int CTRL_FIRST = 751;
	private static final int CTRL_NOP = 759;
	private static final int CTRL_ALIGN_CENTER = 761;
	private static final int CTRL_ALIGN_RIGHT = 762;
	private static final int CTRL_STYLE_T = 763;
	private static final int CTRL_STYLE_H = 764;
	private static final int CTRL_STYLE_B = 765;
	/**
	 * Indexed by mode & 7, the font index kept in the low bits of fontMode: width, driver font id
	 * and height. drawLine packs them as height << 16 plus id and as width << 16, so index 2 gives
	 * font_h 32 * 65536 + 2 = 2097154 and font_w 1048576.
	 */
	private static final int[] FONT_WIDTHS = { 12, 12, 16, 24, 12, 12, 24 };
	private static final int[] FONT_IDS = { 0, 1, 2, 3, 4, 5, 6 };
	private static final int[] FONT_HEIGHTS = { 24, 24, 32, 48, 40, 48, 24 };
	// step sequences run by runStep(): 0 bitmap, 1 paper check, 2 heat check, 3 text, 4 paper feed
	private static final int[] WALK_STEPS = { 4 };
	private static final int[] BITMAP_STEPS_NO_HEAT = { 0, 1 };
	/**
	 * runState indexes the chosen sequence with m_index, which runStep only advances once a step
	 * reports it is done. The bitmap step therefore repeats until all rows are sent; the run of
	 * heat checks follows, and the last entry is a paper check.
	 */
	private static final int[] BITMAP_STEPS = { 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1 };
	private static final int[] TEXT_STEPS = { 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1 };
	/**
	 * The sequences without heat checks serve text jobs queued with oneByteMode false (mode 3) and
	 * bitmaps queued with fullCheck false (mode 1).
	 */
	private static final int[] TEXT_STEPS_NO_HEAT = { 3, 1 };
	/**
	 * Set per bitmap job by loadBitmapJob: the color mode, the recycle request taken from bit
	 * 0x10000 of the align flags, and the align value from the low 16 bits. bitmapOffset is the
	 * first source row not yet converted.
	 */
	private int bitmapColorMode;
	private boolean recycleBitmap;
	private int bitmapAlign;
	private int bitmapOffset;
	/**
	 * Text of the current job. Step 3 of runStep reads it from textPos[0] up to textLength, and
	 * drawLine may overwrite LF and low control characters in it.
	 */
	char[] currentText;
	int loopCount;
	/**
	 * Set to 1 when a job starts and to 0 when printing returns to idle.
	 */
	int jobActive;
	/**
	 * Ring of reusable PrintJob slots, filled at queueTail and drained at queueHead. It is
	 * allocated by GcPRNInit and regrown by the GcSetMax calls.
	 */
	PrintJob[] queue;
	private Bitmap currentBitmap;
	int index;
	int maxIndex;
	private String libVersion = "GCPRN_LIB v2.0.18";
	/**
	 * startDelay is set when a job begins or the device must be reopened; stepDelay is set after
	 * each stage. GcPrintWait sets startDelay to 1 when both are 0.
	 */
	int startDelay = 0;
	int stepDelay = 0;
	/**
	 * Speed and density are clamped to 0..9 by their setters and sent at open and in stages 0 and
	 * 1 of runStep. defaultFont holds the code derived by GcSetDefaultFonts.
	 */
	private int speed = 9;
	private int density = 5;
	private int defaultFont = 0;
	/**
	 * 2 means idle, 3 means a job is being stepped, and 4 runs the closing feed. GcGetPrnStatus
	 * treats any value of 2 or less as idle.
	 */
	private int printState = 2;
	/**
	 * Stage number inside runStep: 0 and 1 set speed and density, 2 runs the current step, 3 reads
	 * status, 4 polls the driver, 9 and 10 advance the step, and 11 loads the next job or shuts
	 * down.
	 */
	private int stepState = 0;
	/**
	 * Number of further clean status reads that stage 3 waits for after a paper error before it
	 * reports NORMAL.
	 */
	private int paperRetry = 0;
	/**
	 * Set to 1 when the current step has finished, so stage 10 moves m_index on; 0 makes the same
	 * step run again.
	 */
	private int stepDone = 0;
	private int m_index = 0;
	/**
	 * Counts polls made 110 apart while status bit 0x80 stays set after the last job; at 60,
	 * runStep and runState stop waiting.
	 */
	private int busyWaitCount = 0;
	/**
	 * drawnCount[0] receives the number of chars drawLine drew; stage 10 zeroes it before the next
	 * step.
	 */
	private int[] drawnCount = new int[2];
	/**
	 * Starting value of nextDelay in each runStep call. The print calls set it to 90, so stages
	 * that pick no wait of their own end with a stepDelay of 1.
	 */
	private int delay = 0;
	private int textLength = 0;
	/**
	 * Number of driver calls made in the closing stage of runState; at 0, three are made.
	 */
	private int feedLines = 0;
	private int jobMode = 0;
	/**
	 * The last alignment character met, CTRL_ALIGN_CENTER or CTRL_ALIGN_RIGHT, or 0. It carries
	 * over to later segments until drawLine finishes a line.
	 */
	private int alignMode = 0;
	private boolean rightToLeft = false;
	private int arabMode = 0;
	/**
	 * Set by the center helpers after a segment had to be cut, so the next centered segment
	 * reports no more room.
	 */
	private int lineWrapped = 0;
	private int barcodeType = GC_BARCODE_CODE93;
	/**
	 * The x at which the next drawLine starts. drawCenterMid leaves the current x here when it
	 * wraps a segment that did not begin at the left edge, and drawLine turns a non-zero value
	 * into continuedLine.
	 */
	private int nextLineX = 0;
	private int continuedLine = 0;
	private int alignRightMode = 0;
	private int alignMidMode = 0;
	private int stepCount = 0;
	/**
	 * 0 means no error, 1 paper, 2 heat; GcGetPrnStatus reports it while printing.
	 */
	private int errorState = 0;
	/**
	 * Counts failed reads in openPrinter; a value above 100 makes the next openPrinter call power
	 * the device on again.
	 */
	private int openRetry = 0;
	private int languageType = 0;
	/**
	 * textBufferLength[0] is the number of chars appended so far; a NUL is kept right after them.
	 */
	private int[] textBufferLength = new int[2];
	private char[] textBuffer = new char[TEXT_BUFFER_STEP];
	private int textBufferSize = TEXT_BUFFER_STEP;
	private int queueHead = 0;
	private int queueTail = 0;
	private int queueSize = DEFAULT_QUEUE_SIZE;
	/**
	 * Bytes of the current band or picture, with its size; bitmapRow is the next row to pack.
	 * printingBitmap tells stage 4 whether the running step is the bitmap step.
	 */
	byte[] bitmapData = null;
	private int bitmapHeight = 0;
	private int bitmapWidth = 0;
	private int bitmapRow = 0;
	private boolean printingBitmap = false;
	/**
	 * True while a caller is blocked in GcPrintWait; the enqueue paths call notify only then.
	 */
	private boolean waiting = false;
	private boolean isEvsavexDev = false;
	/**
	 * textPos[0] is the read position in currentText, moved forward by drawLine. fontMode[0] holds
	 * the font index in its low 16 bits and the last style character in its upper 16 bits.
	 */
	private int[] textPos = new int[2];
	private int[] fontMode = new int[2];
	/**
	 * Receives the GC_MSG codes; while it is null, messages are dropped.
	 */
	private Handler mHandler;
	/**
	 * running is checked before starting printThread: false starts the thread, true notifies it.
	 * stopRequested, set by GcPRNFree, also ends pause early.
	 */
	boolean running;
	boolean suspended;
	boolean stopRequested;
	print printer;
	/**
	 * One rectangle reused for every line; drawLine resets its fields at the start of each call.
	 */
	print.GcRect gcrect;
	PrintThread printThread;

	/**
	 * fontMode starts at 1, the small font. Neither the queue nor the print thread is made here, so
	 * calls that need GcPRNInit refuse work until it runs.
	 */
	public GCAndroidPrint() {
		fontMode[0] = 1;
		drawnCount[0] = 0;
		mHandler = null;
		running = false;
		suspended = false;
		stopRequested = false;
		printer = new print();
		// Copied once. When it is false, the print and draw calls that check it log an error and
		// return without doing any work.
		isEvsavexDev = print.isEvsavexDev;
		// GcRect is an inner class of print, so it can only be created through the printer
		// instance.
		gcrect = printer.new GcRect();
	}

	private void ClosePrnDev() {
		printer.close();
	}

	private int OpenPrnDev() {
		return printer.a();
	}

	// packs up to 8 pixel rows into bytes, one bit per pixel, starting at startRow
	private int packBitmapRows(byte[] data, int width, int height, char[] out, int outOffset, int startRow) {
		if (startRow >= height) {
			return 0;
		}
		int rows = height - startRow;
		if (rows > 8) {
			rows = 8;
		}
		// The output holds width chars. Each source row fills width / 8 chars laid end to end, so
		// eight rows of a 384-wide bitmap take 8 * 48 = 384 chars. They are zeroed first because
		// bits are only ever ORed in.
		for (int i = 0; i < width; i++) {
			out[i + outOffset] = '\0';
		}
		int row = startRow;
		int srcPos = startRow * width;
		int outPos = 0;
		rowLoop: while (row < startRow + rows) {
			int x = 0;
			while (true) {
				int bit = 0;
				do {
					if (x >= width) {
						srcPos += width;
						row++;
						continue rowLoop;
					}
					// A pixel whose masked byte is zero sets its bit, most significant bit first:
					// the first pixel of each group of eight sets 1 << 7 and the eighth sets 1 <<
					// 0.
					int pixel = data[srcPos + x] & 0xff & 0x111111;
					bit++;
					if (pixel == 0) {
						int pos = outPos + outOffset;
						out[pos] = (char) (1 << 8 - bit | out[pos]);
					}
					x++;
				} while ((x & 7) != 0);
				outPos++;
			}
		}
		// Number of rows packed, at most 8; runStep adds it to bitmapRow.
		return rows;
	}

	/**
	 * Appends the first CharUtils.strlen(text) chars to textBuffer, collapsing CR LF to CR. It
	 * returns the number of source chars scanned, which can exceed the number stored: for
	 * "A\r\nB", three chars are stored and 4 is returned.
	 */
	private int appendText(char[] text) {
		if (text != null && text.length >= 1) {
			int len = CharUtils.strlen(text);
			int needed = textBufferLength[0] + len;
			int size = this.textBufferSize;
			// Grows in whole 8192 steps until the buffer can hold the old content plus the new
			// text, copying the used part across.
			if (needed > size) {
				while (needed > size) {
					size += TEXT_BUFFER_STEP;
				}
				this.textBufferSize = size;
				char[] grown = new char[size];
				CharUtils.copy(grown, this.textBuffer, textBufferLength[0]);
				this.textBuffer = grown;
			}
			int pos = this.textBufferLength[0];
			char[] buffer = this.textBuffer;
			if (buffer.length > 0 && text.length > 0) {
				if (len > buffer.length) {
					len = buffer.length;
				}
				if (len > text.length) {
					len = text.length;
				}
				// a '\n' directly after '\r' is dropped
				int afterCr = 0;
				for (int i = 0; i < len; i++) {
					char ch = text[i];
					if (ch == '\n') {
						if (afterCr == 0) {
							this.textBuffer[pos] = ch;
							pos++;
						}
					} else if (ch == '\r') {
						this.textBuffer[pos] = ch;
						pos++;
						afterCr = 1;
					} else {
						this.textBuffer[pos] = ch;
						pos++;
						afterCr = 0;
					}
				}
			}
			this.textBufferLength[0] = pos;
			int capacity = this.textBufferSize;
			// After the copy, at least 378 slots must stay free, which also keeps room for the NUL
			// written next. With size 8192, a length of 7900 passes 7814 and the buffer grows to
			// 16384.
			if (textBufferLength[0] > capacity - 378) {
				capacity += TEXT_BUFFER_STEP;
				this.textBufferSize = capacity;
				char[] grown = new char[capacity];
				CharUtils.copy(grown, this.textBuffer, textBufferLength[0]);
				this.textBuffer = grown;
			}
			this.textBuffer[this.textBufferLength[0]] = '\0';
			return len;
		}
		// Null or empty text appends nothing but still runs the headroom check and rewrites the
		// NUL. The return of 0 adds nothing to GcDrawText's length.
		int capacity = this.textBufferSize;
		if (textBufferLength[0] > capacity - 378) {
			capacity += TEXT_BUFFER_STEP;
			this.textBufferSize = capacity;
			char[] grown = new char[capacity];
			CharUtils.copy(grown, this.textBuffer, textBufferLength[0]);
			this.textBuffer = grown;
		}
		this.textBuffer[this.textBufferLength[0]] = '\0';
		return 0;
	}

	private int getLineFontIndex(char[] text, int start, int count) {
		int font = 0;
		for (int i = 0; i < count; i++) {
			char ch = text[i + start];
			if (ch == '\u02f1') {
				font = 2;
			} else if (ch == '\u02f2' || ch == '\u02f3') {
				return 3;
			}
		}
		return font;
	}

	// cuts a too wide line back to its last space
	private int trimToWord(char[] text, int start, int count, int width) {
		int back = 0;
		char ch;
		int overflow;
		// A cut only happens when the width has reached 384 and the char just past the count is
		// neither NUL nor a space, that is, when the count ends inside a word.
		if (width >= 384 && (ch = text[start + count]) != '\0' && ch != ' ') {
			overflow = 1;
		} else {
			overflow = 0;
		}
		if (overflow > 0 && count > 0) {
			int pos = count - 1;
			// Counts non-space chars back from the end, so the count keeps everything up to and
			// including the last space: for "ab cd" followed by "ef", count 5 becomes 3, "ab ".
			// With no space, the count comes back unchanged, and callers then drop single chars
			// instead.
			for (; back < count && text[start + pos] != ' '; back++, pos--) {}
			if (back != count) {
				count -= back;
			}
			return count;
		}
		return count;
	}

	private int findAlignMark(char[] text, int start, int count, int[] markPos) {
		markPos[0] = 0;
		int i = 0;
		int found = -1;
		for (; i < count; i++) {
			int pos = start + i;
			if (text[pos] == '\u02f9' || text[pos] == '\u02fa') {
				if (i > 0) {
					markPos[0] = i;
					return i;
				}
				found = i;
			}
		}
		if (found >= 0) {
			markPos[0] = i;
		}
		return -1;
	}

	/**
	 * Sums the driver's per-char widths over count[0] chars. It starts in the font from the low
	 * bits of mode[0] and switches at each font character as drawSegment does, so the sum follows
	 * font changes inside a segment. Chars below space add nothing. With a positive limit, it
	 * returns the partial sum as soon as it passes the limit.
	 */
	private int measureText(char[] text, int start, int[] count, int[] mode, int limit) {
		int len = count[0];
		int font = mode[0] & 0xffff & 7;
		int width = 0;
		for (int i = 0; i < len; i++) {
			char ch = text[start + i];
			if (ch >= '\u02ef' && ch <= '\u02ff' && ch != '\u02f7') {
				switch (ch) {
					case '\u02ef':
						font = 0;
						break;
					case '\u02f0':
						font = 1;
						break;
					case '\u02f1':
						font = 2;
						break;
					case '\u02f2':
						font = 3;
						break;
					case '\u02f3':
						font = 5;
						break;
					case '\u02f4':
						font = 6;
						break;
					default:
						break;
				}
			} else {
				if (ch >= ' ') {
					width += printer.a(ch, font);
				}
				if (limit > 0 && width > limit) {
					return width;
				}
			}
		}
		return width;
	}

	/**
	 * Lays out the line that starts at pos[0]. It returns 0 once nothing is left, the code length
	 * for a barcode line, and 1 otherwise. pos[0] moves past the line's CR, or to the first
	 * undrawn char when a helper ran out of width, so the next call continues there.
	 */
	private int drawLine(char[] text, int[] pos, int length, int[] mode, int[] drawn) {
		int[] count = new int[2];
		print.GcRect[] rects = new print.GcRect[2];
		rects[0] = gcrect;
		count[0] = 0;
		rects[0].right = 0;
		rects[0].bottom = 0;
		rects[0].height = 0;
		rects[0].width = 0;
		rects[0].font_h = 0;
		rects[0].font_w = 0;
		// A line continues at the x that the previous centered segment left in nextLineX;
		// continuedLine records this for drawCenterMid.
		rects[0].x = nextLineX;
		rects[0].y = 0;
		continuedLine = 0;
		if (nextLineX > 0) {
			continuedLine = 1;
		}
		nextLineX = 0;
		rects[0].width = 384;
		rects[0].font_h = (FONT_HEIGHTS[mode[0] & 7] << 16) + FONT_IDS[mode[0] & 7];
		rects[0].font_w = FONT_WIDTHS[mode[0] & 7] << 16;
		rects[0].height = FONT_HEIGHTS[mode[0] & 7];
		int start = pos[0];
		if (text == null) {
			return 0;
		}
		// A line that begins with CR or LF takes the blank-line branch at the end, which draws a
		// single space in the small font.
		if (text[pos[0]] != '\r' && text[pos[0]] != '\n') {
			if (start >= length) {
				return 0;
			}
			int end = start;
			char prev = '\0';
			int checkFont = 1;
			int thai = 0;
			int barcode;
			int lineLen;
			// Scans to the end of the line. LF is rewritten to CR in the caller's array, a barcode
			// character ends the line at once, and reaching length ends it without a terminator.
			while (true) {
				if (end >= length) {
					prev = '\0';
					lineLen = 0;
				} else {
					char ch = text[end];
					if (ch == '\n') {
						text[end] = '\r';
						ch = '\r';
					}
					if (ch != '\r') {
						int next;
						if (ch == '\u02ff' && (next = end + 1) < length && text[next] == '\r') {
							if (mode[0] != 4) {
								mode[0] = 3;
								checkFont = 0;
							}
						} else {
							// Everything from the line start up to the barcode character is the
							// code. When the char just before it is an alignment mark, as
							// GcDrawBarcode appends, the mark is left out of the code and kept in
							// prev for the margin step.
							if (ch == '\u02fe') {
								lineLen = end - start;
								pos[0] = end + 1;
								if (prev != '\u02f9' && prev != '\u02fa') {
									prev = '\0';
									barcode = 1;
									break;
								}
								barcode = 1;
								lineLen = lineLen > 0 ? lineLen - 1 : lineLen;
								break;
							}
							// Chars in the Thai range mark the line for the taller sizes applied
							// below. Other control chars except NUL become spaces in place, so
							// they print blank.
							if (ch >= '\u0e01' && ch <= '\u0e5b') {
								thai = 1;
							} else if (ch < ' ' && ch != '\0' && ch != '\n') {
								text[end] = ' ';
							}
						}
						end++;
						prev = ch;
						continue;
					}
					lineLen = end - start;
					pos[0] = end + 1;
					if (end > 1 && text[end - 1] == '\u02ff' && lineLen > 1) {
						lineLen--;
					}
					prev = '\0';
				}
				barcode = 0;
				break;
			}
			if (barcode != 0) {
				if (lineLen > 0) {
					char[] code = new char[64];
					// At most 63 chars are taken, each masked to 7 bits, then ended with a NUL.
					// The image is 80 rows of 48 bytes, 3840 chars, one bit per dot across 384
					// dots.
					int codeLen = lineLen >= 64 ? 63 : lineLen;
					int i;
					for (i = 0; i < codeLen; i++) {
						code[i] = (char) (text[start + i] & 0x7f);
					}
					code[i] = '\0';
					char[] image = new char[3840];
					printer.a(code, image, 384, BARCODE_HEIGHT, barcodeType);
					// free space right of the barcode, in bytes
					int margin = 0;
					// Finds the first row holding any set byte and counts the blank bytes at its
					// right end. If the last inked byte is column 35, margin is 47 - 35 = 12.
					for (int row = 0; row < BARCODE_HEIGHT; row++) {
						int rowStart = row * 48;
						int col;
						for (col = 0; col < 48 && image[rowStart + col] <= '\0'; col++) {}
						if (col < 48) {
							for (margin = 47; margin > 0 && image[rowStart + margin] <= '\0'; margin--) {}
							if (margin > 0) {
								margin = 47 - margin;
								break;
							}
						}
					}
					// A center mark shifts the code by half the free bytes, a right mark by all of
					// them, and no mark keeps it at the left. A margin of 12 thus moves a centered
					// code 6 bytes, 48 dots, to the right.
					if (prev == '\u02f9') {
						margin >>= 1;
					} else if (prev != '\u02fa') {
						margin = 0;
					}
					if (margin > 0) {
						char[] rowBuf = new char[48];
						int copyLen = 48 - margin;
						// Shifts each row right by margin bytes through a cleared 48-byte row, so
						// the vacated left bytes end up blank.
						for (int row = 0; row < BARCODE_HEIGHT; row++) {
							int rowStart = row * 48;
							CharUtils.clear(rowBuf, 0, 48);
							CharUtils.copy(rowBuf, margin, image, rowStart, copyLen);
							CharUtils.copy(image, rowStart, rowBuf, 0, 48);
						}
					}
					printer.a(0, 0, 384, BARCODE_HEIGHT, image);
					return lineLen;
				}
				return lineLen;
			}
			// Text without a final CR ends at length; pos[0] stays at length, so the next call
			// returns 0.
			if (end >= length) {
				lineLen = end - start;
				pos[0] = end;
			}
			rects[0].font_h = (FONT_HEIGHTS[mode[0] & 7] << 16) + FONT_IDS[mode[0] & 7];
			rects[0].font_w = FONT_WIDTHS[mode[0] & 7] << 16;
			rects[0].height = FONT_HEIGHTS[mode[0] & 7];
			int lineEnd = start + lineLen;
			// The font scan can only raise the height above that of the mode's own font.
			if (checkFont > 0) {
				checkFont = getLineFontIndex(text, start, lineLen);
				if (checkFont > 0) {
					rects[0].height = FONT_HEIGHTS[checkFont];
				}
			}
			// Thai text uses the sizes of index 4. With the big font, from the mode or from the
			// scan, both sizes and the height double by shifting one place further, so a height of
			// 40 becomes 80.
			if (thai > 0) {
				rects[0].font_h = (FONT_HEIGHTS[4] << 16) + FONT_IDS[mode[0] & 7];
				rects[0].font_w = FONT_WIDTHS[4] << 16;
				rects[0].height = FONT_HEIGHTS[4];
				if ((mode[0] & 7) == 3 || checkFont == 3) {
					rects[0].font_h = (FONT_HEIGHTS[4] << 17) + FONT_IDS[mode[0] & 7];
					rects[0].font_w = FONT_WIDTHS[4] << 17;
					rects[0].height = FONT_HEIGHTS[4] << 1;
				}
			}
			count[0] = 0;
			// If the line has no mark inside it and no right or center alignment is pending, the
			// whole line goes to drawSegment at once. If fewer chars were drawn, pos[0] points at
			// the rest for the next call; otherwise font, alignment and nextLineX return to their
			// defaults.
			if (findAlignMark(text, start, lineLen, count) < 0) {
				int align = this.alignMode;
				if (align != CTRL_ALIGN_RIGHT && align != CTRL_ALIGN_CENTER) {
					count[0] = lineLen;
					drawSegment(rects, text, start, count, mode);
					drawn[0] = count[0];
					if (count[0] < lineLen) {
						pos[0] = start + count[0];
					} else {
						mode[0] = 1;
						this.alignMode = 0;
						nextLineX = 0;
					}
					return 1;
				}
			}
			// Otherwise the line is drawn in segments split at alignment marks, for as long as
			// drawSegment reports room on the same row. A segment for which findAlignMark leaves 0
			// takes all remaining chars.
			boolean more = count[0] > 0 ? drawSegment(rects, text, start, count, mode) : true;
			int done = count[0];
			int remaining = lineLen - count[0];
			while (more && remaining > 0) {
				int segStart = start + done;
				findAlignMark(text, segStart, remaining, count);
				if (count[0] == 0) {
					count[0] = remaining;
				}
				more = count[0] > 0 ? drawSegment(rects, text, segStart, count, mode) : false;
				remaining -= count[0];
				done += count[0];
			}
			// Undrawn chars make the next call restart at the first of them.
			if (remaining > 0) {
				pos[0] = start + done;
			}
			drawn[0] = done;
			if (done >= lineEnd - start) {
				mode[0] = 1;
				this.alignMode = 0;
				nextLineX = 0;
			}
			return 1;
		}
		// empty line: print a single blank
		char[] blank = new char[3];
		pos[0]++;
		blank[0] = ' ';
		blank[1] = '\0';
		rects[0].width = 384;
		rects[0].font_h = (FONT_HEIGHTS[1] << 16) + FONT_IDS[1];
		rects[0].font_w = FONT_WIDTHS[1] << 16;
		rects[0].height = FONT_HEIGHTS[1];
		// drawn reports the small font width, 12, for the blank line.
		drawn[0] = FONT_WIDTHS[1];
		count[0] = 1;
		drawSegment(rects, blank, 0, count, mode);
		this.alignMode = 0;
		nextLineX = 0;
		mode[0] = 1;
		return 1;
	}

	private void appendChar(char ch) {
		appendText(new char[] { ch });
	}

	private void clearJob(PrintJob job) {
		if (job == null) {
			return;
		}
		job.data = null;
		job.height = 0;
		job.width = 0;
		job.length = 0;
		job.mode = 0;
		job.type = 0;
	}

	/**
	 * Fields are reused per job type. Text jobs keep the char array and its length; bitmap data
	 * jobs keep bytes, width and height; Bitmap jobs keep the Bitmap, with width holding the color
	 * mode and height the align flags.
	 */
	private void setJob(PrintJob job, Object data, int width, int height, int length, int mode, int type) {
		if (job == null) {
			return;
		}
		job.data = data;
		job.length = length;
		job.width = width;
		job.height = height;
		job.mode = mode;
		job.type = type;
	}

	private static void log(Object object) {
		Log.d(TAG, "[" + Thread.currentThread().getStackTrace()[3].getMethodName() + "] " + object);
	}

	/**
	 * Brings the bitmap to the print width and converts its pixels with the call chosen by
	 * colorMode. It then publishes the bytes, width and height for runStep, with bitmapRow back at
	 * 0 so packing starts at the top.
	 */
	private boolean convertBitmap(Bitmap bitmap, int align, int colorMode) {
		if (bitmap == null) {
			return false;
		}
		int len = bitmap.getWidth();
		Bitmap myBitmap;
		// Narrower bitmaps are placed by BitmapUtils.toPrintWidth at an x offset taken from align:
		// a 200-wide bitmap gets (384 - 200) / 2 = 92 when centered and 184 when right-aligned.
		// Wider ones get offset 0.
		if (len < PRINT_WIDTH) {
			myBitmap = BitmapUtils.toPrintWidth(bitmap, align == GC_ALIGN_Right ? PRINT_WIDTH - len
					: align == GC_ALIGN_Center ? (PRINT_WIDTH - len) / 2 : 0);
		} else if (len > PRINT_WIDTH) {
			myBitmap = BitmapUtils.toPrintWidth(bitmap, 0);
		} else {
			myBitmap = Bitmap.createBitmap(bitmap);
		}
		if (myBitmap == null) {
			return false;
		}
		int newBmpWidth = myBitmap.getWidth();
		int newBmpHeight = myBitmap.getHeight();
		int pixelCount = myBitmap.getWidth() * myBitmap.getHeight();
		int[] pixels = new int[pixelCount];
		myBitmap.getPixels(pixels, 0, newBmpWidth, 0, 0, newBmpWidth, newBmpHeight);
		// The reference check recycles only a copy, so the caller's bitmap stays usable when no
		// copy was made.
		if (myBitmap != bitmap) {
			myBitmap.recycle();
		}
		byte[] converted = new byte[pixelCount];
		if (colorMode == BMP_MODE_BITMAP) {
			printer.a(pixels, converted, newBmpWidth, newBmpHeight, 2);
		} else if (colorMode == BMP_MODE_BITMAP_II) {
			printer.a(pixels, converted, newBmpWidth, newBmpHeight, 1);
		} else {
			printer.a(pixels, converted, newBmpWidth, newBmpHeight, 0, MONO_THRESHOLD);
		}
		bitmapData = converted;
		bitmapWidth = newBmpWidth;
		bitmapHeight = newBmpHeight;
		bitmapRow = 0;
		return true;
	}

	/**
	 * Enqueues the Bitmap itself, unconverted, for GcPrintPicture; runStep converts it later in
	 * bands through convertBitmapChunk. Returns false when the queue is full or the slot is null.
	 */
	private boolean queueBitmap(Bitmap bitmap, int colorMode, int mode, int alignFlags) {
		int tail = this.queueTail;
		int next = tail + 1;
		// Wraps the index: with 21 slots, tail 20 gives next 0.
		if (next >= queueSize) {
			next = 0;
		}
		if (next != queueHead) {
			PrintJob job = queue[tail];
			if (job == null) {
				return false;
			}
			setJob(job, bitmap, colorMode, alignFlags, 0, mode, JOB_BITMAP);
			this.queueTail = next;
			return true;
		}
		return false;
	}

	/**
	 * Calls notify, so it must run while holding this object's lock; its callers, GcPrintPicture
	 * and GcPrintBitmap, are synchronized. While a job runs, it only enqueues and wakes a
	 * GcPrintWait caller. When idle, it resets the queue and stage state, powers the device, loads
	 * the job at once, and starts or wakes printThread.
	 */
	private boolean printPicture(Bitmap bitmap, int align, int colorMode, boolean fullCheck, boolean recycle) {
		int alignFlags = align & 0xffff;
		// Bit 16 carries the recycle request through the job's height field to loadBitmapJob.
		if (recycle) {
			alignFlags |= 0x10000;
		}
		if (GcGetPrnStatus() != 0) {
			int next = queueTail + 1;
			int nextTail = next >= queueSize ? 0 : next;
			// Full queue: nothing is queued, but a blocked GcPrintWait caller is still woken.
			if (queueHead == nextTail) {
				log("[PRN]busy 11:" + waiting);
				if (waiting) {
					notify();
				}
				return false;
			}
			// fullCheck false selects mode 1, the bitmap sequence without heat checks.
			if (!queueBitmap(bitmap, colorMode, !fullCheck ? 1 : 0, alignFlags)) {
				log("[PRN]busy 12:" + waiting);
				if (waiting) {
					notify();
				}
				return false;
			}
			if (waiting) {
				log("[PRN]print bmp2");
				notify();
			}
			return true;
		}
		clearQueue();
		stepState = 0;
		m_index = 0;
		stepDone = 0;
		printState = 3;
		setPower(1);
		delay = 90;
		if (!queueBitmap(bitmap, colorMode, !fullCheck ? 1 : 0, alignFlags)) {
			return false;
		}
		// The job is taken from the queue here, so the first runStep call already has
		// currentBitmap set.
		if (!loadNextJob()) {
			return false;
		}
		// stepCount bounds m_index in stage 10 of runStep.
		stepCount = jobMode == 0 ? BITMAP_STEPS.length : BITMAP_STEPS_NO_HEAT.length;
		startDelay = 200;
		bitmapRow = 0;
		setJobActive(1);
		if (!running) {
			log("[PRN]print bmp st");
			printThread.start();
		} else {
			log("print bmp");
			notify();
		}
		return true;
	}

	/**
	 * Enqueues bytes already converted by GcPrintBitmap, with their width and height, so runStep
	 * only has to pack rows.
	 */
	private boolean queueBitmapData(byte[] data, int width, int height, int mode) {
		int tail = this.queueTail;
		int next = tail + 1;
		if (next >= queueSize) {
			next = 0;
		}
		if (next != queueHead) {
			PrintJob job = queue[tail];
			if (job == null) {
				return false;
			}
			setJob(job, data, width, height, 0, mode, JOB_BITMAP_DATA);
			this.queueTail = next;
			return true;
		}
		return false;
	}

	/**
	 * Draws text centered on the row; flags are DRAW_TEXT | DRAW_CENTER, 260, plus DRAW_RTL for
	 * 16644. Returns true when later segments may share the row. count[0] becomes the chars
	 * consumed, skip included, or 0 when nothing was drawn, so drawLine retries the segment on the
	 * next line.
	 */
	private boolean drawCenter(print.GcRect[] rects, char[] text, int start, int skip, int[] count, int[] mode,
			int textWidth, int textCount) {
		int[] drawCount = new int[2];
		int flags;
		if (rightToLeft) {
			flags = 16644;
		} else {
			flags = 260;
		}
		int right;
		int bounded;
		// A positive rect right, left there by a right-to-left segment, bounds this segment to the
		// space on its left and restarts x at 0.
		if (rects[0].right > 0) {
			right = rects[0].right;
			rects[0].width = right;
			rects[0].x = 0;
			bounded = 1;
		} else {
			bounded = 0;
			right = 384;
		}
		drawCount[0] = textCount;
		if (rects[0].x + textWidth > right) {
			if (bounded == 1) {
				drawCount[0] = 0;
				count[0] = 0;
				rects[0].right = 0;
			} else {
				// Only a segment at the row start is cut. It is trimmed back to a word boundary
				// and re-measured after each word cut, or shortened one char at a time while no
				// space is found. If that count reaches 0, the last word-cut count, at first the
				// full count, is drawn.
				if (rects[0].x == 0) {
					int lastFit = drawCount[0];
					while (textWidth > right) {
						int segStart = start + skip;
						int fit = trimToWord(text, segStart, drawCount[0], textWidth);
						if (fit != drawCount[0]) {
							drawCount[0] = fit;
							textWidth = measureText(text, segStart, drawCount, mode, 0);
							lastFit = fit;
							continue;
						}
						if (fit <= 0) {
							drawCount[0] = lastFit;
							break;
						}
						fit--;
						drawCount[0] = fit;
					}
					// A cut segment narrower than 384 is still centered. The value the driver call
					// returns becomes the new x, and the rest of the row becomes the width.
					if (textWidth < 384) {
						int left = (384 - textWidth) / 2;
						rects[0].x = left;
						rects[0].width -= left;
					}
					rects[0].x = printer.a(rects[0], flags, text, start + skip, drawCount, mode, 0);
					if (rects[0].x < 384) {
						rects[0].width = 384 - rects[0].x;
					} else {
						rects[0].width = 0;
					}
					count[0] = drawCount[0] + skip;
					lineWrapped = 1;
					return false;
				}
				drawCount[0] = 0;
				count[0] = 0;
			}
		} else {
			// A fitting segment starts at (384 - width) / 2, so a segment 120 wide begins at 132.
			// It is drawn only when the current x has not passed that point.
			int left = (384 - textWidth) / 2;
			if (bounded == 1 && textWidth + left >= right) {
				drawCount[0] = 0;
				count[0] = 0;
				rects[0].right = 0;
			} else {
				if (rects[0].x <= left) {
					rects[0].x = left;
					rects[0].width -= left;
					rects[0].x = printer.a(rects[0], flags, text, start + skip, drawCount, mode, 0);
					if (rightToLeft) {
						rects[0].right = left;
					}
					boolean more;
					if (rects[0].x < 384) {
						rects[0].width = 384 - rects[0].x;
						more = true;
					} else {
						rects[0].width = 0;
						more = false;
					}
					count[0] = drawCount[0] + skip;
					if (lineWrapped == 1) {
						more = false;
					}
					lineWrapped = 0;
					return more;
				}
				drawCount[0] = 0;
				count[0] = 0;
				rects[0].right = 0;
			}
		}
		return false;
	}

	// handles leading control characters, then draws the text with the current alignment
	private boolean drawSegment(print.GcRect[] rects, char[] text, int start, int[] count, int[] mode) {
		boolean more = false;
		int total = count[0];
		int[] remaining = new int[2];
		int width = rects[0].width;
		remaining[0] = 0;
		if (width < 0) {
			return false;
		}
		int isControl = 1;
		int i;
		for (i = 0; i < total; i++) {
			int p = i + start;
			switch (text[p]) {
				case '\u02ef':
					mode[0] &= ~0xffff;
					mode[0] += 0;
					rects[0].font_h &= ~0xffff;
					rects[0].font_h += FONT_IDS[0];
					rects[0].font_w &= ~0xffff;
					rects[0].font_w += FONT_IDS[0];
					break;
				case '\u02f0':
					mode[0] &= ~0xffff;
					mode[0]++;
					rects[0].font_h &= ~0xffff;
					rects[0].font_h += FONT_IDS[1];
					rects[0].font_w &= ~0xffff;
					rects[0].font_w += FONT_IDS[1];
					break;
				case '\u02f1':
					mode[0] &= ~0xffff;
					mode[0] += 2;
					rects[0].font_h &= ~0xffff;
					rects[0].font_h += FONT_IDS[2];
					rects[0].font_w &= ~0xffff;
					rects[0].font_w += FONT_IDS[2];
					break;
				case '\u02f2':
					mode[0] &= ~0xffff;
					mode[0] += 3;
					rects[0].font_h &= ~0xffff;
					rects[0].font_h += FONT_IDS[3];
					rects[0].font_w &= ~0xffff;
					rects[0].font_w += FONT_IDS[3];
					break;
				case '\u02f3':
					mode[0] &= ~0xffff;
					mode[0] += 5;
					rects[0].font_h &= ~0xffff;
					rects[0].font_h += FONT_IDS[5];
					rects[0].font_w &= ~0xffff;
					rects[0].font_w += FONT_IDS[5];
					break;
				case '\u02f4':
					mode[0] &= ~0xffff;
					mode[0] += 6;
					rects[0].font_h &= ~0xffff;
					rects[0].font_h += FONT_IDS[6];
					rects[0].font_w &= ~0xffff;
					rects[0].font_w += FONT_IDS[6];
					break;
				case '\u02f7':
					break;
				case '\u02f9':
				case '\u02fa':
					this.alignMode = text[p];
					break;
				case '\u02fb':
				case '\u02fc':
				case '\u02fd': {
					char style = text[p];
					mode[0] &= 0xffff;
					mode[0] = style << 16 & ~0xffff | mode[0];
					break;
				}
				default:
					isControl = 0;
					break;
			}
			if (isControl == 0) {
				break;
			}
		}
		// A segment made only of control characters draws nothing and returns false.
		if (i < total) {
			remaining[0] = total - i;
			int textWidth = measureText(text, i + start, remaining, mode, 0);
			int align = this.alignMode;
			// In right-to-left mode the sides swap: a right mark draws from the left, and anything
			// but center draws at the right. Left-to-right drawing clears the right bound each
			// time.
			if (rightToLeft) {
				if (align == CTRL_ALIGN_RIGHT) {
					align = 0;
				} else if (align != CTRL_ALIGN_CENTER) {
					align = CTRL_ALIGN_RIGHT;
				}
			} else {
				rects[0].right = 0;
			}
			// alignMidMode and alignRightMode, set by GcSetAlignMidMode and GcSetAlignRightMode,
			// choose the alternate helpers.
			if (align == CTRL_ALIGN_CENTER) {
				more = alignMidMode > 0 ? drawCenterMid(rects, text, start, i, count, mode, textWidth, remaining[0])
						: drawCenter(rects, text, start, i, count, mode, textWidth, remaining[0]);
			} else {
				lineWrapped = 0;
				more = align == CTRL_ALIGN_RIGHT
						? alignRightMode > 0 ? drawRightFlow(rects, text, start, i, count, mode, textWidth, remaining[0])
								: drawRight(rects, text, start, i, count, mode, textWidth, remaining[0])
						: drawLeft(rects, text, start, i, count, mode, textWidth, remaining[0]);
			}
		}
		return more;
	}

	// converts the escapes of GcDrawFormatText into control characters
	private char[] formatText(char[] textbuffer, char[] separator, int escapes) {
		StringBuffer strbuffer;
		strbuffer = new StringBuffer();
		char[] chrTag1 = { '\\', 's', '\\', 'r' };
		char[] chrTag2 = { '\\', '-', '\\', 'r' };
		char[] chrTag3 = { '\\' };
		char[] chrTag4 = { '\t' };
		char[] chrTag5 = { '\\', 'b', '\\', 'r' };
		if (textbuffer == null) {
			return null;
		}
		int separatorLen;
		if (separator != null) {
			// A one-char separator below 10 counts as no separator; any other separator becomes a
			// CR wherever it occurs.
			if (separator.length == 1 && separator[0] < 10) {
				separator = null;
			}
			separatorLen = separator != null ? separator.length : 0;
		} else {
			separatorLen = 0;
		}
		int textBuflen = textbuffer.length;
		int pos = 0;
		while (pos < textBuflen) {
			if (separator != null) {
				int after = pos + separatorLen;
				if (after <= textBuflen
						&& CharUtils.compare(textbuffer, pos, separator, 0, separatorLen) == 0) {
					strbuffer.append('\r');
					pos = after;
					continue;
				}
			}
			int pos2 = pos + 2;
			// A backslash followed by 'r', compared against the last two chars of chrTag1, becomes
			// a CR whether or not escapes is set.
			if (pos2 <= textBuflen && CharUtils.compare(textbuffer, pos, chrTag1, 2, 2) == 0) {
				strbuffer.append('\r');
				pos = pos2;
				continue;
			}
			int next = pos + 4;
			// escapes 0 turns off this rule, the barcode escape, and the letter and digit escapes,
			// but not separators, the backslash-r rule or tabs.
			if (next <= textBuflen && CharUtils.compare(textbuffer, pos, chrTag2, 0, 4) == 0 && escapes > 0) {
				// horizontal rule on a line of its own
				if (strbuffer.length() < 1) {
					strbuffer.append('\r');
				} else if (!strbuffer.substring(strbuffer.length() - 1).equals("\r")) {
					strbuffer.append('\r');
				}
				// 32 dashes at the small font's width of 12 fill exactly 384.
				for (int i = 0; i < 32; i++) {
					strbuffer.append('-');
				}
				strbuffer.append('\r');
				pos = next;
				continue;
			}
			// Barcode escape: the text since the previous CR becomes the code, as drawLine reads
			// it, and a CR ends the line.
			if (next <= textBuflen && CharUtils.compare(textbuffer, pos, chrTag5, 0, 4) == 0 && escapes > 0) {
				strbuffer.append('\u02fe');
				strbuffer.append('\r');
				pos = next;
				continue;
			}
			next = pos + 1;
			// A tab becomes four spaces.
			if (next <= textBuflen && CharUtils.compare(textbuffer, pos, chrTag4, 0, 1) == 0) {
				strbuffer.append(' ');
				strbuffer.append(' ');
				strbuffer.append(' ');
				strbuffer.append(' ');
				pos = next;
				continue;
			}
			// Backslash escapes: M and R give the center and right marks, T, H and B the style
			// characters, and 0 to 5 the font characters. Backslash-M, "hi", backslash-r becomes
			// the center mark, "hi" and a CR. After an unknown letter, the backslash stays as a
			// plain char.
			if (pos2 <= textBuflen && textbuffer[pos] == chrTag3[0] && escapes > 0) {
				int control = 0;
				char escaped = textbuffer[next];
				if (escaped == 'M') {
					control = CTRL_ALIGN_CENTER;
				} else if (escaped == 'R') {
					control = CTRL_ALIGN_RIGHT;
				} else if (escaped == 'T') {
					control = CTRL_STYLE_T;
				} else if (escaped == 'H') {
					control = CTRL_STYLE_H;
				} else if (escaped == 'B') {
					control = CTRL_STYLE_B;
				} else if (escaped == '0') {
					control = Unicode_FontS0;
				} else if (escaped == '1') {
					control = Unicode_FontS1;
				} else if (escaped == '2') {
					control = Unicode_FontS2;
				} else if (escaped == '3') {
					control = Unicode_FontS3;
				} else if (escaped == '4') {
					control = Unicode_FontS4;
				} else if (escaped == '5') {
					control = Unicode_FontS5;
				}
				if (control != 0) {
					strbuffer.append((char) control);
					pos = pos2;
					continue;
				}
			}
			// Remaining control chars other than CR and LF print as spaces.
			if (textbuffer[pos] < ' ' && textbuffer[pos] != '\n' && textbuffer[pos] != '\r') {
				strbuffer.append(' ');
			} else {
				strbuffer.append(textbuffer[pos]);
			}
			pos = next;
		}
		return strbuffer.toString().toCharArray();
	}

	/**
	 * Returns the offset of the first space or '?', or of a ',' or '.' that does not sit between
	 * digits, and -1 when the scan reaches len without one. In "12.50 EUR" the dot is followed by
	 * a digit, so the result is 5, the space. The right-align helpers add 1 so that each piece
	 * takes its stop char.
	 */
	private int findNumberEnd(char[] charBuffer, int start, int len) {
		if (len > 0) {
			int i = 0;
			int afterDigit = 0;
			for (; i < len; i++) {
				int p = start + i;
				char ch = charBuffer[p];
				if (ch == ' ' || ch == '?') {
					break;
				}
				if (ch != ',' && ch != '.') {
					afterDigit = ch >= '0' && ch <= '9' ? 1 : 0;
				} else {
					if (afterDigit <= 0 || i + 1 >= len) {
						break;
					}
					p++;
					char nextByte = charBuffer[p];
					if (nextByte < '0' || nextByte > '9') {
						break;
					}
				}
			}
			if (i != len) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the same bitmap when the band covers it from the top; otherwise it returns a new
	 * bitmap of rows lines starting at top, which convertBitmapChunk recycles after use.
	 */
	private Bitmap cropBitmap(Bitmap bitmap, int height, int top, int rows) {
		if (top == 0 && rows >= height) {
			return bitmap;
		}
		return Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), rows);
	}

	private boolean loadBitmapJob(PrintJob job) {
		if (job == null) {
			return false;
		}
		if ((currentBitmap = (Bitmap) job.data) == null) {
			return false;
		}
		// Unpacks what queueBitmap stored: width holds the color mode and height the align flags.
		bitmapColorMode = job.width;
		int flags = job.height;
		jobMode = job.mode;
		recycleBitmap = false;
		bitmapAlign = 0xffff & flags;
		if ((0x10000 & flags) > 0) {
			recycleBitmap = true;
		}
		bitmapOffset = 0;
		// With bitmapData null and bitmapOffset 0, the first bitmap step converts the first band.
		bitmapData = null;
		bitmapRow = 0;
		return true;
	}

	/**
	 * Centered drawing that also wraps a segment not starting at the left edge, keeping that x in
	 * nextLineX for the next line. When the segment fits, it centers only if x is 0, so it
	 * continues right after a previous segment; after a continued line, it reports no more room.
	 */
	private boolean drawCenterMid(print.GcRect[] rects, char[] text, int start, int skip, int[] count, int[] mode,
			int textWidth, int textCount) {
		int[] drawCount = new int[2];
		int flags;
		if (rightToLeft) {
			flags = 16644;
		} else {
			flags = 260;
		}
		boolean more = false;
		int right;
		int bounded;
		if (rects[0].right > 0) {
			right = rects[0].right;
			rects[0].width = right;
			rects[0].x = 0;
			bounded = 1;
		} else {
			right = 384;
			bounded = 0;
		}
		drawCount[0] = textCount;
		if (rects[0].x + textWidth > right) {
			if (bounded != 1) {
				int lastFit = drawCount[0];
				while (rects[0].x + textWidth > 384) {
					int segStart = start + skip;
					int fit = trimToWord(text, segStart, drawCount[0], rects[0].x + textWidth);
					if (fit != drawCount[0]) {
						// While a cut keeps more than 128 chars, it trims again without measuring;
						// shorter cuts are re-measured.
						if (fit > 128) {
							drawCount[0] = fit;
							lastFit = fit;
							continue;
						}
						drawCount[0] = fit;
						textWidth = measureText(text, segStart, drawCount, mode, 0);
						lastFit = fit;
						more = false;
						continue;
					}
					if (fit <= 0) {
						drawCount[0] = lastFit;
						break;
					}
					fit--;
					drawCount[0] = fit;
				}
				if (rects[0].x > 0) {
					nextLineX = rects[0].x;
				} else if (textWidth < 384) {
					int left = (384 - textWidth) / 2;
					rects[0].x = left;
					rects[0].width -= left;
				}
				rects[0].x = printer.a(rects[0], flags, text, start + skip, drawCount, mode, 0);
				if (rects[0].x < 384) {
					rects[0].width = 384 - rects[0].x;
				} else {
					rects[0].width = 0;
				}
				count[0] = drawCount[0] + skip;
				lineWrapped = 1;
				return more;
			}
			drawCount[0] = 0;
			count[0] = 0;
			rects[0].right = 0;
		} else {
			int left = (384 - textWidth) / 2;
			if (bounded == 1 && textWidth + left >= right) {
				count[0] = 0;
				rects[0].right = 0;
			} else {
				if (rects[0].x == 0) {
					rects[0].x = left;
					rects[0].width -= left;
				}
				int x = rects[0].x;
				rects[0].x = printer.a(rects[0], flags, text, start + skip, drawCount, mode, 0);
				if (rightToLeft) {
					rects[0].right = x;
				}
				boolean fits;
				if (rects[0].x < 384) {
					rects[0].width = 384 - rects[0].x;
					fits = true;
				} else {
					rects[0].width = 0;
					fits = false;
				}
				count[0] = drawCount[0] + skip;
				more = lineWrapped == 1 ? false : fits;
				lineWrapped = 0;
				if (continuedLine <= 0) {
					return more;
				}
				continuedLine = 0;
			}
			more = false;
		}
		return more;
	}

	// converts the next band of a large bitmap and returns the rows taken
	private int convertBitmapChunk(Bitmap bitmap, int top, int align, int colorMode) {
		if (bitmap != null && !bitmap.isRecycled()) {
			Bitmap chunk = null;
			int rows = BITMAP_CHUNK_ROWS;
			int height = bitmap.getHeight();
			// The last band takes all remaining rows when they are at most 2688; otherwise 1536
			// rows are taken. A top at or past the bottom returns 0, which leaves bitmapOffset
			// where it is.
			if (height <= top + BITMAP_SPLIT_LIMIT) {
				if (height <= top) {
					return 0;
				}
				rows = height - top;
			}
			try {
				chunk = cropBitmap(bitmap, height, top, rows);
				convertBitmap(chunk, align, colorMode);
			} catch (OutOfMemoryError e) {
				// the band is skipped when memory runs out
			}
			if (chunk != null && chunk != bitmap) {
				chunk.recycle();
			}
			// The row count is returned even when conversion ran out of memory, so bitmapOffset
			// still moves past the band.
			return rows;
		}
		return 0;
	}

	private boolean loadBitmapDataJob(PrintJob job) {
		if (job == null) {
			return false;
		}
		// currentBitmap is cleared so runStep treats the bytes as the whole picture and converts
		// nothing.
		currentBitmap = null;
		bitmapData = (byte[]) job.data;
		bitmapWidth = job.width;
		bitmapHeight = job.height;
		jobMode = job.mode;
		return true;
	}

	/**
	 * Type 1 also carries paper feed jobs (mode 4), whose text is a single char holding the line
	 * count.
	 */
	private boolean queueText(char[] text, int length, int mode) {
		int tail = this.queueTail;
		int next = tail + 1;
		if (next >= queueSize) {
			next = 0;
		}
		if (next != queueHead) {
			PrintJob job = queue[tail];
			if (job == null) {
				return false;
			}
			// The array itself is queued, not copied. GcPrintText therefore starts a new
			// textBuffer after queueing, so later appends do not reach the queued chars.
			setJob(job, text, 0, 0, length, mode, JOB_TEXT);
			this.queueTail = next;
			return true;
		}
		return false;
	}

	/**
	 * Draws a segment ending at the right edge; flags are DRAW_TEXT | DRAW_RIGHT, 272, plus
	 * DRAW_RTL. Returns true only in right-to-left mode, where the segment's left x goes into rect
	 * right to bound the next segment.
	 */
	private boolean drawRight(print.GcRect[] rects, char[] text, int start, int skip, int[] count, int[] mode,
			int textWidth, int textCount) {
		int[] drawCount = new int[2];
		int flags;
		if (rightToLeft) {
			flags = 16656;
		} else {
			flags = 272;
		}
		boolean more = false;
		int right;
		int bounded;
		if (rects[0].right > 0) {
			right = rects[0].right;
			rects[0].width = right;
			rects[0].x = 0;
			bounded = 1;
		} else {
			right = 384;
			bounded = 0;
		}
		drawCount[0] = textCount;
		if (rects[0].x + textWidth > right) {
			if (bounded == 1) {
				count[0] = 0;
			} else if (textWidth < right) {
				drawCount[0] = 0;
				count[0] = 0;
			} else {
				if (rects[0].x <= 0) {
					int[] numLen = new int[2];
					int[] fitLen = new int[2];
					int segStart = start + skip;
					numLen[0] = 0;
					fitLen[0] = 0;
					int prevWidth = 0;
					int usedWidth = 0;
					// fit whole numbers from the left while they still fit
					while (usedWidth + rects[0].x < 384 && drawCount[0] > fitLen[0]) {
						fitLen[0] += numLen[0];
						int p = segStart + fitLen[0];
						numLen[0] = findNumberEnd(text, p, drawCount[0] - fitLen[0]);
						if (numLen[0] >= 0) {
							numLen[0]++;
							int total = usedWidth + measureText(text, p, numLen, mode, 0);
							if (textWidth - total >= 0) {
								prevWidth = usedWidth;
								usedWidth = total;
								continue;
							}
						}
						prevWidth = usedWidth;
						break;
					}
					// fitLen covers the pieces whose total width is prevWidth; the piece that
					// pushed the sum to 384 or more waits for the next row. With pieces 120 wide,
					// three fit, prevWidth is 360, and the text starts at x 24.
					if (fitLen[0] > 0) {
						rects[0].x = 384 - prevWidth;
						drawCount[0] = fitLen[0];
						// Each trailing space is dropped from the draw and moves the start right
						// by one font width, so the last visible char ends at the edge. count
						// still includes the spaces.
						while (fitLen[0] > 0 && text[segStart + fitLen[0] - 1] == ' ') {
							fitLen[0]--;
							rects[0].x += FONT_WIDTHS[mode[0] & 7];
						}
						if (fitLen[0] > 0) {
							rects[0].x = printer.a(rects[0], flags, text, segStart, fitLen, mode, 0);
						}
						fitLen[0] = drawCount[0];
						drawCount[0] = fitLen[0];
						if (rects[0].x < 384) {
							rects[0].width = 384 - rects[0].x;
						} else {
							rects[0].width = 0;
						}
						count[0] = drawCount[0] + skip;
					} else {
						if (rects[0].x != 0) {
							// The width is reduced by 384 until it fits one row, then drawn at the
							// right if it fits after x.
							for (; textWidth > 384; textWidth -= 384) {}
							if (rects[0].x + textWidth < 384) {
								rects[0].x = 384 - textWidth;
								rects[0].x = printer.a(rects[0], flags, text, segStart, drawCount, mode, 0);
								count[0] = drawCount[0] + skip;
								return false;
							}
							count[0] = 0;
							return false;
						}
						rects[0].x = printer.a(rects[0], flags, text, segStart, drawCount, mode, 0);
						count[0] = drawCount[0] + skip;
					}
					return false;
				}
				drawCount[0] = 0;
				count[0] = 0;
			}
			rects[0].right = 0;
		} else {
			int left = rects[0].x = 384 - textWidth;
			rects[0].width = textWidth;
			rects[0].x = printer.a(rects[0], flags, text, start + skip, drawCount, mode, 0);
			if (rects[0].x < 384) {
				rects[0].width = 384 - rects[0].x;
			} else {
				rects[0].width = 0;
			}
			if (rightToLeft) {
				rects[0].right = left;
				more = true;
			} else {
				more = false;
			}
			count[0] = drawCount[0] + skip;
		}
		return more;
	}

	private boolean loadTextJob(PrintJob job) {
		if (job == null) {
			return false;
		}
		currentBitmap = null;
		bitmapData = null;
		if ((currentText = (char[]) job.data) == null) {
			return false;
		}
		textLength = job.length;
		jobMode = job.mode;
		// An empty text job is refused, so loadNextJob moves on to the next queued job.
		if (textLength < 1) {
			currentText = null;
			return false;
		}
		return true;
	}

	/**
	 * Same as drawRight, except that a segment wider than the row is laid out piece by piece even
	 * when x is past the left edge. A narrower segment that does not fit after x is left for the
	 * next row.
	 */
	private boolean drawRightFlow(print.GcRect[] rects, char[] text, int start, int skip, int[] count, int[] mode,
			int textWidth, int textCount) {
		int[] drawCount = new int[2];
		int flags;
		if (rightToLeft) {
			flags = 16656;
		} else {
			flags = 272;
		}
		boolean more = false;
		int right;
		int bounded;
		if (rects[0].right > 0) {
			right = rects[0].right;
			rects[0].width = right;
			rects[0].x = 0;
			bounded = 1;
		} else {
			right = 384;
			bounded = 0;
		}
		drawCount[0] = textCount;
		if (rects[0].x + textWidth > right) {
			if (bounded == 1) {
				count[0] = 0;
			} else {
				if (textWidth >= right) {
					int[] numLen = new int[2];
					int[] fitLen = new int[2];
					int segStart = start + skip;
					numLen[0] = 0;
					fitLen[0] = 0;
					int prevWidth = 0;
					int usedWidth = 0;
					while (usedWidth + rects[0].x < 384 && drawCount[0] > fitLen[0]) {
						fitLen[0] += numLen[0];
						int p = segStart + fitLen[0];
						numLen[0] = findNumberEnd(text, p, drawCount[0] - fitLen[0]);
						if (numLen[0] >= 0) {
							numLen[0]++;
							int total = usedWidth + measureText(text, p, numLen, mode, 0);
							if (textWidth - total >= 0) {
								prevWidth = usedWidth;
								usedWidth = total;
								continue;
							}
						}
						prevWidth = usedWidth;
						break;
					}
					if (fitLen[0] > 0) {
						rects[0].x = 384 - prevWidth;
						drawCount[0] = fitLen[0];
						while (fitLen[0] > 0 && text[segStart + fitLen[0] - 1] == ' ') {
							fitLen[0]--;
							rects[0].x += FONT_WIDTHS[mode[0] & 7];
						}
						if (fitLen[0] > 0) {
							rects[0].x = printer.a(rects[0], flags, text, segStart, fitLen, mode, 0);
						}
						fitLen[0] = drawCount[0];
						drawCount[0] = fitLen[0];
						if (rects[0].x < 384) {
							rects[0].width = 384 - rects[0].x;
						} else {
							rects[0].width = 0;
						}
						count[0] = drawCount[0] + skip;
					} else {
						if (rects[0].x != 0) {
							for (; textWidth > 384; textWidth -= 384) {}
							if (rects[0].x + textWidth < 384) {
								rects[0].x = 384 - textWidth;
								rects[0].x = printer.a(rects[0], flags, text, segStart, drawCount, mode, 0);
								count[0] = drawCount[0] + skip;
								return false;
							}
							count[0] = 0;
							return false;
						}
						rects[0].x = printer.a(rects[0], flags, text, segStart, drawCount, mode, 0);
						count[0] = drawCount[0] + skip;
					}
					return false;
				}
				drawCount[0] = 0;
				count[0] = 0;
			}
			rects[0].right = 0;
		} else {
			int left = rects[0].x = 384 - textWidth;
			rects[0].width = textWidth;
			rects[0].x = printer.a(rects[0], flags, text, start + skip, drawCount, mode, 0);
			if (rects[0].x < 384) {
				rects[0].width = 384 - rects[0].x;
			} else {
				rects[0].width = 0;
			}
			if (rightToLeft) {
				rects[0].right = left;
				more = true;
			} else {
				more = false;
			}
			count[0] = drawCount[0] + skip;
		}
		return more;
	}

	private void setPower(int on) {
		printer.a(on);
	}

	/**
	 * Draws a segment from the current x. Returns true when it fit on an unbounded row, so the
	 * next segment may follow on the same row; a cut segment returns false.
	 */
	private boolean drawLeft(print.GcRect[] rects, char[] text, int start, int skip, int[] count, int[] mode,
			int textWidth, int textCount) {
		int[] drawCount = new int[2];
		int flags;
		if (rightToLeft) {
			flags = 16660;
		} else {
			flags = 276;
		}
		boolean more = false;
		int right;
		int bounded;
		boolean unbounded;
		if (rects[0].right > 0) {
			right = rects[0].right;
			rects[0].width = right;
			rects[0].x = 0;
			bounded = 1;
			unbounded = false;
		} else {
			right = 384;
			bounded = 0;
			unbounded = true;
		}
		drawCount[0] = textCount;
		if (textWidth + rects[0].x > right) {
			int lastFit = drawCount[0];
			if (bounded != 1) {
				// Word cuts repeat without measuring while more than 32 chars remain. Shorter cuts
				// are re-measured with limit 384, which stops the sum soon after it passes the
				// row.
				while (rects[0].x + textWidth > 384) {
					int segStart = skip + start;
					int fit = trimToWord(text, segStart, drawCount[0], textWidth);
					if (fit != drawCount[0]) {
						drawCount[0] = fit;
						if (drawCount[0] > 32) {
							lastFit = fit;
							continue;
						}
						textWidth = measureText(text, segStart, drawCount, mode, 384);
						lastFit = fit;
						more = false;
						continue;
					}
					if (fit <= 0) {
						drawCount[0] = lastFit;
						break;
					}
					fit--;
					drawCount[0] = fit;
				}
				rects[0].x = this.printer.a(rects[0], flags, text, skip + start, drawCount, mode, 0);
				if (rects[0].x < 384) {
					rects[0].width = 384 - rects[0].x;
				} else {
					rects[0].width = 0;
				}
				count[0] = drawCount[0] + skip;
				return more;
			}
			drawCount[0] = 0;
			count[0] = 0;
			rects[0].right = 0;
		} else {
			more = false;
			rects[0].x = printer.a(rects[0], flags, text, skip + start, drawCount, mode, 0);
			if (rects[0].x < 384) {
				rects[0].width = 384 - rects[0].x;
			} else {
				rects[0].width = 0;
			}
			count[0] = drawCount[0] + skip;
			if (bounded != 1) {
				more = unbounded;
			}
		}
		return more;
	}

	// sleeps in 10 ms slices, stops early when the print thread is stopped
	final void pause(int ms) {
		// An ms of 10 or more sleeps ms / 10 slices of 10 ms, so 95 gives 9 slices, 90 ms. 1 to 9
		// sleeps once for ms, and 0 or less returns at once. An interrupt is printed and the loop
		// goes on.
		int loops = ms / 10;
		if (ms > 0 && loops < 1) {
			loops = 1;
		} else {
			ms = 10;
		}
		for (int i = 0; i < loops; i++) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!running || stopRequested) {
				return;
			}
		}
	}

	/**
	 * Runs one stage of the given step id, moving stepState through its stages, and leaves the
	 * wait before the next call in stepDelay. A final wait above 100 is kept, any other non-zero
	 * wait becomes 1, and 0 leaves stepDelay as it was: a paper error thus waits 2000, while a
	 * status poll of 5 waits only 1.
	 */
	private void runStep(int step) {
		int nextDelay = this.delay;
		int state = this.stepState;
		done: {
			if (state != 0) {
				if (state != 1) {
					if (state != 2) {
						if (state == 3) {
							// Stage 3, status after a step. A failed read is retried once; if it
							// still fails, the device is closed with a startDelay of 100. Bit 0x10
							// reports paper and waits 2000, bit 0x40 reports heat, and a clean
							// read moves on to stage 4.
							int status = printer.c(1);
							if (status < 0) {
								status = printer.c(1);
							}
							if (status < 0) {
								ClosePrnDev();
								startDelay = 100;
								nextDelay = 0;
							} else if ((status & 0x10) > 0) {
								this.paperRetry = 5;
								sendMessage(GC_MSG_PAPER);
								errorState = 1;
								nextDelay = 2000;
							} else if ((status & 0x40) <= 0) {
								status = 0;
								nextDelay = 5;
							} else {
								sendMessage(GC_MSG_HOT);
								errorState = 2;
								nextDelay = 2000;
							}
							// The mask 0xdf ignores bit 0x20. After a paper error, paperRetry
							// makes five more clean reads pass before NORMAL is sent and the stage
							// moves on.
							if ((status & 0xdf) == 0) {
								if (errorState != 0) {
									int retry = this.paperRetry;
									if (retry > 0) {
										this.paperRetry = retry - 1;
										break done;
									}
									sendMessage(GC_MSG_NORMAL);
									errorState = 0;
								}
								this.stepState++;
								nextDelay = 100;
							}
							break done;
						}
						if (state == 4) {
							this.paperRetry = 0;
							// Stage 4 polls the driver every 5. A result of 2 goes back to the
							// status stage. A result of 1 goes to stage 10 for a bitmap,
							// converting the next band once every row of the current one is
							// packed, or to stage 9 for text. Any other positive value powers down
							// with openRetry at 101, so openPrinter powers up again.
							int result = printer.g();
							if (result > 0) {
								if (result != 1) {
									if (result == 2) {
										this.stepState = 3;
										nextDelay = 100;
										break done;
									}
									openRetry = 101;
									ClosePrnDev();
									setPower(0);
									startDelay = 300;
									nextDelay = 0;
									break done;
								}
								if (printingBitmap) {
									this.stepState = 10;
									Bitmap bitmap = this.currentBitmap;
									if (bitmap != null && this.bitmapRow >= this.bitmapHeight) {
										int offset = this.bitmapOffset;
										this.bitmapOffset = offset
												+ convertBitmapChunk(bitmap, offset, bitmapAlign, bitmapColorMode);
									}
								} else {
									this.stepState = 9;
								}
							}
							nextDelay = 5;
							break done;
						}
						switch (state) {
							// Stage 9: after its driver call, the step is marked done once textPos
							// has reached textLength, for any step id but 1.
							case 9: {
								printer.h();
								this.stepState++;
								if (textPos[0] >= textLength && step != 1) {
									stepDone = 1;
								}
								break;
							}
							// Stage 10 returns to stage 2. A done step moves m_index on, except
							// for a bitmap with rows past bitmapOffset: its bytes are dropped and
							// the bitmap step repeats, so the next band is converted. A finished
							// bitmap is recycled only when its job asked for it. Past the last
							// step, stage 11 follows.
							case 10: {
								this.stepState = 2;
								if (stepDone == 1) {
									if (printingBitmap) {
										Bitmap bitmap = this.currentBitmap;
										if (bitmap != null && !bitmap.isRecycled()) {
											if (this.currentBitmap.getHeight() > this.bitmapOffset) {
												bitmapData = null;
												break;
											}
											if (recycleBitmap) {
												this.currentBitmap.recycle();
												this.currentBitmap = null;
											}
										}
									}
									this.m_index++;
								}
								stepDone = 0;
								int stepIndex = this.m_index;
								int stepTotal = this.stepCount;
								if (stepIndex >= stepTotal) {
									this.busyWaitCount = 0;
									this.stepState = 11;
									this.m_index = stepTotal - 1;
									stepDone = 1;
									break;
								}
								drawnCount[0] = 0;
								break;
							}
							// Stage 11: if another job is queued, the per-job state is reset and
							// stepping restarts at stage 2 with m_index 0. Otherwise it waits
							// while status bit 0x80 is set, up to 60 polls made 110 apart, then
							// closes, powers off, returns to idle and sends FINISH.
							case 11:
								bitmapData = null;
								this.currentBitmap = null;
								if (prepareNextJob()) {
									this.bitmapRow = 0;
									textPos[0] = 0;
									alignMode = 0;
									nextLineX = 0;
									this.fontMode[0] = 1;
									this.stepState = 2;
									this.busyWaitCount = 0;
									stepDone = 0;
									this.m_index = 0;
									nextDelay = 1;
									break done;
								}
								if ((printer.c(1) & 0x80) > 0) {
									int waitCount = this.busyWaitCount;
									if (waitCount < 60) {
										this.busyWaitCount = waitCount + 1;
										nextDelay = 110;
										break done;
									}
								}
								ClosePrnDev();
								setPower(0);
								textPos[0] = 0;
								stepDone = 0;
								this.m_index = 0;
								this.busyWaitCount = 0;
								this.stepState = 0;
								this.fontMode[0] = 1;
								alignMode = 0;
								nextLineX = 0;
								printState = 2;
								jobActive = 0;
								drawnCount[0] = 0;
								this.currentText = null;
								bitmapData = null;
								sendMessage(GC_MSG_FINISH);
								nextDelay = 0;
								break done;
							default:
								this.stepState = 0;
								break done;
						}
					} else {
						// Stage 2 first applies the default font. The low two bits and the style
						// bits of fontMode are cleared, then set so that defaultFont 1 gives index
						// 3, 2 gives 0 and 3 gives 2; defaultFont 0 keeps the current index.
						if (getDefaultFont() == 1) {
							fontMode[0] = 0xfffc & fontMode[0];
							fontMode[0] += 3;
						} else if (getDefaultFont() == 2) {
							fontMode[0] = 0xfffc & fontMode[0];
							fontMode[0] += 0;
						} else if (getDefaultFont() == 3) {
							fontMode[0] = 0xfffc & fontMode[0];
							fontMode[0] += 2;
						}
						this.paperRetry = 0;
						// Step 0 sends up to three groups of 8 rows, 24 rows in all, per call. It
						// first converts a new band when none is ready or the last one is used up.
						// A 50-row picture goes out as 24, 24 and 2 rows; once every row is sent,
						// the step is done.
						if (step == 0) {
							printingBitmap = true;
							Bitmap bitmap = this.currentBitmap;
							if (bitmap != null && (bitmapData == null || this.bitmapRow >= this.bitmapHeight)) {
								int offset = this.bitmapOffset;
								this.bitmapOffset = offset
										+ convertBitmapChunk(bitmap, offset, bitmapAlign, bitmapColorMode);
							}
							if (bitmapData != null) {
								int height = this.bitmapHeight;
								int width = this.bitmapWidth;
								// Three groups of width chars each, as packBitmapRows fills them.
								char[] lines = new char[width * 3];
								if (this.bitmapRow < height) {
									int rows = 0;
									int band = 0;
									int outOffset = 0;
									while (band < 3) {
										int row = this.bitmapRow;
										if (row >= height) {
											break;
										}
										int packed = packBitmapRows(bitmapData, width, height, lines, outOffset, row);
										if (packed < 1) {
											break;
										}
										this.bitmapRow += packed;
										outOffset += width;
										band++;
										rows += packed;
									}
									printer.a(0, 0, width, rows, lines);
								} else {
									stepDone = 1;
								}
							} else {
								stepDone = 1;
							}
							this.stepState++;
							break done;
						}
						if (step != 1) {
							if (step != 2) {
								if (step != 3) {
									if (step != 4) {
										// Unknown step ids count as done.
										this.stepState = 10;
										stepDone = 1;
										break done;
									}
									// paper feed: the first char holds the line count
									char[] text = this.currentText;
									int lines;
									// Only the low 8 bits of the count are used. Each call with
									// more than one line left lowers the count by one, so a count
									// of 3 takes three calls; a count of 0 or 1 ends the step
									// after one call.
									if (text != null && (lines = text[0] & 0xff) > 1) {
										printer.h();
										lines--;
										this.currentText[0] = (char) lines;
									} else {
										printer.h();
										this.stepState = 10;
										stepDone = 1;
									}
									nextDelay = 5;
									break done;
								}
								printingBitmap = false;
								// Step 3 draws one line and then goes to the status stage. When
								// drawLine reports nothing left, the step is done and stage 10
								// follows.
								if (drawLine(this.currentText, textPos, textLength, this.fontMode, drawnCount) > 0) {
									this.stepState++;
								} else {
									stepDone = 1;
									textPos[0] = textLength;
									this.stepState = 10;
									this.fontMode[0] = 1;
									alignMode = 0;
									nextLineX = 0;
								}
							} else {
								// Step 2, heat: a failed read or a clear bit 0x40 finishes the
								// step after one driver call. While bit 0x40 stays set, it reports
								// HOT and checks again after 2000.
								int status = printer.c(1);
								if (status < 0) {
									status = printer.c(1);
								}
								if (status < 0 || (status & 0x40) <= 0) {
									status = 0;
									nextDelay = 5;
								} else {
									sendMessage(GC_MSG_HOT);
									errorState = 2;
									nextDelay = 2000;
								}
								if ((status & 0xdf) != 0) {
									break done;
								}
								if (errorState != 0) {
									sendMessage(GC_MSG_NORMAL);
									errorState = 0;
								}
								printer.h();
								this.stepState = 10;
								stepDone = 1;
							}
						} else {
							// Step 1, paper check: while bit 0x20 is set, the check repeats. Once
							// the bit is clear, the step finishes unless bits 0x40 and 0x80 are
							// both set. A read that fails twice counts as clean.
							int status = printer.c(1);
							if (status < 0) {
								status = printer.c(1);
							}
							if (status < 0) {
								status = 0;
								nextDelay = 5;
							} else if ((status & 0x40) > 0) {
								sendMessage(GC_MSG_HOT);
								errorState = 2;
								nextDelay = 2000;
							} else {
								nextDelay = 5;
							}
							if ((status & 0x20) != 0) {
								if ((status & 0xdf) != 0) {
									break done;
								}
								if (errorState != 0) {
									sendMessage(GC_MSG_NORMAL);
									errorState = 0;
								}
							} else {
								if ((status & 0x40) > 0 && (status & 0x80) > 0) {
									break done;
								}
								if (errorState != 0) {
									sendMessage(GC_MSG_NORMAL);
									errorState = 0;
								}
								this.stepState = 10;
								stepDone = 1;
							}
						}
					}
					nextDelay = 30;
					break done;
				}
			} else {
				this.stepState = state + 1;
			}
			// Stages 0 and 1 set speed and density. Stage 0 first moves to 1, so one successful
			// pass reaches stage 2, and a failure retries from stage 1 after 100.
			if (printer.d(0) >= 0) {
				printer.b(0, GcGetSpeed());
				printer.a(0, GcGetDensity());
				this.stepState++;
				nextDelay = 20;
			} else {
				nextDelay = 100;
			}
		}
		if (nextDelay != 0) {
			if (nextDelay > 100) {
				stepDelay = nextDelay;
			} else {
				stepDelay = 1;
			}
		}
	}

	/**
	 * Maps a GC_FONT value to its control character: 6 gives Unicode_FontS0, and 0, 1 and unknown
	 * values give Unicode_FontS1.
	 */
	private char fontChar(int font) {
		switch (font) {
			case 2:
				return (char) Unicode_FontS2;
			case 3:
				return (char) Unicode_FontS3;
			case 4:
				return (char) Unicode_FontS4;
			case 5:
				return (char) Unicode_FontS5;
			case 6:
				return (char) Unicode_FontS0;
			default:
				return (char) Unicode_FontS1;
		}
	}

	/**
	 * Fills every slot with a cleared PrintJob so that enqueueing never allocates. Replacing the
	 * array drops any queued jobs; the resizing callers reset head and tail.
	 */
	private void allocQueue(int size) {
		queue = new PrintJob[size];
		for (int i = 0; i < size; i++) {
			queue[i] = new PrintJob(this);
			clearJob(queue[i]);
		}
	}

	/**
	 * With no handler set, the message is dropped.
	 */
	private void sendMessage(int what) {
		Handler handler = this.mHandler;
		if (handler != null) {
			Message message = handler.obtainMessage();
			message.what = what;
			this.mHandler.sendMessage(message);
		}
	}

	/**
	 * Opens the device and sets speed and density. While printer.j returns a value outside 0..1,
	 * it retries with a startDelay of 100. Past 10 tries, it closes and powers off with openRetry
	 * at 101, so the next call only powers on again, resets the count and waits 200. A failed open
	 * closes the device and retries after 100.
	 */
	final void openPrinter() {
		if (openRetry > 100) {
			setPower(1);
			openRetry = 0;
			startDelay = 200;
			return;
		}
		if (OpenPrnDev() >= 0) {
			int paper = printer.j();
			if (paper >= 0 && paper <= 1) {
				if (printer.d(0) >= 0) {
					printer.b(0, GcGetSpeed());
					printer.a(0, GcGetDensity());
				}
				stepDelay = 100;
			} else {
				startDelay = 100;
				if (++openRetry > 10) {
					openRetry = 101;
					ClosePrnDev();
					setPower(0);
					startDelay = 300;
				}
			}
		} else {
			ClosePrnDev();
			startDelay = 100;
		}
	}

	private void setJobActive(int active) {
		this.jobActive = active;
	}

	/**
	 * Dispatches on printState: 3 runs one runStep with the step id at m_index, 4 runs the closing
	 * feed and wait, 0 drops back to idle with a wait of 200, and idle does nothing.
	 */
	final void runState() {
		int state = this.printState;
		int nextDelay;
		if (state != 0) {
			if (state == 3) {
				int mode = this.jobMode;
				// jobMode chooses the sequence: 0 bitmap with heat checks, 1 bitmap without, 4
				// paper feed, 3 text without heat checks, 2 text with them.
				runStep(mode == 0 ? BITMAP_STEPS[m_index]
						: mode == 1 ? BITMAP_STEPS_NO_HEAT[m_index]
								: mode == 4 ? WALK_STEPS[m_index]
										: mode == 3 ? TEXT_STEPS_NO_HEAT[m_index] : TEXT_STEPS[m_index]);
				return;
			}
			if (state != 4) {
				return;
			}
			// The closing stage makes feedLines driver calls, or three when feedLines is 0. It
			// then waits while status bit 0x80 is set, up to 60 polls, before closing, powering
			// off and going idle.
			if (stepState == 0) {
				if (feedLines > 0) {
					for (int i = 0; i < feedLines; i++) {
						printer.h();
					}
					feedLines = 0;
				} else {
					printer.h();
					printer.h();
					printer.h();
				}
				stepDelay = 100;
				stepState++;
				this.busyWaitCount = 0;
				return;
			}
			int waitCount;
			if ((printer.c(1) & 0x80) <= 0 || (waitCount = this.busyWaitCount) >= 60) {
				stepDone = 0;
				m_index = 0;
				this.busyWaitCount = 0;
				stepState = 0;
				fontMode[0] = 1;
				alignMode = 0;
				nextLineX = 0;
				this.printState = 2;
				jobActive = 0;
				drawnCount[0] = 0;
				ClosePrnDev();
				setPower(0);
				return;
			}
			this.busyWaitCount = waitCount + 1;
			nextDelay = 110;
		} else {
			stepState = 0;
			this.printState = 2;
			jobActive = 0;
			nextDelay = 200;
		}
		stepDelay = nextDelay;
	}

	/**
	 * Resets head and tail even before the queue exists, then clears every slot.
	 */
	final void clearQueue() {
		int i = 0;
		queueHead = 0;
		queueTail = 0;
		if (queue == null) {
			return;
		}
		for (; i < queueSize; i++) {
			clearJob(queue[i]);
		}
	}

	/**
	 * Skips slots that fail to load, such as empty text jobs, until one loads or the queue is
	 * empty.
	 */
	private boolean loadNextJob() {
		boolean loaded;
		do {
			loaded = loadJob();
		} while (!loaded && queueHead != queueTail);
		return loaded;
	}

	private boolean loadJob() {
		int head = this.queueHead;
		if (head == queueTail) {
			return false;
		}
		PrintJob job = queue[head];
		if (job == null) {
			return false;
		}
		int type = job.type;
		// A slot of unknown type is skipped, with head moved past it.
		if (type != JOB_TEXT && type != JOB_BITMAP_DATA && type != JOB_BITMAP) {
			if (++this.queueHead >= queueSize) {
				this.queueHead = 0;
			}
			return false;
		}
		boolean loaded = type == JOB_TEXT ? loadTextJob(job)
				: type == JOB_BITMAP ? loadBitmapJob(job) : loadBitmapDataJob(job);
		if (++this.queueHead >= queueSize) {
			this.queueHead = 0;
		}
		// The slot is cleared after loading, dropping its data reference while the loader keeps
		// its own.
		clearJob(job);
		return loaded;
	}

	/**
	 * Synchronized like the public calls that enqueue, so head and tail cannot change under it. A
	 * text job may be replaced by the driver's converted text when printer.d returns 1 and
	 * printer.a(1, ...) returns a positive value. rightToLeft then comes from printer.c,
	 * overridden by arabMode, and the step count follows jobMode.
	 */
	private synchronized boolean prepareNextJob() {
		bitmapData = null;
		this.currentText = null;
		if (!loadNextJob()) {
			return false;
		}
		if (bitmapData == null && currentBitmap == null) {
			if (this.currentText != null) {
				boolean shapedRtl;
				if (printer.d() == 1) {
					char[] text = this.currentText;
					int len = this.textLength;
					if (printer.a(1, text, 0, len) > 0) {
						char[] shaped = new char[this.textLength];
						this.textLength = printer.a(text, len, shaped);
						this.currentText = shaped;
						shapedRtl = printer.c();
						rightToLeft = shapedRtl;
					} else {
						shapedRtl = false;
					}
				} else {
					shapedRtl = false;
				}
				int mode = this.arabMode;
				if (mode == 1) {
					rightToLeft = true;
				} else if (mode == 2) {
					rightToLeft = false;
				}
				int currentMode = this.jobMode;
				int length;
				if (currentMode == 2) {
					length = TEXT_STEPS.length;
				} else if (currentMode == 4) {
					length = WALK_STEPS.length;
				} else {
					rightToLeft = shapedRtl;
					if (mode == 1) {
						rightToLeft = true;
					} else if (mode == 2) {
						rightToLeft = false;
					}
					length = TEXT_STEPS_NO_HEAT.length;
				}
				stepCount = length;
				return true;
			}
			return false;
		}
		// Bitmap jobs use the heat-check sequence only in mode 0.
		stepCount = this.jobMode == 0 ? BITMAP_STEPS.length : BITMAP_STEPS_NO_HEAT.length;
		return true;
	}

	private int getDefaultFont() {
		return defaultFont;
	}

	public void GCPRNFree() {
		GcPRNFree();
	}

	public int GCPRNInit() {
		return GcPRNInit();
	}

	public int GCWalkPaper() {
		return GcWalkPaper(1);
	}

	public int GCWalkPaper(int iLines) {
		return GcWalkPaper(iLines);
	}

	/**
	 * Appends the code chars, then a center or right mark when asked, then the barcode character
	 * that drawLine treats as the line end. Any text appended since the last CR becomes part of
	 * the code, so earlier text must end with a CR. Returns the input length, or 0 when there is
	 * no buffer, no device or no GcPRNInit.
	 */
	public int GcDrawBarcode(char[] charBuffer, int align) {
		String error;
		if (!isEvsavexDev) {
			error = "[PRN]Error: no found device";
		} else {
			if (printThread != null) {
				if (charBuffer != null) {
					appendText(charBuffer);
					if (align == GC_ALIGN_Center) {
						appendChar((char) CTRL_ALIGN_CENTER);
					} else if (align == GC_ALIGN_Right) {
						appendChar((char) CTRL_ALIGN_RIGHT);
					}
					appendChar('\u02fe');
					return charBuffer.length;
				}
				return 0;
			}
			error = "[PRN]Error: GcPRNInit() needs to be called first";
		}
		log(error);
		return 0;
	}

	public int GcDrawFormatText(String text) {
		return GcDrawFormatText(text.toCharArray(), null);
	}

	public int GcDrawFormatText(String text, String separator) {
		return GcDrawFormatText(text.toCharArray(), separator.toCharArray());
	}

	public int GcDrawFormatText(char[] text) {
		return GcDrawFormatText(text, null);
	}

	/**
	 * Runs formatText with escapes on and appends the result. The return is the length of the raw
	 * input, not of the formatted chars. This call does not check for the device or GcPRNInit.
	 */
	public int GcDrawFormatText(char[] text, char[] separator) {
		if (text != null && text.length >= 1) {
			char[] formatted = formatText(text, separator, 1);
			if (formatted != null) {
				appendText(formatted);
				return text.length;
			}
		}
		return 0;
	}

	/**
	 * Builds one line: the left text, prefixed by its font character only for fonts above 1, then
	 * a center mark and a right mark, each followed by its font character and text.
	 * GcDrawText("Item", 0, null, 0, "9.99", 3) appends "Item", the right mark, the Unicode_FontS3
	 * char, "9.99" and a CR; drawLine then splits the line at the mark.
	 */
	public int GcDrawText(char[] leftText, int leftFont, char[] centerText, int centerFont, char[] rightText,
			int rightFont) {
		String error;
		if (!isEvsavexDev) {
			error = "[PRN]Error: no found device";
		} else {
			if (printThread != null) {
				int iLineLen;
				if (leftText != null) {
					if (leftFont > 1) {
						appendChar(fontChar(leftFont));
					}
					iLineLen = appendText(leftText);
				} else {
					iLineLen = 0;
				}
				if (centerText != null) {
					appendChar('\u02f9');
					appendChar(fontChar(centerFont));
					iLineLen += appendText(centerText);
				}
				if (rightText != null) {
					appendChar('\u02fa');
					appendChar(fontChar(rightFont));
					iLineLen += appendText(rightText);
				}
				// The CR is added only when some text length was counted, so marks appended for
				// empty parts stay without a CR.
				if (iLineLen > 0) {
					if (textBufferLength[0] > 0) {
						char last = textBuffer[textBufferLength[0] - 1];
						if (last != '\r' && last != '\n') {
							appendChar('\r');
						}
					}
				}
				return iLineLen;
			}
			error = "[PRN]Error: GcPRNInit() needs to be called first";
		}
		log(error);
		return 0;
	}

	public int GcGetDensity() {
		return density;
	}

	/**
	 * Returns "" without the device, "BUSY" while a job runs, and "NULL" when the driver returns
	 * nothing. Otherwise it powers and opens the device, including GcPrnStart's 200 ms sleep, and
	 * reads the string.
	 */
	public synchronized String GcGetJniVer() {
		if (!isEvsavexDev) {
			return "";
		}
		if (GcGetPrnStatus() == GC_PRN_BUSY) {
			return "BUSY";
		}
		GcPrnStart();
		char[] chBuffer = printer.e();
		// idle, the device is closed and off again, as the print thread leaves it
		if (GcGetPrnStatus() == GC_PRN_IDLE) {
			GcPrnStop();
		}
		if (chBuffer == null) {
			return "NULL";
		}
		return String.valueOf(chBuffer);
	}

	/**
	 * Same sequence as GcGetJniVer, reading the other driver string.
	 */
	public synchronized String GcGetPrinterVer() {
		if (!isEvsavexDev) {
			return "";
		}
		if (GcGetPrnStatus() == GC_PRN_BUSY) {
			return "BUSY";
		}
		GcPrnStart();
		char[] chBuffer = printer.f();
		if (GcGetPrnStatus() == GC_PRN_IDLE) {
			GcPrnStop();
		}
		if (chBuffer == null) {
			return "NULL";
		}
		return String.valueOf(chBuffer);
	}

	/**
	 * Returns the raw driver value, or 0 before GcPRNInit; openPrinter accepts only 0 and 1 from
	 * the same call.
	 */
	public synchronized int GcGetPrnMissPaperStaus() {
		if (printThread == null) {
			log("[PRN]Error: GcPRNInit() needs to be called first");
			return 0;
		}
		return printer.j();
	}

	/**
	 * Reports idle whenever printState is 2 or less, whatever errorState holds.
	 */
	public int GcGetPrnStatus() {
		if (printState <= 2) {
			return GC_PRN_IDLE;
		}
		int error = this.errorState;
		if (error == 1) {
			return GC_PRN_PAPER;
		}
		if (error == 2) {
			return GC_PRN_HOT;
		}
		return GC_PRN_BUSY;
	}

	/**
	 * Raw driver value, or 0 before GcPRNInit.
	 */
	public synchronized int GcGetPrnTemperature() {
		if (printThread == null) {
			log("[PRN]Error: GcPRNInit() needs to be called first");
			return 0;
		}
		return printer.i();
	}

	public int GcGetSpeed() {
		return speed;
	}

	/**
	 * Sets stopRequested and wakes a thread waiting on this object, closes and powers off the
	 * device, and drops printThread. GcPRNInit must then build a new thread, since a Java thread
	 * can be started only once. Queued jobs and the text buffer are kept.
	 */
	public synchronized void GcPRNFree() {
		stopRequested = true;
		notify();
		printer.close();
		log("[PRN]prnFree");
		printer.a(0);
		running = false;
		setJobActive(0);
		mHandler = null;
		printState = 2;
		printThread = null;
	}

	/**
	 * Calling it again keeps the existing queue and thread and only clears running and
	 * stopRequested; it always returns 1.
	 */
	public synchronized int GcPRNInit() {
		running = false;
		stopRequested = false;
		if (queue == null) {
			allocQueue(DEFAULT_QUEUE_SIZE);
		}
		if (printThread == null) {
			log("[PRN]prnInit new");
			printThread = new PrintThread(this);
		}
		if (gcrect == null) {
			gcrect = printer.new GcRect();
		}
		log("[PRN]prnInit");
		return 1;
	}

	public boolean GcPrintBitmap(Bitmap bitmap) {
		return GcPrintBitmap(bitmap, 1, 0, true);
	}

	public boolean GcPrintBitmap(Bitmap bitmap, int align) {
		return GcPrintBitmap(bitmap, align, 0, true);
	}

	/**
	 * Converts the whole bitmap to bytes on the calling thread and queues those bytes, while
	 * GcPrintPicture queues the Bitmap and converts it in bands during printing. If memory runs
	 * out while scaling or reading pixels, it falls back to printPicture with recycle false.
	 */
	public synchronized boolean GcPrintBitmap(Bitmap bitmap, int align, int colorMode, boolean fullCheck) {
		if (bitmap == null) {
			return false;
		}
		if (!isEvsavexDev) {
			log("[PRN]Error: no found device");
			return false;
		}
		if (printThread == null) {
			log("[PRN]Error: GcPRNInit() needs to be called first");
			return false;
		}
		int bitmapw = bitmap.getWidth();
		// Busy: the job is queued behind the current one, and a full queue is refused before any
		// conversion.
		if (GcGetPrnStatus() != 0) {
			int next = queueTail + 1;
			int nextTail = next >= queueSize ? 0 : next;
			if (queueHead == nextTail) {
				log("print bmp busy 0:" + waiting);
				if (waiting) {
					notify();
				}
				return false;
			}
			Bitmap myBitmap;
			boolean outOfMemory;
			try {
				if (bitmapw < PRINT_WIDTH) {
					int pos = align == GC_ALIGN_Right ? PRINT_WIDTH - bitmapw
							: align == GC_ALIGN_Center ? (PRINT_WIDTH - bitmapw) / 2 : 0;
					myBitmap = BitmapUtils.toPrintWidth(bitmap, pos);
				} else {
					myBitmap = bitmapw > PRINT_WIDTH ? BitmapUtils.toPrintWidth(bitmap, 0)
							: Bitmap.createBitmap(bitmap);
				}
				outOfMemory = false;
			} catch (OutOfMemoryError e) {
				outOfMemory = true;
				myBitmap = null;
			}
			if (myBitmap == null) {
				if (outOfMemory) {
					return printPicture(bitmap, align, colorMode, fullCheck, false);
				}
				return false;
			}
			int width = myBitmap.getWidth();
			int height = myBitmap.getHeight();
			byte[] converted = null;
			int[] pixels;
			try {
				int pixelCount = myBitmap.getWidth() * myBitmap.getHeight();
				pixels = new int[pixelCount];
				myBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
				converted = new byte[pixelCount];
			} catch (OutOfMemoryError e) {
				outOfMemory = true;
				pixels = null;
			}
			if (myBitmap != bitmap) {
				myBitmap.recycle();
			}
			if (outOfMemory) {
				return printPicture(bitmap, align, colorMode, fullCheck, false);
			}
			if (colorMode == BMP_MODE_BITMAP) {
				printer.a(pixels, converted, width, height, 2);
			} else if (colorMode == BMP_MODE_BITMAP_II) {
				printer.a(pixels, converted, width, height, 1);
			} else {
				printer.a(pixels, converted, width, height, 0, MONO_THRESHOLD);
			}
			if (!queueBitmapData(converted, width, height, !fullCheck ? 1 : 0)) {
				log("[PRN]print bmp busy 1:" + waiting);
				if (waiting) {
					notify();
				}
				return false;
			}
			if (waiting) {
				log("[PRN]print bmp1");
				notify();
			}
			return true;
		}
		// Idle: the queue and stage state are reset and the device is powered before conversion.
		clearQueue();
		stepState = 0;
		m_index = 0;
		stepDone = 0;
		setPower(1);
		delay = 90;
		Bitmap myBitmap;
		boolean outOfMemory;
		try {
			if (bitmapw < PRINT_WIDTH) {
				int pos = align == GC_ALIGN_Right ? PRINT_WIDTH - bitmapw
						: align == GC_ALIGN_Center ? (PRINT_WIDTH - bitmapw) / 2 : 0;
				myBitmap = BitmapUtils.toPrintWidth(bitmap, pos);
			} else {
				myBitmap = bitmapw > PRINT_WIDTH ? BitmapUtils.toPrintWidth(bitmap, 0) : Bitmap.createBitmap(bitmap);
			}
			outOfMemory = false;
		} catch (OutOfMemoryError e) {
			outOfMemory = true;
			myBitmap = null;
		}
		if (myBitmap == null) {
			if (outOfMemory) {
				return printPicture(bitmap, align, colorMode, fullCheck, false);
			}
			return false;
		}
		int width = myBitmap.getWidth();
		int height = myBitmap.getHeight();
		byte[] converted = null;
		int[] pixels;
		try {
			int pixelCount = myBitmap.getWidth() * myBitmap.getHeight();
			pixels = new int[pixelCount];
			myBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			converted = new byte[pixelCount];
		} catch (OutOfMemoryError e) {
			outOfMemory = true;
			pixels = null;
		}
		if (myBitmap != bitmap) {
			myBitmap.recycle();
		}
		if (outOfMemory) {
			return printPicture(bitmap, align, colorMode, fullCheck, false);
		}
		// printState becomes 3 only after the out-of-memory checks, so the printPicture fallback
		// above still finds the printer idle and starts the job itself.
		printState = 3;
		if (colorMode == BMP_MODE_BITMAP) {
			printer.a(pixels, converted, width, height, 2);
		} else if (colorMode == BMP_MODE_BITMAP_II) {
			printer.a(pixels, converted, width, height, 1);
		} else {
			printer.a(pixels, converted, width, height, 0, MONO_THRESHOLD);
		}
		if (!queueBitmapData(converted, width, height, !fullCheck ? 1 : 0)) {
			return false;
		}
		if (!loadNextJob()) {
			return false;
		}
		stepCount = jobMode == 0 ? BITMAP_STEPS.length : BITMAP_STEPS_NO_HEAT.length;
		startDelay = 200;
		bitmapRow = 0;
		setJobActive(1);
		if (!running) {
			log("[PRN]print st");
			printThread.start();
		} else {
			log("[PRN]print bmp");
			notify();
		}
		return true;
	}

	public boolean GcPrintBitmap(Bitmap bitmap, int align, boolean fullCheck) {
		return GcPrintBitmap(bitmap, align, 0, fullCheck);
	}

	public boolean GcPrintPicture(Bitmap bitmap) {
		return GcPrintPicture(bitmap, 1, 0, true, true);
	}

	public boolean GcPrintPicture(Bitmap bitmap, int align) {
		return GcPrintPicture(bitmap, align, 0, true, true);
	}

	public boolean GcPrintPicture(Bitmap bitmap, int align, int colorMode) {
		return GcPrintPicture(bitmap, align, colorMode, true, true);
	}

	public boolean GcPrintPicture(Bitmap bitmap, int align, int colorMode, boolean fullCheck) {
		return GcPrintPicture(bitmap, align, colorMode, fullCheck, true);
	}

	/**
	 * With recycle true, the print steps recycle the caller's bitmap after its last band. The
	 * shorter overloads pass true, so the caller must not reuse the bitmap after those calls.
	 */
	public synchronized boolean GcPrintPicture(Bitmap bitmap, int align, int colorMode, boolean fullCheck,
			boolean recycle) {
		if (bitmap == null) {
			return false;
		}
		if (!isEvsavexDev) {
			log("[PRN]Error: no found device");
			return false;
		}
		if (printThread == null) {
			log("[PRN]Error: GcPRNInit() needs to be called first");
			return false;
		}
		return printPicture(bitmap, align, colorMode, fullCheck, recycle);
	}

	/**
	 * Returns 0 while a job runs. Otherwise langType 2 puts the text on the right, 3 in the center
	 * and anything else on the left, in font fontSize, and the text is printed at once through
	 * mode 3, without heat checks.
	 */
	public int GcPrintString(char[] strBuffer, int encoding, int langType, int fontSize) {
		if (GcGetPrnStatus() != 0) {
			return 0;
		}
		if (printThread != null && isEvsavexDev) {
			if (langType == 2) {
				GcDrawText(null, 0, null, 0, strBuffer, fontSize);
			} else if (langType == 3) {
				GcDrawText(null, 0, strBuffer, fontSize, null, 0);
			} else {
				GcDrawText(strBuffer, fontSize, null, 0, null, 0);
			}
			if (!GcPrintText(false)) {
				return 0;
			}
			return 1;
		}
		log("[PRN]Error: GcPRNInit() needs to be called first");
		return 0;
	}

	/**
	 * Queues the collected buffer as one text job: oneByteMode true gives mode 2 with heat checks,
	 * false gives mode 3 without. When idle, it also resets state, loads the job, powers up, and
	 * starts or wakes printThread; when busy, it only queues. An empty buffer while idle queues
	 * nothing and returns true without printing.
	 */
	public synchronized boolean GcPrintText(boolean oneByteMode) {
		if (!isEvsavexDev) {
			log("[PRN]Error: no found device");
			return false;
		}
		if (printThread == null) {
			log("[PRN]Error: GcPRNInit() needs to be called first");
			return false;
		}
		int textMode;
		if (oneByteMode) {
			textMode = 2;
		} else {
			textMode = 3;
		}
		if (printState == 2) {
			stepState = 0;
			m_index = 0;
			textPos[0] = 0;
			stepDone = 0;
			this.textLength = 0;
			fontMode[0] = 1;
			alignMode = 0;
			nextLineX = 0;
			delay = 90;
			clearQueue();
			if (textBufferLength[0] > 0 && !queueText(textBuffer, textBufferLength[0], textMode)) {
				return false;
			}
			// A new buffer is started so that later appends cannot overwrite the queued array.
			textBuffer = new char[TEXT_BUFFER_STEP];
			this.textBufferLength[0] = 0;
			textBufferSize = TEXT_BUFFER_STEP;
			if (!loadNextJob()) {
				return true;
			}
			printState = 3;
			setPower(1);
			boolean shapedRtl;
			// The same direction choice as prepareNextJob, made here for the first job.
			if (printer.d() == 1) {
				char[] text = this.currentText;
				int len = this.textLength;
				if (printer.a(1, text, 0, len) > 0) {
					char[] shaped = new char[this.textLength];
					this.textLength = printer.a(text, len, shaped);
					this.currentText = shaped;
					shapedRtl = printer.c();
					rightToLeft = shapedRtl;
				} else {
					shapedRtl = false;
				}
			} else {
				shapedRtl = false;
			}
			int mode = this.arabMode;
			if (mode == 1) {
				rightToLeft = true;
			} else if (mode == 2) {
				rightToLeft = false;
			}
			int currentMode = this.jobMode;
			int length;
			if (currentMode == 2) {
				length = TEXT_STEPS.length;
			} else if (currentMode == 4) {
				length = WALK_STEPS.length;
			} else {
				rightToLeft = shapedRtl;
				if (mode == 1) {
					rightToLeft = true;
				} else if (mode == 2) {
					rightToLeft = false;
				}
				length = TEXT_STEPS_NO_HEAT.length;
			}
			stepCount = length;
			startDelay = 200;
			setJobActive(1);
			if (!running) {
				log("[PRN]print text st");
				printThread.start();
			} else {
				log("[PRN]GcPrintText");
				notify();
			}
			return true;
		}
		if (!queueText(textBuffer, this.textBufferLength[0], textMode)) {
			if (waiting) {
				log("[PRN]print str0");
				notify();
			}
			return false;
		}
		textBuffer = new char[TEXT_BUFFER_STEP];
		this.textBufferLength[0] = 0;
		textBufferSize = TEXT_BUFFER_STEP;
		if (waiting) {
			log("[PRN]print str1");
			notify();
		}
		return true;
	}

	/**
	 * When idle, it blocks until notify, which the enqueue paths issue only while waiting is set,
	 * or until GcPRNFree. While printing with no wait pending, it sets startDelay to 1.
	 */
	public synchronized void GcPrintWait() {
		try {
			if (printState == 2) {
				waiting = true;
				wait();
				waiting = false;
			} else if (stepDelay == 0 && startDelay == 0) {
				startDelay = 1;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Powers on, sleeps 200 ms, then returns the result of opening the device.
	 */
	public int GcPrnStart() {
		printer.a(1);
		try {
			Thread.sleep(200L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		log("[PRN]prnStart");
		return printer.a();
	}

	/**
	 * Closes and powers off; always returns 1.
	 */
	public int GcPrnStop() {
		printer.close();
		printer.a(0);
		return 1;
	}

	public void GcSeLanguageType(int languagetype, int langType) {
		// Packs languagetype into the low 16 bits and langType above them, so (1, 2) gives
		// 0x20001, and hands the result to the driver.
		languageType = languagetype & 0xffff | (langType << 16);
		printer.b(languageType);
	}

	/**
	 * A non-zero value selects drawCenterMid for centered segments.
	 */
	public void GcSetAlignMidMode(int flags) {
		this.alignMidMode = flags;
	}

	/**
	 * A non-zero value selects drawRightFlow for right-aligned segments.
	 */
	public void GcSetAlignRightMode(int flags) {
		this.alignRightMode = flags;
	}

	public void GcSetArabMode(int arabMode) {
		this.arabMode = arabMode;
		if (arabMode >= 3) {
			this.arabMode = 0;
		}
	}

	public void GcSetBarcodeType(int barcodetype) {
		this.barcodeType = barcodetype;
	}

	/**
	 * Stores a code that stage 2 of runStep applies to fontMode: index 1 gives font index 0, 2
	 * gives 2, 3 gives 3, and anything else keeps the current font.
	 */
	public void GcSetDefaultFonts(int index) {
		switch (index) {
			case 1:
				defaultFont = 2;
				break;
			case 2:
				defaultFont = 3;
				break;
			case 3:
				defaultFont = 1;
				break;
			default:
				defaultFont = 0;
				break;
		}
	}

	/**
	 * Clamped to 0..9 and used the next time speed and density are sent, at open or in stages 0
	 * and 1.
	 */
	public void GcSetDensity(int density) {
		if (density > 9) {
			density = 9;
		}
		this.density = density < 0 ? 0 : density;
	}

	/**
	 * Acts only when idle and for sizes of at least 21. The queue grows to maxSize + 1 slots, so
	 * 30 gives 31 slots holding 30 jobs, and it never shrinks; it is cleared even when not
	 * regrown. GcSetMaxSize and GcSetMaxStrChar do the same, and GcSetMaxSize reports whether it
	 * ran.
	 */
	public synchronized void GcSetMaxBitmap(int maxSize) {
		if (GcGetPrnStatus() != 0) {
			return;
		}
		if (maxSize < 21) {
			return;
		}
		int size = maxSize + 1;
		if (size > queueSize) {
			queueSize = size;
			allocQueue(size);
			queueHead = 0;
			queueTail = 0;
		}
		clearQueue();
	}

	public synchronized boolean GcSetMaxSize(int size) {
		if (GcGetPrnStatus() != 0) {
			return false;
		}
		if (size < 21) {
			return false;
		}
		int newSize = size + 1;
		if (newSize > queueSize) {
			queueSize = newSize;
			allocQueue(newSize);
			queueHead = 0;
			queueTail = 0;
		}
		clearQueue();
		return true;
	}

	public synchronized void GcSetMaxStrChar(int maxSize) {
		if (GcGetPrnStatus() != 0) {
			return;
		}
		if (maxSize < 21) {
			return;
		}
		int size = maxSize + 1;
		if (size > queueSize) {
			queueSize = size;
			allocQueue(size);
			queueHead = 0;
			queueTail = 0;
		}
		clearQueue();
	}

	public void GcSetMsgHandler(Handler handler) {
		this.mHandler = handler;
	}

	/**
	 * Clamped to 0..9 like density.
	 */
	public void GcSetSpeed(int speed) {
		if (speed > 9) {
			speed = 9;
		}
		this.speed = speed < 0 ? 0 : speed;
	}

	public synchronized int GcWalkPaper() {
		return GcWalkPaper(1);
	}

	/**
	 * Queues a mode 4 job whose single char holds the line count. The feed step lowers it once per
	 * call, and only its low 8 bits count, so 300 lines act as 44. When idle, it also resets state
	 * and starts or wakes printThread; when busy, it only queues.
	 */
	public synchronized int GcWalkPaper(int size) {
		if (printThread != null && isEvsavexDev) {
			char[] feed = { (char) size };
			if (printState == 2) {
				stepState = 0;
				m_index = 0;
				textPos[0] = 0;
				stepDone = 0;
				textLength = 0;
				fontMode[0] = 1;
				alignMode = 0;
				nextLineX = 0;
				delay = 90;
				clearQueue();
				if (!queueText(feed, 1, 4)) {
					return 0;
				}
				if (!loadNextJob()) {
					return 0;
				}
				printState = 3;
				setPower(1);
				stepCount = WALK_STEPS.length;
				startDelay = 200;
				setJobActive(1);
				if (!running) {
					log("[PRN]walkpaper st");
					printThread.start();
				} else {
					log("[PRN]GcWalkPaper");
					notify();
				}
				return 1;
			}
			if (!queueText(feed, 1, 4)) {
				if (waiting) {
					log("[PRN]walkpaper0");
					notify();
				}
				return 0;
			}
			if (waiting) {
				log("[PRN]walkpaper1");
				notify();
			}
			return 1;
		}
		return 0;
	}

	public String GetPRNLIBVer() {
		return libVersion;
	}

	/**
	 * Same as GcPrintBitmap with left alignment, color mode 0 and heat checks.
	 */
	public boolean PRTPrintBitmap(Bitmap bitmap) {
		return GcPrintBitmap(bitmap, 1, 0, true);
	}

	public boolean PRTPrintBitmap(Bitmap bitmap, int align) {
		return GcPrintBitmap(bitmap, align, 0, true);
	}
}
