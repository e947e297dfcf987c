package com.evsavex.gcprinter;

class PrintThread extends Thread {
	final GCAndroidPrint printer;

	PrintThread(GCAndroidPrint printer) {
		this.printer = printer;
	}

	@Override
	public void run() {
		GCAndroidPrint.logMessage("[PRN]start");
		// Position state is cleared before the loop so printing starts from zero.
		this.printer.rect.bottom=this.printer.rect.y=this.printer.rect.right=this.printer.rect.font_h = 0;
		this.printer.running = true;
		while (this.printer.running && !this.printer.cancelled) {
			if (this.printer.lines > 0)
				this.printer.printLines(this.printer.lines);
			else if (this.printer.pages <= 0) {
				this.printer.GcPrintWait();
				// New work after the wait restarts the loop; otherwise both counts are empty and
				// the steps below do nothing.
				if (this.printer.lines > 0 || this.printer.pages > 0) continue;
			} else {
				if( this.printer.pages > 1 ) this.printer.printLines(this.printer.pages) ;
			}
			if(this.printer.cancelled) break ;
			if (this.printer.lines > 0) {
				if (this.printer.pages > 0) {
					// Pages counts down by the lines just printed but never below 1, so a later
					// pass still flushes.
					if (this.printer.pages > this.printer.lines) this.printer.pages -= this.printer.lines ;
					else this.printer.pages = 1 ;
				}
				this.printer.lines = 0 ;
				this.printer.advance();
			} else {
				if (this.printer.pages > 0) {
					this.printer.pages = 0 ;
					this.printer.flush();
				}
			}
		}
		GCAndroidPrint.logMessage("[PRN]end");
		this.printer.bitmap = null ;
		this.printer.canvas = null ;
		this.printer.release();
        if( this.printer.buffers!=null ) {
            for( int i=0,l=this.printer.buffers.length ; i<l ; i++ ) this.printer.buffers[i] = null ;
            this.printer.buffers = null ;
        }
	}
}
