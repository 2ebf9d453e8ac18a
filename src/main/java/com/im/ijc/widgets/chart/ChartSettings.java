package com.im.ijc.widgets.chart;

import com.chemaxon.ijc.form.api.AbstractChartWidget;
import com.chemaxon.ijc.form.api.DatasetType;
import com.google.common.base.MoreObjects;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.widgets.abstractwidget.CommonWidgetSettings;

/**
 * Abstract class casting form for viewer settings
 *
 * @param <S> the type of widget settings
 * @param <W> the type of {@link AbstractChartWidget}
 */
public abstract class ChartSettings<
        S extends ChartSettings<S, W>,
        W extends AbstractChartWidget>
        extends CommonWidgetSettings<W> {

    /**
     * These names must match the getter and setter names, as in maximumRowsLimit and
     * getMaximumRowsLimit. ChartSettingsBeanInfo builds its descriptors from them, and the change
     * events use them.
     */
    public static final String PROP_MAXIMUM_ROWS_LIMIT = "maximumRowsLimit";
    public static final String PROP_FOREGROUND_DATASET_TYPE = "foregroundDatasetType";
    public static final String PROP_BACKGROUND_DATASET_TYPE = "backgroundDatasetType";

    public ChartSettings(W widget, DFSchema schema) {
        super(widget, schema);
    }

    /**
     * Only axes fields count as data fields here. Subclasses can widen this.
     */
    protected boolean differsInDataFields(final S otherSettings) {
        if (differsInAxesFields(otherSettings)) {
            return true;
        }
        return false;
    }

    /**
     * Tests if our settings differ from another.
     *
     * @param otherSettings the {@link ChartSettings} which to test against
     * @return true if {@code this} differs from other in axes fields
     */
    protected abstract boolean differsInAxesFields(final S otherSettings);

    /**
     * Tests if the chart data fields defined in the model are present in the
     * schema, connected views.
     *
     * @return true if validate
     */
    protected abstract boolean isProperlyBound();

    /**
     * The old value is read before the widget is changed, so the event carries both values. The
     * value is stored only in the widget.
     */
    public final void setMaximumRowsLimit(int maximumRowsLimit) {
        final int oldValue = getMaximumRowsLimit();
        getW().setMaximumRowsLimit(maximumRowsLimit);
        firePropertyChange(PROP_MAXIMUM_ROWS_LIMIT, oldValue, maximumRowsLimit);
    }

    public final int getMaximumRowsLimit() {
        return (getW().getMaximumRowsLimit());
    }

    public final void setForegroundDatasetType(DatasetType type) {
        DatasetType oldValue = getForegroundDatasetType();
        getW().setForegroundDatasetType(type);
        firePropertyChange(PROP_FOREGROUND_DATASET_TYPE, oldValue, type);
    }

    public final DatasetType getForegroundDatasetType() {
        return getW().getForegroundDatasetType();
    }

    /**
     * Unlike the foreground setter, this is not final. An override has to keep firing the change
     * event for listeners.
     */
    public void setBackgroundDatasetType(DatasetType type) {
        DatasetType oldValue = getBackgroundDatasetType();
        getW().setBackgroundDatasetType(type);
        firePropertyChange(PROP_BACKGROUND_DATASET_TYPE, oldValue, type);
    }

    public DatasetType getBackgroundDatasetType() {
        return getW().getBackgroundDatasetType();
    }

    /**
     * Returned unfinished so subclasses can append their own fields before calling toString.
     */
    public MoreObjects.ToStringHelper toStringHelper() {
        return MoreObjects.toStringHelper(this)
                .add("foregroundDatasetType", getForegroundDatasetType())
                .add("backgroundDatasetType", getBackgroundDatasetType());
    }

    /**
     * A null dataset type makes all three checks false.
     */
    public boolean isForegroundSetToSelection() {
        return getForegroundDatasetType() == DatasetType.SELECTION;
    }

    public boolean isForegroundSetToCurrentResults() {
        return getForegroundDatasetType() == DatasetType.CURRENT_RESULTS;
    }

    public boolean isBackgroundSetToAllData() {
        return getBackgroundDatasetType() == DatasetType.ALL;
    }
}
