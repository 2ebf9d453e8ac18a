/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

import com.im.ijc.core.api.views.IJCWidget;

/** Opens the settings of the widget ({@link IJCWidget#customizeUISettings()}). */
public final class IJCWidgetPropertiesAction extends AbstractWidgetAction {

    public IJCWidgetPropertiesAction() {
        super("Widget Properties...");
    }

    @Override
    protected void perform(IJCWidget widget) {
        widget.customizeUISettings();
    }
}
