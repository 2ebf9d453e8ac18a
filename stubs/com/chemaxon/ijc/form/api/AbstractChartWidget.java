/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart: the rows it draws in front (selection or current results), the rows drawn behind them
 * (all rows or none) and the most rows it draws.
 */
public abstract class AbstractChartWidget extends AbstractWidget {

    private int maximumRowsLimit = 10000;
    private DatasetType foregroundDatasetType = DatasetType.CURRENT_RESULTS;
    private DatasetType backgroundDatasetType = DatasetType.NONE;

    public int getMaximumRowsLimit() {
        return maximumRowsLimit;
    }

    public void setMaximumRowsLimit(int maximumRowsLimit) {
        this.maximumRowsLimit = maximumRowsLimit;
    }

    public DatasetType getForegroundDatasetType() {
        return foregroundDatasetType;
    }

    /** Null keeps the default, current results. */
    public void setForegroundDatasetType(DatasetType foregroundDatasetType) {
        this.foregroundDatasetType = foregroundDatasetType == null ? DatasetType.CURRENT_RESULTS : foregroundDatasetType;
    }

    public DatasetType getBackgroundDatasetType() {
        return backgroundDatasetType;
    }

    /** Null keeps the default, no background. */
    public void setBackgroundDatasetType(DatasetType backgroundDatasetType) {
        this.backgroundDatasetType = backgroundDatasetType == null ? DatasetType.NONE : backgroundDatasetType;
    }

    /** The non-null ones of the given fields. */
    static List<FieldReference> nonNull(FieldReference... fields) {
        List<FieldReference> result = new ArrayList<>();
        for (FieldReference f : fields) {
            if (f != null) {
                result.add(f);
            }
        }
        return result;
    }
}
