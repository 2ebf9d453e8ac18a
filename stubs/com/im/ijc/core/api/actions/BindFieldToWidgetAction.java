/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

/** Not available in the stand-in: always disabled. */
public final class BindFieldToWidgetAction extends AbstractUnsupportedAction {

    public BindFieldToWidgetAction() {
        super("Bind Field...");
    }
}
