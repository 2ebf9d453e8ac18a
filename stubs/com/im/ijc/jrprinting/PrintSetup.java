/* Stand-in for the host application's printing support (not available): written from this project's callers. */
package com.im.ijc.jrprinting;

/** The page a report prints on. */
public final class PrintSetup {

    private final int pageWidth;
    private final int pageHeight;

    public PrintSetup(int pageWidth, int pageHeight) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    /** The width of the page (the reports here have no margins). */
    public double getPrintableWidth() {
        return pageWidth;
    }
}
