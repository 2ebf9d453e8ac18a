/*
 * Extends JFreeChart's XYSeriesCollection with two extra ranges, one for point-size values and one
 * for colour-gradient values, stored with the series. DataItem wraps a model PointData, so
 * JFreeChart sees its x/y values while the renderer can still read the size and gradient values of
 * the same point.
 */
package com.im.ijc.widgets.chart.scatter;

import com.google.common.base.MoreObjects;

import org.jfree.data.Range;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeriesCollection;

public final class ScatterPlotDataset extends XYSeriesCollection {

    /**
     * Package-private accessors; set and read only within this package.
     */
    private Range pointSizeValueRange;

    private Range colorGradientRange;

    Range getPointSizeValueRange() {
        return pointSizeValueRange;
    }

    void setPointSizeValueRange(Range range) {
        this.pointSizeValueRange = range;
    }

    public Range getColorGradientRange() {
        return colorGradientRange;
    }

    public void setColorGradientRange(Range colorGradientRange) {
        this.colorGradientRange = colorGradientRange;
    }

    /**
     * Stores the x/y values in the JFreeChart item when constructed. The size and gradient values
     * are read from the wrapped PointData on each call.
     */
    static final class DataItem extends XYDataItem {
        private final ScatterPlotModel.PointData pointData;

        DataItem(ScatterPlotModel.PointData pointData) {
            super(pointData.getXValue(), pointData.getYValue());
            this.pointData = pointData;
        }

        Double getPointSizeValue() {
            return pointData.getPointSizeValue();
        }

        Double getColorGradientValue() {
            return pointData.getColorGradientValue();
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("super", super.toString())
                    .add("pointSizeValue", getPointSizeValue())
                    .add("colorGradientValue", getColorGradientValue())
                    .toString();
        }
    }
}
