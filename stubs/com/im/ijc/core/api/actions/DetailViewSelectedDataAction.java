/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

import com.im.ijc.core.api.views.IJCWidget;

/** Shows the selected value in a viewer, when the widget is {@link IJCWidget.Viewable}. */
public final class DetailViewSelectedDataAction extends AbstractWidgetAction {

    public DetailViewSelectedDataAction() {
        super("View Value...");
    }

    private static IJCWidget.Viewable viewable(IJCWidget widget) {
        return widget instanceof IJCWidget.Viewable ? (IJCWidget.Viewable) widget
                : widget.getLookup().lookup(IJCWidget.Viewable.class);
    }

    @Override
    protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
        IJCWidget.Viewable v = viewable(widget);
        return super.enableAccordingToCurrentSelection(widget) && v != null && v.isSelectionViewable();
    }

    @Override
    protected void perform(IJCWidget widget) {
        viewable(widget).showViewer();
    }
}
