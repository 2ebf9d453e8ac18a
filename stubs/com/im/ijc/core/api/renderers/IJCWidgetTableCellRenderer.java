/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.renderers;

import javax.swing.table.TableCellRenderer;

import org.openide.util.Lookup;

/** A table cell renderer of the host; its lookup may hold a JRPrintable or an ExtraTableHeader. */
public interface IJCWidgetTableCellRenderer extends TableCellRenderer, Lookup.Provider {

    /** How many default row heights a row showing this renderer takes. */
    int getVerticalWeight();

    /** The row height the renderer wants, or -1 for the default height times the vertical weight. */
    default int getLayoutHeight() {
        return -1;
    }
}
