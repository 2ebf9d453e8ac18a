/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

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

    /** The fields the widget is bound to. */
    public abstract Iterable<FieldReference> getFields();
}
