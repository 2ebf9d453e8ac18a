package com.im.ijc.widgets.chart;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.List;

import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberTick;
import org.jfree.chart.axis.Tick;
import org.jfree.chart.axis.TickType;
import org.jfree.data.Range;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

public final class IJCLogarithmicAxis extends LogarithmicAxis {

    /**
     * Used for very large or tiny values, so 250000 prints as "2.50E5".
     */
    private static final DecimalFormat EXTREMES_FORMAT = new DecimalFormat("0.00E0"); // NOI18N
    /**
     * Values under 10 keep up to two decimals, so 2.5 prints as "2.5".
     */
    private static final DecimalFormat SMALLS_FORMAT = new DecimalFormat("0.##"); // NOI18N
    /**
     * Other values print as whole numbers, so 1234.6 prints as "1235".
     */
    private static final DecimalFormat STANDARD_FORMAT = new DecimalFormat("0"); // NOI18N

    public IJCLogarithmicAxis(String label) {
        super(label);
    }

    @VisibleForTesting
    List<Tick> refreshTicks(TextAnchor textAnchor) {

        Range range = getRange();
        // Ticks depend only on the current range and a fixed count of five intervals, not on the
        // axis length or fonts.
        List<Double> tickValues = computeTickValues(range, 5);
        List<Tick> ticks = Lists.newArrayList();

        for (Double val : tickValues) {
            double absVal = Math.abs(val);
            Format format;
            // Zero is kept out of the tiny-value test, so it prints as "0" through
            // `SMALLS_FORMAT`.
            if (absVal > 100000 || (val != 0.0 && absVal < 0.0001)) {
                format = EXTREMES_FORMAT;
            } else if (absVal < 10) {
                format = SMALLS_FORMAT;
            } else {
                format = STANDARD_FORMAT;
            }
            // Every tick is major, with no label rotation.
            ticks.add(new NumberTick(TickType.MAJOR, val,
                    format.format(val), textAnchor, TextAnchor.CENTER, 0.0));
        }

        return ticks;

    }

    @Override
    protected List<Tick> refreshTicksHorizontal(Graphics2D g2,
            Rectangle2D dataArea, RectangleEdge edge) {
        // Labels sit above an axis on the top edge and below it on any other edge.
        TextAnchor textAnchor = edge == RectangleEdge.TOP
                ? TextAnchor.BOTTOM_CENTER
                : TextAnchor.TOP_CENTER;
        return refreshTicks(textAnchor);
    }

    @Override
    protected List<Tick> refreshTicksVertical(Graphics2D g2,
            Rectangle2D dataArea, RectangleEdge edge) {
        // On a right-hand axis labels start at the tick and extend right; otherwise they end at
        // the tick.
        TextAnchor textAnchor = edge == RectangleEdge.RIGHT
                ? TextAnchor.CENTER_LEFT
                : TextAnchor.CENTER_RIGHT;
        return refreshTicks(textAnchor);
    }

    private List<Double> computeTickValues(Range range, int nOfTicks) {

        List<Double> ticks = Lists.newArrayList();

        // ticks are spaced evenly on the logarithmic scale
        double logLower = adjustedLog10(range.getLowerBound());
        double logUpper = adjustedLog10(range.getUpperBound());
        // For a range of 10 to 1000000, the logs are 1 and 6 and the step is 1. That yields ticks
        // 10, 100, 1000, 10000, 100000 and 1000000, with the last printed as "1.00E6".
        double logStep = (logUpper - logLower) / nOfTicks;

        for (double log = logLower; log <= logUpper; log += logStep) {
            double v = adjustedPow10(log);
            ticks.add(v);
        }

        return ticks;

    }

}
