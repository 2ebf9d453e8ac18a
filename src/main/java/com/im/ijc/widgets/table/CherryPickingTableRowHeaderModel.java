/*
 * Supplies the row header's marker for each row. A row gets IN_CHERRY_PICKING_LIST when its id is
 * in the cherry-picking list of the table's entity, and null otherwise. Only a vertex without an
 * incoming edge gets a list; for any other vertex, every row yields null. A listener on the list's
 * "values" property refreshes the whole header whenever the list content changes.
 */
package com.im.ijc.widgets.table;

import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.lists.TemporaryList;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.openide.util.WeakListeners;

/**
 * Row header model marking the rows whose ids are in the cherry picking list.
 *
 */
class CherryPickingTableRowHeaderModel extends TableRowHeaderModel {
    /**
     * Element returned for rows whose id is contained in the cherry picking
     * list.
     */

    static final Object IN_CHERRY_PICKING_LIST = Boolean.TRUE;

    private final DFResultSet.VertexState vertexState;
    private final TemporaryList cherryPickingList;
    private final PropertyChangeListener pcl;

    CherryPickingTableRowHeaderModel(WBTable table) {
        super(table);
        vertexState = table.getWidget().getVertexState();
        // Both fields stay null for a vertex with an incoming edge, and getElementAt checks for
        // that null.
        if (vertexState.getVertex().getIncomingEdge() != null) {
            cherryPickingList = null;
            pcl = null;
        } else {
            cherryPickingList = TemporaryListsAndQueries.
                    getCherryPickingListFor(vertexState.getVertex().getEntity());
            pcl = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("values".equals(evt.getPropertyName()))
                    {
                        fireContentsChanged(CherryPickingTableRowHeaderModel.this, 0, getSize());
                    }
                }
            };
            // The list holds only a weak reference to the listener, so pcl is kept in a field to
            // keep it alive as long as this model exists.
            cherryPickingList.addPropertyChangeListener(WeakListeners.propertyChange(pcl,
                    cherryPickingList));
        }
    }


    @Override
    public Object getElementAt(int index) {
        Object retval = null;
        if (cherryPickingList != null)
        {
            Comparable<?> id = vertexState.getIdAt(index);
            if (cherryPickingList.contains(id))
            {
                retval = IN_CHERRY_PICKING_LIST;
            }
        }
        return retval;
    }
}
