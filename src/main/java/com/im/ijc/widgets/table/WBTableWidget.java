/*
 * Binds a set of data-tree fields to a Swing table widget and keeps three views of it in step: the
 * live browse-mode WBTable, a QueryTable for query mode, and a preview table with sample rows for
 * design mode. The table field stays null until setFields first builds a WBTable and hands it to
 * setTable, which attaches the listeners and scroll panes; cleanQueryAndBrowseMode detaches them,
 * destroys the table and shows an unbound label in both panels. Settings that arrive before the
 * table exists are held in temporaryTableSettings and applied when setFields creates the table.
 * Column, selection and property events are written back to the stored settings and to the
 * selected fields. Editability checks are cached per field under a lock, and the getTemplate
 * methods export the table layout to JasperReports templates.
 */
package com.im.ijc.widgets.table;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.chemaxon.ijc.form.api.DatasetType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.im.commons.Pair;
import com.im.commons.ui.Dialogs;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.chem.Structure;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFItems;
import com.im.df.api.dml.DFDataTreeDataProvider;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.data.DFViewDataRequests;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.core.api.renderers.IJCWidgetRendererViewable;
import com.im.ijc.core.api.renderers.RenderersBinding;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.core.api.renderers.TextRendererHelper;
import com.im.ijc.core.api.ui.FieldSelectorPanel;
import com.im.ijc.core.api.util.LookupProviders;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.jrprinting.JRPrintable;
import com.im.ijc.jrprinting.JRPrintableTableHeader;
import com.im.ijc.jrprinting.JRXMLTemplateBuilder;
import com.im.ijc.widgets.abstractwidget.AbstractWidget;
import com.im.ijc.widgets.abstractwidget.BorderSupport;
import com.im.ijc.widgets.abstractwidget.WidgetToolTip;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.SpecialWidgetValue;
import com.im.ijc.widgets.common.TooltipMessageProviders;
import com.im.ijc.widgets.common.WidgetToolTipProvider;
import com.im.ijc.widgets.table.columnheader.ColumnGroup;
import com.im.ijc.widgets.table.columnheader.GroupableTableHeader;
import com.im.ijc.widgets.table.editors.PickListTCEditor;
import com.im.ijc.widgets.table.editors.StructureTCEditor;
import com.im.ijc.widgets.table.querymode.QueryTable;
import com.im.ijc.widgets.table.querymode.QueryTableModelExt;
import com.im.ijc.widgets.table.settings.TableEditorPanel;
import com.im.ijc.widgets.table.settings.WBTableColumnSettings;
import com.im.ijc.widgets.table.settings.WBTableSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import net.jcip.annotations.GuardedBy;
import net.sf.jasperreports.engine.JRException;

import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;

/**
 * WBTable Widget.
 *
 */
public final class WBTableWidget
        extends AbstractTableWidget<WBTableSettings, WBTable, TableSettingsNode>
        implements
        ListSelectionListener,
        PropertyChangeListener,
        JRPrintable,
        IJCWidget.Downloadable {

    private static final Logger LOG = Logger.getLogger(WBTableWidget.class.getName());

    /**
     * Script name given to the scriptable that the constructor registers in the widget lookup.
     */
    private static final String DEFAULT_SCRIPT = "defaultTableScript";

    /**
     * Strong reference to the vertex listener that setFields creates; the vertices hold it only
     * through WeakListeners, so this field keeps it alive, and release nulls it so queued mapping
     * checks are skipped.
     */
    private PropertyChangeListener vertexListener;

    /** Settings kept until the table is created. */
    private WBTableSettings temporaryTableSettings;

    /** Whether the table is shown in a grid view. */
    private boolean inGridView;

    /**
     * Static factory for the private constructor; updateRenderers is passed straight to the
     * superclass.
     */
    static WBTableWidget create(DesignerHandleDescriptor desc, final boolean updateRenderers) {
        return new WBTableWidget(desc, updateRenderers);
    }

    /**
     * Kept so that cleanQueryAndBrowseMode can remove the same listener instance that setTable
     * added to the column model.
     */
    private WidgetColumnModelListener colModelLsnr;

    /**
     * Rebuilt by updateToolTipProvider; the old provider is detached and disposed before it is
     * replaced and again in release.
     */
    private WidgetToolTipProvider toolTipProvider;

    /**
     * Registers a scriptable whose property map reports the selected row, column and cell value to
     * scripts.
     */
    private WBTableWidget(DesignerHandleDescriptor desc, final boolean updateRenderers) {
        super(desc, updateRenderers);
        getLookup().putUnique(new AbstractWidget.AbstractWidgetScriptable(this, DEFAULT_SCRIPT) {

            @Override
            protected String getTitle() {
                return getDisplayTitle();
            }

            @Override
            public Map<String, ?> collectPropertiesFor(String eventType) {
                // JTable reports -1 for row or column when nothing is selected; the bounds check
                // also rejects indices past the current row or column count, and then no value is
                // read.
                int row = getTable().getSelectedRow();
                int column = getTable().getSelectedColumn();
                final Object value;
                if (row >= 0 && row < getTable().getRowCount() && column >= 0 && column < getTable().getColumnCount()) {
                    // For an afterEdit event the value comes from the cell's editor: structure and
                    // pick-list editors give their own after-edit value, and any other editor
                    // gives its current editor value.
                    if ("afterEdit".equals(eventType)) {
                        TableCellEditor cellEditor = getTable().getCellEditor(row, column);
                        if (cellEditor instanceof StructureTCEditor) {
                            value = ((StructureTCEditor) cellEditor).getAfterEditValue();
                        } else if (cellEditor instanceof PickListTCEditor) {
                            value = ((PickListTCEditor) cellEditor).getAfterEditValue();
                        } else {
                            value = cellEditor.getCellEditorValue();
                        }
                    } else {
                        value = getTable().getValueAt(row, column);
                    }
                } else {
                    value = null;
                }
                // Row and column are always put, even as -1, but value only when non-null, because
                // Guava's ImmutableMap builder rejects null values.
                ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
                builder.put("row", row);
                builder.put("column", column);
                if (value != null) {
                    builder.put("value", value);
                }

                return builder.build();
            }
        });
    }

    /**
     * Read by customizeUISettings to pick the help ID and by getTemplate to choose the print
     * layout.
     */
    public void setInGridView(boolean inGridView) {
        this.inGridView = inGridView;
    }

    private DFDataTree getDataTree() {
        return getView().getDataTree();
    }

    @GuardedBy("EDT")
    private FixedColumnsTable fixedColumnTable;

    /**
     * Built lazily and only on the EDT; it returns null while there is no table, and
     * cleanQueryAndBrowseMode clears it so the next call builds one for the new table.
     */
    FixedColumnsTable getFixedColumnsTable() {
        UIUtilities.checkEDT();
        if (fixedColumnTable == null && table != null) {
            fixedColumnTable = new FixedColumnsTable(table);
        }
        return fixedColumnTable;
    }

    /**
     * The table field is assigned first because getBoundFields and updateSelectedFields read it
     * through the column model; the widget then listens to the table, its column model and column
     * selection, and to the bound fields.
     */
    private void setTable(final WBTable table, boolean autoFitToScreen, JTable queryTable) {
        UIUtilities.checkEDT();
        // attach listeners
        this.table = table;
        table.addPropertyChangeListener(this);

        colModelLsnr = new WidgetColumnModelListener();
        WBTableColumnModel columnModel = table.getColumnModel();
        columnModel.addColumnModelListener(colModelLsnr);
        columnModel.getSelectionModel().addListSelectionListener(this);

        // Fields and their entity are held through WeakListeners so they do not keep the widget
        // alive; only the entity of the first bound field gets a listener.
        List<? extends DFField> newBoundFields = getBoundFields();
        for (DFField bField : newBoundFields) {
            bField.addPropertyChangeListener(WeakListeners.propertyChange(this, bField));
        }
        if (!newBoundFields.isEmpty()) {
            DFEntity ent = newBoundFields.get(0).getEntity();
            ent.addPropertyChangeListener(WeakListeners.propertyChange(this, ent));
        }

        updateSelectedFields();

        browseModePanel.removeAll();
        JScrollPane scroller = new JScrollPane(table);
        scroller.setPreferredSize(defaultWidgetDimension());
        // Each vertical scroll recomputes column visibility in the model; the null check skips the
        // call once the widget has dropped its table.
        scroller.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {

            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                if (WBTableWidget.this.table != null) {
                    getModel().setColumnsVisibility();
                }
            }
        });
        browseModePanel.add(scroller, BorderLayout.CENTER);

        // Set the query table up
        queryModePanel.removeAll();
        // The query table gets its own scroll pane with the same 400x250 size that
        // defaultWidgetDimension gives.
        scroller = new JScrollPane(queryTable);
        scroller.setPreferredSize(new Dimension(400, 250));
        queryModePanel.add(scroller, BorderLayout.CENTER);

        // Update the Table, etc.
        table.updateRowHeightFromColumns();
        // Settings are read from the descriptor, so they can be null; the fit-to-screen result
        // below is written back to them so table and descriptor agree.
        WBTableSettings settings = (WBTableSettings) getWidgetDescriptor().getSettings();
        boolean fitToScreen;
        // When temporary settings were just applied, fit-to-screen is derived from widths: columns
        // totalling 300 in a 400-wide viewport give true, 500 in the same viewport give false.
        // Otherwise the stored flag is used, or false when there are no settings.
        if (autoFitToScreen) {
            int totalColumnWidth = table.getColumnModel().getTotalColumnWidth();
            int viewportWidth = (int) table.getPreferredScrollableViewportSize().getWidth();
            fitToScreen = totalColumnWidth < viewportWidth;
        } else {
            fitToScreen = settings != null
                    ? settings.isFitToScreen()
                    : false;
        }
        table.setFitToScreen(fitToScreen);
        if (settings != null) {
            settings.setFitToScreen(fitToScreen);
        }
        updateBindStatus();
        setBuildTableHeader();

        // Any property change on the live table resizes and repaints the design-mode header, so
        // the preview header follows header height and font changes.
        table.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (buildTable != null) {
                    buildTable.getTableHeader().resizeAndRepaint();
                }
            }
        });
    }

    /**
     * Runs on the EDT from the deferred vertex check. An absent result leaves the table as it is,
     * a present empty list tears both modes down, and a non-empty list rebinds the widget to those
     * fields.
     */
    private void checkMapping() {
        UIUtilities.checkEDT();
        if (table == null) {
            cleanQueryAndBrowseMode();
        } else {
            Optional<List<? extends DFField>> newFields = table.getTableEntityMapping().checkFieldsValidity();
            if (newFields.isPresent()) {
                if (newFields.get().isEmpty()) {
                    cleanQueryAndBrowseMode();
                } else {
                    rebindFields(newFields.get());
                }
            }
        }
    }

    @Override
    protected void cleanQueryAndBrowseMode() {
        UIUtilities.checkEDT();
        if (table != null) {
            getFixedColumnsTable().cleanUp();
            fixedColumnTable = null;

            table.removePropertyChangeListener(this);
            WBTableColumnModel columnModel = table.getColumnModel();
            columnModel.removeColumnModelListener(colModelLsnr);
            columnModel.getSelectionModel().removeListSelectionListener(this);
            updateSelectedFields();

            table.destroy();
            table = null;
        }
        browseModePanel.removeAll();
        setQueryTable(null);
        queryModePanel.removeAll();

        // Pass 0 fills the query panel and pass 1 the browse panel; each gets its own label
        // because a Swing component can have only one parent.
        for (int i = 0; i <= 1; i++) {
            JLabel specValueLabel = new JLabel();
            specValueLabel.setHorizontalAlignment(JLabel.CENTER);
            specValueLabel.setText(SpecialWidgetValue.UNBOUND.getDisplayName());
            JPanel p = (i == 0) ? queryModePanel : browseModePanel;
            p.add(specValueLabel, BorderLayout.CENTER);
        }
        updateToolTipProvider();
        updateBindStatus();
    }

    @Override
    protected Dimension defaultWidgetDimension() {
        return new Dimension(400, 250);
    }

    @Override
    protected void setFields(List<? extends DFField> fields) {
        UIUtilities.checkEDT();
        // Captured before setBoundFields so the boundFields event below carries the previous list.
        List<? extends DFField> oldBoundFields = getBoundFields();

        // Sanity checks
        fields = Lists.newArrayList(Iterables.filter(fields, DFItems.Predicates.isValid()));
        setBoundFields(fields);

        // Built from the filtered list, so invalid fields never reach the table or the vertex
        // listeners.
        TableEntityMapping etyMapping = TableEntityMapping.create(getDataTree(), fields);

        boolean newTable = table == null;
        final WBTable t;
        if (newTable) {
            t = new WBTable(etyMapping, this);
        } else {
            t = table;
            t.setEntityMapping(etyMapping);
            // A reused table gets its columns rebuilt from the new mapping before the settings
            // filter below removes the unwanted ones.
            t.createDefaultColumnsFromModel();
        }

        WBTableColumnModel cm = t.getColumnModel();
        List<WBTableColumn> cols = cm.getAllColumns();
        // IDs of the fields named in the column settings, or of every bound field when the
        // settings list none; any column whose field ID is missing here is removed.
        Collection<String> settingsFieldsIds = getColumnFields();

        CFClassifier classifier = getForm() == null ? null : getForm().getClassifier();

        for (WBTableColumn col : cols) {
            if (!settingsFieldsIds.contains(col.getField().getId())) {
                cm.removeColumn(col);
            } else if (classifier != null) {
                // bind new classifier - if any
                TableCellRenderer renderer = col.getCellRenderer();
                // Only the classifier argument is supplied, so each kept column's renderer is
                // rebound to the form's classifier.
                RenderersRegistry.bindRenderer(renderer, null, null, null, classifier, -1);
            }
        }

        updateSelectedFields();

        t.updateCFEnabled();

        // set JTable for QueryTable; a reused table keeps the one its query panel shows (it follows the columns)
        if (newTable) {
            setQueryTable(new QueryTable(getResultSet(), this, t));
            getQueryTable().getTableHeader().setDefaultRenderer(new WBTableHeaderRenderer(t, true, ViewMode.QUERY));
        }

        // Temporary settings are applied before setTable so a new table already has its stored
        // columns and sizes; setTable then derives fit-to-screen from the widths because
        // hasTemporarySettings is passed as autoFitToScreen.
        final boolean hasTemporarySettings = (temporaryTableSettings != null);
        if (hasTemporarySettings) {
            applySettingsToTable(t, temporaryTableSettings);
            temporaryTableSettings = null;
        }

        if (newTable) {
            setTable(t, hasTemporarySettings, getQueryTable());
        }
        // By this point table is set in both branches, either reused or assigned by setTable.
        table.scheduleUpdateTableSelectionAccordingToIJC(true);

        // handle entity vertex state changes
        vertexListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                if ("valid".equals(propertyName)
                        || "edges".equals(propertyName)) {
                    UIUtilities.invokeInAwtOrLater(new Runnable() {
                        @Override
                        public void run() {
                            // release sets vertexListener to null, so a check queued before
                            // release does nothing.
                            if (vertexListener != null) { // could have been released meanwhile
                                checkMapping();
                            }
                        }
                    });
                }
            }
        };
        for (DFDataTree.Vertex vertex : etyMapping.getVertices()) {
            vertex.addPropertyChangeListener(WeakListeners.propertyChange(vertexListener, vertex));
        }

        firePropertyChange("boundFields", oldBoundFields, getBoundFields());
        updateToolTipProvider();
    }

    public boolean prepareRequest(RelationalDataRequest request) {
        // The missing IDs are copied to a snapshot; when there are none, false is returned and the
        // request is left untouched.
        List<? extends Comparable<?>> masterIDs = ImmutableList.copyOf(getModel().getMissingIDs());
        if (masterIDs.isEmpty()) {
            return false;
        }
        DFViewDataRequests.prepareRequest(request, getVertex(), getDataRequestFields(), masterIDs);
        return true;
    }

    /**
     * Union of every column's field and, for classifier renderers, the fields the classifier
     * needs; the HashSet keeps a field used both ways only once.
     */
    private Collection<? extends DFField> getDataRequestFields() {
        Set<DFField> fields = new HashSet<>();
        for (WBTableColumn column : getAllColumns()) {
            DFField columnField = column.getField();
            fields.add(columnField);
            Object obj = getRendererForField(columnField);
            if (obj instanceof RenderersBinding.Classifier renderer) {
                fields.addAll(renderer.getFieldsRequiredForCF());
            }
        }
        return fields;
    }

    public void idsChanged(DFResultSet.VertexState vs, List<? extends Comparable<?>> oldList, List<? extends Comparable<?>> newList) {
        // Events for other vertex states are ignored; new IDs make the table re-sync its selection
        // with IJC.
        if (!getVertexState().equals(vs)) {
            return;
        }
        getModel().idsChanged(vs, oldList, newList);
        getTable().scheduleUpdateTableSelectionAccordingToIJC(true);
    }

    public void sortDirectiveChanged(DFResultSet.VertexState vs, SortDirective oldSort, SortDirective newSort) {
        // Only a repaint is needed so the header can draw the new sort state for this vertex
        // state.
        if (!getVertexState().equals(vs)) {
            return;
        }
        getTable().getTableHeader().repaint();
    }

    public void setQueryIsRunning(boolean queryIsRunning) {
        getModel().setQueryIsRunning(queryIsRunning);
    }

    /**
     * Returns false in every case; for this widget's own vertex state it also schedules a
     * selection re-sync that passes false rather than true.
     */
    public boolean selectionChanged(DFResultSet.VertexState vs, SelectionDescription from, SelectionDescription to) {
        if (!getVertexState().equals(vs)) {
            return false;
        }
        getTable().scheduleUpdateTableSelectionAccordingToIJC(false);
        return false;
    }

    /**
     * Disposes the previous provider first; without a vertex state no provider is made. A fixed
     * message from TooltipMessageProviders wins, and otherwise the field and row are resolved per
     * mouse point.
     */
    private void updateToolTipProvider() {
        if (toolTipProvider != null) {
            toolTipProvider.detach();
            toolTipProvider.dispose();
            toolTipProvider = null;
        }
        DFResultSet.VertexState vertexState = getVertexState();
        if (vertexState == null) {
            return;
        }
        final String msg = TooltipMessageProviders.getTooltipMessage(getBoundFields());
        if (msg != null) {
            toolTipProvider = new WidgetToolTipProvider(getBrowseModeComponent(), msg);
        } else {
            toolTipProvider = new WidgetToolTipProvider(getBrowseModeComponent(), vertexState, new Function<Point, DFField>() {
                @Override
                public DFField apply(Point p) {
                    // Points arrive in browse-component coordinates and are converted to table
                    // coordinates before column lookup.
                    return resolveToolTipField(SwingUtilities.convertPoint(getBrowseModeComponent(), p, table));
                }
            }, new Function<Point, List<? extends Integer>>() {
                @Override
                public List<? extends Integer> apply(Point p) {
                    return resolveVSIndexes(SwingUtilities.convertPoint(getBrowseModeComponent(), p, table));
                }
            });
        }
        toolTipProvider.attach();
    }

    /**
     * Gives null when the point is outside every column or the column has no tooltip;
     * columnAtPoint yields a view index, which matches how getColumn indexes the column model.
     */
    DFField resolveToolTipField(Point p) {
        int col = table.columnAtPoint(p);
        if (col == -1) {
            return null;
        }
        WBTableColumn column = (WBTableColumn) table.getColumnModel().getColumn(col);
        WidgetToolTip toolTip = column.getToolTip();
        return toolTip == null ? null : toolTip.getField();
    }

    /**
     * At most one row: the row under the point, or an empty list outside the rows.
     */
    private List<? extends Integer> resolveVSIndexes(Point p) {
        int row = table.rowAtPoint(p);
        return row != -1 ? Collections.singletonList(row) : Collections.<Integer>emptyList();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void buildDesignTable() {
        if (table == null) {
            return;
        }
        UIUtilities.checkEDT();

        buildTable.setRowHeight(table.getRowHeight());
        JTableHeader buildTableHeader = buildTable.getTableHeader();
        buildTableHeader.setPreferredSize(table.getTableHeader().getPreferredSize());
        buildTableHeader.setDefaultRenderer(new WBTableHeaderRenderer(table, ViewMode.DESIGN));
        Vector<String> colNames = new Vector<>();
        for (WBTableColumn col : getAllColumns()) {
            colNames.add(col.getTitle());
        }

        Vector<Vector<String>> data = new Vector<>();
        List<? extends DFField> boundFields = getBoundFields();
        for (int j = 1; j <= 30; j++) {
            Vector<String> row = new Vector<>();
            for (DFField field : boundFields) {
                row.add(field.getName() + j);
            }
            data.add(row);
        }

        DefaultTableModel tableModel = new DefaultTableModel(data, colNames);
        buildTable.setModel(tableModel);
        // The header groups are refreshed only after the new model is set, and cell sizes are
        // copied last so widths match the live table's columns.
        updateTableHeader(buildTableHeader);
        updateCellSizes(table, buildTable);
    }

    @Override
    protected void updateCellSizes(JTable src, JTable dest) {
        // Skipped when either table is missing; the resize mode follows the live table's
        // fit-to-screen flag, not the source's.
        if (src != null && dest != null) {
            super.updateCellSizes(src, dest);
            dest.setAutoResizeMode(table.isFitToScreen() ? JTable.AUTO_RESIZE_ALL_COLUMNS : JTable.AUTO_RESIZE_OFF);
        }
    }

    @Override
    protected Component createBuildTableHeaderView(JTable buildTable, JScrollPane scroller) {
        // Row header for the design-mode preview table.
        return TableRowHeader.createForTableWidgetBuildMode(buildTable);
    }

    @Override
    public List<? extends DFField> getBoundFields() {
        if (table != null) {
            return table.getColumnModel().getFields();
        }
        return super.getBoundFields();
    }

    /**
     * Package-level access to the descriptor.
     */
    DesignerHandleDescriptor getWidgetDescriptor() {
        return getDescriptor();
    }

    /**
     * Requires a non-null table.
     */
    private List<WBTableColumn> getAllColumns() {
        return table.getColumnModel().getAllColumns();
    }

    @Override
    protected QueryTable getQueryTable() {
        return (QueryTable) super.getQueryTable();
    }

    /**
     * When the user selects a new set of columns, they may have
     * changed the set of selected fields.  We have to propagate
     * those changes to IJC.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events while a selection is being dragged are skipped, so IJC gets one
        // update per change.
        if (!e.getValueIsAdjusting()) {
            updateSelectedFields();
        }
    }

    /**
     * Walks the range from min to max selection index, bounded by the column count, and keeps only
     * indices that are actually selected: with columns 0 and 2 of 4 selected, index 1 is skipped
     * and fields 0 and 2 are reported. An empty list, pushed when there is no table or no
     * selection, clears the selected fields.
     */
    private void updateSelectedFields() {
        List<DFField> list = new ArrayList<>();
        if (table != null) {
            WBTableColumnModel tcModel = table.getColumnModel();
            ListSelectionModel selModel = tcModel.getSelectionModel();

            int min = selModel.getMinSelectionIndex();
            int max = selModel.getMaxSelectionIndex();

            if (min != -1 && max != -1) {
                for (int i = min; i <= max && i < tcModel.getColumnCount(); i++) {
                    DFField f = ((WBTableColumn) tcModel.getColumn(i)).getField();
                    if (selModel.isSelectedIndex(i)) {
                        list.add(f);
                    }
                }
            }
        }

        updateSelectedFields(list);
    }

    @Override
    public WBTableSettings getWidgetSettings() {
        // With a live table the settings are a new snapshot of its current state and every column;
        // without one, the descriptor's stored settings are returned, which may be null.
        if (table != null) {
            WBTableSettings t = new WBTableSettings();
            t.setName(table.getName());
            t.setAutoRowHeight(table.isAutoRowHeight());
            t.setHeaderRows(table.getMaxHeaderRows());
            t.setFitToScreen(table.isFitToScreen());
            t.setRowHeight(table.getRowHeight());
            t.setHeaderAlignment(table.getHeaderAlignment());
            t.setHeaderBackgroundColor(table.getHeaderBackgroundColor());
            t.setHeaderFont(table.getHeaderFont());
            t.setBorder(table.getWidgetBorder());
            t.setShowTableHeader(table.isShowTableHeader());
            t.setShowVerticalLines(table.getShowVerticalLines());
            t.setHideEmptyColumns(table.isHideEmptyColumns());
            List<WBTableColumnSettings> columns = new ArrayList<>();
            t.setFixedColumnCount(table.getFixedColumnCount());
            for (WBTableColumn tableCol : getAllColumns()) {
                WBTableColumnSettings c = new WBTableColumnSettings(tableCol);
                columns.add(c);
            }
            t.setColumns(columns);
            t.setForegroundDatasetType(table.getForegroundDatasetType());
            return t;
        } else {
            return (WBTableSettings) getDescriptor().getSettings();
        }
    }

    @Override
    public void updateSettings(WBTableSettings tSettings) {
        // Before the table exists the settings are held, and setFields applies and clears them
        // once the table is built.
        if (table == null) {
            temporaryTableSettings = tSettings;
            return;
        }
        applySettingsToTable(table, tSettings);
    }

    /**
     * True as soon as any bound field holds Structure values; an empty field list gives false.
     */
    public boolean hasStructureField() {
        for (DFField field : getBoundFields()) {
            if (field.getFieldClass() == Structure.class) {
                return true;
            }
        }
        return false;
    }

    /**
     * Column settings are applied first, then table-level properties, and notifySettingsApplied
     * and repaint come last so they see the complete state.
     */
    private void applySettingsToTable(WBTable t, WBTableSettings tSet) {
        t.getColumnModel().applySettingsToColumns(tSet);
        t.setName(tSet.getName());
        t.setAutoRowHeight(tSet.isAutoRowHeight());
        t.setMaxHeaderRows(tSet.getHeaderRows());
        t.setFitToScreen(tSet.isFitToScreen());
        t.setRowHeight(tSet.getRowHeight());
        t.setWidgetBorder(tSet.getBorder());
        t.setHeaderAlignment(tSet.getHeaderAlignment());
        t.setHeaderBackgroundColor(tSet.getHeaderBackgroundColor());
        t.setHeaderFont(tSet.getHeaderFont());
        t.setShowTableHeader(tSet.isShowTableHeader());
        t.setShowVerticalLines(tSet.isShowVerticalLines());
        t.setHideEmptyColumns(tSet.isHideEmptyColumns());
        t.setForegroundDatasetType(tSet.getForegroundDatasetType());
        t.setFixedColumnCount(tSet.getFixedColumnCount());
        t.notifySettingsApplied();
        t.repaint();
    }

    @Override
    protected TableSettingsNode createWidgetSettingsNode() {
        // The node wraps the current table, which may be null when no fields are bound.
        return new TableSettingsNode(table);
    }

    /**
     * Clears cached query-model images and rebinds every column renderer, then repaints only the
     * panel of the current view mode and persists the settings. An unexpected mode throws.
     */
    @Override
    protected void applyWidgetSettings() {
        UIUtilities.checkEDT();

        // clear cached images in QueryModels
        ((QueryTableModelExt) getQueryTable().getModel()).clearCache();

        // bind table renderes to table
        rebindRenderes();

        switch (getViewMode()) {
            case DESIGN:
                buildModeRenderer.repaint();
                break;
            case QUERY:
                queryModePanel.repaint();
                break;
            case BROWSE:
                browseModePanel.repaint();
                break;
            default:
                throw new AssertionError("Unknown ViewMode: " + getViewMode());
        }

        storeSettings();
    }

    /**
     * Does nothing without a table. The selected fields are refreshed first so the dialog
     * preselects nodes for the selected columns; settings are applied only when the dialog is
     * confirmed.
     */
    public void customizeUISettings() {
        if (table == null) {
            return;
        }
        updateSelectedFields();

        TableSettingsNode n = createWidgetSettingsNode();
        FieldSelectorPanel fieldSelectorPanel = createFieldSelectorPanel();
        Node[] nodeSelection = FieldSettingsNode.findNodeSelection(n, getSelectedFields());
        Function<List<? extends DFField>, Node> fieldsToNodes = createFieldsToNodesFunction(true);
        final String helpId = inGridView ? "working_grid_view_formatting" : "wbtable_widget";
        TableEditorPanel panel = new TableEditorPanel.Builder(n, nodeSelection)
                .chooser(fieldSelectorPanel, fieldsToNodes)
                .help(helpId)
                .build();

        if (panel.display(NbBundle.getMessage(WBTableWidget.class, "DIALOG_Table_settings"))) {
            applyWidgetSettings();
        }
    }

    /**
     * Creates a function that rebinds the widget to the given fields.
     *
     * @param returnNode If true, the returned function returns a new node
     * @return A function that rebinds the widget to the given fields.
     */
    public Function<List<? extends DFField>, Node> createFieldsToNodesFunction(final boolean returnNode) {
        return new Function<List<? extends DFField>, Node>() {
            @Override
            public Node apply(List<? extends DFField> newFields) {
                rebindFields(newFields);
                return returnNode ? createWidgetSettingsNode() : null;
            }
        };
    }

    /**
     * New column settings follow the order of newFields and reuse each existing column's current
     * state, looked up by field ID. They are applied through updateSettings, and then the
     * fixed-columns table is synced.
     */
    private void rebindFields(List<? extends DFField> newFields) {
        bind(newFields);

        // map fields to columns and properties to columns
        List<WBTableColumnSettings> newColumns = Lists.newArrayList();
        WBTableColumnModel columnModel = table.getColumnModel();
        for (DFField field : newFields) {
            WBTableColumn tableCol = columnModel.findColumnForFieldId(field.getId());
            newColumns.add(new WBTableColumnSettings(tableCol));
        }
        WBTableSettings tableSettings = getWidgetSettings();
        tableSettings.setColumns(newColumns);
        updateSettings(tableSettings);
        getFixedColumnsTable().updateColumns();
    }

    /**
     * Only a GroupableTableHeader has column groups to rebuild; any other header is left
     * unchanged.
     */
    private void updateTableHeader(JTableHeader tableHeader) {
        if (tableHeader instanceof GroupableTableHeader) {
            GroupableTableHeader groupableTableHeader = (GroupableTableHeader) tableHeader;
            groupableTableHeader.setColumnGroups();
            groupableTableHeader.updateUI();
        }
    }

    /**
     * The design table gets a groupable header linked to the live table only once; later calls
     * just refresh its groups.
     */
    private void setBuildTableHeader() {
        if (table != null && buildTable != null) {
            JTableHeader buildTableHeader = buildTable.getTableHeader();
            if (!(buildTableHeader instanceof GroupableTableHeader)) {
                GroupableTableHeader groupableTableHeader = new GroupableTableHeader(buildTable.getColumnModel(), table);
                buildTable.setTableHeader(groupableTableHeader);
            } else {
                updateTableHeader(buildTableHeader);
            }
        }
    }

    /**
     * Renderer updates are switched on before rebinding so the rebound columns get fresh
     * renderers.
     */
    public void rebind(DesignerHandleDescriptor desc) {
        setUpdateRenderers(true);
        rebindFields(desc.getFields());
    }

    /**
     * Binds each column's renderer to that column's field through the table.
     */
    private void rebindRenderes() {
        for (WBTableColumn tableCol : getAllColumns()) {
            table.bindRenderer(tableCol.getCellRenderer(), tableCol.getField());
        }
    }

    @Override
    public boolean isSelectionEditable() {
        // Each index of the relative selection must map to a master vertex-state ID; one unmapped
        // index makes the selection not editable. The remaining check uses the single selected
        // field.
        if (super.isSelectionEditable()) {
            List<Comparable<?>> masterVSIDs = Lists.newArrayList();
            for (int selection : getRelativeSelection()) {
                Optional<Comparable<?>> masterVSID = getModel().getIDWithinMasterVertexState(selection);
                if (!masterVSID.isPresent()) {
                    return false;
                }
                masterVSIDs.add(masterVSID.get());
            }
            DFField field = getOnlySelectedField();
            return isSelectionEditable(masterVSIDs, field);
        }

        return false;
    }

    /**
     * Single-cell form: the row is mapped to its master ID and the view column to its field.
     */
    boolean isSelectionEditable(int row, int column) {
        Optional<Comparable<?>> idWithinMasterVertexState = getModel().getIDWithinMasterVertexState(row);
        if (!idWithinMasterVertexState.isPresent()) {
            return false;
        }
        Comparable<?> masterVSID = idWithinMasterVertexState.get();
        return isSelectionEditable(Collections.singletonList(masterVSID), table.getField(column));
    }

    /**
     * The last field checked; editAllowed and editDenided hold results only for this field and are
     * reset when it changes.
     */
    @GuardedBy("selectionLock")
    private DFField prevCheckedField = null;
    private final Object selectionLock = new Object();
    @GuardedBy("selectionLock")
    private Set<Comparable<?>> editAllowed = Sets.newHashSet();
    @GuardedBy("selectionLock")
    private Set<Comparable<?>> editDenided = Sets.newHashSet();

    /**
     * Validates edits of field for the given master IDs, reusing cached results while the same
     * field is checked. Example: IDs {1,2,3} with 1 cached allowed and 2 cached denied leave {3}
     * to check with the result already false; with {1} alone it returns true without validation.
     */
    private boolean isSelectionEditable(List<Comparable<?>> masterVSIDs, DFField field) {
        DFDataTree dataTree = getModel().getMasterVertexState().getVertex().getDataTree();
        DFDataTreeDataProvider dProvider = dataTree.getSchema().getDataProvider().getDataTreeDataProvider(dataTree);

        // Results for the last checked field are cached, so only unchecked IDs get validated.
        synchronized (selectionLock) {
            boolean result = true;

            Set<Comparable<?>> toCheck = Sets.newHashSet(masterVSIDs);
            if (Objects.equal(prevCheckedField, field)) {
                toCheck.removeAll(editAllowed);
                // removeAll returns true when any remaining ID was cached as denied, so allowed is
                // false exactly when the input held a denied ID.
                boolean allowed = !toCheck.removeAll(editDenided);
                if (toCheck.isEmpty()) {
                    return allowed;
                }
                result = allowed;
            } else {
                editAllowed = Sets.newHashSet();
                editDenided = Sets.newHashSet();
            }
            // Updated before the editability test, so an early false return still leaves the
            // caches tied to this field.
            prevCheckedField = field;

            if (field == null || !CommonWidgetsUtils.areDataEditable(getResultSet(), field)) {
                return false;
            }

            WBTableData data = getModel().getData();
            DFDataTreeDataProvider.PathUpdateDescription.Builder builder = DFDataTreeDataProvider.PathUpdateDescription.builder()
                    .addValue(field, new Object());
            // mappings
            Map<DFDataTreeDataProvider.IdPathPair, Comparable<?>> idPathToMasterId = Maps.newHashMap();
            Set<Comparable<?>> notCached = Sets.newHashSet();
            {
                // An ID whose row is not loaded fails without validation. An ID whose text fails
                // the length check is still validated, but is kept out of the cache so it is
                // checked again next time.
                for (Comparable<?> masterVSID : toCheck) {
                    RelationalData.Row rowData = data.getRow(masterVSID);
                    if (rowData == null) {
                        result = false;
                        notCached.add(masterVSID);
                        continue;
                    }
                    DFDataTreeDataProvider.IdPathPair path = getModel().findDataTreePath(masterVSID, field.getEntity());
                    builder.addPath(path);
                    idPathToMasterId.put(path, masterVSID);
                    if (!TextRendererHelper.checkTextLength(rowData.value(field.getId()))) {
                        result = false;
                        notCached.add(masterVSID);
                    }
                }
            }
            DFDataTreeDataProvider.PathUpdateDescription updateDescription = builder.build();
            // Errors are keyed by data-tree path; getValues maps those paths back to their master
            // IDs to get the denied set.
            Map<DFDataTreeDataProvider.IdPathPair, ImmutableList<String>> errors = dProvider.validate(updateDescription);
            Set<? extends Comparable<?>> denided = getValues(idPathToMasterId, errors.keySet());
            if (!errors.isEmpty()) {
                writeErrorsToLog(errors);
            }
            // IDs that passed every check are cached as allowed and failing ones as denied, for
            // reuse while the same field stays selected.
            toCheck.removeAll(denided);
            toCheck.removeAll(notCached);
            editAllowed.addAll(toCheck);
            editDenided.addAll(denided);
            // True only when no ID failed locally, none was cached as denied and validation found
            // no errors.
            return result && errors.isEmpty();
        }
    }

    /**
     * Logged at FINE; each distinct message is followed by ", ", including the last one.
     */
    private void writeErrorsToLog(Map<DFDataTreeDataProvider.IdPathPair, ImmutableList<String>> errors) {
        StringBuilder sb = new StringBuilder("The selection is not editable:");
        for (String error : getAllValues(errors)) {
            sb.append(error).append(", ");
        }
        LOG.log(Level.FINE, sb.toString());
    }

    /**
     * Keys missing from the map or mapped to null are skipped; the result holds distinct values.
     */
    private <K, V> Set<? extends V> getValues(Map<? extends K, ? extends V> map, Collection<? extends K> keys) {
        Set<V> result = Sets.newHashSet();
        for (K k : keys) {
            V v = map.get(k);
            if (v != null) {
                result.add(v);
            }
        }
        return result;
    }

    /**
     * Flattens the error lists into one set, so a message repeated across paths appears once.
     */
    private <K, V> Set<V> getAllValues(Map<K, ImmutableList<V>> map) {
        Set<V> result = Sets.newHashSet();
        for (Collection<? extends V> v : map.values()) {
            if (v != null) {
                result.addAll(v);
            }
        }
        return result;
    }

    @Override
    public void startEdit() {
        // The coordinates are looked up first, which also pushes the selected rows into the model.
        // With more than one selected row, cancelling the multi-annotation dialog aborts the edit.
        Optional<Pair<Integer, Integer>> indexes = findSelectedCellCoords();
        if (isMultiEdit() && cancelMultiEdit()) {
            return;
        }
        if (indexes.isPresent()) {
            table.editCellAt(indexes.get().first, indexes.get().second);
        }
    }

    private boolean isMultiEdit() {
        return table.getSelectedRows().length > 1;
    }

    /**
     * False when no dialog instance exists, so editing goes on without asking.
     */
    private boolean cancelMultiEdit() {
        MultipleAnnotationDialog dialog = MultipleAnnotationDialog.getInstance();
        if (dialog != null) {
            String title = NbBundle.getMessage(WBTableWidget.class, "TXT_multipleAnnotation");
            return Dialogs.displayOkCancel(dialog, title) == NotifyDescriptor.CANCEL_OPTION;
        }
        return false;
    }

    /**
     * The row is the lowest index in the vertex-state selection; the column is the last view
     * column whose field equals the single selected field, since the loop does not stop at a
     * match. Logs and returns absent when no single field or no matching column is found.
     */
    private Optional<Pair<Integer, Integer>> findSelectedCellCoords() {
        DFField f = getOnlySelectedField();
        if (f == null) {
            LOG.info("Internal error in startEdit method - field selection");
            return Optional.absent();
        }

        SelectionDescription sel = getVertexState().getSelection();
        int rowIndex = sel.getMinSelectionIndex();
        int columnIndex = -1;
        for (int i = 0; i < table.getColumnCount(); i++) {
            if (f.equals(table.getField(i))) {
                columnIndex = i;
            }
        }
        if (columnIndex == -1) {
            LOG.info("Internal error in startEdit method - field not found");
            return Optional.absent();
        }
        getModel().setSelectedRows(Ints.asList(table.getSelectedRows()));
        return Optional.of(Pair.of(rowIndex, columnIndex));
    }

    /**
     * Viewable only when one field is selected and the relative selection covers a single row.
     */
    public boolean isSelectionViewable() {
        return getOnlySelectedField() != null && getRelativeSelection().isSingleRow();
    }

    /**
     * Downloadable only for a single binary field whose selection the superclass allows to
     * download.
     */
    public boolean isSelectionDownloadable() {
        return DFFields.isBinary(getOnlySelectedField()) && isSelectionDownloadable(getVertexState());
    }

    /**
     * A SELECTION foreground shows the sub-selection and CURRENT_RESULTS the full selection; any
     * other dataset type throws.
     */
    protected SelectionDescription getRelativeSelection() {
        DatasetType fgDatasetType = table.getForegroundDatasetType();
        switch (fgDatasetType) {
            case SELECTION:
                return getVertexState().getSelection().getSubSelection();
            case CURRENT_RESULTS:
                return getVertexState().getSelection();
        }
        throw new AssertionError("Invalid foreground DatasetType: " + fgDatasetType);
    }

    /**
     * Renderers that implement IJCWidgetRendererViewable supply their own viewer; any other
     * renderer is wrapped as it is.
     */
    public void showViewer() {
        Optional<Pair<Integer, Integer>> indexes = findSelectedCellCoords();
        if (!indexes.isPresent()) {
            return;
        }
        int row = indexes.get().first;
        int col = indexes.get().second;
        Object value = getOnlySelectedValue(row);
        TableCellRenderer currentRenderer = table.getCellRenderer(row, col);
        TableCellViewer viewer = currentRenderer instanceof IJCWidgetRendererViewable
                ? TableCellViewer.fromRendererViewable(value, (IJCWidgetRendererViewable) currentRenderer)
                : TableCellViewer.fromRenderer(value, currentRenderer);

        viewer.showViewer();
    }

    /**
     * Returns the selected cell's raw value cast to a byte array, read for the row that
     * findSelectedCellCoords reports.
     */
    public byte[] getDataFile() {
        Optional<Pair<Integer, Integer>> indexes = findSelectedCellCoords();
        int row = indexes.get().first;
        Object value = getOnlySelectedValue(row);
        return (byte[]) value;
    }

    @VisibleForTesting
    Object getOnlySelectedValue(int row) {
        DFField field = getOnlySelectedField();
        return field == null ? null : getModel().getValue(row, field);
    }

    private WBTableModel getModel() {
        return getTable().getModel();
    }

    /**
     * Column add, remove and real moves persist settings and refresh the grouped header; margin
     * changes copy sizes to the design and query tables.
     */
    class WidgetColumnModelListener implements TableColumnModelListener {

        @Override
        public void columnRemoved(TableColumnModelEvent e) {
            applyColumnChange();
        }

        @Override
        public void columnMoved(TableColumnModelEvent e) {
            // Events whose from and to index are equal carry no real reorder and are skipped.
            if (e.getFromIndex() != e.getToIndex()) {
                applyColumnChange();
            }
        }

        @Override
        public void columnAdded(TableColumnModelEvent e) {
            applyColumnChange();
        }

        @Override
        public void columnSelectionChanged(ListSelectionEvent e) {
            if (table != null) {
                // When rows are selected but no column is, the event's index range becomes the
                // column selection, so selected fields are still reported.
                if (!e.getValueIsAdjusting() && table.getSelectedRowCount() > 0 && table.getColumnModel().getSelectedColumnCount() == 0) {
                    // setting column-selections accoding to table row selections if there aren't any column selections
                    table.getColumnModel().getSelectionModel().setSelectionInterval(e.getFirstIndex(), e.getLastIndex());
                }
            }
        }

        @Override
        public void columnMarginChanged(ChangeEvent e) {
            UIUtilities.checkEDT();
            // Margin changes made by the table's own layout pass are ignored, so only user
            // resizing is stored and copied.
            if (table.isInsideLayout()) {
                return;
            }

            storeSettings();
            updateCellSizes(table, buildTable);
            updateCellSizes(table, getQueryTable());
        }

        private void applyColumnChange() {
            storeSettings();
            if (table != null) {
                updateTableHeader(table.getTableHeader());
            }
        }
    }

    /**
     * tableCellEditor turns the edit highlight on while an editor is set and off when it is
     * cleared. Renames are handled later on the event queue, border changes persist settings, and
     * sizing changes refresh the visible row count before storing.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String n = evt.getPropertyName();

        if ("tableCellEditor".equals(n)) {
            boolean startStopEdit = evt.getNewValue() != null;
            setEditHighlight(startStopEdit);
        } else if ("name".equals(n) || "name".equals(n)) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateBindStatus();
                    if (getQueryTable() != null) {
                        try {
                            // Only renames coming from a DFField retitle the query column, found
                            // by its old name; JTable.getColumn throws IllegalArgumentException
                            // when no column has that identifier, and that case is just logged.
                            if (evt.getSource() instanceof DFField) {
                                TableColumn col = getQueryTable().getColumn(evt.getOldValue());
                                col.setHeaderValue(evt.getNewValue().toString());
                            }
                        } catch (IllegalArgumentException e) {
                            LOG.log(Level.INFO, null, e);
                        }
                    }
                }
            });
        } else if ("border".equals(n)) {
            storeSettings();
            updateBindStatus();
        } else if (("rowHeight".equals(n) && table != null && !table.isAutoRowHeight()) || "autoRowHeight".equals(n) || "headerRows".equals(n) || "foregroundDatasetType".equals(n) || "fitToScreen".equals(n)) {
            getModel().visibleRowCountChanged();
            storeSettings();
        }
    }

    /**
     * Column selection saved on entering query mode and restored, then cleared, on return to
     * browse mode.
     */
    @GuardedBy("EDT") private int[] tableColumnSelection;

    @Override
    protected void modeChanged(ViewMode oldMode, ViewMode newMode) {
        super.modeChanged(oldMode, newMode);

        switch (newMode) {
            case DESIGN:
                break;

            case BROWSE:
                if (table != null) {
                    table.updateUI();
                    // The saved columns are reselected only when they differ from the current
                    // selection, so an unchanged selection fires no events.
                    if (tableColumnSelection != null) {
                        if (!Arrays.equals(tableColumnSelection, table.getColumnModel().getSelectedColumns())) {
                            getTable().selectColumns(tableColumnSelection);
                        }
                        tableColumnSelection = null;
                    }
                }
                break;
            case QUERY:
                if (table != null) {
                    tableColumnSelection = table.getColumnModel().getSelectedColumns();
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid mode: " + newMode);
        }
    }

    /**
     * Does nothing unless a cell is being edited; store commits the edit and otherwise it is
     * cancelled.
     */
    @Override
    public void stopEdit(boolean store) {
        if (getTable().isEditing()) {
            TableCellEditor cellEditor = getTable().getCellEditor();
            if (store) {
                cellEditor.stopCellEditing();
            } else {
                cellEditor.cancelCellEditing();
            }
        }
    }

    /**
     * Width is the sum of visible column widths and height is a single row: widths 100 and 150
     * with row height 20 give 250x20.
     */
    public java.awt.Dimension getPrintDimension() {
        int width = 0;
        Enumeration<TableColumn> cols = table.getColumnModel().getColumns();
        while (cols.hasMoreElements()) {
            WBTableColumn column = (WBTableColumn) cols.nextElement();
            width += column.getVisibleWidth();
        }
        return new Dimension(width, table.getRowHeight());
    }

    @Override
    public void getTemplate(JRXMLTemplateBuilder builder,
            Rectangle2D printPosition,
            double lineWidthTop,
            double lineWidthLeft,
            double lineWidthBottom,
            double lineWidthRight) throws JRException {
        // The line widths are not used; this overload prints the table as a cell.
        getTemplate(builder, printPosition, true);
    }

    @Override
    @SuppressWarnings("Deprecation")
    public void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition, boolean isCell) throws JRException {
        BorderSupport borderSupport = createBorderSupport();
        if (table == null) {
            LOG.log(Level.INFO, "Cannot print table: UI table not initialized");
            return;
        }

        if (getBoundFields().isEmpty()) {
            LOG.log(Level.INFO, "There are not any fields bound to this widget");
            return;
        }

        DFEntity widgetMasterEntity = getVertex().getEntity();
        String widgetMasterEntityId = widgetMasterEntity.getId();
        String rootEntityId = getDataTree().getRootVertex().getEntity().getId();
        boolean useSubreport = !inGridView && !rootEntityId.equals(widgetMasterEntityId);
        if (useSubreport) {
            try {
                JRXMLTemplateBuilder tableBuilder = builder.createSubreportBuilder(false);
                // Report expression that asks the main data source for the edge title of this
                // entity's subreport, with the display title passed in.
                String titleExpr = "((com.im.ijc.jrprinting.datasource.MainReportDataSource)($P{REPORT_DATA_SOURCE})).getEdgeDatasource(\""
                        + widgetMasterEntityId + "\", \""
                        + tableBuilder.getReportName() + "\").getEdgeTitle(\""
                        + getDisplayTitle() + "\")";
                Rectangle2D innerRectangle = borderSupport.print(builder, printPosition, titleExpr, false, getDisplayTitle());
                tableBuilder.buildFields(getBoundFields());
                Rectangle2D subreportRect = new Rectangle2D.Double(
                        0, 0,
                        innerRectangle.getWidth(),
                        innerRectangle.getHeight());
                // The header is printed first to learn its height, and the content area is then
                // reduced by that height.
                int headerHeight = printTableHeader(tableBuilder, subreportRect, true);
                subreportRect = new Rectangle2D.Double(
                        0, 0,
                        innerRectangle.getWidth(),
                        innerRectangle.getHeight() - headerHeight);
                // Row capacity of the subreport: an inner height of 300, a header of 40 and rows
                // of 20 give floor(260 / 20) = 13 rows.
                int rows = (int) Math.floor((innerRectangle.getHeight() - headerHeight) / table.getRowHeight());
                printTableContent(tableBuilder, subreportRect, 0);
                builder.printSubreportSection(tableBuilder.getReportName(), widgetMasterEntity, innerRectangle, rows);
            } catch (IOException ex) {
                throw new JRException(ex);
            }
        } else {
            // Grid view prints header and content straight into the print position with no border
            // or title, and the content offset is 0.
            if (inGridView) {
                printTableHeader(builder, printPosition, true);
                printTableContent(builder, printPosition, 0);
            } else {
                // With a border and title, the content is placed below the header height inside
                // the bordered area.
                Rectangle2D innerRectangle = borderSupport.print(builder, printPosition, getDisplayTitle());
                int headerHeight = printTableHeader(builder, innerRectangle, false);
                printTableContent(builder, innerRectangle, headerHeight);
            }
        }
    }

    @Override
    public boolean isMultipleRow() {
        return true;
    }

    /**
     * Returns null; renderers are looked up per field through getRendererForField.
     */
    public Object getRenderer() {
        return null;
    }

    @Override
    public Object getRendererForField(DFField field) {
        if (table != null) {
            for (WBTableColumn col : getAllColumns()) {
                if (col.getField().equals(field)) {
                    return col.getCellRenderer();
                }
            }
        }
        return null;
    }

    /**
     * Returns the header height even when it is too tall and nothing is printed. Each group cell
     * is printed once, at the first column that belongs to it; later columns of the group only
     * move down past it.
     */
    private int printTableHeader(JRXMLTemplateBuilder tableBuilder, Rectangle2D printRectangle, boolean inColumnSection) throws JRException {
        GroupableTableHeader header = table.getTableHeader();
        int headerHeight = header.getHeight();
        if (headerHeight > printRectangle.getHeight()) {
            LOG.log(Level.WARNING, "Cannot print table: Header does not fit into print area.");
            return headerHeight;
        }

        //Iterate over columns and their groups
        double x = printRectangle.getX();
        Set<ColumnGroup> printedGroups = new HashSet<>();
        Enumeration<TableColumn> cols = table.getColumnModel().getColumns();
        while (cols.hasMoreElements()) {
            WBTableColumn column = (WBTableColumn) cols.nextElement();
            Font font = column.getHeaderFont();
            Color bgColor = column.getHeaderBackgroundColorOrDefault();
            double y = printRectangle.getY();
            double groupHeight = 0;

            for (ColumnGroup group : header.findColumnGroups(column)) {
                Dimension groupSize = group.getSize(table);
                groupHeight += groupSize.getHeight();
                if (printedGroups.contains(group)) {
                    y += groupSize.getHeight();
                    continue;
                }
                // remember group
                printedGroups.add(group);
                int width = getPrintColumnWidth(groupSize.getWidth(), printRectangle, x);
                Rectangle2D groupRect = new Rectangle((int) x, (int) y, width, groupSize.height);
                tableBuilder.createRowOrColumnHeaderTemplate(group.getHeaderValue().toString(),
                        column.getHeaderAlignment(),
                        1,
                        font,
                        bgColor,
                        groupRect,
                        inColumnSection);
                y += groupSize.getHeight();
            }
            int width = getPrintColumnWidth(column.getVisibleWidth(), printRectangle, x);
            Rectangle2D headerRect = new Rectangle((int) x,
                    (int) y,
                    width,
                    (int) (headerHeight - groupHeight));

            tableBuilder.createRowOrColumnHeaderTemplate(column.getHeaderValue().toString(),
                    column.getHeaderAlignment(),
                    1,
                    font,
                    bgColor,
                    headerRect,
                    inColumnSection);
            // Renderers that provide JRPrintableTableHeader add their own header content in the
            // same rectangle.
            JRPrintableTableHeader eth = (JRPrintableTableHeader) LookupProviders.lookup(column.getCellRenderer(), JRPrintableTableHeader.class);
            if (eth != null) {
                eth.createHeaderTemplate(tableBuilder, font, headerRect, inColumnSection);
            }
            x += column.getVisibleWidth();
            if (x > printRectangle.getX() + printRectangle.getWidth()) {
                break; // Anything outside print area should not be printed!
            }
        }
        return headerHeight;
    }

    /**
     * Prints one template row, one cell per column, placed headerHeight below the top; it prints
     * nothing when a header plus one row does not fit.
     */
    private void printTableContent(JRXMLTemplateBuilder tableBuilder,
            Rectangle2D printRectangle,
            int headerHeight) throws JRException {
        int rowHeight = table.getRowHeight();
        if (headerHeight + rowHeight > printRectangle.getHeight()) {
            LOG.log(Level.WARNING, "Cannot print table: Content does not fit into print area.");
            return;
        }
        double x = printRectangle.getX();
        Enumeration<TableColumn> cols = table.getColumnModel().getColumns();
        while (cols.hasMoreElements()) {
            WBTableColumn column = (WBTableColumn) cols.nextElement();
            int width = getPrintColumnWidth(column.getVisibleWidth(), printRectangle, x);
            Rectangle2D cellRect = new Rectangle((int) x,
                    (int) printRectangle.getY() + headerHeight,
                    width,
                    table.getRowHeight());
            tableBuilder.createCellTemplate(column.getCellRenderer(),
                    column.getField(),
                    cellRect,
                    1, 1, 1, 1);
            x += column.getVisibleWidth();
            if (x > printRectangle.getX() + printRectangle.getWidth()) {
                break; // Anything outside print area should not be printed!
            }
        }
    }

    /**
     * Clips the column to the right edge of the print area: a rectangle at x 0 with width 500, a
     * column starting at 450 and 100 wide gives min(550, 500) - 450 = 50.
     */
    private int getPrintColumnWidth(double columnWidth, Rectangle2D printRectangle, double leftX) {
        double printRectangleRightX = printRectangle.getX() + printRectangle.getWidth();
        return (int) (Math.min(leftX + columnWidth, printRectangleRightX) - leftX);
    }

    /**
     * Disposes the tooltip provider and drops the vertex listener before the superclass releases
     * the rest; nulling the listener makes queued checks do nothing.
     */
    @Override
    public void release() {
        if (toolTipProvider != null) {
            toolTipProvider.detach();
            toolTipProvider.dispose();
            toolTipProvider = null;
        }
        vertexListener = null;
        super.release();
    }

    /**
     * Field IDs named by the column settings; when settings are absent or list no columns, the IDs
     * of the bound fields are used instead.
     */
    private Collection<String> getColumnFields() {
        Set<String> result = new HashSet<>();
        WBTableSettings widgetSettings = getWidgetSettings();
        if (widgetSettings != null) {
            List<WBTableColumnSettings> columns = widgetSettings.getColumns();
            for (WBTableColumnSettings col : columns) {
                result.add(col.getField().getFieldId());
            }
        }
        if (result.isEmpty()) {
            for (DFField field : getBoundFields()) {
                result.add(field.getId());
            }
        }
        return result;
    }
}
