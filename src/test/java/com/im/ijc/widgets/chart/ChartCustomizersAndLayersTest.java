/*
 * Drives the chart customizers and layer menus of the sample form's charts, then checks both the
 * stored settings and the plotted series. Charts.answerCustomizer sets how the next customizer of
 * the given class is filled, and Charts.properties then goes through the chart's properties with
 * that answer, so each answer must be set before its properties call. series reads each XY series'
 * y values into an ordered map, so a whole dataset can be compared as one string. Charts.settle is
 * called after each change and before the plot is read.
 */
package com.im.ijc.widgets.chart;

import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.chemaxon.ijc.form.api.DatasetType;
import com.im.ijc.widgets.Fixture.SampleForm;
import com.im.ijc.widgets.chart.boxplot.BoxPlot;
import com.im.ijc.widgets.chart.boxplot.BoxPlotCustomizer;
import com.im.ijc.widgets.chart.histogram.Histogram;
import com.im.ijc.widgets.chart.histogram.HistogramCustomizer;
import com.im.ijc.widgets.chart.radar.RadarChart;
import com.im.ijc.widgets.chart.scatter.ScatterPlot;
import com.im.ijc.widgets.chart.scatter.ScatterPlotCustomizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.jfree.data.xy.XYDataset;
import org.junit.After;
import org.junit.Test;

/** Each chart's customizer changes the chart and its settings; the layer menus switch the rows shown. */
public class ChartCustomizersAndLayersTest {

    private final SampleForm f;

    public ChartCustomizersAndLayersTest() throws Exception {
        f = new SampleForm();
    }

    @After
    public void close() throws Exception {
        f.close();
    }

    /** Series name: its y values (XY charts). */
    private static Map<String, List<Number>> series(Chart<?, ?, ?> chart) throws Exception {
        // A LinkedHashMap keeps the series in dataset order, so toString gives, for example,
        // {Selection=[0.0, 1.0], Data=[4.0, 3.0]}.
        return onEdt(() -> {
            XYDataset d = chart.getBrowseModeComponent().getChart().getXYPlot().getDataset();
            Map<String, List<Number>> series = new LinkedHashMap<>();
            for (int s = 0; s < d.getSeriesCount(); s++) {
                List<Number> ys = new ArrayList<>();
                for (int i = 0; i < d.getItemCount(s); i++) {
                    ys.add(d.getY(s, i));
                }
                series.put(String.valueOf(d.getSeriesKey(s)), ys);
            }
            return series;
        });
    }

    @Test
    public void theHistogramCustomizerSetsTheBinsAndTheRowLimit() throws Exception {
        Histogram h = f.widget(Histogram.class);
        Charts.settle(h);
        // The answer types 2 into the bin count field. With two bins the Selection series counts 0
        // and 1, and the Data series counts 4 and 3.
        Charts.answerCustomizer(HistogramCustomizer.class, c -> Charts.<JTextField>control(c, "nOfBinsFld").setText("2"));
        Charts.properties(h);
        assertEquals(Integer.valueOf(2), h.getWidgetSettings().getNumberOfBins());
        assertEquals("Aspirin selected, then the rest", "{Selection=[0.0, 1.0], Data=[4.0, 3.0]}", series(h).toString());

        // A row limit of 5 is below the form's row count, so the chart shows the limit message and
        // an empty dataset instead of bins.
        Charts.answerCustomizer(HistogramCustomizer.class, c -> Charts.<JTextField>control(c, "maxRowsLimitFld").setText("5"));
        Charts.properties(h);
        assertEquals(5, h.getWidgetSettings().getMaximumRowsLimit());
        assertEquals("More rows than the chart limit of 5.", Charts.message(h));
        assertEquals("{}", series(h).toString());

        // Non-numeric text is never committed, so the settings keep the limit of 5 from the
        // previous step.
        Charts.answerCustomizer(HistogramCustomizer.class, c -> Charts.<JTextField>control(c, "maxRowsLimitFld").setText("x"));
        Charts.properties(h);
        assertEquals("an invalid limit keeps OK disabled", 5, h.getWidgetSettings().getMaximumRowsLimit());
    }

    @Test
    public void theScatterAndBoxPlotCustomizersRebindTheirFields() throws Exception {
        ScatterPlot s = f.widget(ScatterPlot.class);
        Charts.settle(s);
        Charts.answerCustomizer(ScatterPlotCustomizer.class,
                c -> Charts.<JComboBox<?>>control(c, "yFieldCombo").setSelectedItem(f.sample.field("cpd_mw")));
        Charts.properties(s);
        assertEquals("cpd_mw", s.getWidgetSettings().getYField().getId());
        // With y bound to the weight, each point's y value is its weight; the one selected row
        // forms the Selection series.
        assertEquals("y is now the weight too", "{Selection=[180.16], Data=[46.07, 78.11, 151.16, 162.23, 194.19, 206.28, 285.34]}",
                series(s).toString());

        BoxPlot b = f.widget(BoxPlot.class);
        Charts.settle(b);
        Charts.answerCustomizer(BoxPlotCustomizer.class,
                c -> Charts.<JComboBox<?>>control(c, "categoryFieldCombo").setSelectedItem(f.sample.field("cpd_hbd")));
        Charts.properties(b);
        assertEquals("cpd_hbd", b.getWidgetSettings().getCategoryField().getId());
        // The category dataset's column keys are the donor counts 0, 1 and 2, one box each.
        assertEquals("a box per number of donors", Arrays.asList(0, 1, 2),
                onEdt(() -> b.getBrowseModeComponent().getChart().getCategoryPlot().getDataset().getColumnKeys()));
    }

    @Test
    public void theLayerMenusSwitchBetweenSelectionAndCurrentResultsAndShowAllRowsBehind() throws Exception {
        Histogram h = f.widget(Histogram.class);
        Charts.settle(h);
        IJCChartPanel<?, ?, ?> panel = h.getBrowseModeComponent();
        // Menu path: the Foreground Layer submenu, then its Selection item. The chart is settled
        // before its data are read.
        Charts.menu(panel, "Foreground Layer", "Selection");
        Charts.settle(h);
        assertEquals(DatasetType.SELECTION, h.getWidgetSettings().getForegroundDatasetType());
        assertEquals("only Aspirin, in one bin", "{Selection=[0.0], Data=[1.0]}", series(h).toString());

        // All as the background adds a third series, "All data", counting every row. Setting the
        // background back to None and the foreground to Current Results then leaves two series
        // again.
        Charts.menu(panel, "Background Layer", "All");
        Charts.settle(h);
        assertEquals("all rows behind", "{Selection=[0.0, 0.0, 0.0, 0.0], Data=[0.0, 0.0, 1.0, 0.0], All data=[2.0, 2.0, 2.0, 1.0]}",
                series(h).toString());
        Charts.menu(panel, "Background Layer", "None");
        Charts.menu(panel, "Foreground Layer", "Current Results");
        Charts.settle(h);
        assertEquals("{Selection=[0.0, 0.0, 1.0, 0.0], Data=[2.0, 2.0, 2.0, 1.0]}", series(h).toString());

        RadarChart r = f.widget(RadarChart.class);
        Charts.settle(r);
        assertNull(Charts.message(r));
        Charts.menu(r.getBrowseModeComponent(), "Data", "Current Results");
        Charts.settle(r);
        // Before the switch there is no message. Current Results gives the radar 8 rows, which is
        // past its limit of 5, so the chart shows the licence message instead of data.
        assertEquals("the 8 current rows are past the radar's limit",
                "Without a visualization licence a chart shows at most 5 rows.", Charts.message(r));
    }
}
