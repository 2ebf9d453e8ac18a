/*
 * OutlineWidget shows the rows of a vertex state as a tree table grouped by the settings' group
 * fields, and shows a static sample tree in build mode. Activation picks an entity and calls
 * setVertexState, which hands init to the AWT thread. init builds a fresh BrowseOutline, installs
 * the tree model and listeners through refreshModel, wraps the outline in a scroll pane with a row
 * header, and applies column widths and visibility. stopListening has to run before every model
 * swap and on release, because startListening overwrites the listener fields. Row selection flows
 * both ways between the table and the vertex state, and settings changes from the dialog, rebind
 * or entity field edits all pass through updateSettings.
 */
package com.im.ijc.widgets.outline;

import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet.VertexState;
import com.im.df.api.friend.data.ViewDataProvider;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.cf.difbridge.api.CFExpressionSetFieldBinding;
import com.im.ijc.cf.difbridge.api.ui.ConditionalFormattingWidget;
import com.im.ijc.core.api.renderers.RenderersBinding;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.widgets.abstractwidget.AbstractBindingWidget;
import com.im.ijc.widgets.outline.datamodel.VTreeOutlineModel;
import com.im.ijc.widgets.outline.datamodel.VertexTreeOutlineModelUpdater;
import com.im.ijc.widgets.table.FieldSettingsNode;
import com.im.ijc.widgets.table.TableRowHeader;
import com.im.ijc.widgets.table.settings.TableEditorPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.netbeans.swing.outline.DefaultOutlineModel;
import org.netbeans.swing.outline.Outline;
import org.netbeans.swing.outline.OutlineModel;
import org.netbeans.swing.outline.RowModel;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * Outline widget.
 *
 */
final class OutlineWidget extends AbstractBindingWidget<OutlineSettings>
        implements ConditionalFormattingWidget {

    /**
     * Used only to log, at FINE level, a selected column whose renderer cannot take conditional
     * formatting.
     */
    private static final Logger LOG = Logger.getLogger(OutlineWidget.class.getName());
    /**
     * Preferred size, in pixels, of the build-mode panel before any sample outline is placed in
     * it.
     */
    private static final Dimension INITIAL_OUTLINE_SIZE = new Dimension(400, 250);
    /**
     * Made once in the constructor and kept for the widget's life; only its child is swapped, so
     * callers holding the panel keep a valid reference.
     */
    private final JPanel buildModeRenderer;
    /**
     * Null until init first runs on the AWT thread, and replaced by a new instance on each init.
     */
    private BrowseOutline browseOutline;
    /**
     * Gets data events from the entity data provider and property changes from the vertex state;
     * startListening creates it, and setQueryIsRunning needs it to exist.
     */
    private VertexTreeOutlineModelUpdater outlineModelUpdater;
    private DFEntityDataProvider edp;
    /**
     * Kept so that stopListening can detach this exact listener from the entity.
     */
    private PropertyChangeListener entityPropertyChangeListener;

    /**
     * One renderer shared across model refreshes; refreshModel re-initializes it with the current
     * result set and group columns.
     */
    private TreeColumnRenderer treeRenderer = new TreeColumnRenderer();

    /**
     * Selection changed listener, that forwards column selection change event for the properties panel
     * It only fires if selection has already changed.
     */
    private final ListSelectionListener selectedFieldChangeForwarder = new ListSelectionListener() {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            //forward only after selectionChanged state has changed (prevent unnecessary ui updates in properties panel)
            if (!e.getValueIsAdjusting()) {
                // Both values are null, so the event carries no data; listeners must call
                // getSelectedFields to read the new column selection.
                firePropertyChange("selectedFields", null, null);
            }
        }
    };
    /**
     * These four fields are set together in startListening and cleared in stopListening, which
     * needs them to detach the listeners it added.
     */
    private BrowseSelectionModel selectionModel;
    private VertexStateSelectionUpdater selectionModelListener;
    private VTreeOutlineModel outlineTreeModel;
    private TreeModelListener outlineModelListener;

    /**
     * Immutable copy of the group fields last applied by updateGroupFields; it starts empty, so
     * the first call always treats the entity as new.
     */
    private List<? extends DFField> groupFields = ImmutableList.of();
    /**
     * Entity whose "fields" property is watched, taken from the first column's field;
     * stopListening unregisters from it and resets it to null.
     */
    private DFEntity entity;

    OutlineWidget(DesignerHandleDescriptor descriptor) {
        super(descriptor);
        //initialize buildModeRenderer once here
        buildModeRenderer = createEmptyBuildModeRenderer();
    }

    @Override
    public void activate(ViewDataProvider vdp) {
        super.activate(vdp);
        // getBoundFields comes from a HashSet, so when several fields are bound the element at
        // index 0 has no fixed order; all of them are expected to share one entity.
        List<DFField> fields = getBoundFields();
        // With no bound fields, the entity of the root vertex of the view's data tree is used.
        DFEntity widgetEntity = fields.isEmpty() ? getDescriptor().getView().getDataTree().getRootVertex().getEntity()
                : fields.get(0).getEntity();
        setVertexState(widgetEntity);
    }

    private void init() {
        final AbstractViewTopComponent form = getForm();
        // A widget with no form gets a null classifier.
        final CFClassifier classifier = form == null ? null : form.getClassifier();
        VertexState vertexState = getVertexState();
        // On re-init, the forwarder is taken off the old column selection model and the browse
        // component is emptied, so only one scroll pane is present.
        if (browseOutline != null) {
            browseOutline.getColumnModel().getSelectionModel().removeListSelectionListener(selectedFieldChangeForwarder);
            getBrowseModeComponent().removeAll();
        }
        browseOutline = new BrowseOutline(this, vertexState, getWidgetSettings(), classifier);

        browseOutline.setRootVisible(false);
        browseOutline.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        //fill browseOutline with model and renderers

        browseOutline.setRowSorter(null);

        // The forwarder is attached again to the column selection model of the new outline.
        browseOutline.getColumnModel().getSelectionModel().addListSelectionListener(selectedFieldChangeForwarder);

        // The model is installed before the scroll pane, row header and column settings are set up
        // on the outline.
        refreshModel();

        JScrollPane outlineScrollPane = new JScrollPane();
        // The horizontal scrollbar is always shown.
        outlineScrollPane.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        outlineScrollPane.setViewportView(browseOutline);
        // create row header
        TableRowHeader rowHeader = TableRowHeader.createForOutline(browseOutline);
        outlineScrollPane.setRowHeaderView(rowHeader);

        getBrowseModeComponent().add(outlineScrollPane, BorderLayout.CENTER);
        // The component tree changed after it may already be on screen, so the layout is
        // recomputed.
        getBrowseModeComponent().revalidate();
        updateColumnModel();
    }

    /**
     * Set proper values for column widths, column visibility after creating or dnd of new column.
     */
    private void updateColumnModel() {
        // The cast requires BrowseOutline to use an OutlineTableColumnModel; columns are then
        // looked up by field, not by position.
        OutlineTableColumnModel columnModel = (OutlineTableColumnModel) browseOutline.getColumnModel();
        List<OutlineColumnSettings> columns = getWidgetSettings().getColumns();
        for (int i = 0; i < columns.size(); i++) {
            OutlineColumnSettings column = columns.get(i);
            BrowseOutline.BrowseColumn modelColumn
                    = (BrowseOutline.BrowseColumn) columnModel.getColumn(column.getField());
            // Columns are hidden, not removed, so a setting can show them again later.
            columnModel.setColumnHidden(modelColumn, !column.isVisible());

            // set column pref. width
            String title = column.getTitle();
            // A column with no title is sized by its field name.
            if (title == null) {
                title = column.getField().getName();
            }
            JLabel label = new JLabel(title);
            // The width is the title label's preferred width plus 50 pixels; for example, a title
            // 60 pixels wide gives a preferred width of 110.
            int width = label.getPreferredSize().width + 50;
            modelColumn.setPreferredWidth(width);
        }
        // Update current value
        columnModel.setWidget(this);
        // The widget is given to the column model before applySettings runs.
        columnModel.applySettings();
    }

    /**
     * Builds a static preview: one nested node per group field, each a child of the one before,
     * with five detail leaves numbered 0 to 4 under the deepest; group fields [A, B] give root,
     * then A, then B, then leaves 0 to 4.
     */
    private JScrollPane createBuildModeOutline() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        DefaultMutableTreeNode parent = root;

        //grouping levels
        for (DFField field : getGroupFields()) {
            DefaultMutableTreeNode current = new DefaultMutableTreeNode(field.getName());
            parent.add(current);
            parent = current;
        }

        //sample detail nodes
        for (int i = 0; i < 5; i++) {
            parent.add(new DefaultMutableTreeNode(i));
        }

        List<OutlineColumnSettings> columnsSettings = getWidgetSettings().getColumns();
        // Only visible columns are passed to the preview row model.
        RowModel rowModel = new BuildModeRowModel(Lists.newArrayList(Iterables.filter(columnsSettings, OutlineColumnSettings.IS_VISIBLE)));
        @SuppressWarnings("unchecked")
        OutlineModel model = DefaultOutlineModel.createOutlineModel(
                new DefaultTreeModel(root), rowModel,
                false, getMessage("OutlineWidget.lbl.nodesColumn"));

        final Outline outline = new Outline(model);
        TreeColumnRenderer buildTreeRenderer = new TreeColumnRenderer();
        // The renderer gets a null result set because the preview has no real data.
        buildTreeRenderer.init(null, Lists.newArrayList(getWidgetSettings().getGroupColumns()));
        // Column 0 is the tree column, so it gets the tree renderer and its header renderer.
        final TableColumn firstColumn = outline.getColumnModel().getColumn(0);
        firstColumn.setCellRenderer(buildTreeRenderer);
        firstColumn.setHeaderRenderer(buildTreeRenderer.getHeaderRenderer());
        outline.setGridColor(Color.DARK_GRAY);
        outline.setRootVisible(false);

        // Expands every level from the root so all sample group levels are visible.
        Outlines.expandAll(outline, new TreePath(root)); // TODO expand only to specific group level

        JScrollPane outlineSP = new JScrollPane();
        // Both scrollbars are turned off, so the preview is cut to the panel size instead of
        // scrolling.
        outlineSP.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        outlineSP.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        outlineSP.setViewportView(outline);

        return outlineSP;
    }

    private JPanel createEmptyBuildModeRenderer() {
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        p.setBorder(new EmptyBorder(1, 1, 1, 1));
        p.setOpaque(false);
        p.setPreferredSize(INITIAL_OUTLINE_SIZE);
        return p;
    }

    private void updateBuildModeRenderer() {
        // Clearing first keeps a single preview inside the shared panel.
        if (buildModeRenderer.getComponentCount() > 0) {
            buildModeRenderer.removeAll();
        }
        buildModeRenderer.add(createBuildModeOutline());
    }

    private void refreshModel() {
        // The old model is released and its listeners detached before a new one is made, so no
        // listener stays on a model that is no longer used.
        stopListening();
        VTreeOutlineModel mdl = new VTreeOutlineModel
                (getVertexState(), getGroupFields(), getWidgetSettings(), getView().getUndoManager());
        browseOutline.setModel(mdl);
        treeRenderer.init(getVertexState().getResultSet(), Lists.newArrayList(getWidgetSettings().getGroupColumns()));
        // startListening reads the selection model and tree model from browseOutline, so it must
        // run after setModel.
        startListening();
        // The tree renderer is set on column 0 after the new model is in place.
        browseOutline.getColumnModel().getColumn(0).setCellRenderer(treeRenderer);
        browseOutline.getColumnModel().getColumn(0).setHeaderRenderer(treeRenderer.getHeaderRenderer());
    }

    private void startListening() {
        // The cast requires BrowseOutline to supply a BrowseSelectionModel.
        selectionModel = (BrowseSelectionModel) browseOutline.getSelectionModel();
        selectionModelListener = new VertexStateSelectionUpdater(selectionModel);
        selectionModel.addListSelectionListener(selectionModelListener);
        outlineTreeModel = browseOutline.getVTreeOutlineModel();
        outlineModelListener = new OnStructureChangeOutlineSelectionUpdater(selectionModel);
        outlineTreeModel.addTreeModelListener(outlineModelListener);
        outlineModelUpdater = new VertexTreeOutlineModelUpdater(
                browseOutline.getVTreeOutlineModel(), selectionModel);
        // The updater is registered both for entity data events from this provider and for vertex
        // state property changes.
        edp = DFEntityDataProviders
                .find(getVertexState());
        edp.addDFEntityDataListener(outlineModelUpdater);
        getVertexState().addPropertyChangeListener(outlineModelUpdater);
        // The settings must contain at least one column here; get(0) fails on an empty column
        // list.
        entity = getWidgetSettings().getColumns().get(0).getField().getEntity();
        entityPropertyChangeListener = new FieldsChangeListener();
        entity.addPropertyChangeListener(entityPropertyChangeListener);
    }

    private void stopListening() {
        // Each block checks for null and then clears its fields, so calling stopListening twice,
        // or before startListening, does nothing extra.
        if (outlineTreeModel != null) {
            outlineTreeModel.removeTreeModelListener(outlineModelListener);
            // The old tree model is released once its listener is removed.
            outlineTreeModel.release();
            outlineTreeModel = null;
            outlineModelListener = null;
        }
        if (selectionModel != null) {
            selectionModel.removeListSelectionListener(selectionModelListener);
            selectionModel = null;
            selectionModelListener = null;
        }
        if (edp != null) {
            edp.removeDFEntityDataListener(outlineModelUpdater);
            edp = null;
        }
        if (entity != null) {
            entity.removePropertyChangeListener(entityPropertyChangeListener);
            entity = null;
        }
        VertexState vs = getVertexState();
        // The vertex state listener is removed whenever a vertex state exists, even if the other
        // fields are already null.
        if (vs != null) {
            vs.removePropertyChangeListener(outlineModelUpdater);
        }
    }

    @Override
    public void release() {
        // Listeners are detached before the base class releases the widget.
        stopListening();
        super.release();
    }

    public void idsChanged(VertexState vs, List<? extends Comparable<?>> oldList, List<? extends Comparable<?>> newList) {

    }

    public void setQueryIsRunning(boolean queryIsRunning) {
        // Needs outlineModelUpdater, so it only works after init has run at least once.
        outlineModelUpdater.setQueryIsRunning(queryIsRunning);
    }

    public boolean selectionChanged(final VertexState vs, final SelectionDescription from, final SelectionDescription to) {
        //do nothing if other vertexState than ours
        if (!getVertexState().equals(vs)) {
            return false;
        }

        // Off the event thread, the same call is posted to it and false is returned at once; on
        // the event thread the method also returns false after updating.
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    selectionChanged(vs, from, to);
                }
            });

            return false;
        }

        // Pulls the vertex state's selection into the table, if the outline uses a
        // BrowseSelectionModel.
        ListSelectionModel sm = browseOutline.getSelectionModel();
        if (sm instanceof BrowseSelectionModel) {
            ((BrowseSelectionModel) sm).updateSelectionFromVertexState();
        }

        return false;
    }

    public void sortDirectiveChanged(VertexState vs, SortDirective oldSort, SortDirective newSort) {
        //TODO: implement sorting
    }

    @Override
    public void updateData(EntityDataResponse response) {
        // Data responses are dropped while the widget is not activated.
        if (!isActivated()) {
            return;
        }
        super.updateData(response);
    }

    @Override
    public void updateValue() {
        //TODO: we should not render any data while editing - probably vertexState should be ignored during
        //TODO: the update always not only in edit mode.
    }

    @Override
    protected boolean isBeingEdited() {
        // Before init creates the outline, the widget is never reported as being edited.
        return browseOutline == null ? false : browseOutline.isEditing();
    }

    @Override
    public JComponent getBuildModeRenderer() {
        // The preview is built lazily on the first request and then reused until
        // updateBuildModeRenderer replaces it.
        if (buildModeRenderer.getComponentCount() == 0) { //if no sub component was returned yet
            buildModeRenderer.add(createBuildModeOutline());
        }
        return buildModeRenderer;
    }

    @Override
    public void bind(List<? extends DFField> fields) {
        //widget needs full re-bind
    }

    @Override
    public void rebind(DesignerHandleDescriptor desc) {
        //TreeTableBinding not used, fields handled here directly
        OutlineSettings settings = (OutlineSettings) desc.getSettings();
        // Settings are replaced first; updateGroupFields then rejects an empty group list and may
        // switch the vertex state.
        setSettings(settings);
        // Change settings to contain only the fields of new entity.
        updateGroupFields(settings.getGroupFields());
    }

    @Override
    public List<DFField> getBoundFields() {
        OutlineSettings settings = getWidgetSettings();
        // A set removes fields used both as a column and as a group column, so the returned list
        // has no duplicates and no fixed order.
        Set<DFField> flds = new HashSet<DFField>();
        for (OutlineColumnSettings column : Iterables.concat(settings.getColumns(),
                settings.getGroupColumns())) {
            // A column with no field fails here with a NullPointerException instead of adding
            // null.
            flds.add(Preconditions.checkNotNull(column.getField()));
        }
        return new ArrayList<DFField>(flds);
    }

    @Override
    public boolean isMultipleRow() {
        // Reports that the widget shows several rows at once.
        return true;
    }

    public void customizeUISettings() {

        // The dialog needs the live outline, so nothing happens before init.
        if (browseOutline == null) {
            return;
        }

        OutlineSettingsNode n = OutlineSettingsNode.create(this);
        // Fields in the selected columns are preselected in the settings tree.
        Node[] selection = FieldSettingsNode
                .findNodeSelection(n, getSelectedFields());
        TableEditorPanel panel = new TableEditorPanel.Builder(n, selection).
                help("treetable_widget").build();
        panel.expandAll();

        //openDialog
        if (panel.display(getMessage("OutlineWidget.msg.outlineSettings"))) {
            TableModel tableModel = browseOutline.getModel();
            // Cached aggregate values are cleared before the settings change, so the refreshed
            // model recomputes them.
            if (tableModel instanceof VTreeOutlineModel) {
                ((VTreeOutlineModel) tableModel).invalidateAggregateValueCache();
            }
            OutlineSettings settings = n.getSettings();
            updateSettings(settings);
            // The tree follows new group columns and the table the new column order.
            refreshModel();
            treeRenderer.init(getVertexState().getResultSet(), Lists.newArrayList(getWidgetSettings().getGroupColumns()));
        }
    }

    /**
     * Order: store the settings, rebuild the preview, notify listeners, then update the live
     * outline; browseOutline must already exist.
     */
    void updateSettings(OutlineSettings settings) {
        setSettings(settings);
        updateBuildModeRenderer();
        fireSettingsChange(null, settings);
        browseOutline.updateSettings(settings);
    }

    /**
     * Sets the vertex state and re-initializes the browse outline in the AWT thread.
     *
     * @param vertexState the query result set id's that is to be bound to this
     * widget.
     */
    @Override
    protected boolean setVertexState(final VertexState vertexState) {
        // The base class decides whether the state changed, but init is scheduled either way and
        // may run after this method returns.
        boolean vsChanged = super.setVertexState(vertexState);
        UIUtilities.invokeInAwtOrLater(new Runnable() {

            @Override
            public void run() {
                init();
            }

        });
        return vsChanged;
    }

    @Override
    protected boolean setVertexState(DFEntity entity) {
        return super.setVertexState(entity);
    }

    @VisibleForTesting
    BrowseOutline getBrowseOutline() {
        return browseOutline;
    }

    private List<? extends DFField> getGroupFields() {
        // Reads the group fields from the current settings, not from the groupFields copy.
        return getWidgetSettings().getGroupFields();
    }

    public boolean isCFEnabled() {
        // True only when exactly one column is selected and its renderer accepts conditional
        // formatting.
        return getSelectedFieldCFRenderer() != null;
    }

    public CFClassifier getClassifier() {
        return getForm().getClassifier();
    }

    public CFExpressionSetFieldBinding getConditionalFormatting() {
        RenderersBinding.Classifier renderer = getSelectedFieldCFRenderer();
        // Null when no single selected column supports conditional formatting.
        return renderer == null ? null : renderer.getConditionalFormatting();
    }

    public void setConditionalFormatting(CFExpressionSetFieldBinding expressionSetFieldBinding) {
        RenderersBinding.Classifier renderer = getSelectedFieldCFRenderer();
        // With no suitable renderer the binding is ignored.
        if (renderer != null) {
            renderer.setConditionalFormatting(expressionSetFieldBinding);
        }
    }

    private RenderersBinding.Classifier getSelectedFieldCFRenderer() {
        if (!isActivated()) {
            return null;
        }
        TableColumnModel columnModel = getBrowseOutline().getColumnModel();
        int[] selectedColumnIndices = columnModel.getSelectedColumns();
        // Zero or several selected columns give null.
        if (selectedColumnIndices.length == 1) {
            TableColumn selectedColumn = columnModel.getColumn(selectedColumnIndices[0]);
            if (selectedColumn instanceof BrowseOutline.BrowseColumn) {
                BrowseOutline.BrowseColumn column = (BrowseOutline.BrowseColumn) selectedColumn;
                DFField field = column.getField();
                TableCellRenderer renderer = column.getCellRenderer();
                if (renderer instanceof RenderersBinding.Classifier) {
                    return (RenderersBinding.Classifier) renderer;
                } else {
                    // A selected column whose renderer cannot classify is logged at FINE level,
                    // and null is returned.
                    LOG.log(Level.FINE, "Renderer {0} for {1} does not support CF", new Object[]{renderer, field.getName()});
                }
            }
        }
        return null;
    }

    @Override
    public List<? extends DFField> getSelectedFields() {
        if (!isActivated()) {
            // An inactive widget reports no selection.
            return ImmutableList.of();
        }
        TableColumnModel columnModel = getBrowseOutline().getColumnModel();
        int[] selectedColumnIndices = columnModel.getSelectedColumns();
        List<DFField> fields = Lists.newArrayList();
        for (int i = 0; i < selectedColumnIndices.length; i++) {
            TableColumn column = columnModel.getColumn(selectedColumnIndices[i]);
            // Selected columns that are not BrowseColumns add no field.
            if (column instanceof BrowseOutline.BrowseColumn) {
                BrowseOutline.BrowseColumn bColumn = (BrowseOutline.BrowseColumn) column;
                fields.add(bColumn.getField());
            }
        }
        return fields;
    }

    private void updateGroupFields(List<? extends DFField> newGroupFields) {
        // Throws IllegalArgumentException for an empty list, so get(0) below is safe.
        Preconditions.checkArgument(!newGroupFields.isEmpty(), "Empty group fields not supported.");
        OutlineSettings settings = getWidgetSettings();
        List<? extends DFField> oldGroupFields = groupFields;
        // oldEntity is null on the first call, when no group fields have been applied.
        DFEntity oldEntity = oldGroupFields.isEmpty() ? null : oldGroupFields.get(0).getEntity();
        DFEntity newEntity = newGroupFields.get(0).getEntity();
        // Settings and the local copy are updated before updateSettings so both hold the new
        // groups.
        settings.setGroupFields(newGroupFields);
        groupFields = ImmutableList.copyOf(newGroupFields);

        updateSettings(settings);
        // The vertex state is reset on the first call or when the groups come from another entity;
        // that also schedules a full init.
        if (oldGroupFields.isEmpty() || !newEntity.equals(oldEntity)) {
            setVertexState(newEntity);
        }
        // Lists are compared element by element in order, so [a, b] after [b, a] also triggers a
        // refresh.
        if (!oldGroupFields.equals(newGroupFields)) {
            // Can't invalidateAggregateValueCache - its not widget local.
            refreshModel();
        }
    }

    /**
     * Synchronize ui settings content with list of fields if there is a field added or removed. This makes it possible
     * to preserve user's ui settings at column level.
     *
     */
    private class FieldsChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // Only changes to the entity's field list are handled.
            if (!"fields".equals(evt.getPropertyName())) { // NO18N
                return;
            }
            UIUtilities.invokeInAwtOrLater(new Runnable() {

                @Override
                public void run() {
                    // Runs on the AWT thread, then rebuilds columns for the new field list and
                    // removes group fields that no longer exist.
                    OutlineSettings settings = getWidgetSettings();
                    List<? extends DFField> oldGroupFields = getGroupFields();
                    @SuppressWarnings("unchecked")
                    List<DFField> newAllEntityFields = (List<DFField>) evt.getNewValue();
                    List<OutlineColumnSettings> columns = findNewColumnSettings(settings, newAllEntityFields);
                    // Columns now follow the entity's field order; columns of removed fields are
                    // dropped.
                    settings.setColumns(columns);
                    List<DFField> newGroupFields = new ArrayList<>(oldGroupFields);
                    // retainAll keeps only the group fields that are still entity fields, in the
                    // old group order. It returns true only when a group field is dropped. For
                    // example, entity [a, b, c] with groups [c, a] gives [c, a] and false, so
                    // refreshModel does not run.
                    boolean groupFieldRemoved = Iterables.retainAll(newGroupFields, newAllEntityFields);
                    settings.setGroupFields(newGroupFields);
                    updateSettings(settings);
                    if (groupFieldRemoved) {
                        // Can't invalidateAggregateValueCache - its not widget local.
                        refreshModel();
                    }
                }

                // Old columns [a visible, b hidden] with new fields [a, b, d] give [a visible, b
                // hidden, d hidden]; any column whose field is missing from the new list is left
                // out.
                private List<OutlineColumnSettings> findNewColumnSettings(OutlineSettings settings, List<DFField> newFields) {
                    List<OutlineColumnSettings> oldColumns = settings.getColumns();
                    List<OutlineColumnSettings> columns = new ArrayList<>();
                    for (DFField field : newFields) {
                        // A matching old settings object is reused and changed in place; otherwise
                        // a new default object is used.
                        OutlineColumnSettings colSettings = (OutlineColumnSettings) Iterables.find(oldColumns, OutlineColumnSettings.hasField(field),
                                new OutlineColumnSettings());
                        colSettings.setField(field);
                        // was visible before => will be visible after the change
                        int previousColIndex = oldColumns.indexOf(colSettings);
                        // A column found among the old ones keeps its old visibility; one that
                        // indexOf cannot find starts hidden.
                        if (previousColIndex != -1) {
                            colSettings.setVisible(oldColumns.get(previousColIndex).isVisible());
                        } else {
                            colSettings.setVisible(false);
                        }
                        columns.add(colSettings);
                    }
                    return columns;
                }
            });
        }
    }

    /**
     * Updates selection when Widget selection is changed (rows) - must be attached to selection model
     */
    private static class VertexStateSelectionUpdater implements ListSelectionListener {

        /**
         * The selection model this listener is attached to, which also pushes the selection to the
         * vertex state.
         */
        private final BrowseSelectionModel selModel;

        VertexStateSelectionUpdater(BrowseSelectionModel selModel) {
            this.selModel = selModel;
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            /*
             * If selection was not changed by vertexState change,
             * update vertexState according to selection. Events without
             * a valid index range (-1) are skipped.
             */

            if (!selModel.isExternalChange() && e.getFirstIndex() != -1 && e.getLastIndex() != -1) {
                // Pushes the table's row selection to the vertex state; isExternalChange stops a
                // selection that just came from the vertex state from being sent back.
                selModel.updateSelectionToVertexState();
            }
        }
    }

    /**
     * Updates selection on treeOutlineModel structure change (i.e. when query is done and model
     * changed if this tree outline model is attached.
     */
    private static class OnStructureChangeOutlineSelectionUpdater implements TreeModelListener {

        /**
         * The selection model that is refreshed from the vertex state after a full model rebuild.
         */
        private final BrowseSelectionModel selModel;

        OnStructureChangeOutlineSelectionUpdater(BrowseSelectionModel selModel) {
            this.selModel = selModel;
        }

        @Override
        public void treeNodesChanged(TreeModelEvent e) {
        }

        @Override
        public void treeNodesInserted(TreeModelEvent e) {
        }

        @Override
        public void treeNodesRemoved(TreeModelEvent e) {
        }

        @Override
        public void treeStructureChanged(TreeModelEvent e) {
            //fire only when root of source and structure changed is the same (no need to get fired by node
            //structure change take into account also listeners' concurrency (updateSelection called twice)
            DefaultOutlineModel src = (DefaultOutlineModel) e.getSource();
            // Only a structure change reported at the model root, meaning a rebuild of the whole
            // tree, re-applies the vertex state selection; changes under inner nodes are ignored.
            if (src.getRoot().equals(e.getTreePath().getLastPathComponent())) {
                //update selection
                selModel.updateSelectionFromVertexState();
            }
        }
    }

    private static String getMessage(String key, Object... params) {
        // Resolves the message key from the resource bundle of this class's package, with the
        // given parameters filled in.
        return NbBundle.getMessage(OutlineWidget.class, key, params);
    }

}
