/*
 * Holds the settings shared by two-axis charts: an optional category field and, for each axis, a
 * label, tick unit, start and end bounds, inversion and log scale. Each axis's values live in its
 * own NumberAxisSettings object. Every setter reads the old value from that object, writes the new
 * one, then fires a property change under the matching PROP_ constant, so listeners receive both
 * values. Getters read from the same objects, and getDomainAxisSettings and getRangeAxisSettings
 * return those live instances, so edits made directly on them do not pass through these setters.
 * toStringHelper adds the category field and both axis objects to the parent's debug output.
 */
package com.im.ijc.widgets.chart;

import com.chemaxon.ijc.form.api.AbstractChartWidget;
import com.google.common.base.MoreObjects;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;

public abstract class XYChartSettings<S extends XYChartSettings<S, W>, W extends AbstractChartWidget> extends ChartSettings<S, W> {

  /**
   * These names are the keys of the property change events fired below; XYChartSettingsBeanInfo
   * capitalizes most of them to build its descriptors.
   */
  public static final String PROP_CATEGORY_FIELD = "categoryField";

  public static final String PROP_X_AXIS_LABEL = "xAxisLabel";

  public static final String PROP_Y_AXIS_LABEL = "yAxisLabel";

  public static final String PROP_X_TICK_UNIT = "xTickUnit";

  public static final String PROP_Y_TICK_UNIT = "yTickUnit";

  public static final String PROP_X_AXIS_START = "xAxisStart";

  public static final String PROP_X_AXIS_END = "xAxisEnd";

  public static final String PROP_Y_AXIS_START = "yAxisStart";

  public static final String PROP_Y_AXIS_END = "yAxisEnd";

  public static final String PROP_X_AXIS_INVERTED = "xAxisInverted";

  public static final String PROP_Y_AXIS_INVERTED = "yAxisInverted";

  public static final String PROP_X_AXIS_LOG_SCALE = "xAxisLogScale";

  public static final String PROP_Y_AXIS_LOG_SCALE = "yAxisLogScale";

  /**
   * Null means no category field is chosen, which is exactly what hasCategoryField tests.
   */
  private DFField categoryField;

  /**
   * The x axis is the domain axis and the y axis is the range axis; both fields are final, so the
   * getters below always return the same instance for the life of the settings.
   */
  private final NumberAxisSettings xAxisSettings = new NumberAxisSettings();

  private final NumberAxisSettings yAxisSettings = new NumberAxisSettings();

  public XYChartSettings(W widget, DFSchema schema) {
    super(widget, schema);
  }

  public void setCategoryField(DFField categoryField) {
    // The old value is captured before the write so the event can carry both old and new values.
    DFField oldValue = this.categoryField;
    this.categoryField = categoryField;
    // The event fires only after the field is updated, so a listener that calls getCategoryField
    // sees the new value.
    firePropertyChange(PROP_CATEGORY_FIELD, oldValue, categoryField);
  }


  public DFField getCategoryField() {
    return categoryField;
  }

  public boolean hasCategoryField() {
    return categoryField != null;
  }

  public void setXAxisLabel(String xAxisLabel) {
    // The old value is read from the shared axis object rather than from a field here, because
    // NumberAxisSettings is the only place the label is stored.
    String oldValue = this.xAxisSettings.getLabel();
    this.xAxisSettings.setLabel(xAxisLabel);
    firePropertyChange(PROP_X_AXIS_LABEL, oldValue, xAxisLabel);
  }

  public String getXAxisLabel() {
    return xAxisSettings.getLabel();
  }

  public void setYAxisLabel(String yAxisLabel) {
    String oldValue = this.yAxisSettings.getLabel();
    this.yAxisSettings.setLabel(yAxisLabel);
    firePropertyChange(PROP_Y_AXIS_LABEL, oldValue, yAxisLabel);
  }

  public String getYAxisLabel() {
    return yAxisSettings.getLabel();
  }

  /**
   * Tick unit and bounds are boxed Doubles, so callers may pass null; the value is stored and
   * reported unchanged.
   */
  public void setXTickUnit(Double xTickUnit) {
    Double oldValue = this.xAxisSettings.getTickUnit();
    this.xAxisSettings.setTickUnit(xTickUnit);
    firePropertyChange(PROP_X_TICK_UNIT, oldValue, xTickUnit);
  }

  public Double getXTickUnit() {
    return xAxisSettings.getTickUnit();
  }

  public void setXAxisStart(Double xAxisStart) {
    Double oldValue = this.xAxisSettings.getStart();
    this.xAxisSettings.setStart(xAxisStart);
    firePropertyChange(PROP_X_AXIS_START, oldValue, xAxisStart);
  }

  public Double getXAxisStart() {
    return xAxisSettings.getStart();
  }

  public void setXAxisEnd(Double xAxisEnd) {
    Double oldValue = this.xAxisSettings.getEnd();
    this.xAxisSettings.setEnd(xAxisEnd);
    firePropertyChange(PROP_X_AXIS_END, oldValue, xAxisEnd);
  }

  public Double getXAxisEnd() {
    return xAxisSettings.getEnd();
  }

  public void setYAxisStart(Double yAxisStart) {
    Double oldValue = this.yAxisSettings.getStart();
    this.yAxisSettings.setStart(yAxisStart);
    firePropertyChange(PROP_Y_AXIS_START, oldValue, yAxisStart);
  }

  public Double getYAxisStart() {
    return yAxisSettings.getStart();
  }

  public void setYAxisEnd(Double yAxisEnd) {
    Double oldValue = this.yAxisSettings.getEnd();
    this.yAxisSettings.setEnd(yAxisEnd);
    firePropertyChange(PROP_Y_AXIS_END, oldValue, yAxisEnd);
  }

  public Double getYAxisEnd() {
    return yAxisSettings.getEnd();
  }

  public void setYTickUnit(Double yTickUnit) {
    Double oldValue = this.yAxisSettings.getTickUnit();
    this.yAxisSettings.setTickUnit(yTickUnit);
    firePropertyChange(PROP_Y_TICK_UNIT, oldValue, yTickUnit);
  }

  public Double getYTickUnit() {
    return yAxisSettings.getTickUnit();
  }

  /**
   * Inversion and log scale are primitive booleans, so the old value in the event is never null.
   */
  public void setXAxisInverted(boolean xAxisInverted) {
    boolean oldValue = this.xAxisSettings.isInverted();
    this.xAxisSettings.setInverted(xAxisInverted);
    firePropertyChange(PROP_X_AXIS_INVERTED, oldValue, xAxisInverted);
  }

  public boolean isXAxisInverted() {
    return xAxisSettings.isInverted();
  }

  public void setYAxisInverted(boolean yAxisInverted) {
    boolean oldValue = this.yAxisSettings.isInverted();
    this.yAxisSettings.setInverted(yAxisInverted);
    firePropertyChange(PROP_Y_AXIS_INVERTED, oldValue, yAxisInverted);
  }

  public boolean isYAxisInverted() {
    return yAxisSettings.isInverted();
  }

  public void setXAxisLogScale(boolean xAxisLogScale) {
    boolean oldValue = this.xAxisSettings.isLogScale();
    this.xAxisSettings.setLogScale(xAxisLogScale);
    firePropertyChange(PROP_X_AXIS_LOG_SCALE, oldValue, xAxisLogScale);
  }

  public boolean isXAxisLogScale() {
    return xAxisSettings.isLogScale();
  }

  public void setYAxisLogScale(boolean yAxisLogScale) {
    boolean oldValue = this.yAxisSettings.isLogScale();
    this.yAxisSettings.setLogScale(yAxisLogScale);
    firePropertyChange(PROP_Y_AXIS_LOG_SCALE, oldValue, yAxisLogScale);
  }

  public boolean isYAxisLogScale() {
    return yAxisSettings.isLogScale();
  }

  /**
   * Returns the live domain-axis object, not a copy, so changes made on it alter these settings
   * without firing any event from this class.
   */
  public NumberAxisSettings getDomainAxisSettings() {
    return xAxisSettings;
  }

  public NumberAxisSettings getRangeAxisSettings() {
    return yAxisSettings;
  }

  @Override
  public MoreObjects.ToStringHelper toStringHelper() {
    return super.toStringHelper()
        .add("categoryField", categoryField)
        .add("xAxisSettings", xAxisSettings)
        .add("yAxisSettings", yAxisSettings);
  }
}
