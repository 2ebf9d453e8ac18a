package com.im.ijc.widgets.common.table;

import com.im.ijc.core.api.views.IJCWidget;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * The signatures match JTable's, so a JTable subclass satisfies most of them without extra code.
 */
public interface ResizableTable<W extends IJCWidget.DesignerHandle> {

	/**
	 * Causes the row header table to be formatted as indicated by this. Tying
	 * in the row header table within this JTable impl has the benefit of the
	 * implementation of the table having to take care of the synchronisation of
	 * the row header table with the data of the table itself.
	 */
	public void attachRowHeaderTable(JTable headerTable);

	/**
	 * Returns the rectangle that was scrolled to.
	 */
	public Rectangle ensureRowVisible(int index, boolean includeSpacing);

	/**
	 * If this table is managed by a scroll pane (in a viewport) this method
	 * returns the parent JScrollPane. If not null is returned.
	 * 
	 * @return the parent JScrollPane or null if not applicable.
	 */
	public JScrollPane findParentScrollPane();

	/**
	 * @return A return type specific to the designer in usage. This is for
	 *         convenience, to de-cast from the ViewerHandle in use.
	 */
	public W getWidget();

	public int getRowHeight();

	public int getRowHeight(int row);

	/**
	 * JTable rejects heights that are not positive with IllegalArgumentException.
	 */
	public void setRowHeight(int rowHeight) throws IllegalArgumentException;

	public void setRowHeight(int row, int rowHeight)
			throws IllegalArgumentException;

	public int columnAtPoint(Point point);

	public Rectangle getCellRect(int row, int column, boolean includeSpacing);

	public void setRowSelectionInterval(int index0, int index1)
			throws IllegalArgumentException;

	public int[] getSelectedRows();

	public ListSelectionModel getSelectionModel();
	
	public int getWidth();

	public void paintImmediately(int x, int y, int width, int height);
}
