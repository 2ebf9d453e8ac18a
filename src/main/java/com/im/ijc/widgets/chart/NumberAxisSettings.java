/*
 * A mutable value object for one axis. Its equals and hashCode compare all six properties, so a
 * change can be detected by comparing an old copy with a new one.
 */
package com.im.ijc.widgets.chart;

import com.google.common.base.Objects;

/**
 * Settings of one numeric chart axis: label, tick unit (null = automatic), start and end (both
 * needed, else the default or automatic range), inversion and logarithmic scale. A plain bean
 * without change support.
 */
public class NumberAxisSettings {

    private String label;

    private Double tickUnit;

    private Double start;

    private Double end;

    private boolean inverted;

    private boolean logScale;

    /**
     * Leaves every field at its default: null label, tick unit, start and end, and both flags
     * false.
     */
    public NumberAxisSettings() {
    }

    /**
     * The argument order differs from the field order: start and end come first, then label and
     * tick unit.
     */
    public NumberAxisSettings(Double start, Double end, String label, Double tickUnit, boolean inverted,
            boolean logScale) {
        this.start = start;
        this.end = end;
        this.label = label;
        this.tickUnit = tickUnit;
        this.inverted = inverted;
        this.logScale = logScale;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Double getTickUnit() {
        return tickUnit;
    }

    public void setTickUnit(Double tickUnit) {
        this.tickUnit = tickUnit;
    }

    public Double getStart() {
        return start;
    }

    public void setStart(Double start) {
        this.start = start;
    }

    public Double getEnd() {
        return end;
    }

    public void setEnd(Double end) {
        this.end = end;
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public boolean isLogScale() {
        return logScale;
    }

    public void setLogScale(boolean logScale) {
        this.logScale = logScale;
    }

    /**
     * Equal settings make a property change event of the box plot's value axis a no-op.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NumberAxisSettings)) {
            return false;
        }
        NumberAxisSettings other = (NumberAxisSettings) obj;
        // Objects.equal counts two nulls as equal, so unset settings match. The Double values are
        // compared with equals, so NaN matches NaN while 0.0 and -0.0 differ.
        return Objects.equal(label, other.label) && Objects.equal(tickUnit, other.tickUnit)
                && Objects.equal(start, other.start) && Objects.equal(end, other.end)
                && inverted == other.inverted && logScale == other.logScale;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal settings hash alike.
        return Objects.hashCode(label, tickUnit, start, end, inverted, logScale);
    }
}
