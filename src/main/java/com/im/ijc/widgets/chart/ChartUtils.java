package com.im.ijc.widgets.chart;

import com.google.common.base.Preconditions;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.views.AbstractViewTopComponent;

import org.jfree.data.Range;

/**
 * Utility methods for charts.
 *
 */
public final class ChartUtils {

    private ChartUtils() {
        // Utility class should not be instantiated.
    }

    /**
     * Computes the 'ideal' number of bins for given entity of the given view using Sturges's rule.
     */
    public static Integer computeIdealNumberOfBins(DFView view, DFEntity entity) {
        // A null entity counts as zero data points, which gives one bin.
        Integer nOfDataPoints = getNumberOfDataPoints(view, entity);
        return sturgesRule(nOfDataPoints);
    }

    private static Integer getNumberOfDataPoints(DFView view, DFEntity entity) {
        Integer nOfDataPoints;
        if (entity == null) {
            nOfDataPoints = 0;
        } else {
            // The view must be open in a top component. The lookup result is used without a check.
            AbstractViewTopComponent tc = AbstractViewTopComponent.getViewRegistry().getIfOpened(view);
            DFDataTree.Vertex vertex = DIFUtilities.findEntityInDataTree(view.getDataTree().getRootVertex(), entity);
            DFResultSet.VertexState vertexState = tc.getResultSet().getVertexState(vertex);
            nOfDataPoints = vertexState.getSize();
        }
        return nOfDataPoints;
    }

    /**
     * Computes 'ideal' number of bins using Sturges's rule.
     */
    private static int sturgesRule(int n) {
        // log10(0) is negative infinity, so zero is handled apart. For n = 100: 1 + 3.3 * 2 = 7.6,
        // truncated to 7. For n = 1 the result is 1.
        return n == 0 ? 1 : (int) (1 + 3.3 * Math.log10(n));
    }

    /**
     * Returns new non-empty range, i.e. {@code lower < upper}
     */
    public static Range nonEmptyRange(double lower, double upper) {
        // Equal bounds such as (5, 5) are rejected with IllegalStateException, as is NaN, since it
        // fails the comparison.
        Preconditions.checkState(lower < upper,
                "lower(%s) >= upper(%s)", lower, upper);
        return new Range(lower, upper);
    }
}
