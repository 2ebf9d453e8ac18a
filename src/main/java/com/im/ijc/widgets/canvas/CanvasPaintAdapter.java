/*
 * Callbacks a canvas panel uses to hand painting and per-row printing to its adapter.
 */
package com.im.ijc.widgets.canvas;

import java.awt.Graphics;

public interface CanvasPaintAdapter {

    void callOnPaintComponent(Graphics g);

    void callOnPrintRow(Comparable<?> rowId);

}
