/* Stand-in for the host application's sketcher registry (not available): written from this project's callers. */
package com.im.ijc.sketchreg;

/** Told what the user does in a sketcher. */
public interface SketchFeedback {

    /**
     * A button of the sketcher was pressed (closing the dialog counts as its cancel button).
     * @return true to close the sketcher, false to keep it open
     */
    boolean buttonPressed(Sketch sketch, String buttonName);

    /** The structure in the sketcher was changed. */
    void moleculeChanged(Sketch sketch);
}
