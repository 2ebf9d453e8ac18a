/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The current results of a data tree: the working query (being edited), the last executed query,
 * and a vertex state (ids, selection, sort) per vertex. Fires "workingQuery",
 * "lastExecutedQuery" and "queryRunning".
 */
public interface DFResultSet {

    DFDataTree getDataTree();

    DFTermExpression getWorkingQuery();

    void setWorkingQuery(DFTermExpression query, DFEnvironmentRW env);

    DFTermExpression getLastExecutedQuery();

    /** Runs the working query: it becomes the last executed query and gives the root ids. */
    void executeWorkingQuery(DFEnvironmentRW env);

    DFLockable getLockable();

    VertexState getVertexState(DFDataTree.Vertex vertex);

    VertexState getRootVertexState();

    void addPropertyChangeListener(PropertyChangeListener l);

    void removePropertyChangeListener(PropertyChangeListener l);

    /**
     * The rows of one vertex: for the root the rows found by the last executed query, for a
     * child vertex the rows related to the selected rows of its parent. Fires "ids", "selection"
     * and "sort".
     */
    interface VertexState {

        DFResultSet getResultSet();

        DFDataTree.Vertex getVertex();

        int getSize();

        Comparable<?> getIdAt(int index);

        /** -1 when absent. */
        int indexOfId(Comparable<?> id);

        List<? extends Comparable<?>> getIds();

        SelectionDescription getSelection();

        void setSelection(SelectionDescription selection);

        List<? extends Comparable<?>> getSelectedRowsIds();

        SortDirective getSort();

        void setSort(SortDirective sort, DFEnvironmentRW env);

        /** The ids of this vertex related to a row of the parent vertex. */
        List<? extends Comparable<?>> getIdsForParentId(Comparable<?> parentId, DFEnvironmentRO env);

        /** Row values by field id, for the rows (in order) that exist. */
        Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, DFEnvironmentRO env);

        Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, Set<? extends DFField> fields, DFEnvironmentRO env);

        void addPropertyChangeListener(PropertyChangeListener l);

        void removePropertyChangeListener(PropertyChangeListener l);
    }
}
