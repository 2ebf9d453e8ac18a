package com.im.ijc.widgets.outline.datamodel;

import com.google.common.collect.Sets;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.ijc.widgets.outline.BrowseSelectionModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listener for {@link VTreeOutlineModel} that keeps the tree in sync with changes in
 * data, ignoring updates while the query is running.
 *
 */
public class VertexTreeOutlineModelUpdater implements DFEntityDataListener, PropertyChangeListener {
    private final VTreeOutlineModel model;
    private final BrowseSelectionModel selectionModel;
    private final AtomicBoolean queryRunning = new AtomicBoolean(false);

    // If ids are added and the row count is greater than this
    // value, do a full reload instead
    private static final int ITERATIVE_UPDATE_MAX_ROWS = 4000;

    // If more ids than this are added, do a full reload instead
    private static final int ITERATIVE_UPDATE_MAX_IDS = 300;

    public VertexTreeOutlineModelUpdater( VTreeOutlineModel model, BrowseSelectionModel selectionModel ) {
        this.model = model;
        this.selectionModel = selectionModel;
    }

    @Override
    public void rowsUpdated( DFEntityDataEvent evt ) {
        // While a query runs, the tree has been cleared; dropped events are covered by the full
        // init done when the query stops.
        if( queryRunning.get() ) return;

        // An all-data event cannot be mapped to single nodes, so the whole tree is rebuilt.
        if( evt.isAllData() ) {
            model.init();
        } else {
            model
                .getTreeModel()
                .updateNodes( evt.getIds(), selectionModel );
        }
    }

    @Override
    public void rowsAdded( DFEntityDataEvent evt ) {
    }

    @Override
    public void rowsDeleted( DFEntityDataEvent evt ) {
    }

    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        if( queryRunning.get() ) return;

        if( "ids".equals( evt.getPropertyName() ) ) {
            Collection<Comparable<?>> oldIds = (Collection) evt.getOldValue();
            Collection<Comparable<?>> newIds = (Collection) evt.getNewValue();

            // Copies into sets so intersection and difference work; duplicate ids collapse to one.
            Set<Comparable<?>> oldIdSet = new HashSet<>( oldIds );
            Set<Comparable<?>> newIdSet = new HashSet<>( newIds );

            // A full rebuild runs when either side is empty or no id is shared, e.g. old [1,2] and
            // new [3].
            if( oldIds.isEmpty() || newIds.isEmpty() ||
                Sets
                    .intersection( oldIdSet, newIdSet )
                    .isEmpty() ) {
                // have no ids in common (or aren't tracking ids, so can't tell)
                // do full update to be safe
                model.init();
                return;
            }

            // Removals run before additions, so the row count checked in vsIdsAdded is taken after
            // them.
            Set<Comparable<?>> removedIds = Sets.difference( oldIdSet, newIdSet );
            Set<Comparable<?>> addedIds = Sets.difference( newIdSet, oldIdSet );
            if( !removedIds.isEmpty() )
                vsIdsRemoved( removedIds );
            if( !addedIds.isEmpty() )
                vsIdsAdded( addedIds );
        }
    }

    private void vsIdsRemoved( Collection<Comparable<?>> removedIds ) {
        model
            .getTreeModel()
            .removeIds( removedIds );
    }

    private void vsIdsAdded( Collection<Comparable<?>> addedIds ) {
        // More than 300 added ids, or more than 4000 rows, e.g. 301 ids or 4001 rows, means a full
        // init instead of adding leaves.
        if( addedIds.size() > ITERATIVE_UPDATE_MAX_IDS ||
            model.getRowCount() > ITERATIVE_UPDATE_MAX_ROWS ) {
            model.init();
        } else {
            model
                .getTreeModel()
                .createLeavesForIds( addedIds );
        }
    }

    public void setQueryIsRunning( boolean isRunning ) {
        // getAndSet returns the old state in one step. Only a real transition acts, so repeating
        // true does not clear again and repeating false does not reload again.
        boolean wasRunning = queryRunning.getAndSet( isRunning );
        if( !wasRunning && isRunning ) {
            model.clear();
        } else if( wasRunning && !isRunning ) {
            model.init();
        }
    }
}
