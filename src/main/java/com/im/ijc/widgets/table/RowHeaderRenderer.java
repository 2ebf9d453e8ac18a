/*
 * Paints each row-header list cell as a centered 1-based row number styled like a table header
 * cell. Selected rows are bold unless selection is ignored. With cherry picking on, a 3-pixel
 * strip inside the header border is colored for rows whose value marks them as in the
 * cherry-picking list and left empty for the rest. Borders are built once in a static block; on
 * Mac a custom border and background are used.
 */
package com.im.ijc.widgets.table;

import com.im.commons.ui.Fonts;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.JTableHeader;

import org.openide.util.Utilities;

class RowHeaderRenderer extends JLabel implements ListCellRenderer {

    private static final int CHERRY_PICKING_BORDER_THICKNESS = 3;
    /**
     * On Mac a custom line-and-padding border; elsewhere the look-and-feel header cell border.
     */
    private static Border NORMAL_BORDER;
    private static final Border CHERRY_PICKING_BORDER_OFF;
    static final Border CHERRY_PICKING_BORDER_ON;
    /**
     * Set only on Mac, and even there it may be null, in which case the constructor falls back to
     * the header's background.
     */
    private static Color customBackground;

    // if selected than would be bold
    private final Font selectedFont;
    private final Font normalFont;

    private final boolean ignoreSelection;
    private final boolean cherryPickingEnabled;

    static {
        // Both cherry-picking borders are derived from the normal border chosen just below.
        final Color cpColor = new Color(0xff, 0xa0, 0);

        if (Utilities.isMac()) {
            Border paddingBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
            // Dark gray lines on the bottom and right sides only, around 2 pixels of padding.
            Border border = BorderFactory.createMatteBorder(0, 0, 1, 1, Color.DARK_GRAY);
            NORMAL_BORDER = BorderFactory.createCompoundBorder(border, paddingBorder);
            customBackground = UIManager.getColor("NbExplorerView.background"); // NOI18N
        } else {
            NORMAL_BORDER = UIManager.getBorder("TableHeader.cellBorder"); // NOI18N
        }

        CHERRY_PICKING_BORDER_ON = modifyBorderForCherryPicking(NORMAL_BORDER, cpColor);
        CHERRY_PICKING_BORDER_OFF = modifyBorderForCherryPicking(NORMAL_BORDER, null);
    }

    /**
     * The table supplies only the header colors; the list being rendered comes later through the
     * renderer call.
     */
    RowHeaderRenderer(JTable table, boolean ignoreSelection, boolean cherryPickingEnabled) {
        this.ignoreSelection = ignoreSelection;
        this.cherryPickingEnabled = cherryPickingEnabled;

        normalFont = Fonts.getDefaultFont();
        // Adds bold while keeping any style bits the default font already has.
        selectedFont = normalFont.deriveFont(normalFont.getStyle() | Font.BOLD);
        final JTableHeader header = table.getTableHeader();

        // We're taking Header's foreground
        setForeground(header.getForeground());
        // unless mac & non null
        // We're taking Header's background
        setBackground(customBackground == null ? header.getBackground() : customBackground);

        setOpaque(true);
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorder(cherryPickingEnabled ? CHERRY_PICKING_BORDER_OFF : NORMAL_BORDER);
    }

    // ----- ListCellRenderer interface implementation
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

        // The same label is reused for every row, so the font is set on every call to avoid
        // carrying bold to the next row.
        if (isSelected && (!ignoreSelection)) {
            setFont(selectedFont);
        } else {
            setFont(normalFont);  // reset to default
        }

        // The number comes from the list index, not the value; index 0 is shown as "1".
        final String label = String.valueOf(index + 1);
        setText(label);

        if (cherryPickingEnabled) {
            // The value is compared by identity with the marker object.
            final boolean highlightIt = (value == CherryPickingTableRowHeaderModel.IN_CHERRY_PICKING_LIST);

            setBorder(highlightIt ? CHERRY_PICKING_BORDER_ON : CHERRY_PICKING_BORDER_OFF);
        }

        return this;
    }

    private static Border modifyBorderForCherryPicking(Border originalBorder, final Color color) {
        // An empty border of the same thickness keeps the insets equal, so row numbers do not
        // shift when the highlight turns on or off.
        final Border cherryPickingHighlighing = (color != null)
                ? BorderFactory.createMatteBorder(0, CHERRY_PICKING_BORDER_THICKNESS, 0, 0, color)
                : BorderFactory.createEmptyBorder(0,  CHERRY_PICKING_BORDER_THICKNESS, 0, 0);

        return BorderFactory.createCompoundBorder(originalBorder, cherryPickingHighlighing);
    }
}
