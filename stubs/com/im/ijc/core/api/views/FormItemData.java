/* Stand-in for the host application's widget API (not available): written from this project's callers. */
package com.im.ijc.core.api.views;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * What the form keeps about one widget placed on it: the form, the descriptor the widget was made
 * (or last rebound) from, the widget's bounds and preferred size, and whether its titled border keeps the internal spacing. The form listens for the
 * changes ("bounds", "preferredSize", "internalBorderSpacingOn") to lay the widget out again.
 */
public final class FormItemData {

    public static final String PROP_BOUNDS = "bounds";
    public static final String PROP_PREFERRED_SIZE = "preferredSize";
    public static final String PROP_INTERNAL_BORDER_SPACING_ON = "internalBorderSpacingOn";

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private AbstractViewTopComponent form;
    private DesignerHandleDescriptor descriptor;
    private Rectangle bounds;
    private Dimension preferredSize;
    private boolean internalBorderSpacingOn = true;

    /** The form the widget is placed on, or null. */
    public AbstractViewTopComponent getForm() {
        return form;
    }

    public void setForm(AbstractViewTopComponent form) {
        this.form = form;
    }

    /** The descriptor the widget was made or last rebound from, or null. */
    public DesignerHandleDescriptor getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(DesignerHandleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** The widget's bounds on the form, or null before the form has placed it. */
    public Rectangle getBounds() {
        return bounds == null ? null : new Rectangle(bounds);
    }

    public void setBounds(Rectangle newBounds) {
        Rectangle old = bounds;
        bounds = newBounds == null ? null : new Rectangle(newBounds);
        pcs.firePropertyChange(PROP_BOUNDS, old, getBounds());
    }

    public Dimension getPreferredSize() {
        return preferredSize == null ? null : new Dimension(preferredSize);
    }

    /** The size the widget asks for; the form sizes the widget to it. */
    public void setPreferredSize(Dimension size) {
        Dimension old = preferredSize;
        preferredSize = size == null ? null : new Dimension(size);
        pcs.firePropertyChange(PROP_PREFERRED_SIZE, old, getPreferredSize());
    }

    /** Grows (or, with negative values, shrinks) the widget's bounds by the delta. */
    public void pushSizeChangeRequest(Dimension delta) {
        if (bounds != null) {
            setBounds(new Rectangle(bounds.x, bounds.y, bounds.width + delta.width, bounds.height + delta.height));
        }
    }

    public boolean isInternalBorderSpacingOn() {
        return internalBorderSpacingOn;
    }

    /** @param fire whether listeners hear of the change */
    public void setInternalBorderSpacingOn(boolean on, boolean fire) {
        boolean old = internalBorderSpacingOn;
        internalBorderSpacingOn = on;
        if (fire) {
            pcs.firePropertyChange(PROP_INTERNAL_BORDER_SPACING_ON, old, on);
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }
}
