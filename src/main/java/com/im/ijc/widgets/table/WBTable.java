/*
 * Swing table that shows a result set's fields as columns, with its own column model, grouped
 * header, fixed-column row header and corner menu. Row selection flows both ways. Table changes
 * are debounced on a shared background request processor and written to the master vertex state.
 * IJC changes are applied back on the EDT, with the outgoing path switched off meanwhile so they
 * do not echo. A second debounced listener reports the selected field and row IDs to the model,
 * which marks the cells that prepareRenderer outlines. Columns are rebuilt from the model's field
 * list, reusing existing ones, and editors and renderers are reassigned when a field's type
 * changes.
 */
package com.im.ijc.widgets.table;

import com.chemaxon.df.ui.util.MouseClickHandler;
import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataSupport;
import com.chemaxon.ijc.form.api.DatasetType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.im.commons.Callback;
import com.im.commons.ui.Fonts;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.customproperties.DFCustomProperties;
import com.im.df.api.support.SelectionDescription;
import com.im.ijc.core.api.actions.IJCWidgetPropertiesAction;
import com.im.ijc.core.api.actions.InsertRowAction;
import com.im.ijc.core.api.actions.NewDFFieldCalculatedAction;
import com.im.ijc.core.api.actions.NewDFFieldChemTermsAction;
import com.im.ijc.core.api.actions.NewDFFieldStdAction;
import com.im.ijc.core.api.actions.OpenFieldSelectorAction;
import com.im.ijc.core.api.actions.RGroupDecompositionAction;
import com.im.ijc.core.api.renderers.IJCWidgetTableCellRenderer;
import com.im.ijc.core.api.renderers.RenderersBinding;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.core.api.renderers.extra.StructureRendererCapability;
import com.im.ijc.core.api.ui.FieldSelectorPanel;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.table.EmptyTableColumnModelListener;
import com.im.ijc.widgets.common.table.IJCTables;
import com.im.ijc.widgets.table.columnheader.GroupableTableHeader;
import com.im.ijc.widgets.table.settings.WBTableSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.jcip.annotations.GuardedBy;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;

/**
 * Concrete table bound to a WBTableWidget and a WBTableModel. Selection state is kept on the EDT,
 * except tableVSSelection, which the background updater also writes.
 */
public final class WBTable extends AbstractWBTable<WBTableWidget,WBTableModel> {
    private static final Logger LOG = Logger.getLogger(WBTable.class.getName());

    /** How long after user's selection change is the selection propagated to IJC. */
    static private final int UPDATE_SELECTION_TO_MODEL_DELAY = 100;

    /** How long after table's selection change the selected cells are updated in the model. */
    static private final int UPDATE_SELECTION_TO_HIGHLIGHT = 200;

    /**
     * Property names fired by the matching setters below, so listeners can follow header, layout
     * and dataset-type changes.
     */
    public static final String PROP_HEADER_ALIGNMENT = "headerAlignment";
    public static final String PROP_HEADER_BACKGROUND_COLOR = "headerBackgroundColor";
    public static final String PROP_SHOW_TABLE_HEADER = "showTableHeader";
    public static final String PROP_FIT_TO_SCREEN = "fitToScreen";
    public static final String PROP_HEADER_ROWS = "headerRows";
    public static final String PROP_FOREGROUND_DATASET_TYPE = "foregroundDatasetType";

    /**
     * Bounds applied by fitWidthToData: header-derived widths are raised to the minimum, and final
     * widths are capped at the maximum.
     */
    private static final int MINIMUM_COLUMN_WIDTH = 30;
    private static final int MAXIMUM_COLUMN_WIDTH = 300;

    /**
     * One static processor shared by every WBTable instance; both the IJC selection task and the
     * highlight task are posted to it.
     */
    private static final RequestProcessor SELECTION_UPDATER_RP = new RequestProcessor(
            "Table selection updater");

    /**
     * Created on the first table selection change and then only rescheduled, so bursts of changes
     * collapse into one run.
     */
    @GuardedBy("EDT")
    private RequestProcessor.Task updateIJCSelectionAccordingToTableTask;
    @GuardedBy("EDT")
    private RequestProcessor.Task updateSelectionAccordingToTableTask;
    /**
     * False until enableUpdateOfIJCSelectionAccordingToTable is called. It is also cleared while
     * an IJC selection is being applied to the table, so those row changes are not sent back to
     * IJC.
     */
    @GuardedBy("EDT")
    private boolean updateOfIJCSelectionAccordingToTableEnabled;

    /**
     * Volatile as it is accessed both from EDT and from the selection updater thread.
     */
    private volatile SelectionDescription tableVSSelection = SelectionDescription.EMPTY;

    /**
     * A value of -1 passed to setHeaderAlignment is stored as LEADING, so this field never holds
     * -1.
     */
    private int headerAlignment = SwingConstants.LEADING;
    private Font headerFont;
    private Color headerBackgroundColor;
    /**
     * Kept positive by setMaxHeaderRows, which rejects zero and negatives.
     */
    private int maxHeaderRows = 2;
    private boolean fitToScreen;
    private boolean showTableHeader = true;
    private boolean hideEmptyColumns;
    /**
     * Never negative; setFixedColumnCount rejects negative counts before storing.
     */
    private int fixedColumnCount;
    private String name;
    private DatasetType foregroundDatasetType;

    private final ColumnHeaderListener columnHeaderListener;
    private List<EditorRendererUpdater> rendererUpdaters;
    private final ResizeRowsTableColumnModelListener resizeRowHeighTableColumnListener;
    /**
     * Handed over by the cell popup menu through the callback in the constructor, and dropped
     * again by resetCache after one use.
     */
    private IJCWidget.Cacheable cellCacheableRenderer;

    /**
     * Held in a final field because the action only gets a weak listener; this field is the strong
     * reference that keeps the listener alive as long as the table.
     */
    private final PropertyChangeListener rgDecompositionListener;

    private TableRowHeader tableRowHeader;
    private Component upperLeftCorner;
    private JButton menuButton;

    @SuppressWarnings("LeakingThisInConstructor")
    public WBTable(TableEntityMapping etyMapping, final WBTableWidget ijcWidget) {
        super(ijcWidget, WBTableModel.create(etyMapping, ijcWidget), true);
        // Starts with AUTO_RESIZE_OFF, so columns keep their own widths and scroll horizontally
        // until fit-to-screen is switched on.
        setFitToScreen(false);
        setColumnSelectionAllowed(true);
        setRowSelectionAllowed(true);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        getTableHeader().setDefaultRenderer(new WBTableHeaderRenderer(this, ViewMode.BROWSE));
        foregroundDatasetType = DatasetType.CURRENT_RESULTS;
        setEntityMapping(etyMapping);
        // Row selection feeds two listeners: TableSelListener pushes the selection to IJC, and
        // SelectionChangeListener updates highlighted cells. Column selection feeds only the
        // second.
        getSelectionModel().addListSelectionListener(new TableSelListener());

        SelectionChangeListener selectionListener = new SelectionChangeListener();
        getSelectionModel().addListSelectionListener(selectionListener);
        getColumnModel().getSelectionModel().addListSelectionListener(selectionListener);

        columnHeaderListener = new ColumnHeaderListener();
        getTableHeader().addMouseListener(columnHeaderListener);
        // The cell popup reports which cacheable renderer it used; resetCache later resets that
        // renderer's cache and forgets it.
        Callback<IJCWidget.Cacheable> cacheableSetter = new Callback<IJCWidget.Cacheable>() {
            @Override public void apply(IJCWidget.Cacheable newValue) {
                cellCacheableRenderer = newValue;
            }
        };
        IJCTables.provideCellPopupMenu(this, cacheableSetter);

        resizeRowHeighTableColumnListener = new ResizeRowsTableColumnModelListener();
        getColumnModel().addColumnModelListener(resizeRowHeighTableColumnListener);
        rgDecompositionListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only the instance stored in the field reacts, and only to the "showRGroups"
                // property of the R-group action.
                if (rgDecompositionListener == this
                        && "showRGroups".equals(evt.getPropertyName())) {
                    // Without a structure field there is nothing the R-group setting changes, so
                    // the data refresh and header repaint are skipped.
                    if (getWidget().hasStructureField()) {
                        getModel().fireTableDataChanged();
                        getTableHeader().repaint();
                    }
                }
            }
        };

        RGroupDecompositionAction rgdAction = SystemAction.get(RGroupDecompositionAction.class);
        // The weak wrapper keeps the system action, which outlives the table, from holding the
        // table in memory.
        rgdAction.addPropertyChangeListener( WeakListeners.propertyChange(rgDecompositionListener, rgdAction) );
    }

    /**
     * Name is kept in this class's own field instead of Component's name property, so setName
     * fires no property change.
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    void setEntityMapping(TableEntityMapping entityMapping) {
        getModel().setEntityMapping(entityMapping);
    }

    /**
     * Builds a new action on each call from the widget's field selector panel and a
     * fields-to-nodes function; both the header popup and the corner popup call it.
     */
    private Action createFieldSelectorAction() {
        WBTableWidget widget = getWidget();
        FieldSelectorPanel fieldSelector = widget.createFieldSelectorPanel();
        Function<List<? extends DFField>, Node> fieldsToNodeFunction = widget
                .createFieldsToNodesFunction(false);
        return new OpenFieldSelectorAction(getMessage("NAME_ColumnManager"),
                fieldSelector, fieldsToNodeFunction);

    }
    /**
     * Runs when the table joins a component hierarchy. Inside a scroll pane it ties the row header
     * to vertical scrolling, and only when this table is the main view does it install the
     * upper-left corner.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        final JScrollPane scrollPane = findParentScrollPane();
        if (scrollPane == null) {
            return;
        }
        // When the row header (row numbers plus fixed columns) is scrolled, its view position
        // drives the vertical scrollbar, so the main table scrolls in step.
        scrollPane.getRowHeader().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                JViewport viewport = (JViewport) e.getSource();
                scrollPane.getVerticalScrollBar().setValue(viewport.getViewPosition().y);
            }
        });
        final JViewport viewport = scrollPane.getViewport();
        if (viewport == null || viewport.getView() != this) {
            return;
        }
        // The corner is built once and reused on later addNotify calls.
        if (upperLeftCorner == null) {
            upperLeftCorner = createUpperLeftCorner();
        }
        scrollPane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, upperLeftCorner);
    }


    /**
     * Hiding the header also hides the upper-left corner, if it exists, so the corner button and
     * fixed header disappear together with the main header.
     */
    public void setShowTableHeader(boolean showTableHeader) {
        boolean old = this.showTableHeader;
        this.showTableHeader = showTableHeader;
        if (upperLeftCorner != null) {
            upperLeftCorner.setVisible(showTableHeader);
        }
        repaintTableHeader();
        firePropertyChange(PROP_SHOW_TABLE_HEADER, old, showTableHeader);
    }

    public boolean isShowTableHeader() {
        return showTableHeader;
    }

    /**
     * Must run on the EDT. A single click rebuilds the corner popup each time, so the menu
     * reflects the current fit, row height and dataset type.
     */
    private JButton createMenuButton() {
        UIUtilities.checkEDT();
        final JButton b = new JButton("...");
        // Visibility is read once, at creation; later header toggles act through the corner panel
        // that holds this button.
        b.setVisible(isShowTableHeader());
        b.setFocusCycleRoot(false);
        b.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 1) {
                    JPopupMenu menu = createCornerPopup();
                    menu.show(b, e.getX(), e.getY());
                }
            }
        });
        return b;
    }

    public int getHeaderAlignment() {
        return headerAlignment;
    }

    /**
     * -1 is mapped to LEADING, so setHeaderAlignment(-1) stores SwingConstants.LEADING and fires
     * the change from the old value to LEADING.
     */
    public void setHeaderAlignment(int headerAlignment) {
        if (headerAlignment == -1) {
            headerAlignment = SwingConstants.LEADING;
        }
        int old = this.headerAlignment;
        this.headerAlignment = headerAlignment;
        repaintTableHeader();
        firePropertyChange(PROP_HEADER_ALIGNMENT, old, headerAlignment);
    }

    public Color getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    public void setHeaderBackgroundColor(Color headerBackgroundColor) {
        Color old = this.headerBackgroundColor;
        this.headerBackgroundColor = headerBackgroundColor;
        repaintTableHeader();
        firePropertyChange(PROP_HEADER_BACKGROUND_COLOR, old, headerBackgroundColor);
    }

    /**
     * A null header font means the default font, so callers never get null.
     */
    public Font getHeaderFont() {
        return headerFont != null ? headerFont : Fonts.getDefaultFont();
    }

    /**
     * Repaints the header but, unlike the other header setters, fires no property change.
     */
    public void setHeaderFont(final Font headerFont) {
        final Font old = this.headerFont;
        this.headerFont = headerFont;
        repaintTableHeader();
    }

    public boolean isFitToScreen() {
        return fitToScreen;
    }

    /**
     * true switches to AUTO_RESIZE_ALL_COLUMNS, which squeezes all columns into the viewport
     * width; false goes back to AUTO_RESIZE_OFF with horizontal scrolling.
     */
    public void setFitToScreen(boolean fit) {
        boolean old = fitToScreen;
        this.fitToScreen = fit;
        setAutoResizeMode(!fit ? AUTO_RESIZE_OFF : AUTO_RESIZE_ALL_COLUMNS);
        firePropertyChange(PROP_FIT_TO_SCREEN, old, fit);
    }

    /**
     * Decides whether table rows stand for the whole result set (CURRENT_RESULTS) or only its
     * selection (SELECTION); the selection sync and the lookup publishing both branch on it.
     */
    public void setForegroundDatasetType(DatasetType foregroundDatasetType) {
        DatasetType old = this.foregroundDatasetType;
        this.foregroundDatasetType = foregroundDatasetType;
        firePropertyChange(PROP_FOREGROUND_DATASET_TYPE, old, this.foregroundDatasetType);
    }
    DatasetType getForegroundDatasetType() {
        return foregroundDatasetType;
    }

    /**
     * A manual per-row height turns off auto row height, so later column additions do not
     * recompute heights over it.
     */
    @Override
    public void setRowHeight(int row, int rowHeight) {
        super.setRowHeight(row, rowHeight);
        setAutoRowHeight(false);
    }

    public int getMaxHeaderRows() {
        return maxHeaderRows;
    }

    /**
     * Zero or negative counts are rejected with a localized message. When the value changes, the
     * column margin is moved up by one and back, e.g. 1 to 2 to 1. The two margin-change events
     * make the header and table lay out again under the new limit, while the final margin stays
     * the same.
     */
    public void setMaxHeaderRows(int maxHeaderRows) {
        if (maxHeaderRows <= 0) {
            throw (IllegalArgumentException) Exceptions.attachLocalizedMessage(
                    new IllegalArgumentException(Integer.toString(maxHeaderRows)),
                            getMessage("ERR_wrongMaxHeaderRow", maxHeaderRows));
        }

        int old = this.maxHeaderRows;
        this.maxHeaderRows = maxHeaderRows;
        if (old != maxHeaderRows) {
            int r = getColumnModel().getColumnMargin();
            getColumnModel().setColumnMargin(r+1);
            getColumnModel().setColumnMargin(r);
        }
        firePropertyChange(PROP_HEADER_ROWS, old, maxHeaderRows);
    }

    public boolean isHideEmptyColumns() {
        return hideEmptyColumns;
    }

    /**
     * The model recomputes column visibility at once; no property change is fired.
     */
    public void setHideEmptyColumns(boolean hideEmptyColumns) {
        this.hideEmptyColumns = hideEmptyColumns;
        getModel().setColumnsVisibility();
    }

    public int getFixedColumnCount() {
        return fixedColumnCount;
    }

    /**
     * Zero is allowed; negatives are rejected. When the widget already has a fixed columns table,
     * that table rebuilds its columns from the new count.
     */
    public void setFixedColumnCount(int fixedColumnCount) {
        if (fixedColumnCount < 0) {
            throw (IllegalArgumentException) Exceptions.attachLocalizedMessage(
                    new IllegalArgumentException(Integer.toString(fixedColumnCount)),
                            getMessage("ERR_FixedColumnCount", fixedColumnCount));
        }
        this.fixedColumnCount = fixedColumnCount;
        final FixedColumnsTable fixedColumnsTable = getWidget().getFixedColumnsTable();
        if (fixedColumnsTable != null) {
            fixedColumnsTable.updateColumns();
        }
    }

    /**
     * Scrolls only vertically: the cell's x is replaced by the current visible x, so the
     * horizontal position stays put. The returned rectangle is used by the zoom slider to restore
     * the view.
     */
    @Override
    public synchronized Rectangle ensureRowVisible(int index, boolean includeSpacing) {
        Rectangle tableRect = getVisibleRect();
        Rectangle cellRect = getCellRect(index, 0, includeSpacing);
        cellRect.x = tableRect.x;
        scrollRectToVisible(cellRect);
        return cellRect;
    }

    /**
     * Resets the cache of the renderer last reported by the cell popup and drops the reference, so
     * a second call before a new popup does nothing.
     */
    @Override
    public void resetCache(boolean all) {
        if (cellCacheableRenderer != null) {
            cellCacheableRenderer.resetCache(all);
            cellCacheableRenderer = null;
        }
    }

    @Override
    public boolean requestFocusInWindow() {
        return handleComponentFocus(false);
    }

    /**
     * When the column selection runs from the first to the last column (e.g. 0..4 in a five-column
     * table), focus goes to the row header view. Otherwise the table itself takes focus, unless
     * rowHeaderOnly is true, in which case nothing happens and false is returned.
     */
    private boolean handleComponentFocus(boolean rowHeaderOnly) {
        ListSelectionModel colsSM = getColumnModel().getSelectionModel();
        if (colsSM.getMinSelectionIndex() == 0
                && colsSM.getMaxSelectionIndex() == getColumnCount() - 1 && rowHeaderView != null) {
            return rowHeaderView.requestFocusInWindow();
        }
        if (!rowHeaderOnly) {
            return super.requestFocusInWindow();
        }
        return false;
    }

    /**
     * Created lazily. Its fixed cell width is watched so the corner menu button stays exactly as
     * wide as the row number column.
     */
    private TableRowHeader getTableRowHeader() {
        if (tableRowHeader == null) {
            tableRowHeader = TableRowHeader.createForTableWidget(this);
            tableRowHeader.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("fixedCellWidth".equals(evt.getPropertyName())) {
                        setMenuButtonWidth();
                    }
                }
            });
        }
        return tableRowHeader;
    }

    /**
     * The field is assigned before setMenuButtonWidth runs. That method calls getMenuButton again,
     * and the assignment makes that call return this button instead of creating another.
     */
    private JButton getMenuButton() {
        if (menuButton == null) {
            menuButton = createMenuButton();
            setMenuButtonWidth();
        }
        return menuButton;
    }

    private void setMenuButtonWidth() {
        JButton mBut = getMenuButton();
        Dimension bSize = mBut.getPreferredSize();
        bSize.width = getTableRowHeader().getFixedCellWidth();
        mBut.setPreferredSize(bSize);
    }

    /**
     * The menu button sits west and the fixed columns table's header fills the rest, so the corner
     * acts as the header above the fixed columns. This needs the widget's fixed columns table to
     * exist.
     */
    private Component createUpperLeftCorner() {
        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(getMenuButton(), BorderLayout.WEST);
        JTableHeader fixedTableHeader = getWidget().getFixedColumnsTable().getTable()
                .getTableHeader();
        panel.add(fixedTableHeader, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Row numbers and the fixed columns table side by side. The preferred width is their sum, e.g.
     * a 40-pixel row header plus a 200-pixel fixed table gives 240.
     */
    @Override
    protected Component createRowHeaderView(JScrollPane scroller) {
        final JTable fixedTable = getWidget().getFixedColumnsTable().getTable();
        final TableRowHeader trh = getTableRowHeader();
        final JPanel panel = new JPanel() {
            @Override
            public Dimension getPreferredSize() {
                Dimension pSize = super.getPreferredSize();
                pSize.width = trh.getFixedCellWidth() + fixedTable.getPreferredSize().width;
                return pSize;
            }
        };
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(trh);
        panel.add(fixedTable);
        return panel;
    }

    /**
     * Passes the current row count to each column's renderer through
     * RenderersRegistry.updateUseCF.
     */
    void updateCFEnabled() {
        final int rowCount = getRowCount();
        final Enumeration<TableColumn> columns = getColumnModel().getColumns();
        while (columns.hasMoreElements()) {
            TableColumn tableColumn = columns.nextElement();
            TableCellRenderer cellRenderer = tableColumn.getCellRenderer();
            RenderersRegistry.updateUseCF(cellRenderer, rowCount);
        }
    }

    private DFResultSet.VertexState getMasterVertexState() {
        return getModel().getMasterVertexState();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Notifies {@link WBTableModel} that the visible row count may have changed.
     */
    @Override
    protected void viewportChanged() {
        getModel().visibleRowCountChanged();
    }

    /**
     * Whole rows only: a 500-pixel scroll pane with 20-pixel rows gives 25, and a partly visible
     * row is dropped by the integer division.
     */
    int getVisibleRowCount() {
        return findParentScrollPane().getHeight() / getRowHeight();
    }

    @Override
    protected TableCellEditor getIjcTableCellEditor(int row, int column) {
        return getCellEditor(row, column);
    }

    /**
     * Table selection changes propagate into VertexState selection
     */
    private class TableSelListener implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting() || getModel().isIgnoreSelectionChangesFromTable()) {
                return;
            }
            scheduleUpdateIJCSelectionAccordingToTable();
        }
    }

    /**
     * Schedules IJC selection update after {@link #UPDATE_SELECTION_TO_MODEL_DELAY}. During this
     * time further table selection changes may occur and only the last selection change
     * notification is going to reach IJC.
     *
     * @see #updateIJCSelectionAccordingToTable
     */
    void scheduleUpdateIJCSelectionAccordingToTable() {
        // Runs on the EDT, which is the only thread that touches the task field and the enable
        // flag. While updating is disabled, changes are dropped, not queued.
        UIUtilities.checkEDT();
        if (!updateOfIJCSelectionAccordingToTableEnabled) {
            return;
        }
        if (updateIJCSelectionAccordingToTableTask == null) {
            updateIJCSelectionAccordingToTableTask = SELECTION_UPDATER_RP.post(new Runnable() {
                @Override
                public void run() {
                    updateIJCSelectionAccordingToTable();
                }
            }, UPDATE_SELECTION_TO_MODEL_DELAY);
        } else {
            updateIJCSelectionAccordingToTableTask.schedule(UPDATE_SELECTION_TO_MODEL_DELAY);
        }
    }

    /**
     * Called after updateTableSelection finishes, so user-driven selection changes reach IJC
     * again.
     */
    void enableUpdateOfIJCSelectionAccordingToTable() {
        UIUtilities.checkEDT();
        updateOfIJCSelectionAccordingToTableEnabled = true;
    }

    /**
     * Called before the table selection is rewritten from IJC, so that rewrite is not sent back as
     * a new IJC selection.
     */
    void disableUpdateOfIJCSelectionAccordingToTable() {
        UIUtilities.checkEDT();
        updateOfIJCSelectionAccordingToTableEnabled = false;
    }

    /**
     * Updates selection (see {@link DFResultSet.VertexState#getSelection()}) of
     * IJC after table selection change. Must be run in the selection updater RP.
     */
    private void updateIJCSelectionAccordingToTable() {
        // Runs on the selection updater processor. In SELECTION mode the table's selected rows are
        // converted to an absolute sub-selection while IJC's selection is kept. In CURRENT_RESULTS
        // mode the table selection becomes the selection while IJC's sub-selection is kept. Any
        // other dataset type raises AssertionError.
        Preconditions.checkState(SELECTION_UPDATER_RP.isRequestProcessorThread());
        SelectionDescription ijcVSSelection = getMasterVertexState().getSelection();

        DatasetType fgDatasetType = getForegroundDatasetType();

        switch (fgDatasetType) {
        // If user sees only the selection in table, then the table's selected rows become
        // the new (absolute) sub-selection and the selection stays unchanged.
        case SELECTION:
            tableVSSelection = SelectionDescription.create(ijcVSSelection,
                    SelectionDescription.convertToAbsoluteSubSelection(ijcVSSelection,
                    getSelectionModel()));
            break;
        // If user sees full resultSet then table's selection is the new selection
        // and the sub-selection stays unchanged.
        case CURRENT_RESULTS:
            tableVSSelection = SelectionDescription.create(getSelectionModel(),
                    ijcVSSelection.getSubSelection());
            break;
        default:
            throw new AssertionError("Invalid foreground DatasetType: " + fgDatasetType);
        }
        // The lookup is refreshed every time, but IJC is only written when the computed selection
        // differs from what it already holds, so an unchanged selection causes no IJC update.
        putVSSelectionIntoLookup(tableVSSelection);
        if (!ijcVSSelection.equals(tableVSSelection)) {
            IJCCoreUtils.setNewSelection(getMasterVertexState(), tableVSSelection);
        }
    }

    /**
     * Hands the update to the AWT thread through UIUtilities, since
     * updateTableSelectionAccordingToIJC requires the EDT.
     */
    void scheduleUpdateTableSelectionAccordingToIJC(final boolean force) {
        UIUtilities.invokeInAwtOrLater(new Runnable() {
            @Override
            public void run() {
                updateTableSelectionAccordingToIJC(force);
            }
        });
    }

    /**
     * Updates selection in table after IJC selection change.
     * <p>
     * The update is skipped when the IJC selection equals {@link #tableVSSelection}.
     *
     * @param force forces the update of table selection even if the IJC selection is unchanged
     */
    private void updateTableSelectionAccordingToIJC(boolean force) {
        UIUtilities.checkEDT();
        SelectionDescription ijcVSSelection = getMasterVertexState().getSelection();
        // With force false, an IJC selection equal to the last known one is skipped. The new value
        // is stored before the table is touched, so a later debounced push from the table finds
        // IJC already equal and does not write it back.
        if (force || !Objects.equal(tableVSSelection, ijcVSSelection)) {
            tableVSSelection = ijcVSSelection;
            disableUpdateOfIJCSelectionAccordingToTable();
            // SELECTION mode shows only selected rows, so a new IJC selection changes which rows
            // exist, and the data must be refreshed before rows are selected.
            if (getForegroundDatasetType() == DatasetType.SELECTION) {
                // In case user sees only selection then the table needs total update.
                getModel().fireTableDataChanged();
            }
            updateTableSelection();
            putVSSelectionIntoLookup(tableVSSelection);
        }
    }

    /**
     * Must run on the EDT. Any open cell edit is ended first, and the user is asked whether to
     * keep it. The row selection is then rebuilt from the relative selection for the current
     * dataset type. The finally block always turns IJC updating back on, even if the rebuild
     * throws.
     */
    private void updateTableSelection() {
        UIUtilities.checkEDT();
        // TODO: Have a bit more robust approach to focus!
        boolean hadFocus =
                getWidget()!=null &&
                getWidget().getForm()!=null &&
                getWidget() == getWidget().getForm().getFocusedWidget();
        try {
            if (isEditing()) {
                TableCellEditor ce = getCellEditor();
                if (ce != null) {
                    // On "yes" the edit is committed, and if the editor refuses to stop, it is
                    // cancelled; on any other answer the edit is cancelled outright.
                    if (canSaveChanges()) {
                        if (!ce.stopCellEditing()) {
                            ce.cancelCellEditing();
                        }
                    } else {
                        ce.cancelCellEditing();
                    }
                }
            }
            ListSelectionModel rowSelection = getSelectionModel();
            // While adjusting, both selection listeners ignore the intermediate events; they react
            // once, when adjusting is switched off below.
            rowSelection.setValueIsAdjusting(true);
            SelectionDescription newJTableSelection = CommonWidgetsUtils
                    .getRelativeSelection(tableVSSelection, getForegroundDatasetType());
            if (newJTableSelection.isEmpty()) {
                rowSelection.clearSelection();
            }
            else {
                // Removing from the smallest to the largest selected index clears the old rows
                // before the new ones are added one by one. For example, a new selection {2, 5}
                // selects rows 2 and 5 and scrolls to row 2.
                if (!rowSelection.isSelectionEmpty()) {
                    rowSelection.removeIndexInterval(rowSelection.getMinSelectionIndex(),
                            rowSelection.getMaxSelectionIndex());
                }
                for (Integer selIndex: newJTableSelection) {
                    rowSelection.addSelectionInterval(selIndex, selIndex);
                }
                revalidate();
                ensureRowVisible(newJTableSelection.getMinSelectionIndex(), false);
            }
            rowSelection.setValueIsAdjusting(false);

            // When rows are selected but no column is, every column is selected, so the rows show
            // as wholly selected and handleComponentFocus sees a full-width selection.
            if (!newJTableSelection.isEmpty()
                    && getColumnModel().getSelectedColumnCount() == 0) {
                ListSelectionModel colSelection = getColumnModel().getSelectionModel();
                colSelection.setSelectionInterval(0, getColumnModel().getColumnCount() - 1);
            }
        } finally {
            // Focus is only moved back, and only to the row header, if this widget had the form's
            // focus before the update.
            if (hadFocus) {
                handleComponentFocus(true);
            }
            enableUpdateOfIJCSelectionAccordingToTable();
        }
    }

    /**
     * Shows confirmation dialog to the user and returns
     * {@code true} if they want to save their changes or
     * {@code false} otherwise.
     *
     * @return whether to save table changes
     */
    private boolean canSaveChanges() {
        String msg = NbBundle.getMessage(WBTable.class, "MSG_AskSaveChanges");
        NotifyDescriptor desc = new NotifyDescriptor.Confirmation(msg, NotifyDescriptor.YES_NO_OPTION);
        return DialogDisplayer.getDefault().notify(desc) == NotifyDescriptor.YES_OPTION;
    }

    /**
     * Converts the absolute selection into the widget's view of it for the current dataset type
     * and publishes it in the widget's lookup.
     */
    private void putVSSelectionIntoLookup(SelectionDescription absoluteSelection) {
        getWidget().getLookup().putUnique(
                CommonWidgetsUtils.getWidgetSelection(absoluteSelection, getForegroundDatasetType()));
    }

    /**
     * JTable calls this factory, so the column model is always a WBTableColumnModel, which the
     * cast in getColumnModel relies on.
     */
    @Override
    protected TableColumnModel createDefaultColumnModel() {
        return new WBTableColumnModel(this);
    }

    @Override
    public WBTableColumnModel getColumnModel() {
        return (WBTableColumnModel)super.getColumnModel();
    }

    /**
     * The header is built over this table's column model, which must already be a
     * WBTableColumnModel when this is called.
     */
    @Override
    protected JTableHeader createDefaultTableHeader() {
        return new GroupableTableHeader(getColumnModel(), this);
    }

    @Override
    public GroupableTableHeader getTableHeader() {
        return (GroupableTableHeader)super.getTableHeader();
    }

    /**
     * Assigns a new editor and picks the renderer from those the registry finds for the field, in
     * their given order. An R-group custom property overrides the choice once and is then removed,
     * so a later call for the same field, e.g. after a type change, takes the first renderer. The
     * chosen renderer is also told the vertex state size for its CF setting.
     */
    private void setEditorAndRendererForColumn(WBTableColumn column, WBTableModel m) {
        DFField field = column.getField();

        TableCellEditor editor = createTableCellEditorForField(field, m.getMasterVertexState());
        column.setCellEditor(editor);

        @SuppressWarnings("rawtypes")
        Iterable<IJCWidgetTableCellRenderer> renderers = RenderersRegistry.getDefault()
                .findTableCellRenderers(field);

        // In case of R-Group the field's custom property decides whether a structure
        // drawer or a multiline text with the R-Group content is shown.
        Optional<StructureRendererCapability.RGroupRenderer> rgroup =
                DFCustomProperties.of(field).get(StructureRendererCapability.RGROUP_FIELD_RENDERER);
        final IJCWidgetTableCellRenderer renderer;
        if (rgroup.isPresent()) {
            // On 0 we expect the structure renderer and on 1 MultiLineTextRenderer
            if (rgroup.get() == StructureRendererCapability.RGroupRenderer.TEXT) {
                renderer = Iterables.get(renderers, 1, null);
                String rendererName = renderer.getClass().getSimpleName();
                Preconditions.checkState("MultiLineTextRenderer".equals(rendererName),
                        "R-Group field renderer should be MultiLineTextRenderer, but is " + rendererName);
            } else {
                renderer = Iterables.getFirst(renderers, null);
                if (renderer instanceof StructureRendererCapability) {
                    StructureRendererCapability structRenderer = (StructureRendererCapability) renderer;
                    structRenderer.setColorScheme("group");
                } else {
                    // A missing first renderer fails with "Renderer is null"; a renderer of
                    // another kind fails with its class name.
                    Preconditions.checkState(renderer != null, "Renderer is null");
                    throw new IllegalStateException("Structure field renderer should be StructureRenderer, "
                            + "but is " + renderer.getClass().getSimpleName());
                }
            }
            DFCustomProperties.of(field).remove(StructureRendererCapability.RGROUP_FIELD_RENDERER);
        } else {
            renderer = Iterables.getFirst(renderers, null);
        }
        RenderersRegistry.updateUseCF(renderer, getMasterVertexState().getSize());

        column.setCellRenderer(renderer);
    }

    /**
     * Binds the renderer to the field, its result set and the current classifier.
     */
    void bindRenderer(Object rendererAsObject, DFField field) {
        // Passes the field's entity, the master result set, the classifier and the current row
        // count along with the renderer.
        RenderersRegistry.bindRenderer(rendererAsObject, field, field.getEntity(), getMasterVertexState().getResultSet(), findClassifier(), getRowCount());
    }

    /**
     * This method re-syncs columns of table model with UI.
     * {@inheritDoc}
     * <p>
     * Creates/Removes columns from ColumnModel in order to synchronize with values of
     * {@link WBTableModel#getFields()} .
     */
    @Override
    @SuppressWarnings("unchecked")
    public void createDefaultColumnsFromModel() {
        // Returns without change when no model is set yet.
        final WBTableModel m = getModel();
        if (m == null) {
            return;
        }

        // clear the column model, but reuse the existing columns - and keep the column order.
        // this needs to be updated after table model's columns changed - e.g. after join, schema changes.
        List<DFField> newFields = new ArrayList<DFField>(m.getFields());
        List<? extends DFField> newFieldsImmutable = m.getFields();
        final WBTableColumnModel cm = getColumnModel();

        List<WBTableColumn> originalColumns = cm.getAllColumns();
        // Example: columns A, B, C and model fields C, A, D. A gets model index 1 and C gets 0,
        // both staying where they are in the view. B is removed, and only D is left to be created,
        // with model index 2.
        for (WBTableColumn col: originalColumns) {
            DFField columnField = col.getField();
            if (newFields.contains(columnField)) {
                int modelIndex = newFieldsImmutable.indexOf(columnField);
                col.setModelIndex(modelIndex);
                newFields.remove(columnField);
            } else {
                cm.removeColumn(col);
            }
        }

        if (rendererUpdaters==null) {
            rendererUpdaters = new ArrayList<EditorRendererUpdater>();
        }
        for (DFField field : newFields) {
            int modelIndex = newFieldsImmutable.indexOf(field);
            WBTableColumn newColumn = new WBTableColumn(cm, modelIndex, field);
            // Structure columns start at twice the preferred width a new column begins with, e.g.
            // 75 becomes 150.
            if (DFFields.isStructure(field)) {
                newColumn.setPreferredWidth(newColumn.getPreferredWidth() * 2);
            }
            // The field holds the updater only weakly, so the rendererUpdaters list keeps it
            // reachable until the field reports "valid".
            EditorRendererUpdater eru = new EditorRendererUpdater(newColumn, m);
            rendererUpdaters.add(eru);
            field.addPropertyChangeListener(WeakListeners.propertyChange(eru, field));

            setEditorAndRendererForColumn(newColumn, m);

            addColumn(newColumn);
            newColumn.updateHeaderValue();
        }

        // The field is null if this runs before the constructor assigns it. Removing before adding
        // keeps exactly one registration of the listener across repeated rebuilds.
        if (resizeRowHeighTableColumnListener != null) {
            cm.removeColumnModelListener(resizeRowHeighTableColumnListener);
            cm.addColumnModelListener(resizeRowHeighTableColumnListener);
            if (isAutoRowHeight()) {
                updateRowHeightFromRenderers();
            }
        }
    }


    /**
     * Per-column listener on its field. "type" and "selectedType" changes reassign the editor and
     * renderer on the EDT, either directly or via invokeLater. A "valid" change removes it from
     * rendererUpdaters, letting the weakly registered listener be collected.
     */
    private class EditorRendererUpdater implements PropertyChangeListener, Runnable {
        private final WBTableColumn column;
        private final WBTableModel model;

        EditorRendererUpdater(WBTableColumn column, WBTableModel model) {
            this.column = column;
            this.model = model;
        }
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            final String propertyName = evt.getPropertyName();
            if ("type".equals(propertyName)
                    || "selectedType".equals(propertyName)
                    ) {
                if (SwingUtilities.isEventDispatchThread()) {
                    run();
                } else {
                    SwingUtilities.invokeLater(this);
                }
            } else if ("valid".equals(propertyName)) {
                rendererUpdaters.remove(this);
            }
        }
        @Override
        public void run() {
            setEditorAndRendererForColumn(column, model);
        }
    }

    /**
     * Row height comes from the widget, not the renderers: 100 pixels when it has a structure
     * field, otherwise 20.
     */
    @Override
    protected void updateRowHeightFromRenderers() {
        final int height;
        if (getWidget().hasStructureField()) {
            height = 100;
        } else {
            height = 20;
        }
        setRowHeight(height);
    }

    @Override
    public List<? extends DFField> getFields() {
        return getColumnModel().getFields();
    }

    /**
     * Uses row 0 for the range check, then converts the view column to a model index before asking
     * the model. Out-of-range columns give null.
     */
    @Override
    public DFField getField(int col) {
        return checkRange(0, col) ? getModel().getField(convertColumnIndexToModel(col)) : null;
    }

    /**
     * A LinkedHashSet keeps the order of the selected columns and drops repeats.
     */
    @Override
    public Collection<? extends DFField> getSelectedFields() {
        Set<DFField> result = new LinkedHashSet<DFField>();
        for (int i : getSelectedColumns()) {
            result.add(getField(i));
        }
        return result;
    }

    @Override
    public DFField getFieldAtPoint(Point point) {
        // A null point gives null. Otherwise columnAtPoint's result, including -1 outside every
        // column, goes through getField's range check.
        if (point == null) {
            return null;
        }
        int column = columnAtPoint(point);
        return getField(column);
    }

    /**
     * Turns header clicks into column selections and shows the header popup. lastRClicked stays -1
     * until the first right press on a column.
     */
    class ColumnHeaderListener extends MouseAdapter {
        private int lastRClicked = -1;

        int getLastRClicked() {
            return lastRClicked;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Right presses are ignored when the table is empty, column selection is off, or no
            // column is under the pointer.
            if (!MouseClickHandler.isRightClick(e)) {
                return;
            }
            int rowCount = getRowCount();
            if (rowCount <= 0) {
                return;
            }
            WBTableColumnModel colModel = getColumnModel();
            if (!colModel.getColumnSelectionAllowed()) {
                return;
            }
            int column = colModel.getColumnIndexAtX(e);
            if (column == -1) {
                return;
            }

            lastRClicked = column;

            ListSelectionModel list = colModel.getSelectionModel();
            // The clicked column becomes the only selected one unless it is already selected and
            // every row is selected. For example, with columns 1 and 2 fully selected, a right
            // press on 2 keeps both for the popup, while a press on 3 selects just 3.
            if (!list.isSelectedIndex(column) || getRowCount() != getSelectedRowCount()) {
                list.setSelectionInterval(column, column);
            }

            maybeShowPopup(e);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            int modifiers = e.getModifiers();
            // Returns early for clicks without the left button while the table is enabled.
            if ((modifiers & MouseEvent.BUTTON1_MASK) != MouseEvent.BUTTON1_MASK && isEnabled()) {
                return;
            }

            int rowCount = getRowCount();
            if (rowCount <= 0) {
                return;
            }
            WBTableColumnModel colModel = getColumnModel();
            if (!colModel.getColumnSelectionAllowed()) {
                return;
            }
            int column = colModel.getColumnIndexAtX(e);
            if (column == -1) {
                return;
            }

            ListSelectionModel list = colModel.getSelectionModel();
            int anchorIndex = list.getAnchorSelectionIndex();
            if (e.isControlDown()) {
                handleControlOrControlShiftDown(e, anchorIndex, list, column);
            } else if (e.isShiftDown()) {
                handleShiftDown(anchorIndex, list, column);
            } else {
                // A plain left click selects every row and only the clicked column, i.e. the whole
                // column.
                setRowSelectionInterval(0, rowCount - 1);
                list.setSelectionInterval(column, column);
            }
        }

        /**
         * Handles "ctrl+click" and "ctrl+shift+click".
         */
        private void handleControlOrControlShiftDown(MouseEvent e, int anchorIndex,
                ListSelectionModel list, int column) {
            // Ctrl+shift with an anchor extends from the anchor or removes the range, depending on
            // the anchor's state. Plain ctrl, or ctrl+shift without an anchor, toggles the single
            // clicked column. If the column selection ends up empty, the table's whole selection
            // is cleared.
            if (e.isShiftDown() && anchorIndex != -1) {
                if (list.isSelectedIndex(anchorIndex)) {
                    list.addSelectionInterval(anchorIndex, column);
                } else {
                    list.removeSelectionInterval(anchorIndex, column);
                    // Removing the range moves the anchor, so it is set back to let the next
                    // shift-click work from the same column.
                    list.setAnchorSelectionIndex(anchorIndex);
                    if (list.isSelectionEmpty()) {
                        clearSelection();
                    }
                }

            } else {
                if (list.isSelectedIndex(column)) {
                    list.removeSelectionInterval(column, column);
                    if (list.isSelectionEmpty()) {
                        clearSelection();
                    }
                } else {
                    list.addSelectionInterval(column, column);
                }
            }
        }

        /**
         * Handles "shift+click".
         */
        private void handleShiftDown(int anchorIndex, ListSelectionModel list, int column) {
            // With a selected anchor, shift-click adds the range: anchor 2 and a click on 5 add
            // columns 2 to 5. With an unselected anchor the range is removed, and an empty column
            // selection clears the table's whole selection.
            if (anchorIndex != -1) {
                if (!list.isSelectedIndex(anchorIndex)) {
                    list.removeSelectionInterval(anchorIndex, column);
                    if (list.isSelectionEmpty()) {
                        clearSelection();
                    }
                } else {
                    list.addSelectionInterval(anchorIndex, column);
                }
            } else {
                list.setSelectionInterval(anchorIndex, column);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Pressed and released both check for the popup, because which of the two is the popup
            // trigger differs between platforms.
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            if (!isEnabled()) {
                return;
            }
            if (e.isPopupTrigger()) {
                final JPopupMenu menu = IJCTables.createHeaderPopupMenu();
                // The field selector entry goes just before the last item of the header menu.
                menu.insert(createFieldSelectorAction(), menu.getComponentCount() - 1);
                menu.show((Component) e.getSource(), e.getX(), e.getY());
            }
        }
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        // Cells outside the table's range get no component at all.
        if (!checkRange(row, column)) {
            return null;
        }

        final WBTableModel tm = getModel();

        // Classifier renderers that depend on other fields get the row's values as a map before
        // rendering. If the model has no row data at that index, this step is skipped.
        if (renderer instanceof RenderersBinding.Classifier) {
            RenderersBinding.Classifier r = (RenderersBinding.Classifier) renderer;
            if (!r.getFieldsRequiredForCF().isEmpty()) {
                final Optional<RelationalData.Row> rowData = tm.getRowAtTableIndex(row);
                if (rowData.isPresent()) {
                    r.setCFFieldsValues(RelationalDataSupport.rowToMap(rowData.get()));
                }
            }
        }

        // Cells the model marks as highlighted are wrapped, with a border for structure fields or
        // an overlaid frame for the rest.
        if (tm.isHighlighted(row, column)) {
            DFField field = tm.getField(column);
            renderer = new HighlightTableCellRenderer(renderer, DFFields.isStructure(field));
        }
        return super.prepareRenderer(renderer, row, column);
    }

    /**
     * Replaces the column selection with exactly the given indices; an empty array leaves no
     * column selected.
     */
    void selectColumns(int[] selectedColumns) {
        ListSelectionModel selModel = getColumnModel().getSelectionModel();
        selModel.clearSelection();
        for (int colIndex : selectedColumns) {
            selModel.addSelectionInterval(colIndex, colIndex);
        }
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        // When the widget resolves a tooltip field at the pointer, the table's own tooltip is
        // suppressed by returning null.
        return getWidget().resolveToolTipField(event.getPoint()) == null ?
                super.getToolTipText(event) : null;
    }

    /**
     * Sizes each column to fit its header and the data around the first visible row. For a top row
     * of 250, rows 150 to 349 are sampled. Widths start at 30 and grow to fit the widest sampled
     * cell plus 1, with a cap of 300. A 20-pixel header therefore gives 30, and a 420-pixel cell
     * gives 300.
     */
    private void fitWidthToData() {
        final WBTableColumnModel tcm = getColumnModel();
        final int count = tcm.getColumnCount();
        final int[] optWidth = new int[count];

        TableCellRenderer headerRenderer = getTableHeader().getDefaultRenderer();
        for (int i = 0; i < count; i++) {
            Component comp = headerRenderer.getTableCellRendererComponent(this,
                    tcm.getColumn(i).getHeaderValue(), false, false, 0, i);
            optWidth[i] = Math.max(MINIMUM_COLUMN_WIDTH, (int) comp.getPreferredSize().getWidth());
        }
        JViewport viewport = findParentViewport();
        int row = rowAtPoint(viewport.getViewPosition());
        int fromIndex = Math.max(0, row - 100);
        int toIndex = Math.min(getRowCount(), row + 100);

        for (int j = fromIndex; j < toIndex && j <= getModel().getRowCount(); j++) {
            for (int i = 0; i < count; i++) {
                WBTableColumn tc = (WBTableColumn) tcm.getColumn(i);
                Object value = getModel().getValueAt(j, tc.getModelIndex());

                Component comp = tc.getCellRenderer().getTableCellRendererComponent(
                        this, value, false, false, j, i);
                // Each renderer component gets the table's row height before its preferred width
                // is read.
                comp.setSize(comp.getWidth(), getRowHeight());
                optWidth[i] = Math.max(optWidth[i], (int) comp.getPreferredSize().getWidth() + 1);
            }
        }
        // Fit-to-screen is turned off first, since AUTO_RESIZE_ALL_COLUMNS would override the
        // widths set below.
        setFitToScreen(false);
        for (int i = 0; i < count; i++) {
            int w = Math.min(MAXIMUM_COLUMN_WIDTH, optWidth[i]);
            WBTableColumn tc = (WBTableColumn) tcm.getColumn(i);
            tc.setPreferredWidth(w);
            tc.setWidth(w);
        }

        revalidate();
    }

    private JPopupMenu createCornerPopup() {
        JPopupMenu menu = new JPopupMenu();

        CommonWidgetsUtils.addActionToMenu(menu, NewDFFieldStdAction.class);
        // The extra field action is offered only when the master vertex's entity passes the
        // DFEntities check.
        if (DFEntities.isJChemEntity(getTableEntityMapping().getMasterVertex().getEntity())) {
            CommonWidgetsUtils.addActionToMenu(menu, NewDFFieldChemTermsAction.class);
        }
        CommonWidgetsUtils.addActionToMenu(menu, NewDFFieldCalculatedAction.class);

        menu.addSeparator();
        CommonWidgetsUtils.addActionToMenu(menu, InsertRowAction.class);
        // Picking a dataset type stores it in the widget settings, applies them through the
        // widget, and refreshes all data, since the set of shown rows changes.
        CommonWidgetsUtils.addLayerSubmenu(menu, getForegroundDatasetType(), new Callback<DatasetType>() {
            @Override
            public void apply(DatasetType datasetType) {
                WBTableSettings t = getWidget().getWidgetSettings();
                t.setForegroundDatasetType(datasetType);
                getWidget().updateSettings(t);
                getModel().fireTableDataChanged();
            }
        });
        menu.addSeparator();

        // The state is captured when the menu is built; since the menu is rebuilt on every click,
        // toggling the item always flips the current mode.
        final boolean currentState = getAutoResizeMode() == AUTO_RESIZE_ALL_COLUMNS;
        JCheckBoxMenuItem fitToScreenMenu = new JCheckBoxMenuItem(
                getMessage("LBL_fitTableToScreen"), currentState);
        fitToScreenMenu.addItemListener(new ItemListener() {
            @Override public void itemStateChanged(ItemEvent e) {
                setFitToScreen(!currentState);
            }
        });
        menu.add(fitToScreenMenu);
        JMenuItem fitToDataAction = new JMenuItem(getMessage("NAME_FitToData"));
        fitToDataAction.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fitWidthToData();
            }
        });
        menu.add(fitToDataAction);
        CommonWidgetsUtils.addActionToMenu(menu, createFieldSelectorAction());
        CommonWidgetsUtils.addActionToMenu(menu, IJCWidgetPropertiesAction.class);

        menu.addSeparator();

        JPanel zoomPanel = new JPanel();
        zoomPanel.setLayout(new BorderLayout());
        zoomPanel.add(new JLabel(getMessage("LBL_zoom")), BorderLayout.WEST);

        final int currentRH = getRowHeight();
        // The first argument, 0, is the horizontal orientation. The range always contains the
        // current height: a 100-pixel height gives 20..300, and a 10-pixel height gives 10..300.
        final JSlider zoom = new JSlider(0, Math.min(20, currentRH),
                Math.max(300, currentRH), currentRH);
        zoom.setMaximumSize(new Dimension(80, zoom.getPreferredSize().height));
        zoom.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                JViewport viewport = findParentViewport();
                // The top visible row is remembered so that, after the height changes, the view
                // can be put back with that row at the top.
                int originalTopRowIndex = -1;
                if (viewport != null) {
                    originalTopRowIndex = rowAtPoint(viewport.getViewPosition());
                }
                // Zooming sets a manual height, so auto row height is turned off to keep column
                // changes from resetting it.
                setAutoRowHeight(false);
                setRowHeight(zoom.getValue());
                if (viewport != null && originalTopRowIndex != -1) {
                    Rectangle toBeVisible = ensureRowVisible(originalTopRowIndex, false);
                    if (originalTopRowIndex != rowAtPoint(viewport.getViewPosition())) {
                        // The auto scroll to selection moved the view, jump back to the user who expects the original view
                        viewport.setViewPosition(toBeVisible.getLocation());
                    }
                }
            }
        });

        zoomPanel.add(zoom, BorderLayout.CENTER);
        menu.add(zoomPanel);

        return menu;
    }

    /**
     * Listens for column additions and removals to update row height.
     */
    private class ResizeRowsTableColumnModelListener extends EmptyTableColumnModelListener {
        /**
         * Coalesces row-height updates. Each add or remove queues a runnable, but only the first
         * one that runs recalculates and clears the flag, so adding five columns at once causes
         * one update.
         */
        private boolean rowHeightInvalidated = false;

        @Override
        public void columnAdded(TableColumnModelEvent e) {
            resize();
        }

        @Override
        public void columnRemoved(TableColumnModelEvent e) {
            resize();
        }

        void resize() {
            if (isAutoRowHeight()) {
                rowHeightInvalidated = true;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (rowHeightInvalidated) {
                            // Auto row height is checked again at run time, since it may have been
                            // switched off after the event was queued.
                            if (isAutoRowHeight()) {
                                updateRowHeightFromRenderers();
                            }
                            rowHeightInvalidated = false;
                        }
                    }
                });
            }
        }
    }

    /**
     * Looks the key up in the bundle next to WBTable and formats the given parameters into the
     * message.
     */
    private static String getMessage(String key, Object... params) {
        return NbBundle.getMessage(WBTable.class, key, params);
    }

    @VisibleForTesting
    final SelectionDescription getTableVSSelection() {
        return tableVSSelection;
    }

    /**
     * Renderer that draws a rectangle around the content of the cell as delegate renders it.
     */
    private static final class HighlightTableCellRenderer implements TableCellRenderer {
        private static final Color HIGHLIGHT_COLOR = UIUtilities.colorFromHex("#0066CC");
        private final TableCellRenderer renderer;
        private final boolean structure;

        private HighlightTableCellRenderer(TableCellRenderer renderer, boolean structure) {
            this.renderer = renderer;
            this.structure = structure;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The log shows 1-based row and column numbers, e.g. view cell (0, 2) is logged as row
            // 1, column 3.
            LOG.log(Level.FINE, MessageFormat.format("Highlighting cell on row {0} and column {1}.",
                    row+1, column+1));

            Component original = renderer.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus,
                    row, column);

            return structure ? highlightStructureCell(original) : highlightCell(original);
        }

        private Component highlightCell(Component original) {
            // The frame is drawn after the children are painted, so it lies on top of the content;
            // the width and height minus one keep the right and bottom edges inside the panel.
            JPanel panel = new JPanel() {
                @Override
                public void paint(Graphics g) {
                    super.paint(g);
                    g.setColor(HIGHLIGHT_COLOR);
                    g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                }
            };
            panel.setLayout(new BorderLayout());
            panel.add(original, BorderLayout.CENTER);
            return panel;
        }

        /**
         * Structure cells use a line border, which takes one pixel of inset on each side instead
         * of painting over the drawing.
         */
        private JPanel highlightStructureCell(Component original) {
            JPanel result = new JPanel(new BorderLayout());
            result.setBorder(BorderFactory.createLineBorder(HIGHLIGHT_COLOR, 1));
            result.add(original);
            return result;
        }
    }


    /**
     * Debounced by 200 milliseconds on the shared updater; each new non-adjusting change, from
     * rows or columns, pushes the pending run back.
     */
    private final class SelectionChangeListener implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            if (updateSelectionAccordingToTableTask == null) {
                updateSelectionAccordingToTableTask = SELECTION_UPDATER_RP.post(new Runnable() {
                    @Override
                    public void run() {
                        update();
                    }
                }, UPDATE_SELECTION_TO_HIGHLIGHT);
            } else {
                updateSelectionAccordingToTableTask.schedule(UPDATE_SELECTION_TO_HIGHLIGHT);
            }
        }

        /**
         * Runs on the updater processor. The field is set only when exactly one column is
         * selected; no column or several give null. Each selected row is mapped to a master ID.
         * For example, rows 3 and 7 with only column 2 selected send column 2's field and the IDs
         * at 3 and 7.
         */
        private void update() {
            int [] selectedColumns = getSelectedColumns();
            final DFField field;
            if (selectedColumns.length == 1) {
                field = getField(selectedColumns[0]);
            } else {
                field = null;
            }
            DFResultSet.VertexState masterVertexState = getMasterVertexState();
            Set<Comparable<?>> selectedMasterIDs = Sets.newHashSet();
            for (int i : getSelectedRows()) {
                selectedMasterIDs.add(masterVertexState.getIdAt(i));
            }
            getModel().updateSelectedCellsNotEDT(field, selectedMasterIDs);
        }
    }
}
