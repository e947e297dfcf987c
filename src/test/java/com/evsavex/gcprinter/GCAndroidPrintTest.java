/*
 * Exercises GCAndroidPrint end to end under Robolectric against the static print device. The
 * device's printed list records each output line, and its paperOut and tooHot flags drive the
 * fault states. Jobs run on the printer's own thread, so each test queues work, then polls with
 * await while idling the main looper so the setUp handler receives status messages. Bitmaps appear
 * in printed as their size and black-dot count, text as padded lines.
 */
package com.evsavex.gcprinter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import com.evsavex.drv.print;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GCAndroidPrintTest {
	private final List<Integer> messages = new ArrayList<>();
	private final GCAndroidPrint printer = new GCAndroidPrint();

	@Before
	public void setUp() {
		// print's state is static and outlives each test, so it is reset before the printer is
		// initialised.
		print.printed.clear();
		print.paperOut = print.tooHot = false;
		printer.GcPRNInit();
		// The handler runs on the main looper, which Robolectric drains only when idled. Messages
		// are therefore recorded only inside await.
		printer.GcSetMsgHandler(new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		});
	}

	@After
	public void tearDown() {
		// The printer is freed after every test so its thread is not left running into the next
		// one.
		printer.GcPRNFree();
	}

	// a bitmap with its left half black
	private static Bitmap halfBlack(int w, int h) {
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++) {
			// Columns 0 to w/2-1 are black, so a w x h bitmap holds w/2*h black dots: 300x90 gives
			// 150*90 = 13500.
			pixels[i] = i % w < w / 2 ? Color.BLACK : Color.WHITE;
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// It tries up to 300 rounds of 50 ms, about 15 seconds, and the final assertion fails if
		// the condition never holds.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	// the printed entries that are not blank
	private static List<String> lines() {
		List<String> lines = new ArrayList<>(print.printed);
		// Blank entries are line ends and paper feeds. Tests count them separately as the size
		// difference.
		lines.removeIf(String::isEmpty);
		return lines;
	}

	@Test
	public void printsTheUnclampReceipt() throws Exception {
		printer.GcSeLanguageType(0, 0);
		printer.GcSetBarcodeType(8);
		// The 300-wide bitmap keeps its 90 rows and is placed on a 384-wide white line, so the dot
		// count stays 13500.
		assertTrue(printer.GcPrintBitmap(halfBlack(300, 90), 2, false));
		printer.GcDrawFormatText("\r".toCharArray(), null);
		printer.GcDrawText(null, 0, "TIN: 0000000000".toCharArray(), 1, null, 0);
		printer.GcDrawText(null, 0, "".toCharArray(), 1, null, 0);
		printer.GcDrawText("-------------------------------".toCharArray(), 0, null, 0, null, 0);
		printer.GcDrawText("Unclamped By :".toCharArray(), 0, null, 0, "Jane Doe".toCharArray(), 1);
		printer.GcDrawText("Customer Care: 0300000000".toCharArray(), 0, null, 0, null, 3);
		assertTrue(printer.GcPrintText(true));
		// Printing runs on the printer's thread, so just after queueing the status is still busy.
		assertEquals(GCAndroidPrint.GC_PRN_BUSY, printer.GcGetPrnStatus());
		await(() -> messages.contains(GCAndroidPrint.GC_MSG_FINISH));
		assertEquals(0, printer.GcGetPrnStatus());
		assertEquals(Arrays.asList("[bitmap 384x90, 13500 dots]", "        TIN: 0000000000",
				"-------------------------------", "Unclamped By :          Jane Doe",
				"Customer Care: 0300000000"), lines());
		// the blank line, then 16 feeds to tear off
		assertEquals(1 + 16, print.printed.size() - lines().size());
	}

	@Test
	public void paperOutAndTooHotReachTheHandler() throws Exception {
		print.paperOut = true;
		// GcPrintString returns 1 at once: the job is queued even though the paper is out.
		assertEquals(1, printer.GcPrintString("Hello".toCharArray(), 0, 0, 0));
		await(() -> messages.contains(GCAndroidPrint.GC_MSG_PAPER)
				&& printer.GcGetPrnStatus() == GCAndroidPrint.GC_PRN_PAPER);
		print.paperOut = false;
		print.tooHot = true;
		await(() -> messages.contains(GCAndroidPrint.GC_MSG_HOT)
				&& printer.GcGetPrnStatus() == GCAndroidPrint.GC_PRN_HOT);
		print.tooHot = false;
		await(() -> messages.contains(GCAndroidPrint.GC_MSG_FINISH));
		assertTrue(messages.contains(GCAndroidPrint.GC_MSG_NORMAL));
		// Hello appears exactly once, so the job waited through both faults rather than being
		// dropped or repeated.
		assertEquals(Arrays.asList("Hello"), print.printed);
	}

	@Test
	public void printsQueuedJobsAndReadsTheDevice() throws Exception {
		assertEquals(1, printer.GcPrintString("LEFT".toCharArray(), 0, 0, 0));
		// queued while busy
		assertEquals(7, printer.GcDrawBarcode("ABC-123".toCharArray(), 2));
		assertTrue(printer.GcPrintText(false));
		assertTrue(printer.PRTPrintBitmap(halfBlack(100, 10)));
		assertTrue(printer.GcPrintPicture(halfBlack(500, 100), 1, 0, false));
		assertEquals(1, printer.GcWalkPaper(3));
		await(() -> printer.GcGetPrnStatus() == 0);
		List<String> lines = lines();
		assertEquals(4, lines.size());
		assertEquals("LEFT", lines.get(0));
		assertTrue(lines.get(1).startsWith("[bitmap 384x80, "));
		assertEquals("[bitmap 384x10, 500 dots]", lines.get(2));
		// A 500x100 bitmap becomes 384 wide and 100*384/500 = 76 rows. Output column x samples
		// source column x*500/384, which is black below 250, so columns 0 to 191 are black: 192*76
		// = 14592.
		assertEquals("[bitmap 384x76, 14592 dots]", lines.get(3));
		// the barcode's line end, 16 feeds after the first bitmap, 3 walked
		assertEquals(1 + 16 + 3, print.printed.size() - 4);

		assertEquals(35, printer.GcGetPrnTemperature());
		assertEquals(0, printer.GcGetPrnMissPaperStaus());
		assertEquals("GCPRN_JNI stand-in 1.0", printer.GcGetJniVer());
		assertEquals("GC thermal printer stand-in 1.0", printer.GcGetPrinterVer());

		// font 3 is 24 dots wide: 16 chars a line
		printer.GcSetDefaultFonts(3);
		print.printed.clear();
		assertEquals(1, printer.GcPrintString("ABCDEFGHIJKLMNOPQRST".toCharArray(), 0, 0, 0));
		await(() -> printer.GcGetPrnStatus() == 0);
		// Twenty chars wrap after the sixteenth.
		assertEquals(Arrays.asList("ABCDEFGHIJKLMNOP", "QRST"), print.printed);

		// The thread is saved before freeing so the test can wait for it to end.
		Thread thread = printer.printThread;
		printer.GcPRNFree();
		thread.join(2000);
		// After GcPRNFree, new jobs are refused with 0.
		assertEquals(0, printer.GcPrintString("FREED".toCharArray(), 0, 0, 0));
		printer.GcPRNInit();
		print.printed.clear();
		assertEquals(1, printer.GcPrintString("AGAIN".toCharArray(), 0, 3, 0));
		await(() -> printer.GcGetPrnStatus() == 0);
		// The 3 passed above puts 13 spaces before the text.
		assertEquals(Arrays.asList("             AGAIN"), print.printed);

		// refused before GcPRNInit as after GcPRNFree, leaving nothing to print later
		GCAndroidPrint fresh = new GCAndroidPrint();
		assertEquals(0, fresh.GcPrintString("NOPE".toCharArray(), 0, 0, 0));
		fresh.GcPRNInit();
		print.printed.clear();
		assertEquals(1, fresh.GcPrintString("TOUR RECEIPT 42".toCharArray(), 0, 0, 0));
		await(() -> fresh.GcGetPrnStatus() == 0 && !print.printed.isEmpty());
		fresh.GcPRNFree();
		assertEquals(Arrays.asList("TOUR RECEIPT 42"), print.printed);
	}
}
