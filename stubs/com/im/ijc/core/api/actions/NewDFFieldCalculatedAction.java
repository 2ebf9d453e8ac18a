/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

/** Not available in the stand-in (no schema editing): always disabled. */
public final class NewDFFieldCalculatedAction extends AbstractUnsupportedAction {

    public NewDFFieldCalculatedAction() {
        super("New Calculated Field...");
    }
}
