/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.support;

import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import java.util.Collection;
import java.util.List;

/**
 * Something (a widget) that gets data from a view data provider. For each data request the
 * provider calls startingViewDataRequest, prepareRequest (the consumer fills the request and
 * answers true when it wants data), updateData once per entity of the request, and
 * viewDataRequestFinished. It also reports selection, ids and sort changes of vertex states.
 */
public interface ViewDataConsumer {

    /** The vertices whose data the consumer shows. */
    Collection<DFDataTree.Vertex> getVertices();

    DFResultSet.VertexState getVertexState(DFField field);

    void startingViewDataRequest();

    boolean prepareRequest(RelationalDataRequest request);

    void updateData(EntityDataResponse response);

    void viewDataRequestFinished();

    /** @return true when the consumer needs new data for the new selection */
    boolean selectionChanged(DFResultSet.VertexState vs, SelectionDescription from, SelectionDescription to);

    void idsChanged(DFResultSet.VertexState vs, List<? extends Comparable<?>> oldIDs, List<? extends Comparable<?>> newIDs);

    void setQueryIsRunning(boolean queryIsRunning);

    void sortDirectiveChanged(DFResultSet.VertexState vs, SortDirective oldSort, SortDirective newSort);
}
