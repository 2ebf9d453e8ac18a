/*
 * Shows result-set data as a tree table: model column 0 is the tree, and every later model column
 * n shows the field of settings column n − 1. Columns are BrowseColumn instances identified by
 * their field, which lets updateSettings match, update, add, hide and drop columns when settings
 * change. When a model is set and a vertex state exists, a BrowseSelectionModel links the table
 * selection to that vertex state, and tableChanged flags model-driven selection shifts as
 * external. Scrolling, row heights and the row header go through ResizableTableSupport, and
 * tree-column cells toggle expansion instead of opening an editor.
 */
package com.im.ijc.widgets.outline;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.widgets.common.table.IJCTables;
import com.im.ijc.widgets.common.table.ResizableTable;
import com.im.ijc.widgets.common.table.ResizableTableSupport;
import com.im.ijc.widgets.outline.datamodel.EntityRowModel;
import com.im.ijc.widgets.outline.datamodel.VTreeOutlineModel;
import com.im.ijc.widgets.table.AbstractWBTable;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

import org.netbeans.swing.outline.Outline;
import org.openide.util.Utilities;

class BrowseOutline extends Outline implements ResizableTable<OutlineWidget> {
   private static final Logger LOG = Logger.getLogger(BrowseOutline.class.getName());

   /**
    * May be null; setModel then keeps the default selection model.
    */
   private final DFResultSet.VertexState vertexState;
   /**
    * Replaced by updateSettings; createColumn reads it, so columns created later follow the latest
    * settings.
    */
   private OutlineSettings settings;
   private final CFClassifier clasifier;
   private final ResizableTableSupport resizableSupport;

   private final OutlineWidget ijcWidget;

   BrowseOutline(OutlineWidget w,
                 DFResultSet.VertexState vs,
                 OutlineSettings settings,
                 CFClassifier clasifier) {
      this.vertexState = vs;
      this.settings = settings;
      this.clasifier = clasifier;
      this.ijcWidget = w;
      this.resizableSupport = new ResizableTableSupport(this);
      IJCTables.provideCellPopupMenu(this, null);
      setRowSelectionAllowed(true);
      setColumnSelectionAllowed(true);
      setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
   }

   @Override
   public void addNotify() {
      super.addNotify();
      if (Utilities.isMac()) {
         findParentScrollPane().setBackground(UIManager.getColor("NbExplorerView.background"));
         setGridColor(Color.DARK_GRAY);
      }
   }

   VTreeOutlineModel getVTreeOutlineModel() {
      return (VTreeOutlineModel) getModel();
   }

   @Override
   protected TableColumn createColumn(int modelIndex) {
      // Example: model index 3 takes settings column 2, which is the third entry.
      return (modelIndex == 0)
              ? super.createColumn(modelIndex)
              : new BrowseColumn(modelIndex, settings.getColumns().get(modelIndex - 1));
   }

   @Override
   protected TableColumnModel createDefaultColumnModel() {
      return new OutlineTableColumnModel();
   }

   private void bindRenderer(Object renderer, DFField field) {
        // The current row count is passed, so each bind sees the count at the moment the column is
        // created or updated.
        RenderersRegistry.bindRenderer(renderer, field, field.getEntity(),
                                       this.vertexState.getResultSet(),
                                       this.clasifier,
                                       getRowCount());
    }

   void updateSettings(OutlineSettings newSettings) {
      // Starts at 1 because model column 0 is the tree; it tracks the model index of the settings
      // entry being handled.
      int colIndex = 1; // fake tree column
      final OutlineTableColumnModel colModel = (OutlineTableColumnModel) getColumnModel();
      // Columns matched by field are taken out of this set during the loop; whatever remains
      // afterwards is removed.
      final Set<TableColumn> colsToRemove = new HashSet<>(colModel.getAllColumns());
      // tree column must stay intact
      colsToRemove.remove(colModel.getColumn(convertColumnIndexToView(0)));
      boolean rowModelSwitched = false;
      for (OutlineColumnSettings outlineColumnSettings : newSettings.getColumns()) {
         BrowseColumn column;
         // Lookup is by field; null means no column shows this field yet.
         column = (BrowseColumn) colModel.getColumn(outlineColumnSettings.getField());
         if (column != null) {
            // update column
            column.update(outlineColumnSettings);
            colsToRemove.remove(column);
         } else {
            // add field
            final TableModel model = getModel();
            if (model instanceof VTreeOutlineModel) {
               // The row model receives the complete new settings before the new column is added,
               // so that a column exists in the model for it.
               final EntityRowModel rowModel = ((VTreeOutlineModel) model).getRowModel();
               rowModel.setSettings(newSettings);
               rowModelSwitched = true;
               // Here colIndex equals the field's position in newSettings plus one, so the third
               // settings entry gets model index 3.
               column = new BrowseColumn(colIndex, outlineColumnSettings);
               colModel.addColumn(column);
            }
         }
         // set visibility
         colModel.setColumnHiddenOnlyInModel(column, !outlineColumnSettings.isVisible());
         colIndex++;
      }
      // remove columns not in settings
      for (TableColumn column : colsToRemove) {
         colModel.removeColumn(column);
      }
      // The row model now follows newSettings, so every column takes its position there plus one.
      if (rowModelSwitched) {
         // Columns that already existed still carry their old model index. Example: with old
         // settings [A, B] and new settings [C, A, B], A moves from 1 to 2 and B from 2 to 3.
         int modelIndex = 1;
         for (OutlineColumnSettings outlineColumnSettings : newSettings.getColumns()) {
            ((BrowseColumn) colModel.getColumn(outlineColumnSettings.getField())).setModelIndex(modelIndex++);
         }
      }
      // Stored only after the loop, so createColumn sees the new settings from then on.
      this.settings = newSettings;
   }

   @Override
   public void setModel(TableModel mdl) {
      super.setModel(mdl);
      if (this.vertexState != null) {
         // A fresh selection model is built for every new model and starts out empty.
         final BrowseSelectionModel browseSelectionModel = new BrowseSelectionModel(this, this.vertexState);
         setSelectionModel(browseSelectionModel);
         browseSelectionModel.clearSelection();
      }
   }

   /**
    * Rows change when the tree follows the vertex state; the selection shifts the table makes for
    * them are not the user's and are not pushed back to the vertex state.
    */
   @Override
   public void tableChanged(TableModelEvent e) {
      if (!(getSelectionModel() instanceof BrowseSelectionModel)) {
         super.tableChanged(e);
         return;
      }
      BrowseSelectionModel sm = (BrowseSelectionModel) getSelectionModel();
      // The finally block resets the flag even if super.tableChanged throws, so later user
      // selections are pushed to the vertex state again.
      sm.setExternalChange(true);
      try {
         super.tableChanged(e);
      } finally {
         sm.setExternalChange(false);
      }
   }

    @Override
    public void attachRowHeaderTable(JTable headerTable) {
        resizableSupport.attachRowHeaderTable(headerTable);
    }

    @Override
    public JScrollPane findParentScrollPane() {
        return resizableSupport.findParentScrollPane();
    }

    @Override
    public OutlineWidget getWidget() {
        return ijcWidget;
    }

    /**
     * Equality and hashing use the field alone, which lets the HashSet in updateSettings treat
     * columns showing the same field as one.
     */
    final class BrowseColumn extends Outline.OutlineColumn {
       private final DFField field;

      BrowseColumn(int modelIndex, OutlineColumnSettings column) {
         super(modelIndex);
         // A column without a field is rejected here with NullPointerException.
         this.field = Preconditions.checkNotNull(column.getField());
         update(column);
         // The editor is created once per column; update changes the renderer, title and width but
         // not the editor.
         setCellEditor(AbstractWBTable.createTableCellEditorForField(this.field, BrowseOutline.this.vertexState));
      }

       DFField getField() {
         return field;
      }

      private void update(OutlineColumnSettings colSettings) {
         final TableCellRenderer renderer = colSettings.getRenderer();
         // The renderer is bound to this column's field and result set before it is installed, on
         // every update.
         bindRenderer(renderer, field);
         setCellRenderer(renderer);
         // set header value which might differ from the name
         String title = colSettings.getTitle();
         // Only a null title falls back to the field name; an empty title is kept.
         if (title == null) {
            title = field.getName();
         }
         setHeaderValue(title);
         applyWidth(colSettings);
      }

      void applyWidth(OutlineColumnSettings colSettings) {
         final int w = colSettings.getWidth();
         // A width of zero or less leaves the current width unchanged.
         if (w > 0) {
            setWidth(w);
            setPreferredWidth(w);
         }
      }

      // Object Overrides

      @Override
      public String toString() {
         return MoreObjects.toStringHelper(this).add("Field name", this.field.getName()).toString();
      }

      @Override
      public boolean equals(Object obj) {
         if (obj == null || !(obj instanceof BrowseColumn)) {
            return false;
         }
         // Model index and header are ignored; only the field decides equality.
         return Objects.equal(this.field, ((BrowseColumn) obj).field);
      }

      @Override
      public int hashCode() {
         return Objects.hashCode(this.field);
      }
   }

    // <editor-fold defaultstate="collapsed" desc="Overriden Methods">
   @Override
   public Rectangle ensureRowVisible(int index, boolean includeSpacing) {
      return resizableSupport.ensureRowVisible(index, includeSpacing);
   }

   @Override
   public void setRowHeight(int rowHeight) {
      super.setRowHeight(rowHeight);
      // resizableSupport is final but is assigned after the superclass constructor runs, so a call
      // made during that constructor finds it still null.
      if (resizableSupport != null) {
         resizableSupport.setRowHeight(rowHeight);
      }
   }

   @Override
   public void setRowHeight(int row, int rowHeight) {
     // Per-row heights go only to the support object and are not passed to super.
     resizableSupport.setRowHeight(row, rowHeight);
   }
    // </editor-fold>

    /**
     * Tree column cells are never edited; a double click or an expand request
     * recognized by the tree column renderer toggles the node instead.
     * Other columns use the default editing.
     **/
    @Override
    public boolean editCellAt(int row, int column, EventObject e) {
        if (!isTreeColumnIndex(column)) {
            return super.editCellAt(row, column, e);
        }
        // The layout cache is indexed by model row, so the view row is converted first.
        TreePath path = this.getLayoutCache().getPathForRow(this.convertRowIndexToModel(row));
        // Leaves cannot expand, so nothing happens and no editor opens.
        if (this.getOutlineModel().isLeaf(path.getLastPathComponent())) {
            return false;
        }
        boolean expandRequested = false;
        if (e instanceof MouseEvent) {
            MouseEvent mouseEvent = (MouseEvent)e;
            // Two or more clicks always count as an expand request, without asking the renderer.
            expandRequested = mouseEvent.getClickCount() >= 2;
            TableCellRenderer renderer = this.getColumnModel().getColumn(column).getCellRenderer();
            // delegate decission to TreeColumnRenderer as clicking on group header before click on its cells too often causes
            // opening group header inplace editor
            if (!expandRequested && renderer instanceof TreeColumnRenderer) {
                TreeColumnRenderer tcr = (TreeColumnRenderer) renderer;
                Rectangle cellRect = this.getCellRect(row, column, false);
                // The renderer is given the cell's bounds for the hit test, then moved out of view
                // with zero size.
                tcr.setBounds(cellRect);
                // The event point is first made relative to the cell, because isExpandRequest
                // works in cell coordinates.
                expandRequested = tcr.isExpandRequest(path, this.getCoordinatesWithinCell(mouseEvent.getPoint(), row, column));
                tcr.setBounds(-cellRect.width, -cellRect.height,0,0);
            }
        }
        if (expandRequested) {
            // Each expand request toggles the node: collapsed becomes expanded, and expanded
            // becomes collapsed.
            boolean expanded = this.getLayoutCache().isExpanded(path);
            if (!expanded) {
                this.getOutlineModel().getTreePathSupport().expandPath(path);
            } else {
                this.getOutlineModel().getTreePathSupport().collapsePath(path);
            }
        }
        // Always false, so no editor ever opens in the tree column.
        return false;
    }
    private Point getCoordinatesWithinCell(Point p, int row, int col) {
        Insets ins = this.getInsets();
        Point cellLocation = this.getCellRect(row, col, false).getLocation();
        // Example: a click at (120, 45) in a cell at (100, 40) with left inset 2 and top inset 0
        // gives (18, 5).
        return new Point(p.x - cellLocation.x - ins.left, p.y - cellLocation.y - ins.top);
    }


   private boolean isTreeColumnIndex(int column) {
      // Uses the model index, so the tree column is still found after the user reorders columns in
      // the view.
      final int c = convertColumnIndexToModel(column);
      return c == 0;
   }
}
