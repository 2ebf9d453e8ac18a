/*
 * Helper bound to one JTable that finds its parent viewport and scroll pane, scrolls a row into
 * view without horizontal movement, and copies the table's default and per-row heights to an
 * attached row header table so the rows of both line up.
 */
package com.im.ijc.widgets.common.table;

import java.awt.Container;
import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;

public class ResizableTableSupport {

	private JTable rowHeaderTable;
	// the table whose row heights are mirrored on the row header table
	private JTable table;

	public ResizableTableSupport(JTable table) {
		this.table = table;
		// Columns are rebuilt from the table's current model as soon as the helper is created.
		table.createDefaultColumnsFromModel();
	}

	public final JViewport findParentViewport() {
		Container p = table.getParent();

		return p instanceof JViewport ? (JViewport) p : null;
	}

	public JScrollPane findParentScrollPane() {
		JViewport viewport = findParentViewport();

		if (viewport != null) {
			Container gp = viewport.getParent();

			return gp instanceof JScrollPane ? (JScrollPane) gp : null;
		}

		return null;
	}

	public synchronized Rectangle ensureRowVisible(int index,
			boolean includeSpacing) {
		Rectangle tableRect = table.getVisibleRect();
		Rectangle cellRect = table.getCellRect(index, 0, includeSpacing);

		// Taking x from the visible rect keeps the horizontal scroll position, so only vertical
		// scrolling happens.
		cellRect.x = tableRect.x;

		table.scrollRectToVisible(cellRect);
		return cellRect;
	}

	public void attachRowHeaderTable(JTable headerTable) {
		if (headerTable == null) {
			throw new IllegalArgumentException();
		}

		this.rowHeaderTable = headerTable;

		// Set up row height and scale of the header table
		rowHeaderTable.setRowHeight(table.getRowHeight());

		// Per-row heights are copied once here; heights set later reach the header only through
		// the setRowHeight methods.
		for (int row = 0; row < table.getRowCount(); row++) {
			int rowHeight = table.getRowHeight(row);

			if (rowHeight > 0) {
				rowHeaderTable.setRowHeight(row, rowHeight);
			}
		}
	}

	public void setRowHeight(int rowHeight) {
		// Before a header table is attached, height changes are not forwarded.
		if (rowHeaderTable != null) {
			rowHeaderTable.setRowHeight(rowHeight);
		}
	}

	public void setRowHeight(int row, int rowHeight) {
		if (rowHeaderTable != null) {
			rowHeaderTable.setRowHeight(row, rowHeight);
		}
	}
}
