/*
 * A list that sits beside a JTable as its row header, one entry per table row, and is kept in step
 * with that table. Table property and model events keep its fixed cell height equal to the table's
 * row height and its width large enough for the longest row number. For a WBTable, two selection
 * listeners copy the selection each way through adjustListModel. The ignoreChanges flag and the
 * paused adjusting state stop each copy from echoing back, and a popup offers insert and delete
 * row actions. For a ResizableTable, scrolling the header while it has focus moves the main
 * viewport, and a TableRowResizer supports row resizing whose outline paint draws. Mouse handlers
 * scroll the touched row into view, and a plain press selects every column.
 */
package com.im.ijc.widgets.table;

import com.chemaxon.df.ui.util.MouseClickHandler;
import com.google.common.base.Strings;
import com.im.commons.ui.Fonts;
import com.im.ijc.core.api.actions.DeleteRowsAction;
import com.im.ijc.core.api.actions.InsertRowAction;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.table.ResizableTable;
import com.im.ijc.widgets.common.table.ResizableTableImpl;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ActionMap;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.PasteAction;
import org.openide.util.actions.SystemAction;

public final class TableRowHeader extends JList implements PropertyChangeListener, TableModelListener {

	private final JTable table;
	private TableRowResizer tableRowResizer;
	private ChangeListener synchronizeViewportListener;
	private boolean ignoreChanges = false;

	/**
	 * The outline and build-mode headers use the plain model, ignore selection in the renderer and
	 * enable cherry picking; the molecule matrix variant only turns cherry picking off.
	 */
	public static TableRowHeader createForOutline(JTable table) {
		return new TableRowHeader(new TableRowHeaderModel(table), table, true, true);
	}

	public static TableRowHeader createForMolMatrix(JTable table) {
		return new TableRowHeader(new TableRowHeaderModel(table), table, true, false);
	}

	static TableRowHeader createForTableWidgetBuildMode(JTable table) {
		return new TableRowHeader(new TableRowHeaderModel(table), table, true, true);
	}

	/**
	 * Only the table widget gets the cherry-picking model and selection-aware rendering; since it
	 * is a WBTable it also gets selection mirroring and the popup.
	 */
	static TableRowHeader createForTableWidget(WBTable table) {
		return new TableRowHeader(new CherryPickingTableRowHeaderModel(table), table, false, true);
	}

	private TableRowHeader(ListModel listModel, final JTable table, boolean ignoreSelection,
			boolean cherryPickingEnabled) {
		super(listModel);
		this.table = table;
		// These registrations feed propertyChange and tableChanged; the model listener is attached
		// to the model the table has at construction.
		table.addPropertyChangeListener(this);
		table.getModel().addTableModelListener(this);

		setFixedCellHeight(table.getRowHeight());
		setFixedCellWidth(preferredWidth());
		setAlignmentY(0.0f);

		setCellRenderer(new RowHeaderRenderer(table, ignoreSelection, cherryPickingEnabled));
		setBackground(null);

		if (table instanceof WBTable) {
			registerPopup();
			table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

				@Override
				public void valueChanged(ListSelectionEvent e) {
					// Copies table selection into the header. Adjusting events are skipped, and so
					// are events raised while adjustListModel or the Shift-click path is writing,
					// because ignoreChanges is set then.
					if (!e.getValueIsAdjusting() && !ignoreChanges) {
						adjustListModel(table.getSelectionModel(), getSelectionModel());
					}
				}
			});

			addListSelectionListener(new ListSelectionListener() {

				@Override
				public void valueChanged(ListSelectionEvent e) {
					if (!e.getValueIsAdjusting() && !ignoreChanges) {
						// Copies header selection into the table, then asks the WBTable to
						// schedule its IJC selection update.
						adjustListModel(getSelectionModel(), table.getSelectionModel());
						((WBTable) table).scheduleUpdateIJCSelectionAccordingToTable();
					}
				}
			});

		}

		addMouseListener(new MouseAdapter() {
			// Remembers whether the previous press had Control held, to detect a Shift click that
			// follows a Control selection.
			private boolean wasControlDown = false;
			private boolean selectWholeRow = false;

			@Override
			public void mouseClicked(MouseEvent e) {
				ensureRowVisible(locationToIndex(e.getPoint()));
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// A Shift press after a Control press applies the header's min to max range to the
				// table. The range is removed if the anchor row is not selected in the table and
				// added otherwise, then copied back to the header. adjustListModel clears
				// ignoreChanges and unpauses at its end.
				if (wasControlDown && !e.isControlDown()) {
					wasControlDown = false;
					if (e.isShiftDown() && getAnchorSelectionIndex() != -1) {
						ignoreChanges = true;
						pauseListeners(true);

						if (!table.getSelectionModel().isSelectedIndex(getAnchorSelectionIndex())) {
							table.getSelectionModel().removeSelectionInterval(getMinSelectionIndex(),
									getMaxSelectionIndex());
						} else {
							table.getSelectionModel().addSelectionInterval(getMinSelectionIndex(),
									getMaxSelectionIndex());
						}
						adjustListModel(table.getSelectionModel(), getSelectionModel());
					}
				}

				wasControlDown = e.isControlDown();

				// Control+Shift press: a lead row already selected in both lists is deselected in
				// the header.
				if (e.isControlDown() && e.isShiftDown()) {
					int lead = getLeadSelectionIndex();
					if (table.getSelectionModel().isSelectedIndex(lead) && isSelectedIndex(lead)) {
						removeSelectionInterval(lead, lead);
					}
				}
				if (!e.isControlDown() && !e.isShiftDown()) {
					selectWholeRow = true;
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// A plain press selects the full column range, e.g. 0 to 4 for five columns, so
				// the whole row is highlighted.
				if (selectWholeRow) {
					ListSelectionModel colsSM = table.getColumnModel().getSelectionModel();
					colsSM.setSelectionInterval(0, table.getColumnCount() - 1);
					selectWholeRow = false;
				}
				ensureRowVisible(locationToIndex(e.getPoint()));
			}
		});

		addMouseMotionListener(new MouseMotionAdapter() {

			@Override
			public void mouseDragged(MouseEvent e) {
				ensureRowVisible(locationToIndex(e.getPoint()));
			}
		});

		if (table instanceof ResizableTable) {
			final JScrollPane scrollPane = ((ResizableTable) table).findParentScrollPane();

			// Copies the header viewport's y position into the main viewport and keeps the table's
			// current x. prevPosition skips events where y did not change.
			synchronizeViewportListener = new ChangeListener() {
				private int prevPosition = 0;

				@Override
				public void stateChanged(ChangeEvent e) {
					int position = scrollPane.getRowHeader().getViewPosition().y;
					if (prevPosition != position) {
						prevPosition = position;
						Point p = table.getVisibleRect().getLocation();
						p.y = position; // let X dimension be the default
						scrollPane.getViewport().setViewPosition(p);
					}
				}
			};

			// The sync listener is attached only while the header has focus, so it drives the
			// table only while the user works in the header.
			addFocusListener(new FocusListener() {

				@Override
				public void focusGained(FocusEvent e) {
					scrollPane.getRowHeader().addChangeListener(synchronizeViewportListener);
				}

				@Override
				public void focusLost(FocusEvent e) {
					scrollPane.getRowHeader().removeChangeListener(synchronizeViewportListener);
				}
			});

			tableRowResizer = new TableRowResizer(this, (ResizableTable) table);
		}
		setDoubleBuffered(true);
		table.setDoubleBuffered(true);

		// Copy, cut and paste are registered under their platform keys and also under the plain
		// names copy, cut and paste that Swing's transfer bindings look up.
		ActionMap actionMap = getActionMap();
		CopyAction copyAction = SystemAction.get(CopyAction.class);
		actionMap.put(copyAction.getActionMapKey(), copyAction);
		actionMap.put("copy", copyAction);

		CutAction cutAction = SystemAction.get(CutAction.class);
		actionMap.put(cutAction.getActionMapKey(), cutAction);
		actionMap.put("cut", cutAction);

		PasteAction pasteAction = SystemAction.get(PasteAction.class);
		actionMap.put(pasteAction.getActionMapKey(), pasteAction);
		actionMap.put("paste", pasteAction);
	}

	/**
	 * Copies src selection to dest as contiguous runs, scanning from min to max. Example: src
	 * {2,3,5,6}: at 4 the run 2..3 is added and selStart becomes 5; the loop ends at i = 6 and
	 * 5..6 is added. A single selected index gives the run i..i, and an empty src only clears
	 * dest.
	 */
	private void adjustListModel(ListSelectionModel src, ListSelectionModel dest) {
		ignoreChanges = true;
		pauseListeners(true);
		int selStart = src.getMinSelectionIndex();
		dest.clearSelection();

		if (selStart != -1) {
			int i = 0, end;
			for (i = selStart, end = src.getMaxSelectionIndex(); i < end; i++) {
				if (!src.isSelectedIndex(i)) {
					if (selStart < i) {
						dest.addSelectionInterval(selStart, i - 1);
					}
					selStart = i + 1;
				}
			}
			dest.addSelectionInterval(selStart, i);
		}
		// Unpausing fires a final non-adjusting event, and ignoreChanges stays true until after
		// it, so that event is not mirrored back.
		pauseListeners(false);
		ignoreChanges = false;
	}

	/**
	 * Sets valueIsAdjusting on both the table and header selection models, so the mirroring
	 * listeners ignore intermediate events until it is set back to false.
	 */
	public void pauseListeners(boolean pause) {
		table.getSelectionModel().setValueIsAdjusting(pause);
		setValueIsAdjusting(pause);
	}

	/**
	 * Uses ResizableTableImpl's own scrolling when available; otherwise it scrolls to the row's
	 * first-column rectangle with x held at the visible x, so only vertical scrolling happens.
	 */
	private void ensureRowVisible(int index) {
		if (table instanceof ResizableTableImpl) {
			((ResizableTableImpl) table).ensureRowVisible(index, true);
		} else {
			Rectangle visibleRect = table.getVisibleRect();
			Rectangle cellRect = table.getCellRect(index, 0, true);
			cellRect.x = visibleRect.x;
			table.scrollRectToVisible(cellRect);
		}

	}

	@Override
	public Rectangle getCellBounds(int index0, int index1) {
		// Bounds come from the table's cell rectangles, so header entries line up with rows of
		// differing heights. Example: row 0 at y 0 with height 16 and row 2 at y 32 with height 20
		// give y 0 and height 52.
		Rectangle rect0 = table.getCellRect(index0, 0, true);
		Rectangle rect1 = table.getCellRect(index1, 0, true);
		int y, height;
		if (rect0.y < rect1.y) {
			y = rect0.y;
			height = rect1.y + rect1.height - y;
		} else {
			y = rect1.y;
			height = rect0.y + rect0.height - y;
		}
		return new Rectangle(0, y, getFixedCellWidth(), height);
	}

	private int preferredWidth() {
		int rows = table.getRowCount();
		// The digit count of the row count, e.g. 150 rows gives "888"; an empty table still
		// reserves two digits.
		int digits = rows > 0 ? String.valueOf(rows).length() : 2;
		JLabel longestRowLabel = new JLabel(Strings.repeat("8", digits));
		longestRowLabel.setBorder(RowHeaderRenderer.CHERRY_PICKING_BORDER_ON);
		longestRowLabel.setHorizontalAlignment(JLabel.CENTER);
		Font font = Fonts.getDefaultFont();
		longestRowLabel.setFont(font.deriveFont(font.getStyle() | Font.BOLD));
		// Measured on a bold label with the cherry-picking border, centered, plus 2 pixels.
		return longestRowLabel.getPreferredSize().width + 2;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only rowHeight changes matter; the new value keeps header entries as tall as the table
		// rows.
		if ("rowHeight".equals(evt.getPropertyName())) {
			Number height = (Number) evt.getNewValue();
			setFixedCellHeight(height.intValue());
		}
	}

	@Override
	public void tableChanged(TableModelEvent evt) {
		// Recomputed on every model change, so going from 99 to 100 rows widens the header for the
		// third digit.
		int preferredHeaderWidth = preferredWidth();
		if (getFixedCellWidth() != preferredHeaderWidth) {
			setFixedCellWidth(preferredHeaderWidth);
		}
		revalidate();
		repaint();
	}

	/*
	 * Always uses the panel background, whatever color is passed.
	 */
	@Override
	public void setBackground(Color bg) {
		// Because of this, the constructor's setBackground(null) also ends with the panel color.
		super.setBackground(UIManager.getColor("Panel.background"));
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		// Draws the resize feedback over the normal list: a rectangle in selection colors, shifted
		// up one pixel.
		if (tableRowResizer != null) {
			Rectangle resizeRowRect = tableRowResizer.getResizeRowDrawRectangle();
			if (resizeRowRect != null) {
				g.setColor(table.getSelectionBackground());
				g.fillRect(resizeRowRect.x, resizeRowRect.y - 1, resizeRowRect.width, resizeRowRect.height);
				g.setColor(table.getSelectionForeground());
				g.drawRect(resizeRowRect.x, resizeRowRect.y - 1, resizeRowRect.width - 1, resizeRowRect.height);

				// The row number is drawn only when the rectangle is taller than 10 pixels, and is
				// shown as getResizingRow plus one, so index 4 shows 5.
				if (resizeRowRect.height > 10) {
					String row = String.valueOf(tableRowResizer.getResizingRow() + 1);
					// The width is measured before the switch to bold, so centering uses the
					// regular font's width.
					int stringWidth = g.getFontMetrics().stringWidth(row);
					g.setFont(g.getFont().deriveFont(Font.BOLD));
					int drawStringOffset = (resizeRowRect.width - stringWidth) / 2;
					g.drawString(row, resizeRowRect.x + drawStringOffset, resizeRowRect.y + resizeRowRect.height / 2 + 2);
				}
			}
		}
	}

	private void registerPopup() {
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// A new popup is built on every press, but it is shown only for a right click.
				JPopupMenu popup = new JPopupMenu();

				CommonWidgetsUtils.addActionToMenu(popup, InsertRowAction.class);
				CommonWidgetsUtils.addActionToMenu(popup, DeleteRowsAction.class);

				if (MouseClickHandler.isRightClick(e)) {
					popup.show(TableRowHeader.this, e.getX(), e.getY());
				}
			}
		});
	}

}
