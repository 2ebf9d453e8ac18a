package com.im.ijc.widgets.molmatrix;

import com.im.commons.ui.Fonts;
import com.im.ijc.core.api.renderers.ExtraTableHeader;
import com.im.ijc.core.api.util.LookupProviders;
import com.im.ijc.core.api.views.ViewMode;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import org.openide.util.Utilities;

/**
 * Renders MolMatrixTable column headers as spreadsheet-style letters, with an optional extra
 * component below them. One panel is reused for every column, so each call replaces any previous
 * extra component before it looks up a new one. On macOS the header uses its own border and
 * background; elsewhere it takes the table-header look from the UIManager. Colors and font are
 * then copied from the table's header when it has one.
 */
class MolMatrixHeaderRenderer extends JPanel implements TableCellRenderer {

    private final Border normalBorder;
    private final Color customBackground;
    private final JLabel label;
    private Component extraComponent;

    MolMatrixHeaderRenderer() {
        setLayout(new GridBagLayout());
        label = new JLabel();
        label.setHorizontalAlignment(JLabel.CENTER);
        label.setFont(Fonts.getDefaultFont());
        add(label, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        // Not using smart background and border for mac
        if (Utilities.isMac()) {

            // On macOS the header gets a dark gray line on the bottom and right plus 2 pixels of
            // padding.
            Border paddingBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
            Border border = BorderFactory.createMatteBorder(0, 0, 1, 1, Color.DARK_GRAY);
            normalBorder = BorderFactory.createCompoundBorder(border, paddingBorder);
            customBackground = UIManager.getColor("NbExplorerView.background");
        } else {
            customBackground = null;
            normalBorder = UIManager.getBorder("TableHeader.cellBorder");
        }
        setBorder(normalBorder);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        label.setText(getColVal(column));

        if (table instanceof MolMatrixTable) {
            MolMatrixTable molTable = (MolMatrixTable) table;
            // The panel is shared by all columns, so the component added on the previous call is
            // removed first to keep components from piling up.
            if (extraComponent != null) {
                remove(extraComponent);
                extraComponent = null;
            }
            // add extra components
            ExtraTableHeader eth = (ExtraTableHeader) LookupProviders.lookup(
                    molTable.getCellRenderer().getStructureRenderer(),
                    ExtraTableHeader.class);
            if (eth != null) {
                extraComponent = eth.getExtraHeaderComponent(ViewMode.BROWSE);
                if (extraComponent != null) {
                    add(extraComponent, new GridBagConstraints(0, 1, 1, 2, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
                }
            }
        }


        JTableHeader header = table.getTableHeader();
        if (header != null) {
            setForeground(header.getForeground());
            // A null customBackground means the header's own background is used.
            setBackground(customBackground == null ? header.getBackground() : customBackground);
            setFont(header.getFont());
        }
        // Revalidates because components may have been added or removed since the last call.
        revalidate();
        return this;
    }

    /**
     * Maps a zero-based column to letters: 0 to 25 give A to Z, 26 gives AA, and 28 gives AC (26 /
     * 26 = 1 gives A, then 28 % 26 = 2 gives C). Two letters cover columns up to 701.
     */
    static String getColVal(int column) {
        // ascii CHARS counts from 65 and there is 26 letters
        int dim = 26;

        int firstChar = (column / dim);
        StringBuilder val = new StringBuilder();

        if (firstChar > 0) {
            val.append((char) (firstChar - 1 + 65));
        }
        val.append((char) (column % dim + 65));

        return val.toString();
    }
}
