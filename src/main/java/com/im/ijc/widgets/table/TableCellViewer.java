/*
 * Shows one cell value in a separate non-modal dialog. The two factories build the dialog content
 * in different ways. One puts the value in a disabled one-cell JTable drawn by the given cell
 * renderer. The other embeds the component that an IJCWidgetRendererViewable creates and records
 * its preferred viewer size. showViewer wraps that content in a dialog with a single close button,
 * sizes it and centers it.
 */
package com.im.ijc.widgets.table;

import com.im.commons.ui.UIUtilities;
import com.im.ijc.core.api.renderers.IJCWidgetRendererViewable;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class TableCellViewer {

	private Dimension preferredSize;
	private JComponent panel;

	public static TableCellViewer fromRenderer(Object value,
			TableCellRenderer renderer) {
		// The model has exactly one row and one column with an empty header name, so the renderer
		// draws the value once.
		final DefaultTableModel tableModel = new DefaultTableModel(new Object[][] { { value } }, new Object[] { "" });
		final JTable table = new JTable(tableModel);
		table.setEnabled(false);
		// On every resize the single row is made as tall as the whole table, so the rendered value
		// fills the dialog vertically.
		table.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				table.setRowHeight(table.getSize().height);
			}
		});
		table.getColumnModel().getColumn(0).setCellRenderer(renderer);
		// No preferred size is recorded here, so showViewer falls back to 300 by 300 for these
		// viewers.
		return new TableCellViewer(table, null);
	}

	public static TableCellViewer fromRendererViewable(Object value,
			IJCWidgetRendererViewable fieldRenderer) {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(fieldRenderer.createViewer(value), BorderLayout.CENTER);
		return new TableCellViewer(panel,
				fieldRenderer.getPreferredViewerSize(value));
	}

	private TableCellViewer(JComponent panel, Dimension preferredSize) {
		this.panel = panel;
		this.preferredSize = preferredSize;
	}

	public void showViewer() {
		JButton closeButton = new JButton(NbBundle.getMessage(
				TableCellViewer.class, "LBL_close"));
		// The close button is both the only option and the default option, and the third argument
		// false makes the dialog non-modal.
		DialogDescriptor dialogDescriptor = new DialogDescriptor(panel,
				NbBundle
						.getMessage(TableCellViewer.class, "TITLE_viewCell"),
				false, new Object[] { closeButton }, closeButton,
				DialogDescriptor.DEFAULT_ALIGN, HelpCtx.DEFAULT_HELP, null,
				true);
		Dialog dialog = DialogDisplayer.getDefault().createDialog(
				dialogDescriptor);
		// A null size, as from fromRenderer, gives 300 by 300; otherwise the renderer's own
		// preferred viewer size is used.
		dialog.setSize(preferredSize != null ? preferredSize : new Dimension(
				300, 300));
		UIUtilities.centerDialog(dialog);
		dialog.setVisible(true);
	}
}
