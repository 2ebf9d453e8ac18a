/*
 * Gives out shared layer colours as constants, and per-instance category colours that cycle
 * through a fixed ten-colour list. Each instance keeps its own position, so two charts each start
 * from the first colour.
 */
package com.im.ijc.widgets.chart;

import java.awt.Color;
import java.awt.Paint;

/**
 * Colours of the chart layers, and a palette for the category (or legend) series of one chart
 * model. Every paint handed out is a {@link Color}, since callers cast series paints to it.
 */
public class IJCChartColors {

    /** Selected rows, hovered outlines and the selected radar series. */
    public static final Color SELECTION_COLOR = new Color(255, 200, 0);

    /** Rows of the foreground layer (current results or selection). */
    public static final Color FOREGROUND_COLOR = new Color(40, 90, 200);

    /** The de-emphasised layer of all rows. */
    public static final Color BACKGROUND_COLOR = new Color(200, 200, 200);

    /** Category colours, distinct from the three layer colours; used in turn and then again. */
    private static final Color[] PALETTE = {
        new Color(220, 50, 50),
        new Color(50, 160, 60),
        new Color(150, 70, 190),
        new Color(0, 170, 190),
        new Color(240, 120, 20),
        new Color(140, 90, 40),
        new Color(230, 90, 170),
        new Color(110, 130, 20),
        new Color(20, 60, 120),
        new Color(120, 120, 120)
    };

    /**
     * Index of the next palette colour. It is always in the range 0 to 9, and it is not
     * synchronized.
     */
    private int next;

    public Paint getNextPaint() {
        Color color = PALETTE[next];
        // Wraps around: the eleventh call returns the first colour again, so categories beyond ten
        // reuse colours.
        next = (next + 1) % PALETTE.length;
        return color;
    }
}
