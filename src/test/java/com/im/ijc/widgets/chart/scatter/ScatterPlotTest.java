/*
 * Checks the scatter-plot widget on a sample form through its customizer, mouse gestures and popup
 * menu, then reads back what JFreeChart holds: the plot's dataset, its domain-axis range and the
 * form's selected rows. The constructor builds the form, picks its ScatterPlot, settles the chart
 * and paints its panel, so that each test starts from loaded data and filled rendering info.
 * Gestures and menu picks go through the Charts helpers, and every read of chart state runs on the
 * EDT through onEdt. close disposes the form after each test, and JUnit builds a new instance for
 * every test, so no test sees another's selection or zoom.
 */
package com.im.ijc.widgets.chart.scatter;

import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.chemaxon.ijc.form.api.ScatterPlotWidget;
import com.google.common.base.Optional;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidgetFactoriesProvider;
import com.im.ijc.widgets.Fixture.SampleForm;
import com.im.ijc.widgets.chart.Charts;

import java.awt.event.InputEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;
import org.junit.After;
import org.junit.Test;

public class ScatterPlotTest {

    private final SampleForm f;
    private final ScatterPlot chart;
    private final ScatterPlotChartPanel panel;

    /**
     * Settles before painting, so the dataset is loaded when the panel renders. The paint fills
     * the panel's rendering info, which the point-size test reads entities from.
     */
    public ScatterPlotTest() throws Exception {
        f = new SampleForm();
        chart = f.widget(ScatterPlot.class);
        panel = chart.getBrowseModeComponent();
        Charts.settle(chart);
        Charts.paint(panel);
    }

    @After
    public void close() throws Exception {
        f.close();
    }

    /** The points of each series the plot shows (in x order), as "x/y". */
    private List<List<String>> shown() throws Exception {
        // Series 0 holds the selected rows and the later series hold the plotted rows. Each point
        // is formatted with Java's double toString, so the row at x 151.16, y 2 reads
        // "151.16/2.0".
        return onEdt(() -> {
            XYDataset d = panel.getChart().getXYPlot().getDataset();
            List<List<String>> series = new ArrayList<>();
            for (int s = 0; s < d.getSeriesCount(); s++) {
                List<String> points = new ArrayList<>();
                for (int i = 0; i < d.getItemCount(s); i++) {
                    points.add(d.getXValue(s, i) + "/" + d.getYValue(s, i));
                }
                series.add(points);
            }
            return series;
        });
    }

    private Point2D at(double x, double y) throws Exception {
        return Charts.at(panel, x, y);
    }

    private Range domain() throws Exception {
        return onEdt(() -> panel.getChart().getXYPlot().getDomainAxis().getRange());
    }

    @Test
    public void theCustomizerTakesTheFieldsAndTheNewChartPlotsThem() throws Exception {
        // The factory comes from the default provider by id, and askRebind below opens its
        // customizer.
        ScatterPlotFactory factory = (ScatterPlotFactory) IJCWidgetFactoriesProvider.getDefault().findFactoryById("scatterPlotFactory");
        // The answer is registered before askRebind opens the dialog. It picks cpd_hbd as X,
        // cpd_mw as Y and as point size, cpd_class as category and cpd_name as tooltip.
        Charts.answerCustomizer(ScatterPlotCustomizer.class, c -> {
            Charts.<JComboBox<?>>control(c, "xFieldCombo").setSelectedItem(f.sample.field("cpd_hbd"));
            Charts.<JComboBox<?>>control(c, "yFieldCombo").setSelectedItem(f.sample.field("cpd_mw"));
            Charts.<AbstractButton>control(c, "sizeByFieldRB").doClick();
            Charts.<JComboBox<?>>control(c, "pointSizeFieldCombo").setSelectedItem(f.sample.field("cpd_mw"));
            Charts.<AbstractButton>control(c, "categoryFieldRB").doClick();
            Charts.<JComboBox<?>>control(c, "categoryFieldCombo").setSelectedItem(f.sample.field("cpd_class"));
            Charts.<JComboBox<?>>control(c, "toolTipFieldCombo").setSelectedItem(f.sample.field("cpd_name"));
        });
        // The descriptor and the bound list carry no fields, so every field in the settings comes
        // from the customizer.
        Optional<DesignerHandleDescriptor> made = onEdt(() -> factory.askRebind(DesignerHandleDescriptor.of("new", factory.getFactoryId(),
                f.sample.view, null, Collections.emptyList()), Collections.emptyList()));
        ScatterPlotSettings s = (ScatterPlotSettings) made.get().getSettings();
        assertEquals(Arrays.asList("cpd_hbd", "cpd_mw", "cpd_mw", "cpd_class", "cpd_name"), Arrays.asList(s.getXField().getId(),
                s.getYField().getId(), s.getPointSizeField().getId(), s.getCategoryField().getId(), s.getToolTipField().getId()));

        ScatterPlot created = onEdt(() -> {
            ScatterPlot w = (ScatterPlot) factory.createWidget(made.get());
            f.form.addWidget(w);
            return w;
        });
        Charts.settle(created);
        List<String> series = onEdt(() -> {
            XYDataset d = created.getBrowseModeComponent().getChart().getXYPlot().getDataset();
            List<String> keys = new ArrayList<>();
            for (int i = 0; i < d.getSeriesCount(); i++) {
                keys.add(d.getSeriesKey(i) + ":" + d.getItemCount(i));
            }
            return keys;
        });
        // The counts add up as 1 selected row plus 2+1+2+2 = 7 rows split across the four classes.
        assertEquals("the selected row, then one series per class",
                Arrays.asList("Selection:1", "Analgesic:2", "Anti-inflammatory:1", "Solvent:2", "Stimulant:2"), series);

        // A customizer given an empty numeric-field list is checked on its own, apart from the
        // chart.
        ScatterPlotCustomizer noNumericFields = onEdt(() -> {
            ScatterPlotCustomizer c = new ScatterPlotCustomizer();
            c.setNumericFields(Collections.emptyList());
            return c;
        });
        assertNull("an entity with no numeric fields leaves no X field", noNumericFields.getXField());
    }

    @Test
    public void browseModePlotsTheRowsAndClicksAndRectanglesSelectThem() throws Exception {
        // Before any gesture, series 0 holds only the initially selected row 180.16/1.0, and
        // series 1 holds all seven rows in ascending x.
        assertEquals(Arrays.asList(Arrays.asList("180.16/1.0"), Arrays.asList("46.07/1.0", "78.11/0.0", "151.16/2.0",
                "162.23/0.0", "194.19/0.0", "206.28/1.0", "285.34/2.0")), shown());

        Charts.click(panel, at(151.16, 2), 0);
        Charts.settle(chart);
        assertEquals("Paracetamol", Arrays.asList(2), Charts.selected(f));

        Charts.paint(panel);
        // The rectangle spans x 140..200 and y -0.1..0.5. It holds 162.23/0.0 and 194.19/0.0 (rows
        // 1 and 4) but not 151.16/2.0 or 206.28/1.0, so it replaces the earlier single selection.
        Charts.drag(panel, at(140, 0.5), at(200, -0.1), 0);
        Charts.settle(chart);
        assertEquals("Caffeine and Nicotine", Arrays.asList(1, 4), Charts.selected(f));

        Charts.paint(panel);
        // Shift adds row 5 to rows 1 and 4, so the selection series grows to 3 points.
        Charts.click(panel, at(285.34, 2), InputEvent.SHIFT_DOWN_MASK);
        Charts.settle(chart);
        assertEquals("Shift adds Morphine", Arrays.asList(1, 4, 5), Charts.selected(f));
        assertEquals(3, shown().get(0).size());
    }

    @Test
    public void pointSizePresetsAndZoomPanAndResetRange() throws Exception {
        Charts.menu(panel, "Point Size", "Huge");
        Charts.settle(chart);
        assertEquals(11, chart.getWidgetSettings().getPointSize(), 0);
        Charts.paint(panel);
        // Reads the first XYItemEntity's drawn area. The 0.0 fallback applies when no item entity
        // exists, and it fails the width check.
        double width = onEdt(() -> {
            for (Object e : panel.getChartRenderingInfo().getEntityCollection().getEntities()) {
                if (e instanceof XYItemEntity) {
                    return ((ChartEntity) e).getArea().getBounds2D().getWidth();
                }
            }
            return 0.0;
        });
        assertEquals("a point is drawn 11 wide", 11, width, 1.5);

        Range start = domain();
        // Zooming both axes must cut the domain length below 90% of the start. Two domain-only
        // zoom-outs must then push it past the start.
        Charts.menu(panel, "Zoom In", "Both Axes");
        assertTrue("zoomed in: " + domain(), domain().getLength() < start.getLength() * 0.9);
        Charts.menu(panel, "Zoom Out", "Domain Axis");
        Charts.menu(panel, "Zoom Out", "Domain Axis");
        assertTrue("zoomed out: " + domain(), domain().getLength() > start.getLength());

        Charts.menu(panel, "Reset Range");
        assertEquals(start, domain());

        Charts.paint(panel);
        // A Ctrl drag from x 100 to x 200 zooms the domain to that span, give or take 3 units.
        Charts.drag(panel, at(100, 1.5), at(200, 0.5), InputEvent.CTRL_DOWN_MASK);
        assertEquals("Ctrl drag zooms to the rectangle", 100, domain().getLowerBound(), 3);
        assertEquals(200, domain().getUpperBound(), 3);

        Charts.paint(panel);
        Range zoomed = domain();
        // An Alt drag 20 units to the right keeps the length and lowers the lower bound by 20,
        // since the view moves opposite to the drag.
        Charts.drag(panel, at(150, 1), at(170, 1), InputEvent.ALT_DOWN_MASK);
        assertEquals("Alt drag pans", zoomed.getLength(), domain().getLength(), 1e-6);
        assertEquals(zoomed.getLowerBound() - 20, domain().getLowerBound(), 2);

        Charts.menu(panel, "Reset Range");
        assertEquals(start, domain());
        // Row 0 is still the only selection, so modified drags and menu picks leave the selection
        // alone.
        assertEquals("zooming selects nothing", Arrays.asList(0), Charts.selected(f));
    }

    @Test
    public void colouringByCategoryTurnedOffStaysOffInTheSavedChart() throws Exception {
        // The first properties dialog turns on colouring by cpd_class and the second turns
        // colouring off. The settings are then written to the forms model, copied and read back,
        // to check that the category stays cleared after the round trip.
        Charts.answerCustomizer(ScatterPlotCustomizer.class, c -> {
            Charts.<AbstractButton>control(c, "categoryFieldRB").doClick();
            Charts.<JComboBox<?>>control(c, "categoryFieldCombo").setSelectedItem(f.sample.field("cpd_class"));
        });
        Charts.properties(chart);
        Charts.answerCustomizer(ScatterPlotCustomizer.class, c -> Charts.<AbstractButton>control(c, "noColoringRB").doClick());
        Charts.properties(chart);
        ScatterPlotWidget saved = (ScatterPlotWidget) chart.getWidgetSettings().toFormsModel(chart.getBoundFields()).copy();
        assertNull(new ScatterPlotSettings(saved, f.sample.schema).getCategoryField());
    }
}
