/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

import com.im.ijc.core.api.views.IJCWidget;

/** Starts editing in the widget, when it is {@link IJCWidget.Editable}. */
public final class StartEditSelectedDataAction extends AbstractWidgetAction {

    public StartEditSelectedDataAction() {
        super("Edit");
    }

    private static IJCWidget.Editable editable(IJCWidget widget) {
        return widget instanceof IJCWidget.Editable ? (IJCWidget.Editable) widget
                : widget.getLookup().lookup(IJCWidget.Editable.class);
    }

    @Override
    protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
        return super.enableAccordingToCurrentSelection(widget) && editable(widget) != null;
    }

    @Override
    protected void perform(IJCWidget widget) {
        editable(widget).startEdit();
    }
}
