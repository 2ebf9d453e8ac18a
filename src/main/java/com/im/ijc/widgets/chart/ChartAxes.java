package com.im.ijc.widgets.chart;

import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.data.Range;

/**
 * Set of various utility methods.
 */
public final class ChartAxes {

    private ChartAxes() {
    }

    /**
     * Creates new number axis from {@link NumberAxisSettings}.
     * @param settings settings to create the axis.
     * @param defaultRange default range to use if no range is specified in {@code settings}
     *            <code>null</code> results in auto range.
     * @return number axis.
     */
    public static NumberAxis newNumberAxis(NumberAxisSettings settings, Range defaultRange) {
        NumberAxis axis = newAxis(settings.isLogScale());
        // The automatic range is not forced to include or stick to zero.
        axis.setAutoRangeIncludesZero(false);
        axis.setAutoRangeStickyZero(false);
        axis.setInverted(settings.isInverted());
        axis.setLabel(settings.getLabel());
        if (settings.getTickUnit() == null) {
            // Turning auto selection off first without notifying makes the next call a real
            // change, so it fires a change event even if auto selection was already on.
            axis.setAutoTickUnitSelection(false, false);
            axis.setAutoTickUnitSelection(true, true);
        } else {
            axis.setAutoTickUnitSelection(false);
            axis.setTickUnit(new NumberTickUnit(settings.getTickUnit()));
        }
        // An explicit range needs both start and end. With only one set, the default range or auto
        // range applies.
        if ((settings.getStart() != null) && (settings.getEnd() != null)) {
            axis.setRange(settings.getStart().doubleValue(), settings.getEnd().doubleValue());
        } else if (defaultRange == null) {
            axis.setAutoRange(true);
        } else {
            axis.setRange(defaultRange);
        }
        return axis;
    }

    /**
     * Creates new empty axis.
     * @param logScale <code>true</code> to create axis with logarithmic scale, <code>false</code> for
     *            linear scale.
     * @return number axis.
     */
    public static NumberAxis newAxis(boolean logScale) {
        return logScale ? newDefaultLogarithmicAxis() : new NumberAxis();
    }

    /**
     * Expands range by 5 % on both sides.
     * @param range range to expand
     * @param logScale <code>true</code> to expand range of axis with logarithmic scale, <code>false</code>
     *            for linear scale.
     * @return expanded range.
     */
    public static Range expandRange(Range range, boolean logScale) {
        if (range == null) {
            return null;
        }
        NumberAxis axis = newAxis(logScale);
        axis.setRange(range);
        // On a linear axis this widens the range by 5 % of its length on each side. For example,
        // 0..100 becomes -5..105.
        axis.zoomRange(-0.05, 1.05);
        return axis.getRange();
    }

    /**
     * Returns new range.
     * @param range range, may be empty
     * @return the same range if {@code range} is not empty, otherwise a new range centered on
     *         {@code range.getLowerBound()} with length {@code |range.getLowerBound() * 0.01|}, or 1.0 if the
     *         lower bound is zero; <code>null</code> if {@code range} is <code>null</code>.
     */
    public static Range ensureNonEmptyRange(Range range) {
        if (range == null) {
            return null;
        }
        // For a zero-length range at 200, delta is 2, giving 199..201. At -200 it gives
        // -201..-199, and at 0 it gives -0.5..0.5.
        if (range.getLength() == 0) {
            Double lower = range.getLowerBound();
            double delta = lower.doubleValue() == 0.0d ? 1.0d : Math.abs(lower.doubleValue() * 0.01d);
            return new Range(lower - (delta / 2.0d), lower + (delta / 2.0d));
        }
        return range;
    }

    /**
     * Creates the {@link LogarithmicAxis}.
     * @return {@link LogarithmicAxis}.
     */
    public static LogarithmicAxis newDefaultLogarithmicAxis() {
        LogarithmicAxis axis = new IJCLogarithmicAxis(null);
        // Negative values are allowed on the logarithmic axis.
        axis.setAllowNegativesFlag(true);
        return axis;
    }

    /**
     * Returns <code>true</code> if scale of the {@link NumberAxis} is logarithmic.
     *
     * @param axis {@link NumberAxis}.
     * @return <code>true</code> if scale of the axis is logarithmic, <code>false</code> if the scale of the axis
     *         is linear.
     */
    public static boolean hasLogarithmicScale(NumberAxis axis) {
        // This is true only for IJCLogarithmicAxis. A plain LogarithmicAxis created elsewhere
        // counts as linear.
        return axis instanceof IJCLogarithmicAxis;
    }
}
