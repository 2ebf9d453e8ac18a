/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

import com.im.ijc.core.api.views.IJCWidget;

/** Reloads the widget's value, when the widget is {@link IJCWidget.Updateable}. */
public final class ReloadWidgetURLAction extends AbstractWidgetAction {

    public ReloadWidgetURLAction() {
        super("Reload");
    }

    private static IJCWidget.Updateable updateable(IJCWidget widget) {
        return widget instanceof IJCWidget.Updateable ? (IJCWidget.Updateable) widget
                : widget.getLookup().lookup(IJCWidget.Updateable.class);
    }

    @Override
    protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
        return super.enableAccordingToCurrentSelection(widget) && updateable(widget) != null;
    }

    @Override
    protected void perform(IJCWidget widget) {
        updateable(widget).updateValue();
    }
}
