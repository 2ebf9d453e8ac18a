/*
 * Tests a radar chart on the sample form: one polygon per selected row, and the customizer's
 * origin and maximum of an axis. Polygons are read as text from the plot's dataset. The positions
 * of the points are taken from the entities of the last paint and measured from the centre of the
 * data area, so distance needs a paint first. A selection is set on the result set directly and
 * then settled.
 */
package com.im.ijc.widgets.chart.radar;

import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.im.df.api.support.SelectionDescription;
import com.im.ijc.widgets.Fixture.SampleForm;
import com.im.ijc.widgets.chart.Charts;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;

import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.data.category.CategoryDataset;
import org.junit.After;
import org.junit.Test;

public class RadarChartTest {

    private final SampleForm f;
    private final RadarChart chart;
    private final RadarChartPanel panel;

    public RadarChartTest() throws Exception {
        f = new SampleForm();
        chart = f.widget(RadarChart.class);
        panel = (RadarChartPanel) chart.getBrowseModeComponent();
        Charts.settle(chart);
    }

    @After
    public void close() throws Exception {
        f.close();
    }

    private void select(int... rows) throws Exception {
        // The selection is set on the result set, not through the chart; settling lets the chart
        // rebuild its polygons.
        f.sample.resultSet.getRootVertexState().setSelection(SelectionDescription.create(rows));
        Charts.settle(chart);
    }

    /** Each polygon the plot draws: its legend, then its values on the axes. */
    private List<String> polygons() throws Exception {
        return onEdt(() -> {
            // Each dataset row is a polygon and each column an axis.
            CategoryDataset d = ((IJCSpiderWebPlot) panel.getChart().getPlot()).getDataset();
            List<String> rows = new ArrayList<>();
            for (int r = 0; r < d.getRowCount(); r++) {
                List<Number> values = new ArrayList<>();
                for (int c = 0; c < d.getColumnCount(); c++) {
                    values.add(d.getValue(r, c));
                }
                // A row prints as its key followed by its values, e.g. "Aspirin [1.0, 1.0,
                // 180.16]".
                rows.add(d.getRowKey(r) + " " + values);
            }
            return rows;
        });
    }

    /** How far from the centre of the web the plot draws the row's point on the axis. */
    private double distance(String legend, String axis) throws Exception {
        return onEdt(() -> {
            // The data area and the entities come from the last paint.
            Rectangle2D area = panel.getChartRenderingInfo().getPlotInfo().getDataArea();
            for (Object e : panel.getChartRenderingInfo().getEntityCollection().getEntities()) {
                if (e instanceof CategoryItemEntity && legend.equals(((CategoryItemEntity) e).getRowKey())
                        && axis.equals(((CategoryItemEntity) e).getColumnKey())) {
                    // The centre of the entity's bounds is taken as the point's position.
                    Rectangle2D head = ((CategoryItemEntity) e).getArea().getBounds2D();
                    return Point2D.distance(head.getCenterX(), head.getCenterY(), area.getCenterX(), area.getCenterY());
                }
            }
            throw new AssertionError("no point of " + legend + " on " + axis);
        });
    }

    @Test
    public void onePolygonPerRowOverTheFieldsNamedByTheLegendFieldWithinTheLicenceLimit() throws Exception {
        // With the starting selection of row 0 only, there is a single polygon.
        assertEquals(Arrays.asList("Aspirin [1.0, 1.0, 180.16]"), polygons());
        select(0, 1, 2);
        assertEquals(Arrays.asList("Aspirin [1.0, 1.0, 180.16]", "Caffeine [5.0, 0.0, 194.19]", "Paracetamol [9.0, 2.0, 151.16]"), polygons());
        assertNull(Charts.message(chart));

        // Six rows exceed the limit; rows keyed 0..2 then each hold a 0 on its own axis and null
        // on the others, so only the axes are drawn.
        select(0, 1, 2, 3, 4, 5);
        assertEquals("without a licence a radar chart shows up to 5 rows: only the axes (zeros in place of rows)",
                Arrays.asList("0 [0.0, null, null]", "1 [null, 0.0, null]", "2 [null, null, 0.0]"), polygons());
        // Going back under the limit brings the polygons back, with no message.
        select(1);
        assertEquals(Arrays.asList("Caffeine [5.0, 0.0, 194.19]"), polygons());
        assertNull(Charts.message(chart));
    }

    @Test
    public void theCustomizerSetsTheOriginAndMaximumOfAnAxis() throws Exception {
        select(0, 1, 2);
        Charts.paint(panel);
        // Automatic scaling runs from 0 to the largest value, 194.19, so distances are
        // proportional to the values: 180.16 / 194.19 ≈ 0.928.
        assertEquals("automatic: from 0 to the largest value", 180.16 / 194.19,
                distance("Aspirin", "Mol weight") / distance("Caffeine", "Mol weight"), 0.03);

        Charts.answerCustomizer(RadarChartCustomizer.class, c -> {
            JTable table = com.im.ijc.widgets.Fixture.find(c, JTable.class);
            // Row 2 of the table is the third axis, the one the polygons' third values are on;
            // column 1 is its origin and column 2 its maximum.
            table.setValueAt("151.16", 2, 1);
            table.setValueAt("194.19", 2, 2);
        });
        Charts.properties(chart);
        // null stands for an axis left automatic.
        assertEquals(Arrays.asList(null, null, 151.16), chart.getWidgetSettings().getOrigins());
        assertEquals(Arrays.asList(null, null, 194.19), chart.getWidgetSettings().getMaxValues());

        Charts.paint(panel);
        // Paracetamol's 151.16 equals the origin, so its point lies within 1.5 pixels of the
        // centre.
        assertEquals("the origin is at the centre", 0, distance("Paracetamol", "Mol weight"), 1.5);
        // Distances now grow from the origin: (180.16 - 151.16) / (194.19 - 151.16) = 29 / 43.03 ≈
        // 0.674.
        assertEquals((180.16 - 151.16) / (194.19 - 151.16),
                distance("Aspirin", "Mol weight") / distance("Caffeine", "Mol weight"), 0.03);
    }

    @Test
    public void anOriginTypedAsTheAutoTextIsSavedAsAuto() throws Exception {
        Charts.answerCustomizer(RadarChartCustomizer.class, c -> {
            JTable table = com.im.ijc.widgets.Fixture.find(c, JTable.class);
            // Typing the text "auto" is stored as null, the same as an automatic origin.
            table.setValueAt("auto", 2, 1);
            table.setValueAt("194.19", 2, 2);
        });
        Charts.properties(chart);
        assertEquals(Arrays.asList(null, null, null), chart.getWidgetSettings().getOrigins());
        assertEquals(Arrays.asList(null, null, 194.19), chart.getWidgetSettings().getMaxValues());
    }
}
