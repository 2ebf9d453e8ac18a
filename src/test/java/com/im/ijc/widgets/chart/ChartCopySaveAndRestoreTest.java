/*
 * Tests the charts of the sample form through their save, restore, field remapping, copy and Save
 * As paths. charts collects every Chart widget and settles each one. saved turns a chart's
 * settings into the form model and copies it. settingsOf and restore rebuild settings from that
 * model the way a form is read, hand them to the chart factory and add the result to the form.
 * shown renders the plotted dataset as text, so a chart and its restored copy can be compared as
 * strings. The update tests apply field mappings to saved models and check bound fields, axis
 * labels and tooltips.
 */
package com.im.ijc.widgets.chart;

import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.chemaxon.ijc.form.api.AbstractWidget;
import com.chemaxon.ijc.form.api.BoxPlotWidget;
import com.chemaxon.ijc.form.api.HistogramWidget;
import com.chemaxon.ijc.form.api.RadarChartWidget;
import com.chemaxon.ijc.form.api.ScatterPlotWidget;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.IJCWidgetFactoriesProvider;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.Fixture.SampleForm;
import com.im.ijc.widgets.chart.boxplot.BoxPlot;
import com.im.ijc.widgets.chart.boxplot.BoxPlotSettings;
import com.im.ijc.widgets.chart.histogram.Histogram;
import com.im.ijc.widgets.chart.histogram.HistogramSettings;
import com.im.ijc.widgets.chart.radar.RadarChartSettings;
import com.im.ijc.widgets.chart.scatter.ScatterPlot;
import com.im.ijc.widgets.chart.scatter.ScatterPlotSettings;

import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.SpiderWebPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.xy.XYDataset;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.NotifyDescriptor;

public class ChartCopySaveAndRestoreTest {

    /**
     * A fresh folder per test for the PNG files that Save As writes; JUnit deletes it after the
     * test.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private final SampleForm f;

    public ChartCopySaveAndRestoreTest() throws Exception {
        f = new SampleForm();
    }

    @After
    public void close() throws Exception {
        f.close();
    }

    private List<Chart<?, ?, ?>> charts() throws Exception {
        List<Chart<?, ?, ?>> charts = new ArrayList<>();
        for (IJCWidget w : f.form.getWidgets()) {
            if (w instanceof Chart) {
                charts.add((Chart<?, ?, ?>) w);
                // Each chart goes through Charts.settle before it is returned, so later reads of
                // its plot see the finished data.
                Charts.settle((Chart<?, ?, ?>) w);
            }
        }
        return charts;
    }

    /** The data the chart's plot draws, as text. */
    private static String shown(Chart<?, ?, ?> chart) throws Exception {
        return onEdt(() -> {
            // Runs on the EDT because it reads the chart panel's JFreeChart plot.
            Plot plot = chart.getBrowseModeComponent().getChart().getPlot();
            StringBuilder b = new StringBuilder();
            // XY plots give one line per series, with each item written as x/y. For example, a
            // series "Data" with items (0.25, 3.0) and (0.75, 0.0) becomes "Data: 0.25/3.0
            // 0.75/0.0".
            if (plot instanceof XYPlot) {
                XYDataset d = ((XYPlot) plot).getDataset();
                for (int s = 0; s < d.getSeriesCount(); s++) {
                    b.append(d.getSeriesKey(s)).append(':');
                    for (int i = 0; i < d.getItemCount(s); i++) {
                        b.append(' ').append(d.getXValue(s, i)).append('/').append(d.getYValue(s, i));
                    }
                    b.append('\n');
                }
            } else {
                // Any other plot is read as a CategoryPlot if it is one and otherwise cast to a
                // SpiderWebPlot. Each row and column pair then gives one "row/column=value" line.
                CategoryDataset d = plot instanceof CategoryPlot ? ((CategoryPlot) plot).getDataset() : ((SpiderWebPlot) plot).getDataset();
                for (Object row : d.getRowKeys()) {
                    for (Object column : d.getColumnKeys()) {
                        b.append(row).append('/').append(column).append('=').append(d.getValue((Comparable<?>) row, (Comparable<?>) column)).append('\n');
                    }
                }
            }
            return b.toString();
        });
    }

    /** The chart's settings as they are saved with the form, then read back. */
    private static AbstractWidget saved(Chart<?, ?, ?> chart) {
        return chart.getWidgetSettings().toFormsModel(chart.getBoundFields()).copy();
    }

    /** Settings of the saved chart, as the host reads a form. */
    private static Object settingsOf(AbstractWidget saved, DFSchema schema) {
        // Picks the settings class by the model's type. Any model that is not a histogram, scatter
        // plot or box plot is cast to a radar chart model.
        if (saved instanceof HistogramWidget) {
            return new HistogramSettings((HistogramWidget) saved, schema);
        } else if (saved instanceof ScatterPlotWidget) {
            return new ScatterPlotSettings((ScatterPlotWidget) saved, schema);
        } else if (saved instanceof BoxPlotWidget) {
            return new BoxPlotSettings((BoxPlotWidget) saved, schema);
        }
        return new RadarChartSettings((RadarChartWidget) saved, schema);
    }

    private Chart<?, ?, ?> restore(AbstractWidget saved, List<? extends DFField> fields) throws Exception {
        IJCWidgetFactory<?> factory = IJCWidgetFactoriesProvider.getDefault().findFactoryById("chartWidgetFactory");
        Chart<?, ?, ?> chart = onEdt(() -> {
            // The descriptor carries a fresh random id, the factory's id, the sample view, the
            // rebuilt settings and the given fields. The restored widget is added to the form on
            // the EDT and then settled before use.
            IJCWidget.DesignerHandle w = factory.restoreWidget(DesignerHandleDescriptor.of(UUID.randomUUID().toString(),
                    "chartWidgetFactory", f.sample.view, settingsOf(saved, f.sample.schema), fields));
            f.form.addWidget(w);
            return (Chart<?, ?, ?>) w;
        });
        Charts.settle(chart);
        return chart;
    }

    @Test
    public void eachSavedChartComesBackThroughTheChartFactoryShowingTheSameData() throws Exception {
        // Every chart on the form goes through save and restore. The restored class and its
        // plotted data text must match, and the simple class name labels any failure.
        for (Chart<?, ?, ?> chart : charts()) {
            Chart<?, ?, ?> restored = restore(saved(chart), chart.getBoundFields());
            assertEquals(chart.getClass(), restored.getClass());
            assertEquals(chart.getClass().getSimpleName(), shown(chart), shown(restored));
        }
    }

    @Test
    public void updateWidgetFieldsRemapsTheFieldsOfSavedCharts() throws Exception {
        IJCWidgetFactory<AbstractWidget> factory = chartFactory();
        Map<String, AbstractWidget> saved = new HashMap<>();
        for (Chart<?, ?, ?> chart : charts()) {
            // Keyed by simple class name, so a second chart of the same kind would replace the
            // first in the map.
            saved.put(chart.getClass().getSimpleName(), saved(chart));
        }

        HistogramWidget histogram = (HistogramWidget) saved.get("Histogram");
        // Rebinding cpd_mw to cpd_hbd also changes the x axis label to the new field's name.
        factory.updateWidgetFields(histogram, mapping("cpd_mw", "cpd_hbd"));
        assertEquals("cpd_hbd", histogram.getBoundField().getFieldId());
        assertEquals("H-bond donors", histogram.getXAxisLabel());
        // The restore is given only the new field. The histogram then counts donor values in four
        // bins 0.5 wide, centred at 0.25, 0.75, 1.25 and 1.75; the Data series holds 3, 0, 2 and 2
        // rows.
        Chart<?, ?, ?> restored = restore(histogram, restoredFields("cpd_hbd"));
        assertEquals("donors 0, 1 and 2 in 4 bins", "Selection: 0.25/0.0 0.75/0.0 1.25/1.0 1.75/0.0\n"
                + "Data: 0.25/3.0 0.75/0.0 1.25/2.0 1.75/2.0\n", shown(restored));

        ScatterPlotWidget scatter = (ScatterPlotWidget) saved.get("ScatterPlot");
        // A null target removes a field, so cpd_name is dropped and the tooltip goes with it.
        // cpd_hbd is mapped to itself, so it keeps its label.
        factory.updateWidgetFields(scatter, mapping("cpd_mw", "cpd_ID", "cpd_hbd", "cpd_hbd", "cpd_name", null));
        assertEquals("cpd_ID", scatter.getXAxisField().getFieldId());
        assertEquals("ID", scatter.getXAxisLabel());
        assertEquals("an unchanged field keeps its label", "H-bond donors", scatter.getYAxisLabel());
        assertNull("the tooltip of a removed field goes", scatter.getTooltip());

        BoxPlotWidget box = (BoxPlotWidget) saved.get("BoxPlot");
        factory.updateWidgetFields(box, mapping("cpd_mw", "cpd_mw", "cpd_class", "cpd_hbd"));
        assertEquals("cpd_hbd", box.getCategoryField().getFieldId());
        assertEquals("H-bond donors", box.getCategoryAxisLabel());

        RadarChartWidget radar = (RadarChartWidget) saved.get("RadarChart");
        // Radar data fields that are not named in the mapping stay in their order. cpd_hbd is
        // mapped to null, so it is dropped, leaving cpd_ID and cpd_mw.
        factory.updateWidgetFields(radar, mapping("cpd_hbd", null));
        List<String> axes = new ArrayList<>();
        for (RadarChartWidget.DataField d : radar.getDataFields()) {
            axes.add(d.getField().getFieldId());
        }
        assertEquals("fields not in the mapping stay, a removed one goes", List.of("cpd_ID", "cpd_mw"), axes);
    }

    @Test
    public void updateWidgetFieldsRemapsTheOnlyChangedFieldOfABoxPlot() throws Exception {
        IJCWidgetFactory<AbstractWidget> factory = chartFactory();
        // Only the category field appears in the mapping, so the value field must stay cpd_mw.
        BoxPlotWidget box = (BoxPlotWidget) saved(f.widget(BoxPlot.class));
        factory.updateWidgetFields(box, mapping("cpd_class", "cpd_hbd"));
        assertEquals("cpd_hbd", box.getCategoryField().getFieldId());
        assertEquals("cpd_mw", box.getValueField().getFieldId());
    }

    @Test
    public void updateWidgetFieldsRemapsTheOnlyChangedFieldOfAScatterPlot() throws Exception {
        IJCWidgetFactory<AbstractWidget> factory = chartFactory();
        ScatterPlotWidget scatter = (ScatterPlotWidget) saved(f.widget(ScatterPlot.class));
        factory.updateWidgetFields(scatter, mapping("cpd_hbd", "cpd_mw"));
        assertEquals("cpd_mw", scatter.getYAxisField().getFieldId());
        assertEquals("Mol weight", scatter.getYAxisLabel());
    }

    /**
     * The cast is unchecked: it takes the factory found by id to work on AbstractWidget models, as
     * the update tests require.
     */
    @SuppressWarnings("unchecked")
    private static IJCWidgetFactory<AbstractWidget> chartFactory() {
        return (IJCWidgetFactory<AbstractWidget>) IJCWidgetFactoriesProvider.getDefault().findFactoryById("chartWidgetFactory");
    }

    /**
     * Reads the ids as pairs, old then new. For example, mapping("cpd_mw", "cpd_ID", "cpd_name",
     * null) maps cpd_mw to cpd_ID and cpd_name to null. An odd count fails on the missing partner
     * with an index out of bounds.
     */
    private Map<DFField, DFField> mapping(String... oldAndNew) {
        Map<DFField, DFField> mapping = new HashMap<>();
        for (int i = 0; i < oldAndNew.length; i += 2) {
            mapping.put(f.sample.field(oldAndNew[i]), oldAndNew[i + 1] == null ? null : f.sample.field(oldAndNew[i + 1]));
        }
        return mapping;
    }

    private List<DFField> restoredFields(String... ids) {
        List<DFField> fields = new ArrayList<>();
        for (String id : ids) {
            fields.add(f.sample.field(id));
        }
        return fields;
    }

    @Test
    public void copyPutsTheChartImageOnTheClipboard() throws Exception {
        Histogram chart = f.widget(Histogram.class);
        Charts.settle(chart);
        Charts.menu(chart.getBrowseModeComponent(), "Copy");
        BufferedImage image = (BufferedImage) onEdt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor));
        Insets border = chart.getBrowseModeComponent().getInsets();
        // The copied image is the panel's size less its insets on each side, so the border is left
        // out.
        assertEquals("the chart within the border", chart.getBrowseModeComponent().getWidth() - border.left - border.right, image.getWidth());
        assertEquals(chart.getBrowseModeComponent().getHeight() - border.top - border.bottom, image.getHeight());
    }

    /** Picks Save As in the chart's menu and approves the file chooser with the file (or cancels it: null). */
    private String saveAs(ScatterPlot chart, File file) throws Exception {
        JMenuItem saveAs = onEdt(() -> Charts.menuItem(chart.getBrowseModeComponent(), "Save As..."));
        // The click opens a modal file chooser and does not return until it closes. It is
        // therefore queued with invokeLater instead of being waited on through onEdt.
        EventQueue.invokeLater(saveAs::doClick);
        JFileChooser chooser = null;
        // Polls every 20 ms, up to 500 times (about ten seconds), for a visible dialog that holds
        // a JFileChooser; chooser stays null if none appears.
        for (int i = 0; i < 500 && chooser == null; i++) {
            Thread.sleep(20);
            chooser = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isVisible() && Fixture.find(w, JFileChooser.class) != null) {
                        return Fixture.find(w, JFileChooser.class);
                    }
                }
                return null;
            });
        }
        JFileChooser c = chooser;
        String proposed = onEdt(() -> {
            // The proposed name is read from the chooser's text field before the chooser is
            // approved or cancelled.
            String name = Fixture.find(c, JTextField.class).getText();
            if (file == null) {
                c.cancelSelection();
            } else {
                c.setSelectedFile(file);
                c.approveSelection();
            }
            return name;
        });
        Fixture.settle();
        return proposed;
    }

    @Test
    public void saveAsWritesAPngFileAndAsksBeforeOverwritingOne() throws Exception {
        ScatterPlot chart = f.widget(ScatterPlot.class);
        Charts.settle(chart);
        File png = new File(tmp.getRoot(), "chart.png");
        // The file is chosen without an extension, yet chart.png is the file read back, so the
        // chart adds the .png suffix. The proposed name joins the form's name and the chart's
        // class.
        assertEquals("the form's name and the chart's kind", "Compounds form ScatterPlot", saveAs(chart, new File(tmp.getRoot(), "chart")));
        BufferedImage image = ImageIO.read(png);
        assertEquals(chart.getBrowseModeComponent().getWidth(), image.getWidth());
        assertEquals(chart.getBrowseModeComponent().getHeight(), image.getHeight());

        // Three known bytes stand in for an existing file. Answering No to the overwrite question,
        // which names the path, must leave those bytes unchanged.
        Files.write(png.toPath(), new byte[]{1, 2, 3});
        Fixture.Dialogs.answer = d -> NotifyDescriptor.NO_OPTION;
        saveAs(chart, png);
        assertTrue(Fixture.Dialogs.SHOWN.get(0).getMessage().toString().contains(png.getPath()));
        assertArrayEquals("No keeps the file", new byte[]{1, 2, 3}, Files.readAllBytes(png.toPath()));

        // Answering Yes overwrites the file with a readable PNG as wide as the chart panel.
        Fixture.Dialogs.answer = d -> NotifyDescriptor.YES_OPTION;
        saveAs(chart, png);
        assertEquals(chart.getBrowseModeComponent().getWidth(), ImageIO.read(png).getWidth());
    }
}
