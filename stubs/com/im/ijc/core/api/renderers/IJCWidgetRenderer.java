/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.renderers;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

import org.openide.util.Lookup;

/** Shows one value of a field inside a widget. Its lookup may hold a JRPrintable. */
public interface IJCWidgetRenderer extends Lookup.Provider {

    /** The border around a rendered value. */
    Border BORDER = BorderFactory.createEmptyBorder(1, 2, 1, 2);

    /**
     * The component showing the value. The same component is reused on every call.
     * @param isSelected whether the value is in a selected row
     */
    JComponent getWidgetRendererComponent(Object value, boolean isSelected);

    /** A new component showing the value, for printing. */
    JComponent getWidgetPrintRendererComponent(Object value, boolean isSelected);
}
