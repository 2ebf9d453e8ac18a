/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.renderers.extra;

import com.im.df.api.friend.customproperties.DFCustomProperties;

import java.beans.PropertyChangeListener;

/**
 * Settings of a renderer that draws structures. It fires a property change when one of its
 * settings changes.
 */
public interface StructureRendererCapability {

    /** How an R-group field is shown. */
    enum RGroupRenderer {
        STRUCTURE, TEXT
    }

    /** The custom property of an R-group field telling how to show it (read once by a table). */
    DFCustomProperties.Key<RGroupRenderer> RGROUP_FIELD_RENDERER =
            DFCustomProperties.Key.create("rgroupFieldRenderer", RGroupRenderer.class);

    void setParams(String params);

    void setImplicitH(String implicitH);

    void setPopupMenusEnabled(boolean enabled);

    /** A label shown with the structure; null for none. */
    void setMolLabel(String label);

    void setAtomSize(Double atomSize);

    void setBallRadius(double ballRadius);

    void setColorScheme(String colorScheme);

    /** Prepares the renderer before its first use. */
    void init();

    /** Frees what the renderer holds; it is not used afterwards. */
    void release();

    void addPropertyChangeListener(PropertyChangeListener l);
}
