/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

/**
 * Not available in the stand-in (no R-group decomposition): always disabled. Widgets listen to
 * its property "rGroupVisible", which therefore never changes here.
 */
public final class ShowRGroupAction extends AbstractUnsupportedAction {

    public ShowRGroupAction() {
        super("Show R-Groups");
    }
}
