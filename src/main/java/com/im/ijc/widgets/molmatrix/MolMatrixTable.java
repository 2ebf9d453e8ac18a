/*
 * Shows the widget's records as a grid of cells, where each cell is one record and its flat index
 * is row * columnCount + column. Mouse and key handlers turn pointer positions or key presses into
 * flat indexes. updateModelSelection then converts those indexes to absolute or relative
 * selections, depending on the foreground dataset type, and writes them into the widget's vertex
 * state. The reverse path is updateTableSelectionFromModel, which copies the vertex-state
 * selection into the shared MultipleCellRenderer and the widget lookup. All columns share one
 * renderer and one editor, so updateRenderers must run again whenever the column count changes.
 * The disableAutoScrolling flag suppresses scrolling while the table writes its own selection.
 */
package com.im.ijc.widgets.molmatrix;

import com.chemaxon.df.ui.util.MouseClickHandler;
import com.chemaxon.ijc.form.api.DatasetType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.data.ViewDataProvider;
import com.im.df.api.support.SelectionDescription;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.core.api.actions.DeleteRowsAction;
import com.im.ijc.core.api.actions.RGroupDecompositionAction;
import com.im.ijc.core.api.actions.ShowRGroupAction;
import com.im.ijc.core.api.renderers.RenderersBinding;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.core.api.renderers.extra.StructureRendererCapability;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.table.AbstractIJCTableModel;
import com.im.ijc.widgets.common.table.IJCTables;
import com.im.ijc.widgets.common.table.ResizableTableImpl;
import com.im.ijc.widgets.table.AbstractWBTable;
import com.im.ijc.widgets.table.TableCellViewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.PasteAction;
import org.openide.util.Utilities;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;

/**
 * Lays records out left to right, row by row, and satisfies VDPSupplier by delegating to the
 * widget's view data provider.
 */
public final class MolMatrixTable extends ResizableTableImpl<MolMatrixWidget> implements AbstractIJCTableModel.VDPSupplier {

    private final MolMatrixWidget widget;
    /**
     * True only while updateModelSelection writes a new selection; a model-to-table update that
     * runs inside that window skips scrolling to the first selected cell.
     */
    private boolean disableAutoScrolling = false;
    /**
     * Stays null until updateRenderers finds a structure renderer, and cleanUp sets it to null
     * again; selection updates do nothing while it is null.
     */
    private MultipleCellRenderer cellRenderer;
    //selecion storage
    private int lastSelectedItem = -1;
    //drag selection
    private boolean alreadyPressed  = false;
    /**
     * Counts drag events since the last press or release; because of the post-increment, the 10th
     * drag event is the first one that selects a rectangle.
     */
    private int dragCount = 0;
    /**
     * The row and column of the rectangle's anchor cell, or -1 when unset; a shift-press keeps
     * them, so shift-click extends from the same anchor.
     */
    private int dragColStart = -1;
    private int dragRowStart = -1;
    /**
     * Held in fields because the actions only receive weak wrappers; without these references the
     * listeners could be collected while the table is alive.
     */
    private PropertyChangeListener showRGroupListener;
    private RGroupDecompositionListener rGroupsDecompositionAction;

    /**
     * The model must be installed before updateRenderers, because renderers and editors are
     * attached to the columns that the model creates.
     */
    MolMatrixTable(MolMatrixWidget widget) {
        super(widget);
        this.widget = widget;
        // JTable's own selection is limited to one cell; the real multi-cell selection lives in
        // the vertex state and is passed to the cell renderer.
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(false);
        setCellSelectionEnabled(true);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        //patch for getting less intensive selection color
        final Color c = UIUtilities.mixColors(getSelectionBackground(), getBackground(), 0.81f);
        setSelectionBackground(c);
        setSelectionForeground(getForeground());

        final MolMatrixSettings tableSettings = widget.getWidgetSettings();
        // The model starts with the column count stored in the widget settings.
        MolMatrixTableModel tableModel = new MolMatrixTableModel(tableSettings.getColumnsCount(), this);
        setModel(tableModel);


        // The height comes from the settings, so the overridden setRowHeight finds equal values
        // and fires no settings change.
        setRowHeight(tableSettings.getCellHeight());
        this.updateRenderers();

        ActionMap am = this.getActionMap();
        InputMap im = this.getInputMap();

        // Binds each ArrowType's key, with Ctrl when its flag is set, to an ArrowAction stored
        // under the enum constant's name.
        for (final ArrowType arrowType : ArrowType.values()) {
            int modifier = arrowType.ctrlMask ? InputEvent.CTRL_DOWN_MASK : 0;
            KeyStroke keyStroke = KeyStroke.getKeyStroke(arrowType.key, modifier);
            String mapKey = arrowType.toString();
            im.put(keyStroke, mapKey);
            am.put(mapKey, new ArrowAction(arrowType));
        }

        // copy must be enabled as action, same as delete
        CopyAction copyAction = (CopyAction) SystemAction.get(CopyAction.class);
        // Each clipboard action is registered under both its NetBeans action-map key and the plain
        // Swing name.
        am.put(copyAction.getActionMapKey(), copyAction);
        am.put("copy", copyAction);

        CutAction cutAction = (CutAction) SystemAction.get(CutAction.class);
        am.put(cutAction.getActionMapKey(), cutAction);
        am.put("cut", cutAction);

        PasteAction pasteAction = (PasteAction) SystemAction.get(PasteAction.class);
        am.put(pasteAction.getActionMapKey(), pasteAction);
        am.put("paste", pasteAction);

        // Maps the delete key to the platform DeleteRowsAction through the shared widget helper.
        CommonWidgetsUtils.setDeleteAction(this, SystemAction.get(DeleteRowsAction.class));

        //set the popup listener to the table
        IJCTables.provideCellPopupMenu(this, null);
        // Column position is part of the flat-index formula, so the header does not allow columns
        // to be resized or moved.
        getTableHeader().setResizingAllowed(false);
        getTableHeader().setReorderingAllowed(false);

        getTableHeader().setDefaultRenderer(new MolMatrixHeaderRenderer());

        this.setGridColor(Color.DARK_GRAY);

        //consume all left mouse events and do custom selection
        addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // Ctrl, or Cmd on Mac, makes the click toggle the cell within the existing
                // selection; consuming the event keeps JTable's own selection and editing from
                // reacting.
                if (SwingUtilities.isLeftMouseButton(e)) {   //only left button selects, so consume all mouse events, it will not start editors
                    final boolean add = Utilities.isMac() ? e.isMetaDown() : e.isControlDown();
                    updateSelection(e, add, false, false);
                    alreadyPressed = true;
                    e.consume();

                    // update the drag column / row
                    if (dragColStart==-1 || dragRowStart==-1 || !e.isShiftDown()) {
                        int row = rowAtPoint(e.getPoint());
                        int col = columnAtPoint(e.getPoint());
                        dragColStart = col;
                        dragRowStart = row;
                        dragCount=0;
                    } else {
                        updateSelection(e, e.isControlDown(), false, true);
                    }
                }
            }
        });

        addMouseMotionListener(new MouseAdapter() {

            @Override
            public void mouseDragged(MouseEvent e) {
                // A drag whose press was not a left press leaves the anchor unset, so the first
                // drag point becomes the anchor.
                final int row = rowAtPoint(e.getPoint());
                final int col = columnAtPoint(e.getPoint());
                if (dragColStart==-1) {
                    dragColStart=col;
                }
                if (dragRowStart==-1) {
                    dragRowStart=row;
                }

                // Each later drag event selects the rectangle from the anchor to the cell under
                // the pointer and replaces the previous rectangle; moving within the lead cell
                // changes nothing.
                if (dragCount++ > 8) {// drag started
                    // select a regular grid pattern
                    updateSelection(e, alreadyPressed || e.isControlDown(), true, true);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Resetting here makes the next drag wait another nine events before it selects.
                alreadyPressed = false;
                dragCount = 0;
            }
        });

        //turn off cell jumping in table if hit by keyTyped
        putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
        registerShowRGroupListener();
    }

    /**
     * Returns rows in the width and columns in the height, and counts a partly visible row as a
     * row; for example, a 450 px viewport with 100 px cells gives ceil(4.5) = 5 rows.
     */
    public Dimension getDimensions() {
        MolMatrixSettings settings = getWidget().getWidgetSettings();
        int cols = settings.getColumnsCount();

        JViewport viewport = findParentScrollPane().getViewport();
        float viewportHeight = viewport.getHeight();
        float cellHeight = settings.getCellHeight();
        // Both operands are floats, so the division keeps the fraction for Math.ceil.
        int rows = (int) Math.ceil(viewportHeight / cellHeight);
        return new Dimension(rows, cols);
    }

    private DatasetType getForegroundDatasetType() {
        return getWidget().getWidgetSettings().getForegroundDatasetType();
    }

    /**
     *
     * @param selection current selection
     */
    private void putVSSelectionIntoLookup(SelectionDescription selection) {
        // Publishes the selection, converted for the foreground dataset type, into the widget's
        // lookup so that other components see the current selection.
        getWidget().getLookup().putUnique(CommonWidgetsUtils.getWidgetSelection(selection, getForegroundDatasetType()));
    }

    /**
     * Computes vertexStateIndex base on given location in the widget.
     *
     * @param p location in the widget
     * @return vertexState index
     */
    Integer computeVertexStateIndex(Point p) {
        // For example, with 5 columns, row 2 and column 3 give index 13; if the vertex state holds
        // only 12 records the result is null, as it is for points outside any cell.
        final int row = rowAtPoint(p);
        final int col = columnAtPoint(p);

        final Integer vsIndex = (row > -1 && col > -1) ? row * getColumnCount() + col : null;
        return (vsIndex != null && vsIndex < getVertexState().getSize()) ? vsIndex : null;
    }

    /**
     * Computes new selection from the location of the mouse event and stores it in the vertex state.
     *
     * @param e mouse event
     * @param add true to add to the existing selection
     * @param notCurrentSelection indicates if this current selection update is caused by drag and drop resulting into
     * column selection
     * @param drag true to select the rectangle between the drag start and the current cell
     */
    private void updateSelection(MouseEvent e, boolean add, boolean notCurrentSelection, boolean drag) {
        final Integer index = computeVertexStateIndex(e.getPoint());
        if (index != null) {
            // Returns early only while dragging within the lead cell; clicks always reselect.
            if (index == lastSelectedItem && notCurrentSelection) {
                return;   //just drag in cell without changing selection
            }
            final int row = rowAtPoint(e.getPoint());
            final int col = columnAtPoint(e.getPoint());
            // With 5 columns, an anchor at (0,1) and the pointer at (2,3) collect indexes 1, 2, 3,
            // 6, 7, 8, 11, 12 and 13; indexes past the data in the last row are dropped by
            // updateModelSelection.
            if (dragColStart != -1 && dragRowStart != -1 && drag) {
                Set<Integer> indexes = new HashSet<Integer>();
                for (int r = Math.min(dragRowStart, row); r <= Math.max(dragRowStart, row); r++) {
                    for (int c = Math.min(dragColStart, col); c <= Math.max(dragColStart, col); c++) {
                        indexes.add(r * getColumnCount() + c);
                    }
                }
                updateModelSelection(indexes, false);
            } else { //single selection
                updateModelSelection(index, add);
            }

            //now set selection cursors in column and rows 
            setSelection(index);
        }
    }

    MolMatrixTableModel getMolMatrixTableModel() {
        return (MolMatrixTableModel) getModel();
    }

    MultipleCellRenderer getCellRenderer() {
        return this.cellRenderer;
    }

    /**
     * Sets first available structure renderer.
     */
    void updateRenderers() {
        // Fills in a default structure renderer, taken from the registry for the widget's first
        // field, only when the settings hold none; Guava's Iterables.find throws
        // NoSuchElementException if no structure renderer matches.
        final MolMatrixSettings settings = widget.getWidgetSettings();
        //set default structure renderer if it is not set
        if (settings.getStructureSettings() == null) {
            final DFField structureField = widget.getFirstField();
            if (structureField != null) {
                TableCellRenderer defaultRenderer = Iterables.find(//
                        RenderersRegistry.getDefault().findTableCellRenderers(structureField), MolMatrixWidget.IS_STRUCTURE_RENDERER);
                settings.setStructureSettings(defaultRenderer);
            }
        }

        TableCellRenderer renderer = settings.getStructureSettings();

        if (renderer != null) {

            // The MultipleCellRenderer is created and bound to the structure field only on the
            // first call that finds a renderer; later calls reuse it and only refresh its extra
            // fields and selection.
            if (this.cellRenderer == null) {
                this.cellRenderer = new MultipleCellRenderer();
                this.cellRenderer.setStructureRenderer(renderer);
                RenderersRegistry.bindRenderer(renderer, widget.getStructureField(), widget.getStructureField().getEntity(), widget.getVertexState().getResultSet());
                // Without a form the classifier is null.
                CFClassifier classifier = ((widget.getForm() == null) ? null : widget.getForm().getClassifier());
                this.cellRenderer.setClasifier(classifier);
            }
            this.cellRenderer.setExtraFields(settings.getExtraFields(),
                    settings.getExtraFieldsRenderers(), widget.getExtraVertexStates());

            //selection
            this.setRelativeSelection(this.cellRenderer, getVertexState().getSelection());

            TableCellEditor editor = AbstractWBTable.createTableCellEditorForField(getWidget().getStructureField(), getWidget().getVertexState());

            //share one MultipleCellRenderer and one editor through all columns
            Enumeration<TableColumn> cols = this.getColumnModel().getColumns();
            while (cols.hasMoreElements()) {
                TableColumn col = cols.nextElement();
                col.setCellRenderer(this.cellRenderer);
                col.setCellEditor(editor);
            }
            updateCFEnabled();
        }
    }


    @Override
    public Component prepareRenderer(TableCellRenderer tcr, int row, int column) {
       // Before each cell is painted, every extra-field classifier that needs CF data receives the
       // value of its first required field for that exact cell; only that first field is passed.
       if ( tcr instanceof MultipleCellRenderer ){
           MultipleCellRenderer mcr = (MultipleCellRenderer) tcr;
           MolMatrixTableModel tm = getMolMatrixTableModel();

           /* Provide classifiers with the value of their CF data field for the rendered cell. It is done here
            * because the correct row can only be determined for the rendered cell (repeated records in foreground).
            */
           for (TableCellRenderer renderer : mcr.getExtraFieldRenderers()) {
               if (renderer instanceof RenderersBinding.Classifier) {
                   RenderersBinding.Classifier r = (RenderersBinding.Classifier) renderer;
                   if (r.getFieldsRequiredForCF().isEmpty() == false) {
                       String cfDataFieldId = r.getFieldsRequiredForCF().get(0).getId();
                       Object cfDataValue = tm.getValue(row, column, cfDataFieldId, true);
                       r.setCFFieldsValues(Collections.singletonMap(cfDataFieldId, cfDataValue));
                   }
               }
           }
       }
       return super.prepareRenderer(tcr, row, column);
    }

    @Override
    public JScrollPane findParentScrollPane() {
        // The scroll pane comes from the widget rather than from the Swing parent; getDimensions
        // reads its viewport height.
        return getWidget().getBrowseScrollPane();
    }

    @Override
    public ViewDataProvider getViewDataProvider() {
        return widget.getViewDataProvider();
    }

    void setSettings(MolMatrixSettings settings) {
        //number col change
        if (this.getMolMatrixTableModel().getColumnCount() != settings.getColumnsCount()) {
            this.getMolMatrixTableModel().setColumnCount(settings.getColumnsCount());
            this.updateRenderers();
        }
        this.setRowHeight(settings.getCellHeight());
        this.getWidget().setSingleWidgetPrintLayout();
    }

    void updateTableSelectionFromModel() {

        // Re-posts itself to the event dispatch thread and returns, so everything below runs only
        // on that thread.
        if (EventQueue.isDispatchThread() == false) {
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    updateTableSelectionFromModel();
                }
            });
            return;
        }

        DFResultSet.VertexState vertexState = getVertexState();
        if (vertexState == null) {
            return;
        }
        final SelectionDescription vsSelection = vertexState.getSelection();
        DatasetType fgDatasetType = getForegroundDatasetType();
        // The lookup is updated even when no renderer exists yet.
        this.putVSSelectionIntoLookup(vsSelection);

        if (this.cellRenderer != null) {
            // update table data only when selection is changed
            SelectionDescription tableSelection = this.cellRenderer.getSelectionDescription();
            // The renderer and the model are refreshed only when the vertex-state selection
            // differs from the renderer's; the model receives the relative form.
            if (vsSelection.equals(tableSelection) == false) {
                tableSelection = this.setRelativeSelection(this.cellRenderer, vsSelection);
                getMolMatrixTableModel().fireSelectionChanged(CommonWidgetsUtils.getRelativeSelection(vsSelection, fgDatasetType));
            }

            //scrolling to the first row of selection, only if not caused by this table itself
            if (disableAutoScrolling == false) {
                // The lowest selected index is turned into a cell, for example 13 with 5 columns
                // gives row 2, column 3, and the table scrolls there only if that cell is not
                // fully visible.
                final int index = tableSelection.getMinSelectionIndex();
                if (index > -1) {
                    this.scrolToVisibleCell(this, this.getCellRowFromIndex(index), this.getCellColumnFromIndex(index));
                }
            }
        }
        // With the selection as foreground dataset, every call, changed selection or not, makes
        // the model refresh all its data and repaints the table.
        if (fgDatasetType == DatasetType.SELECTION) {
            getMolMatrixTableModel().fireTableDataChanged();
            repaint();
        }

    }

    /**
     * Converts the vertex-state selection for the current foreground dataset type, stores it on
     * the renderer and returns it.
     */
    private SelectionDescription setRelativeSelection(MultipleCellRenderer _cellRenderer, final SelectionDescription vsSelection) {
        SelectionDescription sel = CommonWidgetsUtils.getRelativeSelection(vsSelection, getForegroundDatasetType());
        _cellRenderer.setSelectionDescription(sel);
        return sel;
    }

    /**
     * Integer division by the column count, for example index 13 with 5 columns gives row 2; the
     * column count must not be zero.
     */
    public int getCellRowFromIndex(int i) {
        return i / getModel().getColumnCount();
    }

    /**
     * The remainder gives the column, for example index 13 with 5 columns gives column 3.
     */
    public int getCellColumnFromIndex(int i) {
        return i % getModel().getColumnCount();
    }

    /**
     * Update and repaint selection.
     * @param selectionIndex index to select
     * @param add true to add the index to the existing selection
     */
    @VisibleForTesting
    void updateModelSelection(int selectionIndex, boolean add) {
        // Wraps one flat index for clicks and arrow keys.
        this.updateModelSelection(Collections.singleton(selectionIndex), add);
    }

    /**
     * Updates model Selection from given selected indexes.
     * @param selectedIndexes indexes to select.
     * @param add true for add given idexes to existing selection.
     */
    private void updateModelSelection(Set<? extends Integer> selectedIndexes, boolean add) {
        if (this.cellRenderer == null) {
            return; //on refresh of cell renderer will be selection set
        }

        final DFResultSet.VertexState vs = getVertexState();
        final SelectionDescription vsSelection = vs.getSelection();
        final DatasetType fgDatasetType = getForegroundDatasetType();
        final SelectionDescription newMolMatrixSelection; // Absolute or relative selection depending on foreground dataset type
        final SelectionDescription toMergeWith; // Absolute or relative selection depending on foreground dataset type

        // In SELECTION mode the table indexes are positions inside the current sub-selection and
        // are made absolute, and the merge base is the sub-selection; in CURRENT_RESULTS the
        // indexes are used directly; any other type throws AssertionError.
        switch (fgDatasetType) {
            case SELECTION:
                newMolMatrixSelection = SelectionDescription.convertToAbsoluteSubSelection(vsSelection, selectedIndexes);
                toMergeWith = vsSelection.getSubSelection();
                break;
            case CURRENT_RESULTS:
                newMolMatrixSelection = SelectionDescription.create(Lists.newArrayList(selectedIndexes));
                toMergeWith = vsSelection;
                break;
            default:
                throw new AssertionError("Invalid foreground DatasetType: " + fgDatasetType);
        }

        final int size = vs.getSize();
        List<Integer> newMolMatrixSelectionList = Lists.newArrayList(newMolMatrixSelection);

        // ignore selection outside of the data
        for (Iterator<Integer> it = newMolMatrixSelectionList.iterator(); it.hasNext();) {
            if (it.next() >= size) {
                it.remove();
            }
        }

        //some data already selected
        if (add) {
            // Adding works as a toggle: with {2,5} selected, ctrl-clicking 5 gives {5}, the merge
            // adds 2 and removes 5, and the result is {2}; i is an Integer, so remove(Object)
            // removes the value, not a position.
            for (final Integer i : toMergeWith) {
                if (newMolMatrixSelectionList.contains(i)) {
                    newMolMatrixSelectionList.remove(i);
                } else {
                    newMolMatrixSelectionList.add(i);
                }
            }
        }

        final SelectionDescription selectionInTable = SelectionDescription.create(newMolMatrixSelectionList);

        final SelectionDescription cellRendererSelection; // selection used by the cell renderer
        try {
            // The finally block clears the flag even if setting the selection throws, so later
            // model updates scroll again.
            disableAutoScrolling = true;
            SelectionDescription newVSSelection;
            switch (fgDatasetType) {
                case SELECTION:
                    // In SELECTION mode the new vertex-state selection is built from the old one
                    // combined with the table selection, and the renderer receives its relative
                    // sub-selection.
                    newVSSelection = SelectionDescription.create(vsSelection, selectionInTable);
                    cellRendererSelection = newVSSelection.getRelativeSubSelection();
                    break;
                case CURRENT_RESULTS:
                    newVSSelection = selectionInTable;
                    cellRendererSelection = selectionInTable;
                    break;
                default:
                    throw new AssertionError("Invalid foreground DatasetType: " + fgDatasetType);
            }
            // The lookup and the renderer are updated before the vertex state, and the vertex
            // state is written only when its selection actually changes.
            this.putVSSelectionIntoLookup(newVSSelection);
            this.cellRenderer.setSelectionDescription(cellRendererSelection);
            if (vsSelection.equals(newVSSelection) == false) {
                IJCCoreUtils.setNewSelection(vs, newVSSelection);
            }
        } finally {
            disableAutoScrolling = false;
        }

        // The model is notified even when the vertex-state selection was unchanged.
        getMolMatrixTableModel().fireSelectionChanged(cellRendererSelection);

    }

    void setSelection(int index) {

        // An index of -1 clears the lead without touching the row and column selection models.
        if (index == -1) {
            lastSelectedItem = -1;
            return; //nothing to do
        }

        //clamp into the allowed interval
        final int size = getVertexState().getSize();
        if (index >= size) {
            index = size - 1;
        }
        if (index < 0) {
            index = 0;
        }

        final int row = this.getCellRowFromIndex(index);
        // Moves JTable's row and column lead to the cell and scrolls it into view before the flat
        // index is stored.
        this.getSelectionModel().setLeadSelectionIndex(row);
        final int column = this.getCellColumnFromIndex(index);
        this.getColumnModel().getSelectionModel().setLeadSelectionIndex(column);
        this.scrolToVisibleCell(this, row, column);

        lastSelectedItem = index;
    }

    /**
     * 
     * @return actual selection
     */
    public int getSelection() {
        // Returns only the lead cell's flat index, not the whole multi-selection.
        return (lastSelectedItem);
    }

    /*
     *  Scrolls table so the given cell is visible, does nothing if the cell is already visible
     */
    void scrolToVisibleCell(JTable table, int rowIndex, int vColIndex) {

        // When the table is not directly inside a viewport, it does not scroll.
        if (!(table.getParent() instanceof JViewport)) {
            return;
        }

        JViewport viewport = (JViewport) table.getParent();
        // This rectangle is relative to the table where the
        // northwest corner of cell (0,0) is always (0,0).
        Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);
        Rectangle rectTmp = new Rectangle(rect);
        // The location of the viewport relative to the table
        Point pt = viewport.getViewPosition();
        // Translate the cell location so that it is relative
        // to the view, assuming the northwest corner of the
        // view is (0,0)
        rect.setLocation(rect.x - pt.x, rect.y - pt.y);
        // Scroll the area into view
        Rectangle rect2 = new Rectangle(viewport.getExtentSize());
        // Scrolls only when the cell is not fully inside the visible extent; for example, with the
        // view at y=300, a 400 px extent and a 100 px cell at y=750, the relative y is 450, so it
        // scrolls.
        if (rect2.contains(rect) == false) {
            scrollRectToVisible(rectTmp); // scroll by the cell rectangle in table coordinates
        }
    }

    /**
     * Editing needs a valid cell, an event that can start editing, and, for a double click, a
     * widget that did not handle the click itself; after that the widget must allow selection
     * editing, the cell must be editable and handleBeforeEdit must return false.
     */
    @Override
    public boolean editCellAt(int row, int column, EventObject e) {
        //check that selected cell is a fields, if not do nothing
        if (checkRange(row, column) == false) {
            return false;
        }

        // widget settings allows editation, first test if we have cell in edit mode
        if (MouseClickHandler.canStartTableCellEditing(e) && (MouseClickHandler.isDoubleClick(e) == false || getWidget().handleOnDoubleClick() == false)) {
            if (getWidget().isSelectionEditable() && this.isCellEditable(row, column) && !getWidget().handleBeforeEdit()) {
                return super.editCellAt(row, column, e);
            }
        }
        return false;
    }

    /**
     * Converts the lead index into a cell and edits it; with no lead it does nothing.
     */
    void startEditSelection() {
        int selection = getSelection();
        if ( selection > -1 )
            editCellAt(getCellRowFromIndex(selection), getCellColumnFromIndex(selection));
    }

    void updateCFEnabled() {
        // Each extra-field renderer is told the current row count so it can decide whether to use
        // CF.
        MolMatrixSettings settings = getWidget().getWidgetSettings();
        List<? extends TableCellRenderer> extraFieldsRenderers = settings.getExtraFieldsRenderers();
        for (TableCellRenderer extraFieldRenderer : extraFieldsRenderers) {
            RenderersRegistry.updateUseCF(extraFieldRenderer, this.getRowCount());
        }
    }

    /**
     * Counts only full rows, for example 450 px divided by 100 px rows gives 4; a parent shorter
     * than one row gives 0, so page keys then do not move.
     */
    private int getVisibleRows(){
        return getParent().getHeight()/getRowHeight();
    }

    private DFResultSet.VertexState getVertexState() {
        return getWidget().getVertexState();
    }

    /**
     * Pairs a key code with a Ctrl flag; HOME and END behave the same with or without Ctrl.
     */
    private enum ArrowType {

        LEFT(KeyEvent.VK_LEFT, false),
        RIGHT(KeyEvent.VK_RIGHT, false),
        UP(KeyEvent.VK_UP, false),
        DOWN(KeyEvent.VK_DOWN, false),
        PAGE_UP(KeyEvent.VK_PAGE_UP, false),
        PAGE_DOWN(KeyEvent.VK_PAGE_DOWN, false),
        HOME(KeyEvent.VK_HOME, false),
        END(KeyEvent.VK_END, false),
        LEFT_CTRL(KeyEvent.VK_LEFT, true),
        RIGHT_CTRL(KeyEvent.VK_RIGHT, true),
        UP_CTRL(KeyEvent.VK_UP, true),
        DOWN_CTRL(KeyEvent.VK_DOWN, true),
        PAGE_UP_CTRL(KeyEvent.VK_PAGE_UP, true),
        PAGE_CTRL_DOWN(KeyEvent.VK_PAGE_DOWN, true),
        HOME_CTRL(KeyEvent.VK_HOME, true),
        END_CTRL(KeyEvent.VK_END, true);
        private final int key;
        private final boolean ctrlMask;

        private ArrowType(int key, boolean ctrlMask) {
            this.key = key;
            this.ctrlMask = ctrlMask;
        }
    }

    /**
     * Moves the lead relative to lastSelectedItem; with 5 columns and lead 7, DOWN gives 12 and UP
     * gives 2, and with no lead (-1) RIGHT gives 0.
     */
    private class ArrowAction extends AbstractAction {

        private final ArrowType arrowType;

        public ArrowAction(final ArrowType arrowType) {
            this.arrowType = arrowType;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int selectionIndex = 0;
            boolean ctrlMask = arrowType.ctrlMask;

            switch (arrowType) {
                case LEFT:
                case LEFT_CTRL:
                    selectionIndex = MolMatrixTable.this.lastSelectedItem - 1;
                    break;
                case RIGHT:
                case RIGHT_CTRL:
                    selectionIndex = MolMatrixTable.this.lastSelectedItem + 1;
                    break;
                case DOWN:
                case DOWN_CTRL:
                    selectionIndex = MolMatrixTable.this.lastSelectedItem + MolMatrixTable.this.getColumnCount();
                    break;
                case UP:
                case UP_CTRL:
                    selectionIndex = MolMatrixTable.this.lastSelectedItem - MolMatrixTable.this.getColumnCount();
                    break;
                case PAGE_DOWN:
                case PAGE_CTRL_DOWN:
                    selectionIndex = MolMatrixTable.this.lastSelectedItem + MolMatrixTable.this.getColumnCount() * MolMatrixTable.this.getVisibleRows();
                    break;
                case PAGE_UP:
                case PAGE_UP_CTRL:
                    selectionIndex = MolMatrixTable.this.lastSelectedItem - MolMatrixTable.this.getColumnCount() * MolMatrixTable.this.getVisibleRows();
                    break;
                case HOME_CTRL:
                case HOME:
                    selectionIndex = 0;
                    ctrlMask = false;
                    break;
                case END_CTRL:
                case END:
                    selectionIndex = MolMatrixTable.this.getVertexState().getSize() - 1;
                    ctrlMask = false;
                    break;
                default:
                    throw new IllegalStateException("Unknown arrowType: " + arrowType);
            }

            // Clamps to 0 first, then stops when the foreground is empty, then caps at the last
            // foreground row.
            if (selectionIndex < 0) {
                selectionIndex = 0;
            }

            int size = getMolMatrixTableModel().getForegroundRowCount();
            if (size == 0) {
                return;
            }
            if (selectionIndex >= size) {
                selectionIndex = size - 1;
            }

            // A Ctrl move onto an already selected cell toggles the old lead cell instead of the
            // target; otherwise the target is toggled with Ctrl or becomes the only selection
            // without it.
            if (ctrlMask && getVertexState().getSelection().isSelectedIndex(selectionIndex)) {
                updateModelSelection(lastSelectedItem, ctrlMask);
            } else {
                updateModelSelection(selectionIndex, ctrlMask);
            }

            // The lead moves to the target in every case.
            setSelection(selectionIndex);

        }
    }

    /**
     * The listeners are attached through weak wrappers, so the global actions do not keep this
     * table reachable.
     */
    private void registerShowRGroupListener() {
        final ShowRGroupAction action = (ShowRGroupAction) SystemAction.get(ShowRGroupAction.class);
        showRGroupListener = new ShowRGroupListener();
        action.addPropertyChangeListener(WeakListeners.propertyChange(showRGroupListener, action));
        rGroupsDecompositionAction = new RGroupDecompositionListener();
        final RGroupDecompositionAction rgdAction = (RGroupDecompositionAction) SystemAction.get(RGroupDecompositionAction.class);
        rgdAction.addPropertyChangeListener(WeakListeners.propertyChange(rGroupsDecompositionAction, rgdAction));
    }

    /**
     * Clearing the listener fields makes both listeners ignore events and lets them be collected;
     * the structure renderer is released if it supports it, and with the renderer gone, selection
     * updates stop until updateRenderers runs again.
     */
    void cleanUp() {
        showRGroupListener = null;
        rGroupsDecompositionAction = null;
        if ( cellRenderer != null ) {
            final TableCellRenderer renderer = cellRenderer.getStructureRenderer();
            if ( renderer instanceof StructureRendererCapability ) {
                ((StructureRendererCapability)renderer).release();
            }
            cellRenderer = null;
        }
        getMolMatrixTableModel().cleanUp();
    }

    private class ShowRGroupListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The identity check stops reacting as soon as cleanUp clears the field, even before
            // the weak wrapper is collected.
            if (showRGroupListener == this) {
                if ("rGroupVisible".equals(evt.getPropertyName())) {
                    getMolMatrixTableModel().fireTableDataChanged();
                }
            }
        }
    };

    private class RGroupDecompositionListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (rGroupsDecompositionAction == this) {
                // Refreshes all data and also repaints the header.
                if ("showRGroups".equals(evt.getPropertyName())) {
                    getMolMatrixTableModel().fireTableDataChanged();
                    getTableHeader().repaint();
                }
            }
        }
    };

    /**
     * Reads JTable's selected row and column, not lastSelectedItem, and opens a viewer for the
     * model value through the shared renderer.
     */
    void showViewer() {
        int row = getSelectedRow();
        int col = getSelectedColumn();
        if (row != -1 && col != -1) {
            Object value = getMolMatrixTableModel().getValueAt(row, col);
            TableCellViewer viewer = TableCellViewer.fromRendererViewable(value, cellRenderer);
            viewer.showViewer();
        }
    }

    boolean isSelectionViewable() {
        // True whenever a lead cell exists.
        return lastSelectedItem!=-1;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The print layout is reset each time the table is added to a component hierarchy.
        getWidget().setSingleWidgetPrintLayout();
    }

    @Override
    protected void viewportChanged() {
        // Resizes the model to the visible rows by columns reported by getDimensions.
        getMolMatrixTableModel().updateTableDataSize(getDimensions());
    }

    /**
     * Writes a changed height back into the settings and notifies listeners only when it differs;
     * the null checks allow calls made before a widget or settings exist.
     */
    @Override
    public void setRowHeight(int rowHeight) {
        super.setRowHeight(rowHeight);
        MolMatrixWidget matrixWidget = getWidget();
        if (matrixWidget != null) {
            MolMatrixSettings widgetSettings = matrixWidget.getWidgetSettings();
            if (widgetSettings != null && widgetSettings.getCellHeight() != rowHeight) {
                widgetSettings.setCellHeight(rowHeight);
                matrixWidget.updateSettings(widgetSettings);
                matrixWidget.fireSettingsChanged();
            }
        }
    }
}
