package com.im.ijc.widgets.chart.boxplot;

import java.util.List;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.plot.CategoryPlot;

/**
 * Category plot sharing the domain axis and categories of the browse mode plot. Used for
 * displaying the chart in the *build/edit* mode.
 *
 */
final class BuildModeCategoryPlot extends CategoryPlot {
    
    private final CategoryPlot browseModePlot;
    
    /**
     * The domain axis object is shared with the browse mode plot, not copied.
     */
    BuildModeCategoryPlot(CategoryPlot browseModePlot) {
        this.browseModePlot = browseModePlot;
        setDomainAxis(browseModePlot.getDomainAxis());
    }
    
    /**
     * Categories always come from the browse mode plot, whatever datasets this plot has.
     */
    @Override
    public List<?> getCategoriesForAxis(CategoryAxis axis) {
        return browseModePlot.getCategoriesForAxis(axis);
    }
}
