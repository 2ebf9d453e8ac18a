/* Stand-in for the host application's common UI library (not available): written from this project's callers. */
package com.im.commons.ui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class IJCSwingUtilities {

    private IJCSwingUtilities() {
    }

    /** All components below the given one (not the component itself), depth first. */
    public static Collection<? extends Component> getDescendants(Component comp) {
        List<Component> result = new ArrayList<>();
        addDescendants(comp, result);
        return result;
    }

    private static void addDescendants(Component comp, List<Component> result) {
        if (comp instanceof Container) {
            for (Component c : ((Container) comp).getComponents()) {
                result.add(c);
                addDescendants(c, result);
            }
        }
    }
}
