/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api.renderers;

/** A structure renderer with its drawing sizes. */
public class StructureRenderer extends Renderer {

    private Double atomSize;
    private double ballRadius;

    public StructureRenderer() {
    }

    public StructureRenderer(String rendererId) {
        super(rendererId);
    }

    /** Null means the default atom size. */
    public Double getAtomSize() {
        return atomSize;
    }

    public void setAtomSize(Double atomSize) {
        this.atomSize = atomSize;
    }

    public double getBallRadius() {
        return ballRadius;
    }

    public void setBallRadius(double ballRadius) {
        this.ballRadius = ballRadius;
    }
}
