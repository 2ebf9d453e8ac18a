/*
 * Shows a sheet widget where each bound field is one row, with a row-header table of field titles
 * next to a value table. setFields builds or reuses the value table from an entity mapping and
 * always creates a fresh query table. The first time, setFields calls setTable to wire the
 * listeners and scroll panes. Settings flow both ways: updateSettings pushes row settings into the
 * table, or stashes them until a table exists, and getWidgetSettings reads them back from the live
 * table. Validity or edge changes on mapped vertices tear both modes down to an unbound label, and
 * printing turns visible rows into report header and cell templates.
 */
package com.im.ijc.widgets.sheet;

import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.im.commons.ui.Fonts;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItems;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.VertexStates;
import com.im.df.api.friend.data.DFViewDataRequests;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import com.im.ijc.core.api.renderers.IJCWidgetRendererViewable;
import com.im.ijc.core.api.ui.FieldSelectorPanel;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.jrprinting.JRPrintable;
import com.im.ijc.jrprinting.JRXMLTemplateBuilder;
import com.im.ijc.widgets.abstractwidget.BorderSupport;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.SpecialWidgetValue;
import com.im.ijc.widgets.common.TransparentScrollPane;
import com.im.ijc.widgets.common.table.EmptyTableColumnModelListener;
import com.im.ijc.widgets.common.table.ResizableTableImpl;
import com.im.ijc.widgets.table.AbstractTableWidget;
import com.im.ijc.widgets.table.FieldSettingsNode;
import com.im.ijc.widgets.table.TableCellViewer;
import com.im.ijc.widgets.table.TableEntityMapping;
import com.im.ijc.widgets.table.editors.PickListTCEditor;
import com.im.ijc.widgets.table.editors.StructureTCEditor;
import com.im.ijc.widgets.table.settings.TableEditorPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import net.sf.jasperreports.engine.JRException;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;

/**
 * Sheet widget showing the bound fields as rows.
 *
 */
public class WBSheet extends
        AbstractTableWidget<WBSheetSettings, WBSheetTable, SheetSettingsNode> implements
        JRPrintable, PropertyChangeListener {

    private static final Logger LOG = Logger.getLogger(WBSheet.class.getName());
    
    /**
     * Script name handed to the scriptable that the constructor registers in the lookup.
     */
    private static final String DEFAULT_SCRIPT = "defaultSheetScript";
    
    /** Listener registered on the vertices of the bound fields. Cleared on release. */
    private PropertyChangeListener vertexListener;
    /**
     * Holds settings that updateSettings received while no table existed; setFields applies them
     * once to the new or reused table and then clears this field.
     */
    private WBSheetSettings temporaryTableSettings;
    
    /**
     * Name from the last settings passed to updateSettings; getWidgetSettings copies it into every
     * settings object it builds from the table.
     */
    private String name;

    @SuppressWarnings("LeakingThisInConstructor")
    public WBSheet(DesignerHandleDescriptor descriptor, boolean updateRenderers) {
        super(descriptor, updateRenderers);

        // Exposes the widget to scripts under the display title and supplies the properties each
        // script event sees.
        getLookup().putUnique(new AbstractWidgetScriptable(this, DEFAULT_SCRIPT) {
            @Override
            protected String getTitle() {
                return getDisplayTitle();
            }

            @Override
            public Map<String, ?> collectPropertiesFor(String eventType) {
                // A value is read only when both the selected row and column fall inside the
                // table; otherwise it stays null.
                int row = getTable().getSelectedRow();
                int column = getTable().getSelectedColumn();
                Object value;
                if (row>=0 && row<getTable().getRowCount() && column>=0 && column<getTable().getColumnCount()) {
                    // For "afterEdit" the value comes from the active editor rather than the
                    // model: structure and pick-list editors build their own after-edit value, and
                    // any other editor gives getCellEditorValue.
                    if ("afterEdit".equals(eventType)) {
                        TableCellEditor cellEditor = getTable().getCellEditor(row, column);
                        //
                        // this should be special widget editor
                        // retrieve inner editor and check if it is a structure editor and ask it to build after edit value
                        TableCellEditor innerEditor = ((SheetTableCellEditor) cellEditor).getCurrentEditor();
                        if (innerEditor instanceof StructureTCEditor) {
                            value = ((StructureTCEditor)innerEditor).getAfterEditValue();
                        }
                        else if (innerEditor instanceof PickListTCEditor) {
                            value = ((PickListTCEditor) innerEditor).getAfterEditValue();
                        }
                        else {
                            value = cellEditor.getCellEditorValue();
                        }
                    }
                    else {
                        // Other event types read the value currently shown at the selected cell.
                        value = getTable().getValueAt(row, column);
                    }
                }
                else {
                    //invalid index
                    value = null;
                }
                ImmutableMap.Builder<String,Object> builder = ImmutableMap.builder();
                builder.put("row", 0);
                builder.put("column", row);
                // ImmutableMap.Builder rejects null values, so the "value" key is left out when no
                // value was found.
                if (value!=null) {
                    builder.put("value",value);
                }
                return builder.build();
            }
        });
    }

    @Override
    public void release() {
        // The listener is cleared first, so a cleanup runnable it already queued sees null and
        // skips cleanQueryAndBrowseMode. Vertices hold it only weakly, so dropping this reference
        // also lets it be collected.
        vertexListener = null;
        if (table != null) {
        	table.removePropertyChangeListener(this);
        }
        
        super.release();
    }
    
    private void setTable(final WBSheetTable table) {
        // Column width changes are copied to the design and query tables; updateCellSizes does
        // nothing for a null table, so this works before either exists.
        table.getColumnModel().addColumnModelListener(new EmptyTableColumnModelListener() {
            @Override
            public void columnMarginChanged(ChangeEvent e) {
                updateCellSizes(table, buildTable);
                updateCellSizes(table, getQueryTable());
            }
        });
        // The field is set before getBoundFields is called below, so bound fields come from this
        // table's model rather than from the superclass.
        this.table = table;
        table.addPropertyChangeListener(this);
        //
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateSelectedFields();
            }
        });
        //
        List<? extends DFField> newBoundFields = getBoundFields();
        DFEntity ent = null;
        // Every non-null bound field gets a weak listener, but ent ends up as the entity of the
        // last non-null field, and only that entity is listened to.
        for (DFField bField : newBoundFields) {
            if (bField != null) {
                bField.addPropertyChangeListener(WeakListeners.propertyChange(this, bField));
                ent = bField.getEntity();
            }
        }
        if (ent != null) {
            ent.addPropertyChangeListener(WeakListeners.propertyChange(this, ent));
        }

        // Initial selection sync; updateSelectedFields dereferences table, so it has to run after
        // the assignment above.
        updateSelectedFields();

        // Browse mode shows the value table in a transparent scroll pane with the default 200 by
        // 250 size.
        browseModePanel.removeAll();
        JScrollPane scroller = new TransparentScrollPane(table);
        scroller.setBorder(null);
        scroller.setOpaque(false);
        scroller.setPreferredSize(defaultWidgetDimension());
        browseModePanel.add(scroller, BorderLayout.CENTER);
        //
        queryModePanel.removeAll();
        // Query mode gets its own scroll pane around the query table, with a row header built from
        // the same bound fields.
        scroller = new TransparentScrollPane(getQueryTable());
        scroller.setBorder(null);
        scroller.setOpaque(false);
        //
        scroller.setRowHeaderView(createRowHeaderTable(getQueryTable(), newBoundFields, scroller));
        /* row header view must setOpaque */
        scroller.setOpaque(false);
        //
        getQueryTable().attach(scroller);
        //
        queryModePanel.add(scroller, BorderLayout.CENTER);
        //
        table.updateRowHeightFromColumns();
        updateBindStatus();
    }
    
    @Override
    protected Dimension defaultWidgetDimension() {
        return new Dimension(200, 250);
    }

    @Override
    protected void setFields(List<? extends DFField> fields) {
        // Must run on the event dispatch thread, because it builds and rewires Swing tables.
        UIUtilities.checkEDT();
        List<? extends DFField> oldBoundFields = getBoundFields();
        //
        fields = Lists.newArrayList(Iterables.filter(fields, DFItems.Predicates.isValid()));
        setBoundFields(fields);
        //
        TableEntityMapping etyMapping = TableEntityMapping.create(getView().getDataTree(), fields);
        // An existing table is reused: its model gets the new mapping and its columns are rebuilt.
        // Only a brand-new table goes through setTable, which keeps listeners from being added
        // twice.
        boolean newTable = table == null;
        //
        WBSheetTable t;
        if (newTable) {
            t = new WBSheetTable(etyMapping, this);
        }
        else {
            t = table;
            t.getModel().setEntityMapping(etyMapping);
            t.createDefaultColumnsFromModel();
        }
        // A new query table is created on every call, on the current result set and tied to the
        // value table.
        setQueryTable(new SheetQueryTable(getResultSet(), this, t));
        //
        if (temporaryTableSettings != null) {
            applySettingsToTable(t, temporaryTableSettings);
            temporaryTableSettings = null;
        }
       
        //
        if (newTable) {
            setTable(t);
        }
        //
        vertexListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                if ("valid".equals(propertyName) || "edges".equals(propertyName)) {
                    UIUtilities.invokeInAwtOrLater(new Runnable() {

                        @Override
                        public void run() {
                            if (vertexListener != null) cleanQueryAndBrowseMode();;
                        }
                    });
                }
            }
        };
        for (DFDataTree.Vertex vertex : etyMapping.getVertices()) {
            vertex.addPropertyChangeListener(WeakListeners.propertyChange(vertexListener, vertex));
        }
        //
        firePropertyChange("boundFields", oldBoundFields, getBoundFields());
    }

    @Override
    public boolean isMultipleRow() {
        // The sheet presents a single record, matching prepareRequest, which asks only for the
        // first selected row's ID.
        return false;
    }

    @Override
    protected SheetSettingsNode createWidgetSettingsNode() {
        return new SheetSettingsNode(this, getWidgetSettings());
    }

    @Override
    protected void applyWidgetSettings() {
        // Only the panel for the current view mode is repainted; an unexpected mode raises an
        // AssertionError. Settings are stored afterwards in every valid mode.
        switch (getViewMode()) {
            case BROWSE:
                browseModePanel.repaint();
                break;
            case DESIGN:
                buildModeRenderer.repaint();
                break;
            case QUERY: 
                queryModePanel.repaint();
                break;
            default:
                throw new AssertionError("Invalid foreground DatasetType: " + getViewMode());
        }
        storeSettings();
    }

    public void customizeUISettings() {
        // Without a table there are no rows to configure, so no dialog opens.
        if (table == null) {
            return;
        }
        //
        SheetSettingsNode n = createWidgetSettingsNode();
        // Preselects the setting nodes that match the fields currently selected in the sheet.
        Node[] nodeSelection = FieldSettingsNode.findNodeSelection(n, getSelectedFields());
        //
        FieldSelectorPanel fsp = createFieldSelectorPanel();
        // The field chooser rebinds the widget and gets back a fresh settings node, without
        // reordering the settings itself (returnNode true, updateSettings false).
        Function<List<? extends DFField>, Node> fieldsToNodes = createFieldsToNodesFunction(true, false);
        //
        TableEditorPanel panel = new TableEditorPanel.Builder(n, nodeSelection).chooser(fsp, fieldsToNodes).help("sheet_widget").build();
        if (panel.display(NbBundle.getMessage(WBSheet.class, "DIALOG_Sheet_settings"))) {
            @SuppressWarnings("unchecked")
            WBSheetSettings settings = getWidgetSettingsByFields(n.getSettings(), getBoundFields());
            updateSettings(settings);
            applyWidgetSettings();
        }
    }

    /**
     * returnNode decides whether a new settings node is returned; updateSettings decides whether
     * row settings are reordered to newFields and reapplied after the rebind.
     */
    Function<List<? extends DFField>, Node> createFieldsToNodesFunction(final boolean returnNode, final boolean updateSettings) {
        return new Function<List<? extends DFField>, Node>() {

            @Override
            public Node apply(List<? extends DFField> newFields) {
                WBSheetSettings widgetSettings = null;
                if (updateSettings) {
                    //update settings to have a field list defined by fsp
                    widgetSettings = getWidgetSettingsByFields(getWidgetSettings(), newFields);
                }
                //rebind the widget to the new field list
                setUpdateRenderers(true);
                bind(newFields);

                if (updateSettings) {
                    updateSettings(widgetSettings);
                    applyWidgetSettings();
                }
                return returnNode ? createWidgetSettingsNode() : null;
            }
        };
    }

    /**
     * Reorders the settings' rows to follow the field order, matching rows by field ID. A field
     * without a row gets a default row (null renderer, title and height), and rows for fields not
     * in the list are dropped. The passed settings object is changed and returned. For rows [B, A,
     * C] and fields [A, B, D] the result is [A, B, new D]. If two rows share an ID, the first one
     * wins.
     */
    private static WBSheetSettings getWidgetSettingsByFields(WBSheetSettings settings, Iterable<? extends DFField> fields) {
        List<WBSheetRowSettings> rows = settings.getRows();
        List<WBSheetRowSettings> orderedRows = new ArrayList<WBSheetRowSettings>();
        for (DFField field : fields) {
            boolean rowExisted = false;
            for (WBSheetRowSettings row : rows) {
                if (field.getId().equals(row.getFieldId())) {
                    rowExisted = true;
                    orderedRows.add(row);
                    break;
                }
            }
            if (!rowExisted) {
                //create new row settings
                orderedRows.add(new WBSheetRowSettings(field, null, null, null));
            }
        }
        settings.setRows(orderedRows);
        //
        return settings;
    }

    @Override
    public void updateSettings(WBSheetSettings wBSheetSettings) {
        // The name is kept even when there is no table, so getWidgetSettings can return it later.
        this.name = wBSheetSettings.getName();
        // Without a table the settings are stashed; setFields applies them once the table exists.
        if (table == null) {
            temporaryTableSettings = wBSheetSettings;
            return;
        }
        applySettingsToTable(table, wBSheetSettings);
        if (getQueryTable() != null) {
            getQueryTable().applySettingsToTable(wBSheetSettings);
            // The query table's cache is cleared so its cells are rebuilt with the new settings.
            getQueryTable().getModel().clearCache();
        }
    }

    @Override
    protected void cleanQueryAndBrowseMode() {
        // Selection is synced before destroy because updateSelectedFields reads the table. Setting
        // table to null makes getBoundFields fall back to the superclass and makes the next
        // setFields build a new table.
        if (table != null) {
            table.removePropertyChangeListener(this);
            updateSelectedFields();
            table.destroy();
        }
        table = null;
        // put label to table view
        browseModePanel.removeAll();
        setQueryTable(null);
        queryModePanel.removeAll();
        //
        // update query mode also
        for (int i = 0; i <= 1; i++) {
            JLabel specValueLabel = new JLabel();
            specValueLabel.setHorizontalAlignment(JLabel.CENTER);
            specValueLabel.setText(SpecialWidgetValue.UNBOUND.getDisplayName());

            JPanel p = i == 0 ? queryModePanel : browseModePanel;
            p.add(specValueLabel, BorderLayout.CENTER);
        }
        updateBindStatus();
    }

    @Override
    protected Component createBuildTableHeaderView(JTable buildTable, JScrollPane scroller) {
        // The design table's row header is built from the current bound fields, like the query
        // table's.
        scroller.setOpaque(false);
        return createRowHeaderTable(buildTable, getBoundFields(), scroller);
    }

    @Override
    protected final SheetQueryTable getQueryTable() {
        return (SheetQueryTable) super.getQueryTable();
    }

    @Override
    public WBSheetSettings getWidgetSettings() {
        // With a table, the settings are built fresh from live state: border, row-header width,
        // and for each model row its field, the value column's renderer for it, its header title
        // and its height.
        WBSheetSettings t = new WBSheetSettings();
        t.setName(name);
        if (table != null) {
            t.setBorder(table.getWidgetBorder());
            t.setRowHeaderWidth(table.getRowHeaderWidth());

            List<WBSheetRowSettings> rowSettings = new ArrayList<WBSheetRowSettings>();
            SheetTableModel stm = table.getModel();

            WBSheetTableColumn valueColumn = table.getValueColumn();

            for (int i = 0; i < stm.getRowCount(); i++) {
                DFField field = stm.getField(i);
                rowSettings.add(new WBSheetRowSettings(field, valueColumn.getCellRendererForField(field.getId()), stm.getHeaderTitle(i), stm.getHeightForRow(i)));
            }
            t.setRows(rowSettings);
            //
            return t;
        }
        // Without a table, the descriptor's stored settings are returned as they are.
        return (WBSheetSettings) getDescriptor().getSettings();
    }

    /**
     * Mirrors showViewer, which needs getOnlySelectedField to give a field.
     */
    public boolean isSelectionViewable() {
        return getOnlySelectedField() != null;
    }

    public void showViewer() {
        DFField f = getOnlySelectedField();
        if (f == null) {
            LOG.info("cannot get just one selected field to show in viewer");
            return;
        }
        // The cell is looked up from the selected field, not from the table's selection.
        int[] indexes = findSelectedCellCoords();
        if (indexes == null) {
            LOG.info("cannot table cell to show in viewer");
            return;
        }
        int row = indexes[0];
        int col = indexes[1];
        Object value = table.getValueAt(row, col);
        //
        TableCellViewer viewer;
        // A viewable field renderer builds the viewer itself; otherwise the viewer is built from
        // the renderer the table uses for that cell.
        Object fieldRenderer = getRendererForField(f);
        if (fieldRenderer instanceof IJCWidgetRendererViewable) {
            viewer = TableCellViewer.fromRendererViewable(value, (IJCWidgetRendererViewable) fieldRenderer);
        }
        else {
            TableCellRenderer currentRenderer = table.getCellRenderer(row, col);
            viewer = TableCellViewer.fromRenderer(value, currentRenderer);
        }
        viewer.showViewer();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Receives events from the table and from the weakly registered bound fields and entity. A
        // non-null "tableCellEditor" value means editing started, which turns the highlight on,
        // and null turns it off. Row height is stored only when auto row height is off, because
        // automatic heights are derived rather than chosen.
        String n = evt.getPropertyName();
        if ("tableCellEditor".equals(n)) {
            final boolean startStopEdit = evt.getNewValue() != null;
            setEditHighlight(startStopEdit);
        }
        else if (("rowHeight".equals(n) && (table != null && !table.isAutoRowHeight())) || "autoRowHeight".equals(n)) {
            // row height events have none old and new values (sometimes new height is same as old one)
            storeSettings();
        }
        else if ("name".equals(n) || WBSheet.PROP_NAME.equals(n)) {
            updateBindStatus();
        }
        else if ("border".equals(n)) {
            storeSettings();
            updateBindStatus();
        }
    }

    @Override
    protected void buildDesignTable() {
        // The design view mirrors the value table, so there is nothing to build before a table
        // exists.
        if (table == null) {
            return;
        }
        UIUtilities.checkEDT();
        buildTable.setTableHeader(null);
        // The design table shares data through DesignTableModel and has no header and one column,
        // bound to model index 2.
        buildTable.setModel(new DesignTableModel(table.getModel()));
        //
        DefaultTableColumnModel colModel = new DefaultTableColumnModel();
        colModel.addColumn(new TableColumn(2));
        buildTable.setColumnModel(colModel);
        //
        JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, buildTable);
        if (scrollPane == null) {
            LOG.log(Level.WARNING, "Cannot find scroll pane wrappping desing component of sheet widget");
        }
        else {
            // The row-header width comes from the live table through getWidgetSettings and is also
            // used as the width of the header's viewport.
            JTable headerTable = (JTable) createBuildTableHeaderView(buildTable, scrollPane);
            scrollPane.setRowHeaderView(headerTable);
            //
            int rowHeaderWidth = getWidgetSettings().getRowHeaderWidth();
            headerTable.getColumnModel().getColumn(0).setPreferredWidth(rowHeaderWidth);

            Dimension size = scrollPane.getViewport().getPreferredSize();
            size.width = rowHeaderWidth;
            headerTable.setPreferredScrollableViewportSize(size);
        }
        // Row heights and column sizes are copied from the value table last, after the header is
        // in place.
        updateCellSizes(table, buildTable);
    }

    @Override
    protected void updateCellSizes(JTable src, JTable dest) {
        // A null source or target is allowed and ignored, so callers can pass a table that is not
        // built yet.
        if (src == null || dest == null) {
            // for example new table created and set later, above check allows call updateCellSizes(newTable, null)
            return;
        }
        super.updateCellSizes(src, dest);
        // The superclass sizing is followed by copying the resize mode and the row heights.
        dest.setAutoResizeMode(src.getAutoResizeMode());
        //
        updateRowHeigths(src, dest);
    }

    /**
     * Sets the default height first, then copies each positive per-row height, so rows without
     * their own height keep the default.
     */
    static void updateRowHeigths(JTable src, JTable dest) {
        if (src == null || dest == null) {
            return;
        }
        dest.setRowHeight(src.getRowHeight());
        for (int row = 0; row < src.getRowCount(); row++) {
            int height = src.getRowHeight(row);
            if (height > 0) {
                dest.setRowHeight(row, height);
            }
        }
    }

    @Override
    public List<? extends DFField> getBoundFields() {
        // While a table exists, its model's field list is the authority; otherwise the superclass
        // list is used.
        if (table != null) {
            return ((SheetTableModel) table.getModel()).getFields();
        }
        return super.getBoundFields();
    }

    private void updateSelectedFields() {
        List<DFField> list = new ArrayList<DFField>();
        // View row indices are used directly as model rows when mapping the selection to fields.
        for (int rowIndex : table.getSelectedRows()) {
            list.add(table.getModel().getField(rowIndex));
        }
        updateSelectedFields(list);
    }

    private static void applySettingsToTable(WBSheetTable table, WBSheetSettings sheetSettings) {
        // The model is updated before the table, so the table applies its settings against model
        // rows that already changed.
        table.getModel().applySettingsToTable(sheetSettings);
        table.applySettingsToTable(sheetSettings);
    }

    @Override
    public boolean isSelectionEditable() {
        DFField field = getOnlySelectedField();
        // Editing needs the superclass conditions and also editable data in the result set for the
        // single selected field.
        return super.isSelectionEditable() && CommonWidgetsUtils.areDataEditable(getResultSet(), field);
    }

    @Override
    public void startEdit() {
        int[] indexes = findSelectedCellCoords();
        if (indexes != null) {
            // Editing starts on the cell that findSelectedCellCoords gives for the selected field;
            // nothing happens if it finds none.
            table.editCellAt(indexes[0], indexes[1]);
        }
    }

    @Override
    public void stopEdit(boolean store) {
        // Does nothing when no cell is being edited; otherwise store commits the edit and false
        // cancels it.
        if (getTable().isEditing()) {
            TableCellEditor cellEditor = getTable().getCellEditor();
            if (store) {
                cellEditor.stopCellEditing();
            }
            else {
                cellEditor.cancelCellEditing();
            }
        }
    }

    /**
     * Searches the model rows in order for the selected field and returns its row with column 0,
     * the value column. A field at model row 3 gives {3, 0}. Returns null, with a warning, when no
     * single field is selected or the field is not in the model.
     */
    private int[] findSelectedCellCoords() {
        DFField f = getOnlySelectedField();
        if (f == null) {
            LOG.warning("Internal error in startEdit method - field selection");
            return null;
        }
        //
        SheetTableModel tableModel = table.getModel();
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            if (f.equals(tableModel.getField(row))) {
                return new int[]{ row, 0 };
            }
        }
        LOG.warning("Internal error in startEdit method - field not found");
        return null;
    }

    public final Object getRenderer() {
    	return null;
    }
    
    @Override
    public final Object getRendererForField(DFField field) {
        if (table != null) {
            WBSheetTableColumn valueColumn = table.getValueColumn();
            return valueColumn.getCellRendererForField(field.getId());
        }
        return null;
    }

    /**
     * Builds a separate JTable that shares the value table's model, with one name column drawn by
     * SheetRowHeaderRenderer. It cannot take focus, and its viewport width is set to its preferred
     * width.
     */
    static JTable createRowHeaderTable(final JTable table, List<? extends DFField> fields, JScrollPane scroller) {
        DefaultTableColumnModel colModel = new DefaultTableColumnModel();
        //
        WBSheetTableColumn column = WBSheetTableColumn.create(fields, SheetTableModel.NAME_COLUMN_IDX, false);
        column.setCellRenderer(new SheetRowHeaderRenderer());
        colModel.addColumn(column);
        //
        JTable rowHeader = new JTable(table.getModel(), colModel) {

            @Override
            public boolean isFocusTraversable() {
                return false;
            }
        };
        rowHeader.setOpaque(false);
        rowHeader.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        LookAndFeel.installColors(rowHeader, "TableHeader.background", "TableHeader.foreground");
        rowHeader.setFont(Fonts.getDefaultFont());
        rowHeader.setIntercellSpacing(new Dimension(0, 0));
        //
        Dimension d = rowHeader.getPreferredScrollableViewportSize();
        d.width = rowHeader.getPreferredSize().width;
        rowHeader.setPreferredScrollableViewportSize(d);
        //
        if (table instanceof ResizableTableImpl) {
            ((ResizableTableImpl) table).attachRowHeaderTable(rowHeader);
        }
        else {
            LOG.warning("sheet widget cannot sync row header height with value table");
        }
        //
        rowHeader.setSelectionModel(new DelegatingListSelectionModel(table.getSelectionModel()));
        return rowHeader;
    }

    @Override
    public void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition,
            double lineWidthTop, double lineWidthLeft, double lineWidthBottom, double lineWidthRight) throws JRException {
        // line widths are not used
        getTemplate(builder, printPosition, true);
    }

    @Override
    public void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition, boolean isCell) throws JRException {
        // The border and title are printed first; rows go inside the rectangle that remains, even
        // if the table is missing.
        BorderSupport borderSupport = createBorderSupport();
        Rectangle2D innerRectangle = borderSupport.print(builder, printPosition, getDisplayTitle());
        if (table == null) {
            LOG.log(Level.INFO, "Cannot print sheet: UI table not initialized");
            return;
        }
        SheetTableModel stm = table.getModel();
        WBSheetTableColumn valueColumn = table.getValueColumn();

        // The row-header table is taken from the value table's enclosing scroll pane, so printing
        // reuses its on-screen column width and renderer.
        JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, table);
        JTable rowHeaderTable = (JTable) scrollPane.getRowHeader().getView();
        TableColumn headerColumn = rowHeaderTable.getColumnModel().getColumn(0);

        // One unit is taken off the inner width, and the value column gets what remains after the
        // header. An inner width of 301 with a 100-wide header gives a 200-wide value cell
        // starting at x plus 100.
        int innerRectangleWidth = (int) innerRectangle.getWidth() - 1;

        int headerWidth = headerColumn.getWidth();
        int valueWidth = innerRectangleWidth - headerWidth;

        int xHeader = (int) innerRectangle.getX();
        int xValue = xHeader + headerWidth;
        int yHeader = (int) innerRectangle.getY();

        List<WBSheetRowSettings> rowsSettings = getWidgetSettings().getRows();

        // Rows are printed top-down with their on-screen heights, and printing stops at the first
        // row whose bottom edge falls outside the viewport's visible height.
        for (int row = 0; row < stm.getRowCount() && isVerticallyVisible(scrollPane.getViewport(), table.getCellRect(row, 0, true)); row++) {
            DFField field = stm.getField(row);

            TableCellRenderer renderer = headerColumn.getCellRenderer();
            Component component = renderer.getTableCellRendererComponent(rowHeaderTable, null, false, false, row, 0);
            int height = table.getRowHeight(row);
            Rectangle2D headerRect = new Rectangle2D.Double(xHeader, yHeader, headerWidth, height);
            //
            String title = rowsSettings.get(row).getTitle();
            if (title == null) {
                title = field.getName();
            }
            //
            builder.createRowOrColumnHeaderTemplate(title, (((JLabel) component).getHorizontalAlignment()), 0, component.getFont(), null, headerRect, false);

            renderer = valueColumn.getCellRendererForField(field.getId());
            Rectangle2D cellRect = new Rectangle2D.Double(xValue, yHeader, valueWidth, height);
            builder.createCellTemplate(renderer, field, cellRect, 1, 1, 1, 1);
            yHeader += height;
        }
    }

    /**
     * A row counts as visible when its bottom edge is within the extent height. With a 250 extent
     * and 20-high rows, row 11 (bottom 240) passes and row 12 (bottom 260) fails.
     */
    private static boolean isVerticallyVisible(JViewport c, Rectangle r) {
        Dimension visible = c.getExtentSize();
        return (visible.height >= r.y + r.height);
    }

    public boolean selectionChanged(DFResultSet.VertexState vs, SelectionDescription from, SelectionDescription to) {
        // Events for another vertex state are ignored and reported as not handled by returning
        // false.
        if (!getVertexState().equals(vs)) {
            return false;
        }
        // Cells are redrawn first, then the table selection is moved from the old description to
        // the new one.
        getTable().getModel().fireTableCellsUpdatedEDT();
        getTable().updateTableSelectionFromModel(from, to);
        return true;
    }

    public boolean prepareRequest(RelationalDataRequest request) {
        // Only the ID of the first selected row is requested; with no selection the request is
        // left untouched and false is returned.
        Optional<Comparable<?>> maybeID = VertexStates.getIDForFirstSelectedRow(getVertexState(), true);
        if (maybeID.isPresent()) {
            DFViewDataRequests.prepareRequest(request, getVertex(), getDataRequestFields(), 
                    Collections.singletonList(maybeID.get()));
            return true;
        }
        return false;
    }
    
    private Collection<? extends DFField> getDataRequestFields() {
        // A set drops bound fields that appear more than once.
        Set<DFField> fields = new HashSet<>();
        for (DFField boundField : getBoundFields()) {
            fields.add(boundField);
        }
        return fields;
    }   
    
    private static final String PROP_NAME = "name";

    public void idsChanged(DFResultSet.VertexState vs, List<? extends Comparable<?>> oldIDs, List<? extends Comparable<?>> newIDs) {
        // A change of IDs only refreshes the table through updateCFEnabled.
        getTable().updateCFEnabled();
    }

    public void setQueryIsRunning(boolean queryIsRunning) {
       
    }

    public void sortDirectiveChanged(DFResultSet.VertexState vs, SortDirective oldSort, SortDirective newSort) { 
    }

    /**
     * Same order as createFieldsToNodesFunction with updateSettings set: the live settings are
     * reordered to the descriptor's fields before bind replaces the table rows, and are then
     * reapplied and stored.
     */
    public void rebind(DesignerHandleDescriptor desc) {
        List<? extends DFField> newFields = desc.getFields();
        WBSheetSettings widgetSettings = getWidgetSettingsByFields(getWidgetSettings(), newFields);
        setUpdateRenderers(true);
        bind(newFields);
        updateSettings(widgetSettings);
        applyWidgetSettings();
    }
}
