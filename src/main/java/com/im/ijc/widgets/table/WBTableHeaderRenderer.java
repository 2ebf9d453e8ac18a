/*
 * Renders each column header of a WBTable as one panel holding a label sized to the table's
 * maximum header rows, a small sort indicator, and an optional extra component supplied by the
 * column's cell renderer. A single renderer instance serves every column, so each call resets the
 * sort label, swaps the extra component in or out, and rebuilds the tooltip before returning
 * itself. The tooltip shows name, type, required or read-only hint and entity. The sort indicator
 * shows the direction arrow and the column's 1-based position in the model's sort list. Colours
 * and fonts come from the column's own header settings, over platform defaults held in static
 * fields.
 */
package com.im.ijc.widgets.table;

import com.google.common.base.Objects;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.df.api.support.SortDirective;
import com.im.ijc.core.api.renderers.ExtraTableHeader;
import com.im.ijc.core.api.util.LookupProviders;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.widgets.table.settings.WBPropertyEditors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;

class WBTableHeaderRenderer extends JPanel implements TableCellRenderer {

    /**
     * Index 0 is the ascending arrow and index 1 the descending one, as chosen by the sort loop.
     */
    private static final Icon[] ARROWS =
            {
                    new ImageIcon(
                            ImageUtilities.loadImage(
                                    "com/im/ijc/widgets/table/resources/arrowtop.gif", true)),
                            new ImageIcon(
                                    ImageUtilities.loadImage(
                                            "com/im/ijc/widgets/table/resources/arrowbottom.gif",
                                            true))};
    private static Border NORMAL_BORDER;

    /**
     * Only set on Mac; elsewhere it stays null and the table header's own background is used.
     */
    private static Color customBackground;

    static {
        // On Mac use a custom matte border with padding and the explorer background
        if (Utilities.isMac()) {
            Border paddingBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
            // The matte border draws only a bottom and a right line, so adjacent headers are
            // separated by a single dark line, with the empty padding inside it.
            Border border =
                    BorderFactory
                    .createMatteBorder(0, 0, 1, 1, Color.DARK_GRAY);
            NORMAL_BORDER = BorderFactory.createCompoundBorder(border, paddingBorder);
            customBackground = UIManager.getColor("NbExplorerView.background");
        } else {
            NORMAL_BORDER = UIManager.getBorder("TableHeader.cellBorder");
        }
    }

    private final JLabel columnName;
    private final JPanel sPanel;
    private final JLabel sortInfo;

    private final WBTable assignedTable;

    private final boolean useColumnName;

    /**
     * Tracks the component currently added to this panel so a later call for another column can
     * remove or replace it, since the renderer is shared.
     */
    private Component extraComponent;
    private ViewMode viewMode;

    WBTableHeaderRenderer(WBTable assignedTable,
            com.im.ijc.core.api.views.ViewMode viewMode) {
        // Passes useColumnName as false, so the rendered value is always shown as given.
        this(assignedTable, false, viewMode);
    }

    WBTableHeaderRenderer(WBTable assignedTable, boolean useColumnName,
            com.im.ijc.core.api.views.ViewMode viewMode) {
        this.assignedTable = assignedTable;
        this.useColumnName = useColumnName;
        this.viewMode = viewMode;

        setLayout(new GridBagLayout());

        // Sorting indicator panel
        sPanel = new JPanel();
        sPanel.setLayout(new GridBagLayout());
        // The sort panel shares grid cell (0,0) with the column label but is anchored south-east
        // without fill; being added first gives it the lower index, so Swing paints it on top of
        // the label's bottom-right corner.
        add(sPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        // Sorting indicator icon + info
        sortInfo = new JLabel();
        sortInfo.setOpaque(false);
        sortInfo.setHorizontalAlignment(SwingConstants.RIGHT);
        sPanel.add(sortInfo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(1, 2, 0, 2), 0, 0));

        // Column name + info
        columnName = new JLabel();
        columnName.setOpaque(false);
        columnName.setVerticalAlignment(SwingConstants.TOP);

        // Add the column name first
        add(columnName, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        // Falls back to the assigned table when called with a plain JTable or null; the result
        // must be non-null because it is used unconditionally below.
        WBTable theTable =
                table instanceof WBTable ? (WBTable) table : assignedTable;
        if (table != null) {
            JTableHeader header = table.getTableHeader();
            if (header != null) {
                setForeground(header.getForeground());
                setBackground(customBackground == null ? header.getBackground() : customBackground);
                setFont(header.getFont());
            }
        }

        // A null header value renders as an empty name.
        String name = value == null ? "" : value.toString();

        int maxRows = theTable.getMaxHeaderRows();

        // Set default values
        sortInfo.setIcon(null);
        sortInfo.setText(" ");

        WBTableModel tm = theTable.getModel();

        List<com.im.df.api.support.SortDirective.Item> sorts = tm.getMasterVertexState().getSort().getSorts();

        WBTableColumn tableColumn = (WBTableColumn) theTable.getColumnModel().getColumn(column);
        // Only for the header row (-1) and only when the value differs from the column's header
        // value, the column's own header text replaces it; Objects.equal tolerates nulls.
        if (useColumnName && !Objects.equal(tableColumn.getHeaderValue(), value) && row == -1) {
            name = tableColumn.getHeaderValue().toString();
        }

        TableCellRenderer cellRenderer = tableColumn.getCellRenderer();
        ExtraTableHeader extraTableHeader = LookupProviders.lookup(cellRenderer, ExtraTableHeader.class);
        if (extraTableHeader != null) {
            // A null component removes any old one, a different instance replaces it, and the same
            // instance is left in place so it is not added twice.
            Component newExtraComponent = extraTableHeader.getExtraHeaderComponent(viewMode);
            if (newExtraComponent == null) {
                if (extraComponent != null) {
                    remove(extraComponent);
                    extraComponent = null;
                }
            } else if (newExtraComponent != extraComponent) {
                if (extraComponent != null) {
                    remove(extraComponent);
                }
                // Placed at grid row 1 below the label, spanning two rows and filling the
                // remaining space.
                add(newExtraComponent, new GridBagConstraints(0, 1, 1, 2, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(1, 1, 1, 1), 0, 0));
                extraComponent = newExtraComponent;
            }
        } else if (extraComponent != null) {
            remove(extraComponent);
            extraComponent = null;
        }

        com.im.df.api.ddl.DFField thisColumnField = tableColumn.getField();

        StringBuilder buf = new StringBuilder("<html>");
        buf.append(name);
        // A null type display name leaves the type part out of the tooltip.
        String typeDisplayName = com.im.df.api.friend.db.DBImplPrivateConstants.getFieldTypeDisplayName(thisColumnField.getType());
        if (typeDisplayName != null) {
            buf.append(" (").append(escapeHTMLString(typeDisplayName)).append(')');
        }
        // Only TRUE and AUTO add a hint; any other required value adds nothing. For a field "Mass"
        // of a required type the first tooltip line reads "Mass (type) - required hint".
        switch (thisColumnField.getRequired()) {
            case TRUE:
                buf.append(" - ").append(getMessage("HINT_RequiredField"));
                break;
            case AUTO:
                buf.append(" - ").append(getMessage("HINT_ReadOnlyField"));
                break;
        }
        buf.append("<br>").append(getMessage("WBTableHeaderRenderer.entityLabel")).append(": ").append(escapeHTMLString(thisColumnField.getEntity().getName()));
        buf.append("</html>");
        setToolTipText(buf.toString());

        boolean sPanelVisible = false;

        // Test to see if this column needs a sorting icon, and if so find its
        // sort order position
        for (int i = 0; i < sorts.size(); i++) {
            com.im.df.api.support.SortDirective.Item item = sorts.get(i);
            if (thisColumnField.equals(item.getField())) {
                sortInfo.setIcon(item.isAscending() ? ARROWS[0] : ARROWS[1]);
                sortInfo.setText("(" + (i + 1) + ") ");
                sPanelVisible = true;
                break;
            }
        }

        // The indicator is hidden for columns that are not in the sort list, which keeps the label
        // area clear.
        sPanel.setVisible(sPanelVisible);

        int alignment = tableColumn.getHeaderAlignment();

        columnName.setHorizontalAlignment(alignment);
        // Alignment is also expressed as an HTML prefix of the label text
        columnName.setText(WBPropertyEditors.convertHorizontalAlignmentToHTMLAlign(alignment) + escapeHTMLString(name));
        Color backgroundColor = tableColumn.getHeaderBackgroundColorOrDefault();
        // A non-null column colour overrides the header background set earlier.
        if (backgroundColor != null) {
            setBackground(backgroundColor);
        }
        // Copies the final background so the sort panel blends with the header.
        sPanel.setBackground(getBackground());
        Font font = tableColumn.getHeaderFont();
        columnName.setFont(font);
        // change the font of the panel as well
        setFont(font);
        // Preferred height is one line times the row limit: a 15-pixel font line with 3 maximum
        // rows gives 45; width 0 leaves the width to the layout's fill.
        int height = columnName.getFontMetrics(font).getHeight();
        columnName.setPreferredSize(new Dimension(0, height * maxRows));
        // Null restores the layout-computed size; an empty Dimension collapses the header when the
        // table hides it.
        setPreferredSize(theTable.isShowTableHeader() ? null : new Dimension());
        setBorder(NORMAL_BORDER);
        // Components may have been added or removed above, so the panel is laid out again before
        // it is painted.
        validate();
        return this;
    }

    /**
     * Ampersands must be replaced first; otherwise the "&" inside the "&lt;" and "&gt;" just
     * produced would be escaped again. "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String escapeHTMLString(String string) {
        return string.replaceAll("&", "&amp;")
                .replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;");
    }

    /**
     * The varargs are handed to NbBundle to fill placeholders in the bundle message for the key.
     */
    private static String getMessage(String key, Object... params) {
        return NbBundle.getMessage(WBTableHeaderRenderer.class, key, params);
    }

}
