/*
 * Tests a box plot on the sample form: the dataset's statistics per category are read from the
 * JFreeChart dataset, and clicks are aimed at a category's middle and a value inside its box.
 * JUnit creates a new instance for each test, so the constructor builds a fresh form, waits for
 * the chart and closes it after the test.
 */
package com.im.ijc.widgets.chart.boxplot;

import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.im.ijc.widgets.Fixture.SampleForm;
import com.im.ijc.widgets.chart.Charts;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collections;

import org.jfree.chart.plot.CategoryPlot;
import org.jfree.data.statistics.BoxAndWhiskerCategoryDataset;
import org.jfree.ui.RectangleEdge;
import org.junit.After;
import org.junit.Test;

public class BoxPlotTest {

    private final SampleForm f;
    private final BoxPlot chart;
    private final BoxPlotChartPanel panel;

    public BoxPlotTest() throws Exception {
        f = new SampleForm();
        chart = f.widget(BoxPlot.class);
        panel = chart.getBrowseModeComponent();
        // Settles once, so every test starts with the dataset already computed.
        Charts.settle(chart);
    }

    @After
    public void close() throws Exception {
        f.close();
    }

    /** The statistics of the category's box: minimum, Q1, median, Q3, maximum, mean. */
    private double[] box(String category) throws Exception {
        return onEdt(() -> {
            // The dataset has one series, row 0, with a column per category.
            BoxAndWhiskerCategoryDataset d = (BoxAndWhiskerCategoryDataset) panel.getChart().getCategoryPlot().getDataset();
            int c = d.getColumnIndex(category);
            // The regular minimum and maximum are the whisker ends, taken over the values that are
            // not outliers.
            return new double[]{d.getMinRegularValue(0, c).doubleValue(), d.getQ1Value(0, c).doubleValue(),
                d.getMedianValue(0, c).doubleValue(), d.getQ3Value(0, c).doubleValue(), d.getMaxRegularValue(0, c).doubleValue(),
                d.getMeanValue(0, c).doubleValue()};
        });
    }

    private void clickBox(String category, double value) throws Exception {
        // Painted first, so the screen data area matches the current chart.
        Charts.paint(panel);
        Point2D p = onEdt(() -> {
            Rectangle2D area = panel.getScreenDataArea();
            CategoryPlot plot = panel.getChart().getCategoryPlot();
            // x is the middle of the category's band and y maps the value on the left axis, so the
            // click lands on the box when the value lies between Q1 and Q3.
            return new Point2D.Double(plot.getDomainAxis().getCategoryMiddle(category, plot.getCategoriesForAxis(plot.getDomainAxis()),
                    area, RectangleEdge.BOTTOM), plot.getRangeAxis().valueToJava2D(value, area, RectangleEdge.LEFT));
        });
        Charts.click(panel, p, 0);
        Charts.settle(chart);
    }

    @Test
    public void boxesOfTheValuesPerCategoryAndAClickSelectsTheRowsOfABox() throws Exception {
        assertEquals(Arrays.asList("Analgesic", "Anti-inflammatory", "Solvent", "Stimulant"),
                onEdt(() -> panel.getChart().getCategoryPlot().getDataset().getColumnKeys()));
        // Paracetamol 151.16, Aspirin 180.16, Morphine 285.34
        assertArrayEquals(new double[]{151.16, 165.66, 180.16, 232.75, 285.34, 205.5533}, box("Analgesic"), 1e-4);
        // Three values per category: for Analgesic, Q1 is (151.16+180.16)/2 = 165.66, Q3 is
        // (180.16+285.34)/2 = 232.75 and the mean is 616.66/3 = 205.5533. For Solvent, Q1 and Q3
        // equal the extremes, and the mean 186.27/3 = 62.09 equals the median.
        assertArrayEquals(new double[]{46.07, 46.07, 62.09, 78.11, 78.11, 62.09}, box("Solvent"), 1e-4);

        // 200 lies inside the Analgesic box (165.66..232.75), so the click selects that category's
        // three rows.
        clickBox("Analgesic", 200);
        assertEquals(Arrays.asList(0, 2, 5), Charts.selected(f));
        clickBox("Stimulant", 180);
        assertEquals("Caffeine and Nicotine", Arrays.asList(1, 4), Charts.selected(f));
        // A second click on the box that is already selected clears the selection.
        clickBox("Stimulant", 180);
        assertEquals(Collections.emptyList(), Charts.selected(f));
    }
}
