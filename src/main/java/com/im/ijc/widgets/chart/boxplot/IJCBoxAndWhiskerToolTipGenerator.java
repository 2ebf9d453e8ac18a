/*
 * Builds the HTML tooltip for one box by filling the seven placeholders of TOOL_TIP_FORMAT with
 * statistics read from the dataset and formatted with the default-locale number format.
 */
package com.im.ijc.widgets.chart.boxplot;

import java.io.Serializable;
import java.text.NumberFormat;

import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.util.PublicCloneable;

final class IJCBoxAndWhiskerToolTipGenerator extends StandardCategoryToolTipGenerator implements CategoryToolTipGenerator, Cloneable, PublicCloneable, Serializable {
    private static final long serialVersionUID = -8961855584500628485L;
    
    private static final String TOOL_TIP_FORMAT = "<HTML><TABLE><TR><TD>Mean:</TD>   <TD>{0}</TD></TR>" + 
                                                  "<TR><TD>Median:</TD> <TD>{1}</TD></TR>" + 
                                                  "<TR><TD>Min:</TD>    <TD>{2}</TD></TR>" + 
                                                  "<TR><TD>Max:</TD>    <TD>{3}</TD></TR>" + 
                                                  "<TR><TD>Q1:</TD>     <TD>{4}</TD></TR>" + 
                                                  "<TR><TD>Q3:</TD>     <TD>{5}</TD></TR>" + 
                                                  "<TR><TD>Count:</TD>  <TD>{6}</TD></TR>" +
                                                  "</TABLE><HTML>";

    IJCBoxAndWhiskerToolTipGenerator() {
        super(TOOL_TIP_FORMAT, NumberFormat.getInstance());
    }

    @Override
    protected Object[] createItemArray(CategoryDataset dataset, int series, int item) {
        // Array positions must match the placeholders {0} to {6}; moving an entry changes which
        // statistic appears under which label.
        Object[] result = new Object[7];
        
        NumberFormat formatter = getNumberFormat();

        // Only this dataset type carries the per-category value count, so any other dataset passed
        // here fails with a ClassCastException.
        IJCBoxAndWhiskerCategoryDataset d =  (IJCBoxAndWhiskerCategoryDataset) dataset;
        result[0] = formatter.format(d.getMeanValue(series, item));
        result[1] = formatter.format(d.getMedianValue(series, item));
        // Min and Max are the regular values, which exclude outliers, not the raw extremes.
        result[2] = formatter.format(d.getMinRegularValue(series, item));
        result[3] = formatter.format(d.getMaxRegularValue(series, item));
        result[4] = formatter.format(d.getQ1Value(series, item));
        result[5] = formatter.format(d.getQ3Value(series, item));
        // The count is looked up by column alone and goes through the same formatter, so a count
        // of 1234 may show as 1,234.
        result[6] = formatter.format(d.getNumberOfValues(item));

        return result;
    }
}
