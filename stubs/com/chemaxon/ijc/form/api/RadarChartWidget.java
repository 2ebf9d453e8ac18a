/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;

/** A radar chart: one web per row over the data fields, named by the legend field. */
public class RadarChartWidget extends AbstractChartWidget {

    /** One axis of the web: its name, field and the values at its centre and at its end (null: computed). */
    public static class DataField {

        private final String name;
        private final FieldReference field;
        private final Double originValue;
        private final Double maxValue;

        @ConstructorProperties({"name", "field", "originValue", "maxValue"})
        public DataField(String name, FieldReference field, Double originValue, Double maxValue) {
            this.name = name;
            this.field = field;
            this.originValue = originValue;
            this.maxValue = maxValue;
        }

        public String getName() {
            return name;
        }

        public FieldReference getField() {
            return field;
        }

        public Double getOriginValue() {
            return originValue;
        }

        public Double getMaxValue() {
            return maxValue;
        }

        @Override
        public String toString() {
            return "DataField[" + name + ", " + field + ", " + originValue + ", " + maxValue + "]";
        }
    }

    private List<DataField> dataFields = new ArrayList<>();

    private FieldReference legendField;
    private boolean fillWeb;
    private boolean showAxisTicks = true;
    private float lineWidth = 1f;

    public FieldReference getLegendField() {
        return legendField;
    }

    public void setLegendField(FieldReference legendField) {
        this.legendField = legendField;
    }

    public boolean isFillWeb() {
        return fillWeb;
    }

    public void setFillWeb(boolean fillWeb) {
        this.fillWeb = fillWeb;
    }

    public boolean isShowAxisTicks() {
        return showAxisTicks;
    }

    public void setShowAxisTicks(boolean showAxisTicks) {
        this.showAxisTicks = showAxisTicks;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /** A copy; change the axes with {@link #clearDataFields()} and {@link #addDataField(DataField)}. */
    public List<DataField> getDataFields() {
        return new ArrayList<>(dataFields);
    }

    public void setDataFields(List<DataField> dataFields) {
        this.dataFields = new ArrayList<>(dataFields);
    }

    public void clearDataFields() {
        dataFields.clear();
    }

    public void addDataField(DataField dataField) {
        dataFields.add(dataField);
    }

    @Override
    public Iterable<FieldReference> getFields() {
        List<FieldReference> fields = new ArrayList<>();
        for (DataField df : dataFields) {
            if (df.getField() != null) {
                fields.add(df.getField());
            }
        }
        fields.addAll(nonNull(legendField));
        return fields;
    }
}
