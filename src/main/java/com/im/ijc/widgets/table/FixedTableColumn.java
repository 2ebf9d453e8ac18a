/*
 * Column placed in the fixed table that mirrors one widget-table column. While that column is
 * fixed, the mirror acts as a normal resizable column with a minimum width and writes its
 * preferred width back to the widget column's real width. While the column is not fixed, every
 * width getter returns zero, so it takes no space. The renderer and header value always come from
 * the widget column.
 */
package com.im.ijc.widgets.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * TableColumn that mirrors its WBTableColumn peer
 */
final class FixedTableColumn extends TableColumn implements PropertyChangeListener {

    private final WBTableColumn wbTableColumn;

    FixedTableColumn(WBTableColumn tc) {
        // Starts from the widget column's real width, because that column may already be hidden.
        super(tc.getModelIndex(), tc.getRealWidth(), tc.getCellRenderer(), tc.getCellEditor());
        wbTableColumn = tc;
    }

    @Override
    public int getMaxWidth() {
        return isFixed() ? Integer.MAX_VALUE : 0;
    }

    @Override
    public int getMinWidth() {
        // The 15-pixel floor also bounds drag-resizing of the last fixed column.
        return isFixed() ? 15 : 0;
    }

    @Override
    public int getWidth() {
        return isFixed() ? super.getWidth() : 0;
    }

    @Override
    public void setPreferredWidth(int preferredWidth) {
        // The width is always stored here, but it is copied back to the widget column only while
        // the column is fixed.
        super.setPreferredWidth(preferredWidth);
        if (isFixed()) {
            wbTableColumn.setRealWidth(preferredWidth);
        }
    }

    @Override
    public int getPreferredWidth() {
        return isFixed() ? super.getPreferredWidth() : 0;
    }

    @Override
    public TableCellRenderer getCellRenderer() {
        return wbTableColumn.getCellRenderer();
    }

    @Override
    public Object getHeaderValue() {
        return wbTableColumn.getHeaderValue();
    }

    boolean isFixed() {
        return wbTableColumn.isFixed();
    }

    // ----- PropertyChangeListener methods

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // While fixed, a width change on the widget column hides it again and copies the new width
        // here, and setPreferredWidth then writes it back as the real width.
        if (isFixed() && ("columnWidth".equals(evt.getPropertyName()))) {
            // musi to byt hidden
            wbTableColumn.hide();

            // premietnime to sem
            setPreferredWidth((Integer) evt.getNewValue());
        }
    }

    void cleanUp() {
        // odregistruje sa z property change
        wbTableColumn.removePropertyChangeListener(this);
    }
}
