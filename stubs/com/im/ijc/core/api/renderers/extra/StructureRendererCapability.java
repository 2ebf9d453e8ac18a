/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.renderers.extra;

/** Settings of a renderer that draws structures. */
public interface StructureRendererCapability {

    void setParams(String params);

    void setImplicitH(String implicitH);

    void setPopupMenusEnabled(boolean enabled);

    /** A label shown with the structure; null for none. */
    void setMolLabel(String label);

    void setAtomSize(Double atomSize);

    void setBallRadius(double ballRadius);
}
