/*
 * JTable that hands viewport lookup, row scrolling and row header setup to a
 * ResizableTableSupport, and copies each row height change to an attached row header table. With
 * listenOnViewport set, it listens on the parent scroll pane's viewport while displayed and
 * forwards each change to viewportChanged, which subclasses may override.
 */
package com.im.ijc.widgets.common.table;

import com.im.ijc.core.api.views.IJCWidget;

import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

/**
 * A JTable with some common methods related to dynamic resizing capabilities.
 */
public class ResizableTableImpl<W extends IJCWidget.DesignerHandle> extends JTable implements
		ResizableTable<W> {

	private ResizableTableSupport resizableSupport;

	/**
	 * The handle of the widget creating this table.
	 */
	private final W ijcWidget;

	private final boolean listenOnViewport;
	private final ChangeListener viewportChangeListener = new ViewportChangeListener();

	public ResizableTableImpl(W ijcWidget) {
		this(null, ijcWidget, false);
	}

	public ResizableTableImpl(AbstractTableModel tableModel, W ijcWidget,
			boolean listenOnViewport) {
		super(tableModel);
		this.ijcWidget = ijcWidget;
		// The support's constructor also rebuilds the columns from the model.
		this.resizableSupport = new ResizableTableSupport(this);
		this.listenOnViewport = listenOnViewport;
	}

	@Override
	public void addNotify() {
		super.addNotify();

		// findParentScrollPane returns null unless the table sits in a JScrollPane viewport, so
		// with listenOnViewport the table must be placed in a scroll pane before it is displayed.
		if (listenOnViewport) {
			findParentScrollPane().getViewport().addChangeListener(
					viewportChangeListener);
		}
	}

	@Override
	public void removeNotify() {
		// Removed before super.removeNotify while the parent chain is still in place, matching the
		// listener added in addNotify.
		if (listenOnViewport) {
			findParentScrollPane().getViewport().removeChangeListener(
					viewportChangeListener);
		}
		super.removeNotify();
	}

	/**
	 * Example: in a 3-row, 2-column table, (2, 1) is in range while (3, 0) and (0, -1) are not.
	 */
	protected final boolean checkRange(int row, int column) {
		return row >= 0 && column >= 0 && row < getRowCount()
				&& column < getColumnCount();
	}

	protected final JViewport findParentViewport() {
		return resizableSupport.findParentViewport();
	}

	@Override
	public JScrollPane findParentScrollPane() {
		return resizableSupport.findParentScrollPane();
	}

	@Override
	public final W getWidget() {
		return ijcWidget;
	}

	@Override
	public Rectangle ensureRowVisible(int index, boolean includeSpacing) {
		return resizableSupport.ensureRowVisible(index, includeSpacing);
	}

	@Override
	public void attachRowHeaderTable(JTable headerTable) {
		resizableSupport.attachRowHeaderTable(headerTable);
	}

	@Override
	public void setRowHeight(int rowHeight) {
		super.setRowHeight(rowHeight);

		// JTable's own constructor calls setRowHeight before resizableSupport is assigned, hence
		// the null check.
		if (resizableSupport != null) {
			resizableSupport.setRowHeight(rowHeight);
		}
	}

	@Override
	public void setRowHeight(int row, int rowHeight) {
		super.setRowHeight(row, rowHeight);
		// This overload is reached only after construction, so no null check is made.
		resizableSupport.setRowHeight(row, rowHeight);
	}

	/**
	 * Called when the viewport of the parent scroll pane changes, if this
	 * table listens on it. Does nothing by default.
	 */
	protected void viewportChanged() {

	}

	private class ViewportChangeListener implements ChangeListener {

		@Override
		public void stateChanged(ChangeEvent e) {
			viewportChanged();
		}
	}

}
