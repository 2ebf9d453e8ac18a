/*
 * Groups property editors for table and tabbed-pane settings that map localized labels to int
 * constants or handle Color values with a label for null, plus a helper that turns an alignment
 * constant into an HTML div prefix.
 */
package com.im.ijc.widgets.table.settings;

import com.im.commons.ui.beans.StringToIntPropertyEditor;

import java.awt.Color;

import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import org.openide.util.NbBundle;

/**
 * PropertyEditors to be used in form builder property sheets. It contains also
 * methods that are needed for rendering of some table column / table properties.
 */
public final class WBPropertyEditors {

    /**
     * Private so the class cannot be instantiated.
     */
    private WBPropertyEditors() { /* only static members */ }

    private static String getMsg(String bundle) {
        return NbBundle.getMessage(WBPropertyEditors.class, bundle);
    }

    public static class TableHorizontalAlignmentPropertyEditor extends StringToIntPropertyEditor {

        public TableHorizontalAlignmentPropertyEditor() {
            // Labels and values pair by index, so label i selects value i. The first value, 10,
            // differs from LEFT (2), CENTER (0) and RIGHT (4), so the default choice stays
            // distinct.
            super(new String[]{getMsg("LBL_Default"), getMsg("LBL_Left"), getMsg("LBL_Center"), getMsg("LBL_Right")},
                    new int[]{10, SwingConstants.LEFT, SwingConstants.CENTER, SwingConstants.RIGHT});
        }
    }

    public static class TableColumnHorizontalAlignmentPropertyEditor extends StringToIntPropertyEditor {

        public TableColumnHorizontalAlignmentPropertyEditor() {
            // Same values as the table editor; only the first label changes, to say the column
            // inherits from the table.
            super(
                    new String[]{getMsg("LBL_InheritedFromTable"), getMsg("LBL_Left"), getMsg("LBL_Center"), getMsg("LBL_Right")},
                    new int[]{10, SwingConstants.LEFT, SwingConstants.CENTER, SwingConstants.RIGHT});
        }
    }

    /**
     * Returns only an opening html and div tag, and the caller appends the content. Any other
     * value, including 10, falls back to left.
     */
    public static String convertHorizontalAlignmentToHTMLAlign(int alignment) {
        switch (alignment) {
            case SwingConstants.LEFT:
                return "<html><div align='left'>"; //NOI18N
            case SwingConstants.CENTER:
                return "<html><div align='center'>"; //NOI18N
            case SwingConstants.RIGHT:
                return "<html><div align='right'>"; //NOI18N
        }
        return "<html><div align='left'>"; //NOI18N
    }

    public static class TableColorPropertyEditor extends NullDelegatePropertyEditor {

        public TableColorPropertyEditor() {
            // Passes Color.class and the default label to NullDelegatePropertyEditor; the column
            // variant below differs only in that label.
            super(Color.class, getMsg("LBL_Default"));
        }
    }

    public static class TableColumnColorPropertyEditor extends NullDelegatePropertyEditor {

        public TableColumnColorPropertyEditor() {
            super(Color.class, getMsg("LBL_InheritedFromTable"));
        }
    }

    public static class DefaultColorPropertyEditor extends NullDelegatePropertyEditor {

        public DefaultColorPropertyEditor() {
            super(Color.class, getMsg("LBL_Default"));
        }
    }

    public static class TabbedPaneTabsPlacementPropertyEditor extends StringToIntPropertyEditor {

        public TabbedPaneTabsPlacementPropertyEditor() {
            // Order is top, left, bottom, right, each label paired with the SwingConstants value
            // at the same index.
            super(new String[]{getMsg("TabsPlacementTop"), getMsg("TabsPlacementLeft"), getMsg("TabsPlacementBottom"), getMsg("TabsPlacementRight")},
                    new int[]{SwingConstants.TOP, SwingConstants.LEFT, SwingConstants.BOTTOM, SwingConstants.RIGHT});
        }
    }

    public static class TabbedPaneTabsLayoutPropertyEditor extends StringToIntPropertyEditor {

        public TabbedPaneTabsLayoutPropertyEditor() {
            // Two choices, wrapping or scrolling tabs, paired with the JTabbedPane layout
            // constants.
            super(new String[]{getMsg("TabsLayoutWrap"), getMsg("TabsLayoutScroll")},
                    new int[]{JTabbedPane.WRAP_TAB_LAYOUT, JTabbedPane.SCROLL_TAB_LAYOUT});
        }
    }
}
