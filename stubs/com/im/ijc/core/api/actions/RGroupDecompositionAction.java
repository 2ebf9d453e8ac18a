/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

/**
 * Not available in the stand-in (no R-group decomposition): always disabled. Widgets listen to
 * its property "showRGroups", which therefore never changes here.
 */
public final class RGroupDecompositionAction extends AbstractUnsupportedAction {

    public RGroupDecompositionAction() {
        super("R-Group Decomposition...");
    }
}
