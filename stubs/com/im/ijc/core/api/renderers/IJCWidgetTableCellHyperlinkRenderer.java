/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.renderers;

import javax.swing.table.TableCellRenderer;

/** A cell renderer that shows links, marking the cell under the mouse. */
public interface IJCWidgetTableCellHyperlinkRenderer extends TableCellRenderer {

    /**
     * The cell under the mouse; (-1, -1, null) clears it.
     * @param active whether the link in the cell is active (hovered)
     */
    void setHyperlinkCell(int row, int column, Boolean active);
}
