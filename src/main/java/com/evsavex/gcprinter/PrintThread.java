package com.evsavex.gcprinter;

import android.util.Log;

class PrintThread extends Thread {
	final GCAndroidPrint printer;

	PrintThread(GCAndroidPrint printer) {
		this.printer = printer;
	}

	@Override
	public void run() {
		// Logged here directly: GCAndroidPrint.log reads a caller two frames up, which this thread's
		// top frame does not have.
		Log.d("GCPRN_LIB", "[PRN]start");
		this.printer.running = true;
		while (this.printer.running && !this.printer.stopRequested) {
			int delay = this.printer.startDelay > 0 ? this.printer.startDelay : this.printer.stepDelay;
			if (delay > 0)
				this.printer.pause(delay);
			else {
				// Nothing pending: blocks while idle, or sets startDelay while a job is still on.
				this.printer.GcPrintWait();
				continue;
			}
			if(this.printer.stopRequested) break ;
			// startDelay then opens the device and stepDelay runs one tick; each sets the next delay.
			if (this.printer.startDelay > 0) {
				this.printer.startDelay = 0 ;
				this.printer.openPrinter();
			} else {
				this.printer.stepDelay = 0 ;
				this.printer.runState();
			}
		}
		Log.d("GCPRN_LIB", "[PRN]end");
	}
}
