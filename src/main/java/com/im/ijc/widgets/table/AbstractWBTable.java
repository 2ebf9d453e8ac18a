/*
 * Base Swing table for a table widget: it binds a widget-specific model to the table, maps copy,
 * cut, paste and delete keys to the platform's shared system actions, and turns URL values into
 * clickable links. A value counts as a link only when it passes UrlUtils.isUrl and its field has a
 * MIME-type capability. The mouse listeners track the cell under the pointer and switch the
 * hyperlink state of that cell's renderer. Cell editing is allowed through editCellAt only after
 * checks on range, selection, click type, widget editability and a before-edit hook. Subclasses
 * supply fields, cell editors, the row header and the row-height calculation, and static helpers
 * pick a cell editor from a field's value class.
 */
package com.im.ijc.widgets.table;

import com.chemaxon.df.ui.util.MouseClickHandler;
import com.im.commons.ui.Dialogs;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.capabilities.DFFieldBinaryCapability;
import com.im.df.api.capabilities.DFFieldMimeTypeCapability;
import com.im.df.api.capabilities.DFFieldPickListCapability;
import com.im.df.api.chem.Structure;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.core.api.actions.DeleteSelectedDataAction;
import com.im.ijc.core.api.renderers.IJCWidgetTableCellHyperlinkRenderer;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.sketchreg.Sketch;
import com.im.ijc.widgets.abstractwidget.WidgetBorder;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.SpecialWidgetValue;
import com.im.ijc.widgets.common.UrlUtils;
import com.im.ijc.widgets.common.table.ResizableTableImpl;
import com.im.ijc.widgets.table.editors.BinaryTCEditor;
import com.im.ijc.widgets.table.editors.BooleanTCEditor;
import com.im.ijc.widgets.table.editors.DataConvertorEditor;
import com.im.ijc.widgets.table.editors.DateTCEditor;
import com.im.ijc.widgets.table.editors.PickListTCEditor;
import com.im.ijc.widgets.table.editors.StructureTCEditor;
import com.im.ijc.widgets.table.editors.TextArrayTCEditor;
import com.im.ijc.widgets.table.editors.TextTCEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import net.jcip.annotations.GuardedBy;

import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.PasteAction;
import org.openide.util.Utilities;
import org.openide.util.actions.SystemAction;

/**
 * W is the concrete widget type returned by getWidget, and M is the widget model type that
 * getModel casts to.
 */
public abstract class AbstractWBTable<W extends AbstractTableWidget<?,?,?>, M extends TableWidgetModel> extends ResizableTableImpl<W> 
    implements IJCWidget.Cacheable
{
    /**
     * Property name fired by setAutoRowHeight, with the inverted new value as the old value.
     */
    public static final String PROP_AUTO_ROW_HEIGTH = "autoRowHeight";
    private boolean autoRowHeight;                      // Whether to resize row height according to row contents.
    /**
     * Set only while doLayout runs super.doLayout, and read by package code through
     * isInsideLayout.
     */
    private boolean insideLayout;                       // True when inside (our) doLayout method. 
    /**
     * Created on the first addNotify that finds the table inside a scroll pane's viewport, then
     * reused on later addNotify calls.
     */
    protected Component rowHeaderView;                  // The row header component.
    private WidgetBorder widgetBorder;
    /**
     * Cleared by the one-shot model listener after it computes row heights, or by
     * notifySettingsApplied; while false, that listener does nothing.
     */
    private boolean needToComputeRowHeight = true;
    @GuardedBy("EDT")
    private final MouseClickHandler clickHandler = new MouseClickHandler();
    @GuardedBy("EDT")
    private final Set<String> fieldsWithMimeType = new HashSet<String>();
    /**
     * Last cell marked as a link; getTableCellHyperlinkRenderer falls back to it when the pointer
     * is outside any cell or over a renderer that cannot show links.
     */
    private int prevRow;
    private int prevColumn;
    
    public AbstractWBTable(W ijcWidget, M tableModel, boolean listenOnViewport)
    {
        // listenOnViewport is only passed on to the superclass; the model then gets a reference to
        // this table before any other setup.
        super(tableModel, ijcWidget, listenOnViewport);
        tableModel.setTable (this);
        
        // Enable automatic row height.
        autoRowHeight = true;
        widgetBorder = new WidgetBorder();
        // First row-height pass; if the model is still empty, the listener added at the end of the
        // constructor runs it again once rows arrive.
        updateRowHeightFromRenderers();
        // Blends the look-and-feel selection background with the table background using a mixing
        // factor of 0.81, and keeps the normal foreground for selected cells.
        Color c = UIUtilities.mixColors(getSelectionBackground(), getBackground(), 0.81f);
        setSelectionBackground(c);
        setSelectionForeground(getForeground());

        // Setup copy/cut actions.
        ActionMap am = getActionMap();
        // Each system action is stored under both the platform's action-map key and the plain
        // Swing key ("copy", "cut", "paste"), so key bindings of either kind reach the same shared
        // action.
        final CopyAction copyAction = (CopyAction) SystemAction.get(CopyAction.class);
        am.put(copyAction.getActionMapKey(), copyAction);
        am.put("copy",copyAction);
        final CutAction cutAction = (CutAction) SystemAction.get(CutAction.class);
        am.put(cutAction.getActionMapKey(), cutAction);
        am.put("cut",cutAction);

        // Setup paste action.
        PasteAction pasteAction=(PasteAction)SystemAction.get(PasteAction.class);

        am.put(pasteAction.getActionMapKey(), pasteAction);
        am.put("paste",pasteAction);

        // The delete binding calls the global DeleteSelectedDataAction only while that action is
        // enabled; otherwise the key press does nothing.
        CommonWidgetsUtils.setDeleteAction(this, new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                DeleteSelectedDataAction action = (DeleteSelectedDataAction) SystemAction.get(DeleteSelectedDataAction.class);
                if (action.isEnabled())
                {
                    action.actionPerformed(e);
                }
            }
        });
        
        // JTable client property that makes an active edit stop when focus leaves the table.
        putClientProperty ("terminateEditOnFocusLost", Boolean.TRUE);
        
        // Single click on table cell should not start editing.
        putClientProperty ("JTable.autoStartsEdit", Boolean.FALSE);
        
        setGridColor(Color.DARK_GRAY);
        
        // Every pointer move updates the hand cursor and the link highlight for the cell under the
        // pointer.
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                setHyperlink(e, true);
            }
        });
        addMouseListener(new MouseAdapter() {
            // Holds the latest click so the deferred single-click runnable reads the position of
            // that click.
            private final AtomicReference<MouseEvent> mouseClickedEvent = new AtomicReference<>();
            // The run method of single click runnable will be invoked only in case of a single mouse click occurs.
            private final Runnable singleClickRunnable = new Runnable() {
                @Override
                public void run() {                    
                    // The URL opens only if the clicked point still lies on a cell that
                    // isValidHyperlinkAt accepts.
                    Point point = mouseClickedEvent.get().getPoint();
                    Object value = isValidHyperlinkAt(point);
                    if (value != null) {
                        UrlUtils.openUrl(value.toString());
                    }
                }
            };
            
            @Override
            public void mouseEntered(MouseEvent e) {
                setHyperlink(e, true);
            }
            @Override
            public void mouseExited(MouseEvent e) {
                // When the pointer leaves, the point is usually outside every cell, so the
                // renderer is found through prevRow and prevColumn and its highlight is cleared.
                setHyperlink(e, false);
            }
            @Override
            public void mouseClicked(MouseEvent e) {
                mouseClickedEvent.set(e);
                clickHandler.mouseClicked(e, singleClickRunnable, null);
            }
        });
        // Need to compute managed row height.
        final M tm = getModel();
        // Row heights from renderers need at least one row. For a model that starts empty, this
        // listener recomputes them on the first change that leaves rows, then removes itself so it
        // runs only once.
        if (getModel().getRowCount() == 0) {
            tm.addTableModelListener(new TableModelListener() {
                @Override
                public void tableChanged(TableModelEvent e) {
                    if (needToComputeRowHeight && getModel().getRowCount() > 0) {
                        updateRowHeightFromRenderers();
                        getModel().removeTableModelListener(this);
                        needToComputeRowHeight = false;
                    }
                }
            });
       }
    }

    /**
     * Returns the cell value, not a boolean: null when the point is outside the table, has no
     * field, is in a field without a MIME-type capability, or holds a value that UrlUtils.isUrl
     * rejects.
     */
    private Object isValidHyperlinkAt(Point point) {
        int row = rowAtPoint(point);
        int column = columnAtPoint(point);
        if (!checkRange(row, column)) {
            return null;
        }
        DFField f = getFieldAtPoint(point);
        if (f == null) {
            return null;
        }
        String fieldId = f.getId();
        if (!fieldsWithMimeType.contains(fieldId)) {
            return null;
        }
        Object value = getValueAt(row, column);
        return UrlUtils.isUrl(value) ? value : null;
    }

    /**
     * Finds the renderer for the pointer's cell, clears all highlighting when that cell is not a
     * link, and otherwise sets the cursor and the renderer's link cell and records the cell as the
     * previous one.
     */
    private void setHyperlink(final MouseEvent e, boolean active) {
        Point point = e.getPoint();
        int row = rowAtPoint(point);
        int column = columnAtPoint(point);
        // May return the renderer of the previously marked cell, so a highlight left on that cell
        // can still be reset.
        IJCWidgetTableCellHyperlinkRenderer renderer = getTableCellHyperlinkRenderer(row, column);
        if (renderer == null) {
            return;
        }
        // This also covers moving from a link onto a plain cell or out of the table: cursor and
        // renderer state are reset.
        if (isValidHyperlinkAt(point) == null) {
            clearHyperlinks(renderer);
            return;
        }
        // now we know the mouse is in a URL cell.
        setCursor(active ? UrlUtils.CURSOR_HAND : UrlUtils.CURSOR_DEFAULT);
        renderer.setHyperlinkCell(row, column, active);
        repaint();
        prevRow = row;
        prevColumn = column;
    }

    /**
     * Example: with the pointer below the last row, rowAtPoint gives -1, so the previous cell, say
     * (3, 2), is checked instead; its renderer is returned only if it implements the hyperlink
     * renderer interface, and null is returned otherwise.
     */
    private IJCWidgetTableCellHyperlinkRenderer getTableCellHyperlinkRenderer(int row, int column) {
        if (!checkRange(row, column)) {
            row = prevRow;
            column = prevColumn;
            if (!checkRange(row, column)) {
                return null;
            }
        }
        // A valid cell whose renderer cannot show links also falls back to the previous cell,
        // which lets a move from a link onto a plain column clear the old highlight.
        TableCellRenderer cellRenderer = getCellRenderer(row, column);
        if (!(cellRenderer instanceof IJCWidgetTableCellHyperlinkRenderer)) {
            row = prevRow;
            column = prevColumn;
            if (!checkRange(row, column)) {
                return null;
            }
            cellRenderer = getCellRenderer(row, column);
            if (!(cellRenderer instanceof IJCWidgetTableCellHyperlinkRenderer)) {
                return null;
            }
        }
        return (IJCWidgetTableCellHyperlinkRenderer) cellRenderer;
    }

    private void clearHyperlinks(IJCWidgetTableCellHyperlinkRenderer renderer) {
        setCursor(UrlUtils.CURSOR_DEFAULT);
        // Passes row and column -1 and a null state to reset the renderer's link cell.
        renderer.setHyperlinkCell(-1, -1, null);
        repaint();
    }

    /**
     * Rebuilds the set from the widget's current bound fields. It must be called before links can
     * appear, and again whenever the bound fields change.
     */
    final void setFieldsWithMimeType() {
        fieldsWithMimeType.clear();
        for (DFField field : getWidget().getBoundFields()) {
            DFFieldMimeTypeCapability cap = DIFUtilities.findCapability(field, DFFieldMimeTypeCapability.class);
            if (cap != null) {
                fieldsWithMimeType.add(field.getId());
            }
        }
    }

    /**
     * Releases the table's resources by destroying its model.
     */
    protected void destroy()
    {
        getModel().destroy();
    }

    /**
     * Scrolls vertically to the row and keeps the horizontal position: the rectangle of column 0
     * gets the x of the current visible area before scrolling.
     */
    @Override
    public synchronized Rectangle ensureRowVisible(int index, boolean includeSpacing)
    {
        Rectangle tableRect = getVisibleRect();
        Rectangle cellRect = getCellRect (index, 0, includeSpacing);
        cellRect.x = tableRect.x;
        scrollRectToVisible (cellRect);
        return cellRect;
    }   
 
    /**
     * @return the widgetBorder
     */
    public WidgetBorder getWidgetBorder() {
        return widgetBorder;
    }

    /**
     * @param widgetBorder the widgetBorder to set
     */
    public void setWidgetBorder(WidgetBorder widgetBorder) {
        WidgetBorder old = this.widgetBorder;
        this.widgetBorder = widgetBorder;
        // Fired under the name "border", not under a widget-specific property name.
        firePropertyChange("border", old, widgetBorder);
    }

    public void notifySettingsApplied()
    {
        // Stops the pending one-shot row-height listener from acting, though it stays registered
        // on the model.
        needToComputeRowHeight = false;
    }
    
    /**
     * Repaints the table header so that it shows the current list of columns
     * (e.g. after a field was added or removed).
     */
    public void repaintTableHeader ()
    {
        JTableHeader header = getTableHeader();
        if (header != null)
        {
            header.resizeAndRepaint();
        }
    }

    /**
     * Do our custom layout.
     */
    @Override
    public void doLayout()
    {
        // Layout runs only in BROWSE mode; in any other view mode the call does nothing, so
        // columns keep their current sizes.
        if (getWidget().getViewMode() == ViewMode.BROWSE)
        {
            insideLayout = true;
            try
            {
                super.doLayout();
            }
            finally
            {
                // Reset in finally so isInsideLayout never reports true after super.doLayout
                // throws.
                insideLayout = false;
            }
        }
    }

    boolean isInsideLayout()
    {
        return insideLayout;
    }

    public final void updateValue()
    {
        // Cell values are read from the model when painting, so repainting is enough to show new
        // values.
        repaint();
    }
    
    @Override
    public void addNotify(){
        super.addNotify();
        // The row header is installed only when this table is the view of an enclosing scroll
        // pane's viewport; otherwise addNotify returns after the superclass call.
        JScrollPane scrollPane = findParentScrollPane();
        if (scrollPane == null)
        {
            return;
        }
        JViewport viewport = scrollPane.getViewport();
        if (viewport == null || viewport.getView() != this)
        {
            return;
        }
        // On macOS, sets the scroll pane background from the platform explorer-view UI color.
        if(Utilities.isMac()) {
            // allow background
            scrollPane.setBackground(UIManager.getColor("NbExplorerView.background"));
        }
        if (rowHeaderView == null)
        {
            rowHeaderView = createRowHeaderView(scrollPane);
        }
        // Setting the same cached component again on each addNotify keeps a single row header
        // across remove and re-add.
        scrollPane.setRowHeaderView(rowHeaderView);
        // Set table view position to the row header.
        scrollPane.getRowHeader().setViewPosition(viewport.getViewPosition());
    }
    
    @Override
    public final M getModel() {
        // Returns null when the installed model is a DefaultTableModel; any other model is cast to
        // M without a check.
        TableModel model = super.getModel();
        
        // A plain DefaultTableModel is not a widget model.
        return (model instanceof DefaultTableModel) ? null : (M)model;
    }
    
    public final TableEntityMapping getTableEntityMapping() {
        return getModel().getEntityMapping();
    }
       
    /**
     * Recomputes row heights only while automatic row height is on; otherwise it does nothing.
     */
    public final void updateRowHeightFromColumns()
    {        
        if (isAutoRowHeight())
        {
            updateRowHeightFromRenderers();
        }
    }
    
    /**
     * Called from the constructor, from the one-shot model listener and from
     * updateRowHeightFromColumns.
     */
    protected abstract void updateRowHeightFromRenderers();
    
    public final void setAutoRowHeight(boolean autoRowHeight)
    {
        // Setting the same value fires nothing; a change fires PROP_AUTO_ROW_HEIGTH and, when
        // switched on, recomputes row heights at once.
        if (autoRowHeight != this.autoRowHeight)
        {
            this.autoRowHeight = autoRowHeight;
            firePropertyChange(PROP_AUTO_ROW_HEIGTH, !autoRowHeight, autoRowHeight);
            updateRowHeightFromColumns();
        }
    }

    public final boolean isAutoRowHeight()
    {
        return autoRowHeight;
    }
    
    public abstract List<? extends DFField> getFields();

    /** Returns the field for the given column.
     * @param column Column number
     * @return Field for a column */
    public abstract DFField getField (int column);
    
    /**
     * Used by isValidHyperlinkAt; a null result means the point is not a link.
     */
    public abstract DFField getFieldAtPoint(Point p);

    public abstract Collection<? extends DFField> getSelectedFields();

    /**
     * Cells that show the NO_DATA placeholder are never editable.
     */
    @Override
    public boolean isCellEditable( int row, int column )
    {
        Object val = getValueAt( row, column );
        return !SpecialWidgetValue.NO_DATA.equals( val );
    }
    
    @Override
    public final boolean editCellAt(int row, int column, EventObject e)
    {
        // Checks run in order, and any failing check returns false: cell range, an existing row
        // and column selection, an event allowed to start editing, double-click handling, widget
        // editability, the before-edit veto, and finally the superclass editor start.
        if (!checkRange(row, column))
        {
            return false;
        }
        if (getSelectedRow()==-1 || getSelectedColumn() == -1)
        {
            return false;
        }
        
        if (!MouseClickHandler.canStartTableCellEditing(e))
        {
            return false;
        }
        // A double click may be consumed by the widget itself.
        if (MouseClickHandler.isDoubleClick(e))
        {
            clickHandler.setWasDoubleClick(true);
            // When the widget handles the double click itself, no editor opens.
            if (getWidget().handleOnDoubleClick())
            {
                return false;
            }
            Object value = getValueAt(row, column);
            // A double click on a NO_DATA cell shows an info dialog instead of opening an editor.
            if (SpecialWidgetValue.NO_DATA.equals(value))
            {
                Dialogs.showInfo(Bundle.noDataToEdit());
                return false;
            }
        }
        // Normal handling.
        // Field-specific restrictions; if restricted - return without events.
        boolean editable;
        // WBTableWidget decides per cell; other widgets are editable only when they implement
        // IJCWidget.Editable and report their selection as editable.
        if (getWidget() instanceof WBTableWidget)
        {
            editable = ((WBTableWidget) getWidget()).isSelectionEditable(row, column);
        }
        else
        {
            // TODO: should we handle editable state for all views with cell selection enabled?
            editable = getWidget() instanceof IJCWidget.Editable ? ((IJCWidget.Editable) getWidget()).isSelectionEditable() : false;
        }
        if (editable && super.isCellEditable(row, column))
        {
            // Fire beforeEdit event.
            if(handleBeforeEdit(row, column))
                return false;

            if(super.editCellAt(row, column, e)) {
                Component c = getEditorComponent();
                // The editor gets focus at once, and text editors select all their text, so typing
                // replaces the old value.
                c.requestFocus();

                if (c instanceof JTextComponent) {
                    ((JTextComponent) c).selectAll();
                }
            } else 
                return false;

            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Returns true to veto the edit. A DateTCEditor's own hook runs first; if it returns false the
     * widget's hook is skipped and the result is false, so editing goes ahead. Otherwise the
     * widget's handleBeforeEdit decides.
     */
    public boolean handleBeforeEdit(int row, int column) {
        boolean handleBeforeEdit = true;
        TableCellEditor tce = getIjcTableCellEditor(row, column);
        if(tce instanceof DateTCEditor) {
            DateTCEditor dateTCEditor = (DateTCEditor)tce;
            handleBeforeEdit = dateTCEditor.handleBeforeEdit();
        }
        return handleBeforeEdit ? ((AbstractTableWidget)getWidget()).handleBeforeEdit() : false;
    }
    
    /**
     * The widget's after-edit hook runs unless the cell's editor is a DateTCEditor whose own
     * handleAfterEdit returned false.
     */
    public void handleAfterEdit(int row, int column) {
        boolean handleAfterEdit = true;
        TableCellEditor tce = getIjcTableCellEditor(row, column);
        if(tce instanceof DateTCEditor) {
            handleAfterEdit = ((DateTCEditor)tce).handleAfterEdit();
        }
        if(handleAfterEdit)
            ((AbstractTableWidget)getWidget()).handleAfterEdit();
    }
    
    /**
     * Used by handleBeforeEdit and handleAfterEdit to find date editors and run their hooks.
     */
    protected abstract TableCellEditor getIjcTableCellEditor(int row, int column);
    
    /**
     * Override that keeps the horizontal scroll position
     * when the selection changes.
     */
    @Override
    public void setRowSelectionInterval(int index0, int index1)
    {
        {
            // If selecting the row scrolls the view, the scroll is redone with the old x, so only
            // vertical scrolling remains. Example: a view at x = 200 that jumped to x = 0 is
            // scrolled back to x = 200.
            Rectangle r = getVisibleRect();
            super.setRowSelectionInterval(index0, index1);
            Rectangle rnew = getVisibleRect();
            // no horizontal scrolling on selection
            if (!r.equals(rnew))
            {
                rnew.x = r.x;
                scrollRectToVisible(rnew);
            }
        }
    }

    /**
     * Returns table widget classifier assuming parent form exists.
     * @return Classifier or <code>null</code>.
     */
    protected CFClassifier findClassifier()
    {
        // Returns null when there is no widget or the widget has no form.
        CFClassifier classifier = null;

        IJCWidget.DesignerHandle widget = getWidget();
        if (widget != null)
        {
            AbstractViewTopComponent form = widget.getForm();

            if (form != null)
            {
                classifier = form.getClassifier();
            }
        }
        return classifier;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Static utilities
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Create editor for specific field according to its type.
     */
    public static TableCellEditor createTableCellEditorForField(DFField field, DFResultSet.VertexState vs)
    {
        TableCellEditor editor;

        // Checks run in order and the first match wins: number, date, boolean, string array,
        // structure, binary capability, then plain text. After that, a pick list used by the field
        // replaces whatever editor was chosen. For example, an Integer field with a pick list gets
        // a PickListTCEditor.
        Class fieldType = field.getFieldClass();
        if (Number.class.isAssignableFrom(fieldType))
        {
            editor = createNumericEditor(field);
        }
        else if (Date.class.isAssignableFrom(fieldType))
        {
            editor = new DateTCEditor(field);
        }
        else if (Boolean.class.isAssignableFrom(fieldType))
        {
            editor = new BooleanTCEditor(field);
        }
        else if (String[].class.isAssignableFrom(fieldType))
        {
            editor = new TextArrayTCEditor();
        }
        else if (Structure.class.isAssignableFrom(fieldType))
        {
            // The structure editor receives the field and vertex state, and its sketcher is set to
            // one of the implicit-hydrogen display types.
            StructureTCEditor stEd = new StructureTCEditor();
            stEd.setField(field);
            stEd.setVertexState(vs);
            editor = stEd;
            stEd.getSketcher().setImplicitH(Sketch.ImplicitHType.IMPLICITH_HETEROTERM_S);
        }
        else if (DIFUtilities.findCapability(field, DFFieldBinaryCapability.class) != null)
        {
            editor = new BinaryTCEditor(field);
        }
        else
        {
            editor = new TextTCEditor();
        }

        // A pick list, if used by the field, replaces the type-specific editor.
        DFFieldPickListCapability pickList = DFFieldPickListCapability.getPickListIfUsed(field);
        if (pickList != null)
        {
            editor = new PickListTCEditor(field);
        }
        return editor;
    }

    /**
     * Create numeric editor
     * @param field a numeric field for the editor
     */
    private static TableCellEditor createNumericEditor(DFField field)
    {
        // The cast assumes the converter editor's component is a JTextField; right alignment lines
        // numbers up by their last digit.
        DataConvertorEditor editor = new DataConvertorEditor(field);
        ((JTextField)editor.getComponent()).setHorizontalAlignment(JTextField.RIGHT);
        return editor;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Abstract
    ///////////////////////////////////////////////////////////////////////////

    protected abstract Component createRowHeaderView(JScrollPane scrollPane);
    
}
