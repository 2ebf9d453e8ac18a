/* The example that plays the host application (not available): it builds sample data in the in-memory data framework stand-in and opens one form with the registered widgets. */
package com.im.ijc.example;

import com.chemaxon.ijc.form.api.BoxPlotWidget;
import com.chemaxon.ijc.form.api.DatasetType;
import com.chemaxon.ijc.form.api.HistogramWidget;
import com.chemaxon.ijc.form.api.MolMatrixWidget;
import com.chemaxon.ijc.form.api.RadarChartWidget;
import com.chemaxon.ijc.form.api.ScatterPlotWidget;
import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.TreeTableColumn;
import com.chemaxon.ijc.form.api.TreeTableWidget;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.db.DBImplConstants;
import com.im.df.api.support.SelectionDescription;
import com.im.df.mem.FieldType;
import com.im.df.mem.MemoryDataTree;
import com.im.df.mem.MemoryEntity;
import com.im.df.mem.MemoryField;
import com.im.df.mem.MemoryRelationship;
import com.im.df.mem.MemoryResultSet;
import com.im.df.mem.MemorySchema;
import com.im.df.mem.MemoryView;
import com.im.df.mem.MemoryViewDataProvider;
import com.im.ijc.core.api.actions.ExecuteWorkingQueryAction;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.IJCWidgetFactoriesProvider;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.widgets.chart.boxplot.BoxPlotSettings;
import com.im.ijc.widgets.chart.histogram.HistogramSettings;
import com.im.ijc.widgets.chart.radar.RadarChartSettings;
import com.im.ijc.widgets.chart.scatter.ScatterPlotSettings;
import com.im.ijc.jrprinting.JRPrintable;
import com.im.ijc.jrprinting.JRXMLTemplateBuilder;
import com.im.ijc.jrprinting.datasource.MainReportDataSource;
import com.im.ijc.widgets.button.ButtonSettings;
import com.im.ijc.widgets.label.WBLabelSettings;
import com.im.ijc.widgets.molmatrix.MolMatrixSettings;
import com.im.ijc.widgets.outline.OutlineSettings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.openide.util.RequestProcessor;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;

/**
 * Plays the host application, which is not available: builds a sample schema with rows, opens one
 * form in a window with one widget of each registered factory, and offers the host's few
 * controls (design / browse / query mode, previous / next row, run query).
 */
public final class FormExample {

    private static final Logger LOG = Logger.getLogger(FormExample.class.getName());

    /**
     * The widgets of the form: factory id, bounds on the form, settings (given: restoreWidget with
     * them, null: createWidget) and the ids of the bound fields.
     */
    private static final Object[][] WIDGETS = {
        {"labelWidgetFactory", new Rectangle(10, 10, 300, 30), labelSettings("Compounds"), new String[0]},
        {"textFieldWidgetFactory", new Rectangle(10, 45, 300, 50), null, new String[]{"cpd_name"}},
        {"textAreaWidgetFactory", new Rectangle(10, 100, 300, 110), null, new String[]{"cpd_notes"}},
        {"checkboxWidgetFactory", new Rectangle(10, 215, 300, 30), null, new String[]{"cpd_approved"}},
        {"datePaneWidgetFactory", new Rectangle(10, 250, 300, 50), null, new String[]{"cpd_registered"}},
        {"listWidgetFactory", new Rectangle(10, 305, 300, 110), null, new String[]{"cpd_synonyms"}},
        {"moleculePaneWidgetFactory", new Rectangle(320, 10, 300, 200), null, new String[]{"cpd_structure"}},
        {"webBrowserWidgetFactory", new Rectangle(320, 215, 300, 200), null, new String[]{"cpd_url"}},
        {"webBrowserWidgetFactory", new Rectangle(170, 625, 450, 150), null, new String[]{"cpd_page"}},
        {"sheetWidgetFactory", new Rectangle(10, 420, 300, 200), null, new String[]{"cpd_name", "cpd_class", "cpd_mw", "cpd_hbd"}},
        {"tableWidgetFactory", new Rectangle(320, 420, 300, 200), null, new String[]{"meas_assay", "meas_value", "meas_date"}},
        {"molGridPaneWidgetFactory", new Rectangle(630, 10, 450, 300), molMatrixSettings("cpd_structure", "cpd_name"), new String[]{"cpd_structure", "cpd_name"}},
        {"outlineWidgetFactory", new Rectangle(630, 315, 450, 200), outlineSettings("cpd_class", "cpd_name", "cpd_mw=AVG"), new String[]{"cpd_class", "cpd_name", "cpd_mw"}},
        {"canvasWidgetFactory", new Rectangle(630, 520, 450, 100), null, new String[0]},
        {"buttonWidgetFactory", new Rectangle(10, 625, 150, 30), buttonSettings("Show selection"), new String[0]},
        // saved charts: restored through the generic chart factory, which routes by settings type
        {"chartWidgetFactory", new Rectangle(1090, 10, 300, 200), histogramSettings(), new String[]{"cpd_mw"}},
        {"chartWidgetFactory", new Rectangle(1400, 10, 300, 200), scatterPlotSettings(), new String[]{"cpd_mw", "cpd_hbd"}},
        {"chartWidgetFactory", new Rectangle(1090, 215, 300, 200), boxPlotSettings(), new String[]{"cpd_mw", "cpd_class"}},
        {"chartWidgetFactory", new Rectangle(1400, 215, 300, 200), radarChartSettings(), new String[]{"cpd_ID", "cpd_hbd", "cpd_mw", "cpd_name"}},
    };

    private FormExample() {
    }

    public static void main(String[] args) {
        EventQueue.invokeLater(() -> {
            Sample sample = createSampleView();
            Form form = createForm(sample);
            form.setViewMode(ViewMode.BROWSE);
            JFrame frame = new JFrame("Form example - " + sample.view.getName());
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            frame.getContentPane().add(createToolBar(form), BorderLayout.NORTH);
            frame.getContentPane().add(new JScrollPane(form), BorderLayout.CENTER);
            frame.setSize(1150, 760);
            frame.setLocationByPlatform(true);
            frame.setVisible(true);
        });
    }

    /** The sample data: what the example and the tests need. */
    public static final class Sample {

        public final MemorySchema schema;
        public final MemoryEntity compounds;
        public final MemoryEntity measurements;
        public final MemoryRelationship relationship;
        public final MemoryDataTree dataTree;
        public final MemoryView view;
        public final MemoryResultSet resultSet;
        public final MemoryViewDataProvider viewDataProvider;

        Sample(MemorySchema schema, MemoryEntity compounds, MemoryEntity measurements, MemoryRelationship relationship,
                MemoryDataTree dataTree, MemoryView view) {
            this.schema = schema;
            this.compounds = compounds;
            this.measurements = measurements;
            this.relationship = relationship;
            this.dataTree = dataTree;
            this.view = view;
            this.resultSet = dataTree.getResultSet();
            this.viewDataProvider = view.getViewDataProvider();
        }

        /** The field of either entity with the id (e.g. "cpd_name", "meas_value"). */
        public MemoryField field(String id) {
            DFField f = compounds.getFields().findItemById(id);
            return (MemoryField) (f != null ? f : measurements.getFields().findItemById(id));
        }
    }

    /**
     * Compounds (fields cpd_name text, required; cpd_notes long text; cpd_hbd integer; cpd_mw
     * float; cpd_approved boolean; cpd_registered date; cpd_structure structure as SMILES; cpd_url
     * URL; cpd_synonyms text array; cpd_page HTML page (MIME type); cpd_image binary, empty;
     * cpd_class pick list) with 8 rows, and their Measurements
     * (meas_cpd the compound's id; meas_assay text; meas_value float; meas_date date), 3 rows per
     * compound; a data tree over both and a form view over it.
     */
    public static Sample createSampleView() {
        MemorySchema schema = MemorySchema.create();
        MemoryEntity cpd = schema.addEntity("cpd", "Compounds");
        cpd.addField("cpd_name", "Name", FieldType.TEXT, true);
        cpd.addField("cpd_notes", "Notes", FieldType.TEXT, false);
        cpd.addField("cpd_hbd", "H-bond donors", FieldType.INTEGER, false);
        cpd.addField("cpd_mw", "Mol weight", FieldType.FLOAT, false);
        cpd.addField("cpd_approved", "Approved drug", FieldType.BOOLEAN, false);
        cpd.addField("cpd_registered", "Registered", FieldType.DATE, false);
        cpd.addField("cpd_structure", "Structure", FieldType.STRUCTURE, false);
        cpd.addField("cpd_url", "Link", FieldType.URL, false);
        cpd.addField("cpd_synonyms", "Synonyms", FieldType.TEXT_ARRAY, false);
        cpd.addField("cpd_page", "Page", FieldType.MIME_TYPE, false);
        cpd.addField("cpd_image", "Image", FieldType.BINARY, false);
        cpd.addPickListField("cpd_class", "Class", false, "Analgesic", "Anti-inflammatory", "Stimulant", "Solvent");
        MemoryEntity meas = schema.addEntity("meas", "Measurements");
        MemoryField fk = meas.addField("meas_cpd", "Compound", FieldType.INTEGER, true);
        meas.addField("meas_assay", "Assay", FieldType.TEXT, true);
        meas.addField("meas_value", "Value", FieldType.FLOAT, false);
        meas.addField("meas_date", "Measured", FieldType.DATE, false);
        MemoryRelationship rel = schema.addRelationship(cpd, meas, fk);
        MemoryDataTree tree = schema.createDataTree(cpd);
        tree.addEdge(tree.getRootVertex(), rel);
        MemoryView view = tree.createView("Compounds form", DBImplConstants.VIEW_TYPE_FORM);

        String[] cpdFields = {"cpd_name", "cpd_notes", "cpd_hbd", "cpd_mw", "cpd_approved", "cpd_registered",
            "cpd_structure", "cpd_url", "cpd_synonyms", "cpd_class"};
        Object[][] compounds = {
            {"Aspirin", "Pain reliever and antiplatelet drug.\nHydrolyses in moist air.", 1, 180.16, true, "2021-03-15",
                "CC(=O)OC1=CC=CC=C1C(=O)O", "https://en.wikipedia.org/wiki/Aspirin",
                new String[]{"Acetylsalicylic acid", "ASA"}, "Analgesic"},
            {"Caffeine", "Central nervous system stimulant.", 0, 194.19, true, "2021-04-02",
                "CN1C=NC2=C1C(=O)N(C(=O)N2C)C", "https://en.wikipedia.org/wiki/Caffeine",
                new String[]{"Guaranine", "Theine", "1,3,7-Trimethylxanthine"}, "Stimulant"},
            {"Paracetamol", "Pain reliever and fever reducer.", 2, 151.16, true, "2021-05-20",
                "CC(=O)NC1=CC=C(O)C=C1", "https://en.wikipedia.org/wiki/Paracetamol",
                new String[]{"Acetaminophen", "APAP"}, "Analgesic"},
            {"Ibuprofen", "Nonsteroidal anti-inflammatory drug.", 1, 206.28, true, "2021-06-11",
                "CC(C)CC1=CC=C(C=C1)C(C)C(=O)O", "https://en.wikipedia.org/wiki/Ibuprofen",
                new String[]{"Isobutylphenylpropionic acid"}, "Anti-inflammatory"},
            {"Nicotine", "Alkaloid of the tobacco plant.", 0, 162.23, true, "2022-01-17",
                "CN1CCCC1C1=CN=CC=C1", "https://en.wikipedia.org/wiki/Nicotine",
                new String[]{"3-(1-Methylpyrrolidin-2-yl)pyridine"}, "Stimulant"},
            {"Morphine", "Opioid analgesic.", 2, 285.34, true, "2022-02-08",
                "CN1CCC23C4C1CC5=C2C(=C(C=C5)O)OC3C(C=C4)O", "https://en.wikipedia.org/wiki/Morphine",
                new String[]{"Morphium"}, "Analgesic"},
            {"Ethanol", "Solvent; approval not recorded.", 1, 46.07, null, "2022-09-30",
                "CCO", "https://en.wikipedia.org/wiki/Ethanol",
                new String[]{"Ethyl alcohol", "EtOH"}, "Solvent"},
            {"Benzene", "Aromatic solvent, carcinogenic.", 0, 78.11, false, "2023-03-01",
                "c1ccccc1", "https://en.wikipedia.org/wiki/Benzene",
                new String[]{"Benzol"}, "Solvent"},
        };
        // logP, melting point (deg C), pKa of each compound
        double[][] values = {{1.19, 135, 3.5}, {-0.07, 235, 14.0}, {0.46, 169, 9.38}, {3.97, 76, 4.91},
            {1.17, -79, 8.02}, {0.89, 255, 8.21}, {-0.31, -114, 15.9}, {2.13, 5.5, 43}};
        String[] assays = {"LogP", "Melting point", "pKa"};
        for (int i = 0; i < compounds.length; i++) {
            Map<String, Object> cpdRow = row(cpdFields, compounds[i]);
            cpdRow.put("cpd_page", "<html><body><h2>" + compounds[i][0] + "</h2><p>" + compounds[i][1]
                    + "</p><a href=\"" + compounds[i][7] + "\">" + compounds[i][7] + "</a></body></html>");
            Integer id = cpd.getDataProvider().insert(cpdRow);
            for (int j = 0; j < assays.length; j++) {
                meas.getDataProvider().insert(row(new String[]{"meas_cpd", "meas_assay", "meas_value", "meas_date"},
                        new Object[]{id, assays[j], values[i][j], "2023-0" + (j + 1) + "-1" + i}));
            }
        }
        return new Sample(schema, cpd, meas, rel, tree, view);
    }

    private static Map<String, Object> row(String[] fieldIds, Object[] values) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < fieldIds.length; i++) {
            row.put(fieldIds[i], values[i]);
        }
        return row;
    }

    /** A saved button: its text and the default script a new button gets (a new one would ask for its name). */
    private static Function<Sample, Object> buttonSettings(String text) {
        return sample -> {
            ButtonSettings settings = new ButtonSettings(sample.schema);
            settings.setText(text);
            try {
                settings.setScript(com.google.common.io.Resources.toString(FormExample.class.getResource(
                        "/com/im/ijc/widgets/resources/defaultButtonScript.groovy"), java.nio.charset.StandardCharsets.UTF_8));
            } catch (java.io.IOException ex) {
                throw new java.io.UncheckedIOException(ex);
            }
            return settings;
        };
    }

    private static Function<Sample, Object> labelSettings(String text) {
        return sample -> {
            WBLabelSettings settings = new WBLabelSettings();
            settings.setText(text);
            return settings;
        };
    }

    /**
     * A saved outline as its create dialog leaves it: rows grouped by the group field, the value
     * fields as visible columns ("field=AVG": with that aggregate in group rows), every other field
     * of the entity as a hidden column. Read back as the host reads a saved form: by the settings
     * class of the widget package.
     */
    private static Function<Sample, Object> outlineSettings(String groupFieldId, String... valueFields) {
        return sample -> {
            TreeTableWidget saved = new TreeTableWidget();
            saved.addGroupColumn(treeTableColumn(sample.field(groupFieldId), true, null));
            List<DFField> hidden = new ArrayList<>(sample.compounds.getFields().getItems());
            for (String v : valueFields) {
                String[] idAndAggregate = v.split("=");
                saved.addValueColumn(treeTableColumn(sample.field(idAndAggregate[0]), true,
                        idAndAggregate.length > 1 ? idAndAggregate[1] : null));
                hidden.remove(sample.field(idAndAggregate[0]));
            }
            for (DFField f : hidden) {
                saved.addValueColumn(treeTableColumn(f, false, null));
            }
            return new OutlineSettings(saved, sample.schema);
        };
    }

    private static TreeTableColumn treeTableColumn(DFField field, boolean visible, String aggregateFunction) {
        TreeTableColumn column = new TreeTableColumn();
        column.setField(new FieldReference(field.getEntity().getId(), field.getId()));
        column.setVisible(visible);
        column.setAggregateFunction(aggregateFunction);
        return column;
    }

    /**
     * A saved molecule matrix: the structure field, and the extra fields shown under each
     * structure with their matrix renderer. Read back as the host reads a saved form.
     */
    private static Function<Sample, Object> molMatrixSettings(String structureFieldId, String... extraFieldIds) {
        return sample -> {
            MolMatrixWidget saved = new MolMatrixWidget();
            saved.setField(new FieldReference(sample.compounds.getId(), structureFieldId));
            for (String id : extraFieldIds) {
                saved.addExtraField(new FieldReference(sample.compounds.getId(), id), RenderersRegistry.getFormsModelRenderer(
                        RenderersRegistry.getDefault().findMolMatrixExtraCellRenderers(sample.field(id)).get(0)));
            }
            return new MolMatrixSettings(saved, sample.schema, null);
        };
    }

    /** Histogram of the molecular weight in 4 bins. */
    private static Function<Sample, Object> histogramSettings() {
        return sample -> {
            HistogramSettings settings = new HistogramSettings(new HistogramWidget(), sample.schema);
            settings.setBoundField(sample.field("cpd_mw"));
            settings.setNumberOfBins(4);
            settings.setXAxisLabel("Mol weight");
            settings.setYAxisLabel("Count");
            return settings;
        };
    }

    /** H-bond donors over molecular weight, the name as tooltip. */
    private static Function<Sample, Object> scatterPlotSettings() {
        return sample -> {
            ScatterPlotSettings settings = new ScatterPlotSettings(new ScatterPlotWidget(), sample.schema);
            settings.setXField(sample.field("cpd_mw"));
            settings.setYField(sample.field("cpd_hbd"));
            settings.setXAxisLabel("Mol weight");
            settings.setYAxisLabel("H-bond donors");
            settings.setToolTipField(sample.field("cpd_name"));
            return settings;
        };
    }

    /** Molecular weight per class. */
    private static Function<Sample, Object> boxPlotSettings() {
        return sample -> {
            BoxPlotSettings settings = new BoxPlotSettings(new BoxPlotWidget(), sample.schema);
            settings.setValueField(sample.field("cpd_mw"));
            settings.setCategoryField(sample.field("cpd_class"));
            settings.setCategoryAxisLabel("Class");
            return settings;
        };
    }

    /** The selected compounds over id, H-bond donors and molecular weight, named by their names. */
    private static Function<Sample, Object> radarChartSettings() {
        return sample -> {
            RadarChartSettings settings = new RadarChartSettings(new RadarChartWidget(), sample.schema);
            settings.setFields(Arrays.asList(sample.field("cpd_ID"), sample.field("cpd_hbd"), sample.field("cpd_mw")));
            settings.setLegendField(sample.field("cpd_name"));
            settings.setForegroundDatasetType(DatasetType.SELECTION);
            return settings;
        };
    }

    /** The form of the sample view, showing its view data provider. */
    public static final class Form extends AbstractViewTopComponent {

        Form(Sample sample) {
            super(sample.view, sample.viewDataProvider);
        }
    }

    /** The form with one widget of each registered factory, made and activated as the host does it. */
    @SuppressWarnings("unchecked")
    public static Form createForm(Sample sample) {
        Form form = new Form(sample);
        for (Object[] w : WIDGETS) {
            IJCWidget.DesignerHandle widget = createWidget(sample, (String) w[0], (Function<Sample, Object>) w[2], (String[]) w[3]);
            widget.getFormData().setBounds((Rectangle) w[1]);
            form.addWidget(widget);
        }
        return form;
    }

    /**
     * A widget of the factory bound to the fields: restored from the settings when they are
     * given, else created (null when the user cancels the factory's create dialog).
     */
    public static IJCWidget.DesignerHandle createWidget(Sample sample, String factoryId, Function<Sample, Object> settings, String... fieldIds) {
        IJCWidgetFactory<?> factory = IJCWidgetFactoriesProvider.getDefault().findFactoryById(factoryId);
        List<DFField> fields = new ArrayList<>();
        for (String id : fieldIds) {
            fields.add(sample.field(id));
        }
        DesignerHandleDescriptor descriptor = DesignerHandleDescriptor.of(UUID.randomUUID().toString(), factoryId, sample.view,
                settings == null ? null : settings.apply(sample), fields);
        IJCWidget.DesignerHandle widget = settings == null ? factory.createWidget(descriptor) : factory.restoreWidget(descriptor);
        if (widget != null) {
            widget.getFormData().setDescriptor(descriptor);
        }
        return widget;
    }

    /** Moves the selection of the root vertex state by delta rows (previous: -1, next: +1). */
    public static void moveSelection(DFResultSet resultSet, int delta) {
        DFResultSet.VertexState vs = resultSet.getRootVertexState();
        int current = vs.getSelection().isEmpty() ? -1 : vs.getSelection().iterator().next();
        int row = Math.max(0, Math.min(vs.getSize() - 1, current + delta));
        if (row >= 0) {
            vs.setSelection(SelectionDescription.create(row));
        }
    }

    /** Runs the working query on the result set (in the background) and shows the result. */
    public static void runQuery(Form form) {
        SystemAction.get(ExecuteWorkingQueryAction.class).createContextAwareInstance(Lookups.singleton(form.getResultSet()))
                .actionPerformed(new ActionEvent(form, ActionEvent.ACTION_PERFORMED, "runQuery"));
        form.setViewMode(ViewMode.BROWSE);
    }

    /**
     * Saves the form as the host does: the forms model of its widgets (their settings written with
     * their bound fields) becomes the form model of the view (see DFViews.loadForm).
     */
    public static com.chemaxon.ijc.form.api.View saveForm(Form form) {
        com.chemaxon.ijc.form.api.View model = new com.chemaxon.ijc.form.api.View();
        for (IJCWidget w : form.getWidgets()) {
            model.addWidget(((com.im.ijc.widgets.abstractwidget.AbstractWidget<?>) w).getWidgetSettings().toFormsModel(w.getBoundFields()));
        }
        ((MemoryView) form.getView()).setFormModel(model);
        return model;
    }

    /**
     * The host's print command: the report of the form's widgets, filled with the selected rows (a
     * page each), written as PDF. Call it off the event thread (printed charts draw on it).
     */
    public static void print(Form form, File pdf) throws Exception {
        JasperExportManager.exportReportToPdfFile(fill(form, createTemplate(form, form.getWidgets())), pdf.getPath());
    }

    /**
     * The report template of the widgets: each widget writes its template at its place on the
     * form, and the report gets the root entity's fields. Made on the event thread.
     */
    public static JRXMLTemplateBuilder createTemplate(Form form, Iterable<? extends IJCWidget> widgets) throws Exception {
        return onEventThread(() -> {
            Dimension size = form.getPreferredSize();
            JRXMLTemplateBuilder b = new JRXMLTemplateBuilder("form", size.width, size.height);
            b.buildFields(form.getResultSet().getRootVertexState().getVertex().getEntity().getFields().getItems());
            for (IJCWidget w : widgets) {
                Rectangle bounds = ((IJCWidget.DesignerHandle) w).getFormData().getBounds();
                if (w instanceof JRPrintable && bounds != null) {
                    ((JRPrintable) w).getTemplate(b, bounds, false);
                }
            }
            return b;
        });
    }

    /** Compiles the template and fills it with the form's selected rows. */
    public static JasperPrint fill(Form form, JRXMLTemplateBuilder template) throws Exception {
        JasperReport report = template.compile();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put(JRXMLTemplateBuilder.PRINT_CONTEXT_PARAMETER, template.getPrintContextBuilder());
        DFResultSet.VertexState root = form.getResultSet().getRootVertexState();
        return JasperFillManager.fillReport(report, parameters, new MainReportDataSource(root, root.getSelectedRowsIds()));
    }

    private static <T> T onEventThread(Callable<T> task) throws Exception {
        if (EventQueue.isDispatchThread()) {
            return task.call();
        }
        FutureTask<T> t = new FutureTask<>(task);
        EventQueue.invokeAndWait(t);
        return t.get();
    }

    /** Asks for the PDF file and prints the form into it in the background. */
    private static void print(Form form) {
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File("form.pdf"));
        if (chooser.showSaveDialog(form) == JFileChooser.APPROVE_OPTION) {
            File pdf = chooser.getSelectedFile();
            RequestProcessor.getDefault().post(() -> {
                try {
                    print(form, pdf);
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Cannot print the form", ex);
                }
            });
        }
    }

    private static JToolBar createToolBar(final Form form) {
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        ButtonGroup modes = new ButtonGroup();
        for (final ViewMode mode : new ViewMode[]{ViewMode.DESIGN, ViewMode.BROWSE, ViewMode.QUERY}) {
            JToggleButton b = new JToggleButton(mode.name().charAt(0) + mode.name().substring(1).toLowerCase());
            b.setSelected(mode == form.getViewMode());
            b.addActionListener(e -> form.setViewMode(mode));
            modes.add(b);
            bar.add(b);
        }
        bar.addSeparator();
        final JLabel position = new JLabel();
        bar.add(button("Previous", e -> moveSelection(form.getResultSet(), -1)));
        bar.add(button("Next", e -> moveSelection(form.getResultSet(), 1)));
        bar.add(button("Run Query", e -> {
            runQuery(form);
            for (AbstractButton b : Collections.list(modes.getElements())) {
                b.setSelected(b.getText().equals("Browse"));
            }
        }));
        bar.add(button("Print...", e -> print(form)));
        bar.addSeparator();
        bar.add(position);
        form.getResultSet().getRootVertexState().addPropertyChangeListener(e -> EventQueue.invokeLater(() -> {
            DFResultSet.VertexState vs = form.getResultSet().getRootVertexState();
            int row = vs.getSelection().isEmpty() ? 0 : vs.getSelection().iterator().next() + 1;
            position.setText(" Row " + row + " of " + vs.getSize());
        }));
        position.setText(" Row 1 of " + form.getResultSet().getRootVertexState().getSize());
        return bar;
    }

    private static JButton button(String text, ActionListener listener) {
        JButton b = new JButton(text);
        b.addActionListener(listener);
        return b;
    }
}
