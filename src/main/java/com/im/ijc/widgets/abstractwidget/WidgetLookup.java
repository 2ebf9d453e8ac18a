/*
 * Gives a widget a mutable lookup whose content starts with the widget itself. Every change to the
 * shared InstanceContent is made while holding that content's monitor. Because Java monitors are
 * reentrant, putUnique can call add and remove while it already holds the lock.
 */
package com.im.ijc.widgets.abstractwidget;

import com.google.common.base.Preconditions;
import com.im.ijc.core.api.views.IJCWidget;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

/**
 * Lookup of a widget whose content can be modified.
 */
@ThreadSafe
public final class WidgetLookup extends AbstractLookup {

    @GuardedBy("itself")
    private final InstanceContent ic;

    public WidgetLookup(IJCWidget widget) {
        // The static helper creates and seeds the content before the superclass constructor runs,
        // because it must be passed to super.
        this(widget, newContent(widget));
    }

    private WidgetLookup(IJCWidget widget, InstanceContent ic) {
        super(ic);
        this.ic = ic;
    }

    private static InstanceContent newContent(IJCWidget widget) {
        InstanceContent ic = new InstanceContent();
        ic.add(widget);
        return ic;
    }

    public void add(Object instance) {
        synchronized (ic) {
            ic.add(instance);
        }
    }

    public void remove(Object instance) {
        synchronized (ic) {
            ic.remove(instance);
        }
    }

    /**
     * Looks up an instance by the item's exact runtime class, removes it if present, and then
     * requires that no instance of that class remains before adding the item. If more than one
     * instance was present, the check throws IllegalStateException.
     */
    public <T> void putUnique(T item) {
        synchronized (ic) {
            T old = lookup((Class<T>) item.getClass());
            if (old != null) {
                remove(old);
            }
            Preconditions.checkState(lookup((Class<T>) item.getClass()) == null, "no more then one instance of %s in the lookup", item.getClass());
            add(item);
        }
    }
}
