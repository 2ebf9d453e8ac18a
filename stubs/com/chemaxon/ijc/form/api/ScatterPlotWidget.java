/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

/** A scatter plot of two fields; points may be sized and coloured by further fields. Colours are {@code #RRGGBB} text. */
public class ScatterPlotWidget extends AbstractXYChartWidget {

    /** Whether the points are sized by a field's values or all alike. */
    public enum PointSize {
        SIZE_BY_FIELD, FIXED_SIZE
    }

    /** How the points are coloured. */
    public enum PointColouring {
        CATEGORY_FIELD, GRADIENT_BY_FIELD, NO_COLOURING
    }

    private FieldReference xAxisField;
    private FieldReference yAxisField;
    private FieldReference pointSizeField;
    private FieldReference gradientField;
    private PointSize pointSizeType = PointSize.FIXED_SIZE;
    private PointColouring pointColouringType = PointColouring.NO_COLOURING;
    private boolean showTooltip = true;
    private boolean highlightPointsOnMouseOver = true;
    private double pointSize = 6;
    private Double pointSizeRangeMinimum;
    private Double pointSizeRangeMaximum;
    private Double pointSizeValueRangeMinimum;
    private Double pointSizeValueRangeMaximum;
    private boolean pointSizeInverted;
    private boolean pointSizeLogScale;
    private String gradientColorRangeFrom;
    private String gradientColorRangeTo;
    private Double gradientValueRangeFrom;
    private Double gradientValueRangeTo;
    private boolean gradientLogScale;
    private Double xAxisStart;
    private Double xAxisEnd;
    private Double xAxisInterval;
    private boolean xAxisInverted;
    private boolean xAxisLogScale;
    private boolean yAxisInverted;
    private boolean yAxisLogScale;

    public FieldReference getXAxisField() {
        return xAxisField;
    }

    public void setXAxisField(FieldReference xAxisField) {
        this.xAxisField = xAxisField;
    }

    public FieldReference getYAxisField() {
        return yAxisField;
    }

    public void setYAxisField(FieldReference yAxisField) {
        this.yAxisField = yAxisField;
    }

    public FieldReference getPointSizeField() {
        return pointSizeField;
    }

    public void setPointSizeField(FieldReference pointSizeField) {
        this.pointSizeField = pointSizeField;
    }

    public FieldReference getGradientField() {
        return gradientField;
    }

    public void setGradientField(FieldReference gradientField) {
        this.gradientField = gradientField;
    }

    public PointSize getPointSizeType() {
        return pointSizeType;
    }

    public void setPointSizeType(PointSize pointSizeType) {
        this.pointSizeType = pointSizeType;
    }

    public PointColouring getPointColouringType() {
        return pointColouringType;
    }

    public void setPointColouringType(PointColouring pointColouringType) {
        this.pointColouringType = pointColouringType;
    }

    public boolean isShowTooltip() {
        return showTooltip;
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public boolean isHighlightPointsOnMouseOver() {
        return highlightPointsOnMouseOver;
    }

    public void setHighlightPointsOnMouseOver(boolean highlightPointsOnMouseOver) {
        this.highlightPointsOnMouseOver = highlightPointsOnMouseOver;
    }

    public double getPointSize() {
        return pointSize;
    }

    public void setPointSize(double pointSize) {
        this.pointSize = pointSize;
    }

    public Double getPointSizeRangeMinimum() {
        return pointSizeRangeMinimum;
    }

    public void setPointSizeRangeMinimum(Double pointSizeRangeMinimum) {
        this.pointSizeRangeMinimum = pointSizeRangeMinimum;
    }

    public Double getPointSizeRangeMaximum() {
        return pointSizeRangeMaximum;
    }

    public void setPointSizeRangeMaximum(Double pointSizeRangeMaximum) {
        this.pointSizeRangeMaximum = pointSizeRangeMaximum;
    }

    public Double getPointSizeValueRangeMinimum() {
        return pointSizeValueRangeMinimum;
    }

    public void setPointSizeValueRangeMinimum(Double pointSizeValueRangeMinimum) {
        this.pointSizeValueRangeMinimum = pointSizeValueRangeMinimum;
    }

    public Double getPointSizeValueRangeMaximum() {
        return pointSizeValueRangeMaximum;
    }

    public void setPointSizeValueRangeMaximum(Double pointSizeValueRangeMaximum) {
        this.pointSizeValueRangeMaximum = pointSizeValueRangeMaximum;
    }

    public boolean isPointSizeInverted() {
        return pointSizeInverted;
    }

    public void setPointSizeInverted(boolean pointSizeInverted) {
        this.pointSizeInverted = pointSizeInverted;
    }

    public boolean isPointSizeLogScale() {
        return pointSizeLogScale;
    }

    public void setPointSizeLogScale(boolean pointSizeLogScale) {
        this.pointSizeLogScale = pointSizeLogScale;
    }

    public String getGradientColorRangeFrom() {
        return gradientColorRangeFrom;
    }

    public void setGradientColorRangeFrom(String gradientColorRangeFrom) {
        this.gradientColorRangeFrom = gradientColorRangeFrom;
    }

    public String getGradientColorRangeTo() {
        return gradientColorRangeTo;
    }

    public void setGradientColorRangeTo(String gradientColorRangeTo) {
        this.gradientColorRangeTo = gradientColorRangeTo;
    }

    public Double getGradientValueRangeFrom() {
        return gradientValueRangeFrom;
    }

    public void setGradientValueRangeFrom(Double gradientValueRangeFrom) {
        this.gradientValueRangeFrom = gradientValueRangeFrom;
    }

    public Double getGradientValueRangeTo() {
        return gradientValueRangeTo;
    }

    public void setGradientValueRangeTo(Double gradientValueRangeTo) {
        this.gradientValueRangeTo = gradientValueRangeTo;
    }

    public boolean isGradientLogScale() {
        return gradientLogScale;
    }

    public void setGradientLogScale(boolean gradientLogScale) {
        this.gradientLogScale = gradientLogScale;
    }

    public Double getXAxisStart() {
        return xAxisStart;
    }

    public void setXAxisStart(Double xAxisStart) {
        this.xAxisStart = xAxisStart;
    }

    public Double getXAxisEnd() {
        return xAxisEnd;
    }

    public void setXAxisEnd(Double xAxisEnd) {
        this.xAxisEnd = xAxisEnd;
    }

    public Double getXAxisInterval() {
        return xAxisInterval;
    }

    public void setXAxisInterval(Double xAxisInterval) {
        this.xAxisInterval = xAxisInterval;
    }

    public boolean isXAxisInverted() {
        return xAxisInverted;
    }

    public void setXAxisInverted(boolean xAxisInverted) {
        this.xAxisInverted = xAxisInverted;
    }

    public boolean isXAxisLogScale() {
        return xAxisLogScale;
    }

    public void setXAxisLogScale(boolean xAxisLogScale) {
        this.xAxisLogScale = xAxisLogScale;
    }

    public boolean isYAxisInverted() {
        return yAxisInverted;
    }

    public void setYAxisInverted(boolean yAxisInverted) {
        this.yAxisInverted = yAxisInverted;
    }

    public boolean isYAxisLogScale() {
        return yAxisLogScale;
    }

    public void setYAxisLogScale(boolean yAxisLogScale) {
        this.yAxisLogScale = yAxisLogScale;
    }

    @Override
    public Iterable<FieldReference> getFields() {
        return nonNull(xAxisField, yAxisField, getCategoryField(), pointSizeField, gradientField);
    }
}
