/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

import java.io.IOException;

/** A widget of a form as the forms model stores it: name, border, tool tip and bound fields. */
public abstract class AbstractWidget {

    private String name;
    private Border border;
    private Tooltip tooltip;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** May be null (default border). */
    public Border getBorder() {
        return border;
    }

    public void setBorder(Border border) {
        this.border = border;
    }

    /** May be null (no tool tip). */
    public Tooltip getTooltip() {
        return tooltip;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    /**
     * A deep copy: the widget written and read back as it is saved in a view, so it holds what a
     * saved and loaded widget holds.
     */
    public AbstractWidget copy() {
        try {
            return (AbstractWidget) View.decode(View.encode(this));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot copy " + this, e);
        }
    }

    /** The fields the widget is bound to. */
    public abstract Iterable<FieldReference> getFields();
}
