/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml;

import com.google.common.base.Optional;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;

/** Helpers for vertex states. */
public final class VertexStates {

    private VertexStates() {
    }

    /** The id of the first selected row, absent when nothing is selected. */
    public static Optional<Comparable<?>> getIDForFirstSelectedRow(DFResultSet.VertexState vs, boolean ignored) {
        int index = vs.getSelection().getMinSelectionIndex();
        if (index < 0 || index >= vs.getSize()) {
            return Optional.absent();
        }
        return Optional.<Comparable<?>>fromNullable(vs.getIdAt(index));
    }

    /** The vertex state, at or below the given one, of the field's entity; null when none. */
    public static DFResultSet.VertexState findVertexState(DFResultSet.VertexState root, DFField field) {
        DFDataTree.Vertex v = DIFUtilities.findEntityInDataTree(root.getVertex(), field.getEntity());
        if (v == null) {
            v = DIFUtilities.findEntityInDataTree(root.getResultSet().getDataTree().getRootVertex(), field.getEntity());
        }
        return v == null ? null : root.getResultSet().getVertexState(v);
    }
}
