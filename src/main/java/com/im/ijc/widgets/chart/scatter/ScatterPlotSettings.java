/*
 * Exposes a scatter-plot widget's settings as bean properties that fire change events, keeping
 * most values directly in the wrapped ScatterPlotWidget returned by getW(). Each setter reads the
 * old value, writes the widget, then fires a change under the matching PROP_ name. Field
 * properties are stored in the widget as entity-id and field-id references and resolved back to
 * DFField objects against the schema on every read, so a reference that no longer matches the
 * schema reads as null. The constructor passes the widget's axis settings and category field to
 * the inherited setters, and toFormsModel writes the inherited values back into the widget before
 * returning it.
 */
package com.im.ijc.widgets.chart.scatter;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.ScatterPlotWidget;
import com.google.common.base.Objects;
import com.im.commons.ui.Colors;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.ijc.widgets.abstractwidget.WidgetToolTip;
import com.im.ijc.widgets.chart.XYChartSettings;

import java.awt.Color;
import java.util.List;

public final class ScatterPlotSettings extends XYChartSettings<ScatterPlotSettings, ScatterPlotWidget> {

    /**
     * Used as change-event property names and as keys in toString.
     */
    static final String PROP_X_FIELD = "xField";
    static final String PROP_Y_FIELD = "yField";
    static final String PROP_POINT_SIZE_FIELD = "pointSizeField";
    static final String PROP_GRADIENT_FIELD = "gradientField";
    static final String PROP_SHOW_TOOLTIP = "showToolTip";
    static final String PROP_HIGHLIGHT_ON_MOUSE_OVER = "highlightPointsOnMouseOver";
    static final String PROP_POINT_SIZE = "pointSize";
    static final String PROP_POINT_SIZE_RANGE_MINIMUM = "pointSizeRangeMinimum";
    static final String PROP_POINT_SIZE_RANGE_MAXIMUM = "pointSizeRangeMaximum";
    static final String PROP_POINT_SIZE_VALUE_RANGE_MINIMUM = "pointSizeValueRangeMinimum";
    static final String PROP_POINT_SIZE_VALUE_RANGE_MAXIMUM = "pointSizeValueRangeMaximum";
    static final String PROP_POINT_SIZE_INVERTED = "pointSizeInverted";
    static final String PROP_POINT_SIZE_LOG_SCALE = "pointSizeLogScale";
    static final String PROP_GRADIENT_RANGE_FROM = "gradientRangeFrom";
    static final String PROP_GRADIENT_RANGE_TO = "gradientRangeTo";
    static final String PROP_GRADIENT_VALUE_RANGE_FROM = "gradientValueRangeFrom";
    static final String PROP_GRADIENT_VALUE_RANGE_TO = "gradientValueRangeTo";
    static final String PROP_GRADIENT_LOG_SCALE = "gradientLogScale";

    /**
     * Kept so that every field getter can resolve the widget's stored references on demand; the
     * same schema is also passed to the superclass.
     */
    private final DFSchema schema;

    public ScatterPlotSettings(ScatterPlotWidget widget, DFSchema schema) {
        super(widget, schema);
        this.schema = schema;
        // A category reference that does not resolve in the schema yields null, meaning no
        // category field.
        setCategoryField(DFFieldsUtils.getDFField(widget.getCategoryField(), schema).orNull());
        // Copies twelve axis values from the widget into the inherited properties, six per axis;
        // toFormsModel writes them back in the same pairing, e.g. getXAxisInterval feeds
        // setXTickUnit here and getXTickUnit feeds setXAxisInterval there.
        setXAxisLabel(getW().getXAxisLabel());
        setXAxisStart(getW().getXAxisStart());
        setXAxisEnd(getW().getXAxisEnd());
        setXTickUnit(getW().getXAxisInterval());
        setXAxisInverted(getW().isXAxisInverted());
        setXAxisLogScale(getW().isXAxisLogScale());
        setYAxisLabel(getW().getYAxisLabel());
        setYAxisStart(getW().getYAxisStart());
        setYAxisEnd(getW().getYAxisEnd());
        setYTickUnit(getW().getYAxisInterval());
        setYAxisInverted(getW().isYAxisInverted());
        setYAxisLogScale(getW().isYAxisLogScale());
    }

    /**
     * Stores only the entity id and field id of xField, and xField must be non-null because its
     * entity is dereferenced without a check. The old value is read before the widget changes
     * because getXField reads from the widget and would afterwards already return the new field.
     */
    public void setXField(DFField xField) {
        DFField oldValue = getXField();
        getW().setXAxisField(new FieldReference(xField.getEntity().getId(), xField.getId()));
        firePropertyChange(PROP_X_FIELD, oldValue, xField);
    }

    /**
     * Resolves on each call, so the result follows the current schema; it is null when the stored
     * reference does not resolve to a field.
     */
    public DFField getXField() {
        return DFFieldsUtils.getDFField(getW().getXAxisField(), schema).orNull();
    }

    /**
     * Same pattern as setXField, for the Y axis; yField must likewise be non-null.
     */
    public void setYField(DFField yField) {
        DFField oldValue = getYField();
        getW().setYAxisField(new FieldReference(yField.getEntity().getId(), yField.getId()));
        firePropertyChange(PROP_Y_FIELD, oldValue, yField);
    }

    public DFField getYField() {
        return DFFieldsUtils.getDFField(getW().getYAxisField(), schema).orNull();
    }

    /**
     * Unlike the axis setters, null is accepted and clears the reference, which makes toFormsModel
     * choose FIXED_SIZE points.
     */
    public void setPointSizeField(DFField pointSizeField) {
        DFField oldValue = getPointSizeField();
        FieldReference pointSizeFieldRef = pointSizeField == null ? null : new FieldReference(pointSizeField.getEntity().getId(), pointSizeField.getId());
        getW().setPointSizeField(pointSizeFieldRef);
        firePropertyChange(PROP_POINT_SIZE_FIELD, oldValue, pointSizeField);
    }

    public DFField getPointSizeField() {
        return DFFieldsUtils.getDFField(getW().getPointSizeField(), schema).orNull();
    }

    /**
     * True only when the stored reference resolves in the schema, not merely when a reference is
     * stored.
     */
    public boolean hasPointSizeField() {
        return getPointSizeField() != null;        
    }

    /**
     * Null clears the reference; with no category field either, toFormsModel then chooses
     * NO_COLOURING.
     */
    public void setGradientField(DFField gradientField) {
        DFField oldValue = getGradientField();
        FieldReference gradientFieldRef = gradientField == null ? null : new FieldReference(gradientField.getEntity().getId(), gradientField.getId());
        getW().setGradientField(gradientFieldRef);
        firePropertyChange(PROP_GRADIENT_FIELD, oldValue, gradientField);
    }

    public DFField getGradientField() {
        return DFFieldsUtils.getDFField(getW().getGradientField(), schema).orNull();
    }

    public boolean hasGradientField() {
        return getGradientField() != null;        
    }

    /**
     * Wraps the field in a WidgetToolTip and goes through the inherited setToolTip, so any change
     * event comes from that setter rather than from a constant of this class.
     */
    public void setToolTipField(DFField toolTipField) {
        setToolTip(new WidgetToolTip(toolTipField));
    }


    public void setShowToolTip(boolean showToolTip) {
        boolean oldValue = isShowToolTip();
        getW().setShowTooltip(showToolTip);
        firePropertyChange(PROP_SHOW_TOOLTIP, oldValue, showToolTip);
    }

    public boolean isShowToolTip() {
        return getW().isShowTooltip();
    }

    public void setHighlightPointsOnMouseOver(boolean highlightPointsOnMouseOver) {
        boolean oldValue = isHighlightPointsOnMouseOver();
        getW().setHighlightPointsOnMouseOver(highlightPointsOnMouseOver);
        firePropertyChange(PROP_HIGHLIGHT_ON_MOUSE_OVER, oldValue, highlightPointsOnMouseOver);
    }

    public boolean isHighlightPointsOnMouseOver() {
        return getW().isHighlightPointsOnMouseOver();
    }

    public void setPointSize(double pointSize) {
        double oldValue = getPointSize();
        getW().setPointSize(pointSize);
        firePropertyChange(PROP_POINT_SIZE, oldValue, pointSize);
    }

    public double getPointSize() {
        return getW().getPointSize();
    }

    /**
     * The four point-size range values are nullable Doubles passed to the widget as given, null
     * included.
     */
    public void setPointSizeRangeMinimum(Double pointSizeRangeMinimum) {
        Double oldValue = getPointSizeRangeMinimum();
        getW().setPointSizeRangeMinimum(pointSizeRangeMinimum);
        firePropertyChange(PROP_POINT_SIZE_RANGE_MINIMUM, oldValue, pointSizeRangeMinimum);
    }

    public Double getPointSizeRangeMinimum() {
        return getW().getPointSizeRangeMinimum();
    }

    public void setPointSizeRangeMaximum(Double pointSizeRangeMaximum) {
        Double oldValue = getPointSizeRangeMaximum();
        getW().setPointSizeRangeMaximum(pointSizeRangeMaximum);
        firePropertyChange(PROP_POINT_SIZE_RANGE_MAXIMUM, oldValue, pointSizeRangeMaximum);
    }

    public Double getPointSizeRangeMaximum() {
        return getW().getPointSizeRangeMaximum();
    }

    public void setPointSizeValueRangeMinimum(Double pointSizeValueRangeMinimum) {
        Double oldValue = getPointSizeValueRangeMinimum();
        getW().setPointSizeValueRangeMinimum(pointSizeValueRangeMinimum);
        firePropertyChange(PROP_POINT_SIZE_VALUE_RANGE_MINIMUM, oldValue, pointSizeValueRangeMinimum);
    }

    public Double getPointSizeValueRangeMinimum() {
        return getW().getPointSizeValueRangeMinimum();
    }

    public void setPointSizeValueRangeMaximum(Double pointSizeValueRangeMaximum) {
        Double oldValue = getPointSizeValueRangeMaximum();
        getW().setPointSizeValueRangeMaximum(pointSizeValueRangeMaximum);
        firePropertyChange(PROP_POINT_SIZE_VALUE_RANGE_MAXIMUM, oldValue, pointSizeValueRangeMaximum);
    }

    public Double getPointSizeValueRangeMaximum() {
        return getW().getPointSizeValueRangeMaximum();
    }

    public void setPointSizeInverted(boolean pointSizeInverted) {
        boolean oldValue = isPointSizeInverted();
        getW().setPointSizeInverted(pointSizeInverted);
        firePropertyChange(PROP_POINT_SIZE_INVERTED, oldValue, pointSizeInverted);
    }

    public boolean isPointSizeInverted() {
        return getW().isPointSizeInverted();
    }

    public void setPointSizeLogScale(boolean pointSizeLogScale) {
        boolean oldValue = isPointSizeLogScale();
        getW().setPointSizeLogScale(pointSizeLogScale);
        firePropertyChange(PROP_POINT_SIZE_LOG_SCALE, oldValue, pointSizeLogScale);
    }

    public boolean isPointSizeLogScale() {
        return getW().isPointSizeLogScale();
    }

    /**
     * The colour is stored in the widget as a hex string from Colors.toHexString, and
     * getGradientRangeFrom converts it back with Colors.toAwtColor.
     */
    public void setGradientRangeFrom(Color gradientRangeFrom) {
        Color oldValue = getGradientRangeFrom();
        getW().setGradientColorRangeFrom(Colors.toHexString(gradientRangeFrom));
        firePropertyChange(PROP_GRADIENT_RANGE_FROM, oldValue, gradientRangeFrom);
    }

    public Color getGradientRangeFrom() {
        return Colors.toAwtColor(getW().getGradientColorRangeFrom());
    }

    public void setGradientRangeTo(Color gradientRangeTo) {
        Color oldValue = getGradientRangeTo();
        getW().setGradientColorRangeTo(Colors.toHexString(gradientRangeTo));
        firePropertyChange(PROP_GRADIENT_RANGE_TO, oldValue, gradientRangeTo);
    }

    public Color getGradientRangeTo() {
        return Colors.toAwtColor(getW().getGradientColorRangeTo());
    }

    /**
     * Like the point-size ranges, both gradient value bounds are nullable and stored as given.
     */
    public void setGradientValueRangeFrom(Double gradientValueRangeFrom) {
        Double oldValue = getGradientValueRangeFrom();
        getW().setGradientValueRangeFrom(gradientValueRangeFrom);
        firePropertyChange(PROP_GRADIENT_VALUE_RANGE_FROM, oldValue, gradientValueRangeFrom);
    }

    public Double getGradientValueRangeFrom() {
        return getW().getGradientValueRangeFrom();
    }

    public void setGradientValueRangeTo(Double gradientValueRangeTo) {
        Double oldValue = getGradientValueRangeTo();
        getW().setGradientValueRangeTo(gradientValueRangeTo);
        firePropertyChange(PROP_GRADIENT_VALUE_RANGE_TO, oldValue, gradientValueRangeTo);
    }

    public Double getGradientValueRangeTo() {
        return getW().getGradientValueRangeTo();
    }

    public void setGradientLogScale(boolean gradientLogScale) {
        boolean oldValue = isGradientLogScale();
        getW().setGradientLogScale(gradientLogScale);
        firePropertyChange(PROP_GRADIENT_LOG_SCALE, oldValue, gradientLogScale);
    }

    public boolean isGradientLogScale() {
        return getW().isGradientLogScale();
    }

    /**
     * The chart counts as bound only when both axis fields resolve in the schema; the point-size,
     * gradient and category fields are optional.
     */
    @Override
    protected boolean isProperlyBound() {
        return getXField() != null && getYField() != null;
    }

    @Override
    public String toString() {
        // Reads every value through its getter, so field entries show the resolved DFField or null
        // rather than the raw references.
        return super.toStringHelper()
                .add(PROP_X_FIELD, getXField())
                .add(PROP_Y_FIELD, getYField())
                .add(PROP_POINT_SIZE_FIELD, getPointSizeField())
                .add(PROP_GRADIENT_FIELD, getGradientField())
                .add(PROP_POINT_SIZE_RANGE_MINIMUM, getPointSizeRangeMinimum())
                .add(PROP_POINT_SIZE_RANGE_MAXIMUM, getPointSizeRangeMaximum())
                .add(PROP_POINT_SIZE_VALUE_RANGE_MINIMUM, getPointSizeValueRangeMinimum())
                .add(PROP_POINT_SIZE_VALUE_RANGE_MAXIMUM, getPointSizeValueRangeMaximum())
                .add(PROP_POINT_SIZE_INVERTED, isPointSizeInverted())
                .add(PROP_POINT_SIZE_LOG_SCALE, isPointSizeLogScale())
                .add(PROP_GRADIENT_RANGE_FROM, getGradientRangeFrom())
                .add(PROP_GRADIENT_RANGE_TO, getGradientRangeTo())
                .add(PROP_GRADIENT_VALUE_RANGE_FROM, getGradientValueRangeFrom())
                .add(PROP_GRADIENT_VALUE_RANGE_TO, getGradientValueRangeTo())
                .add(PROP_GRADIENT_LOG_SCALE, isGradientLogScale())
                .add(PROP_SHOW_TOOLTIP, isShowToolTip())
                .add(PROP_HIGHLIGHT_ON_MOUSE_OVER, isHighlightPointsOnMouseOver())
                .add("toolTip", getToolTip())
                .toString();
    }

    /**
     * Guava's Objects.equal treats two nulls as equal, so two settings whose X and Y fields both
     * fail to resolve do not differ here.
     */
    @Override
    protected boolean differsInAxesFields(ScatterPlotSettings other) {
        return !Objects.equal(getXField(), other.getXField())
                || !Objects.equal(getYField(), other.getYField());
    }

    /**
     * Includes the axis check, so any axis-field difference is also a data-field difference; the
     * category field comes from the inherited getter.
     */
    @Override
    protected boolean differsInDataFields(ScatterPlotSettings other) {
        return differsInAxesFields(other)
                || !Objects.equal(getPointSizeField(), other.getPointSizeField())
                || !Objects.equal(getGradientField(), other.getGradientField())
                || !Objects.equal(getCategoryField(), other.getCategoryField());
    }

    /**
     * Updates the wrapped widget in place and returns that same instance.
     */
    @Override
    public ScatterPlotWidget toFormsModel(List<? extends DFField> fields) {
        // Decided on the raw stored reference, not the resolved field, so a reference that no
        // longer resolves in the schema still gives SIZE_BY_FIELD.
        getW().setPointSizeType(getW().getPointSizeField() != null ? ScatterPlotWidget.PointSize.SIZE_BY_FIELD : ScatterPlotWidget.PointSize.FIXED_SIZE);
        DFField categoryField = getCategoryField();
        // Cleared first so that no earlier category reference stays in the widget when the
        // settings currently have no category field.
        getW().setCategoryField(null);
        // Category colouring takes precedence: with both a category field and a gradient reference
        // set, the type is CATEGORY_FIELD while the gradient reference stays stored; the gradient
        // branch, too, tests the raw reference.
        if (categoryField != null) {
            getW().setPointColouringType(ScatterPlotWidget.PointColouring.CATEGORY_FIELD);
            getW().setCategoryField(new FieldReference(categoryField.getEntity().getId(), categoryField.getId()));
        } else if (getW().getGradientField() != null) {
            getW().setPointColouringType(ScatterPlotWidget.PointColouring.GRADIENT_BY_FIELD);
        } else {
            getW().setPointColouringType(ScatterPlotWidget.PointColouring.NO_COLOURING);
        }
        // Writes the inherited axis values back, mirroring the constructor's copy.
        getW().setXAxisLabel(getXAxisLabel());
        getW().setXAxisStart(getXAxisStart());
        getW().setXAxisEnd(getXAxisEnd());
        getW().setXAxisInterval(getXTickUnit());
        getW().setXAxisInverted(isXAxisInverted());
        getW().setXAxisLogScale(isXAxisLogScale());
        getW().setYAxisLabel(getYAxisLabel());
        getW().setYAxisStart(getYAxisStart());
        getW().setYAxisEnd(getYAxisEnd());
        getW().setYAxisInterval(getYTickUnit());
        getW().setYAxisInverted(isYAxisInverted());
        getW().setYAxisLogScale(isYAxisLogScale());
        return getW();
    }

}
