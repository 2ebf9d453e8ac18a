/* Stand-in for the host application's data framework (not available): in-memory implementation, written from this project's callers. */
package com.im.df.mem;

import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.data.ViewDataProvider;
import com.im.df.api.friend.data.request.DFItemToItem;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import com.im.df.api.support.ViewDataConsumer;
import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves the consumers (widgets) of a view. A data request runs on the calling thread, or, when
 * asked on the event thread, on the background queue of {@link MemoryTasks} (consumers receive
 * data off the event thread), one at a time, so data read before a store never lands after the
 * data its update brings. Selection, ids and sort changes are passed on synchronously; a
 * consumer that answers selectionChanged with true, or shows a vertex whose ids changed, or whose
 * entity rows were updated, gets a new data request.
 */
public final class MemoryViewDataProvider implements ViewDataProvider {

    private static final Logger LOG = Logger.getLogger(MemoryViewDataProvider.class.getName());

    private final MemoryView view;
    private final List<ViewDataConsumer> consumers = new CopyOnWriteArrayList<>();

    MemoryViewDataProvider(MemoryView view) {
        this.view = view;
        MemoryResultSet rs = view.getDataTree().getResultSet();
        rs.addVertexStateListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                vertexStateChanged(evt);
            }
        });
        rs.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("queryRunning".equals(evt.getPropertyName())) {
                    for (ViewDataConsumer c : consumers) {
                        c.setQueryIsRunning(Boolean.TRUE.equals(evt.getNewValue()));
                    }
                }
            }
        });
        DFEntityDataListener dataListener = new DFEntityDataListener() {
            @Override
            public void rowsAdded(DFEntityDataEvent evt) {
            }

            @Override
            public void rowsDeleted(DFEntityDataEvent evt) {
            }

            @Override
            public void rowsUpdated(DFEntityDataEvent evt) {
                for (ViewDataConsumer c : consumers) {
                    if (showsEntity(c, evt.getEntity())) {
                        newDataNeeded(c);
                    }
                }
            }
        };
        for (DFDataTree.Vertex v : view.getDataTree().getVertices()) {
            ((MemoryEntity) v.getEntity()).getDataProvider().addDFEntityDataListener(dataListener);
        }
    }

    @Override
    public void register(ViewDataConsumer consumer) {
        if (!consumers.contains(consumer)) {
            consumers.add(consumer);
        }
    }

    @Override
    public void unregister(ViewDataConsumer consumer) {
        consumers.remove(consumer);
    }

    @Override
    public DFResultSet getResultSet() {
        return view.getDataTree().getResultSet();
    }

    @Override
    public void newDataNeeded(final ViewDataConsumer consumer) {
        if (EventQueue.isDispatchThread()) {
            MemoryTasks.post(new Runnable() {
                @Override
                public void run() {
                    answer(consumer);
                }
            });
        } else {
            answer(consumer);
        }
    }

    private synchronized void answer(ViewDataConsumer consumer) {
        if (!consumers.contains(consumer)) {
            return;
        }
        try {
            consumer.startingViewDataRequest();
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Consumer " + consumer + " refused the data request", e);
            return;
        }
        try {
            RelationalDataRequest request = new RelationalDataRequest();
            if (consumer.prepareRequest(request)) {
                for (String entityId : request.getEntityIds()) {
                    DFEntity entity = view.getDataTree().getSchema().getEntities().findItemById(entityId);
                    consumer.updateData(new EntityDataResponse(DFItemToItem.createEntity(entity), data(entity, request)));
                }
            }
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Data request of " + consumer + " failed", e);
        } finally {
            consumer.viewDataRequestFinished();
        }
    }

    private static RelationalData data(DFEntity entity, RelationalDataRequest request) {
        MemoryEntityDataProvider edp = ((MemoryEntity) entity).getDataProvider();
        RelationalData data = new RelationalData();
        Map<Comparable<?>, Map<String, Object>> rows = edp.getData(new ArrayList<>(request.getIds(entity.getId())), DFEnvironmentRO.DEV_NULL);
        for (Map.Entry<Comparable<?>, Map<String, Object>> row : rows.entrySet()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String fieldId : request.getFieldIds(entity.getId())) {
                values.put(fieldId, row.getValue().get(fieldId));
            }
            data.put(row.getKey(), values);
        }
        return data;
    }

    private static boolean showsEntity(ViewDataConsumer c, DFEntity entity) {
        for (DFDataTree.Vertex v : c.getVertices()) {
            if (v.getEntity().equals(entity)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void vertexStateChanged(PropertyChangeEvent evt) {
        DFResultSet.VertexState vs = (DFResultSet.VertexState) evt.getSource();
        for (ViewDataConsumer c : consumers) {
            try {
                switch (evt.getPropertyName()) {
                    case "selection":
                        if (c.selectionChanged(vs, (SelectionDescription) evt.getOldValue(), (SelectionDescription) evt.getNewValue())) {
                            newDataNeeded(c);
                        }
                        break;
                    case "ids":
                        c.idsChanged(vs, (List<? extends Comparable<?>>) evt.getOldValue(), (List<? extends Comparable<?>>) evt.getNewValue());
                        if (c.getVertices().contains(vs.getVertex())) {
                            newDataNeeded(c);
                        }
                        break;
                    case "sort":
                        c.sortDirectiveChanged(vs, (SortDirective) evt.getOldValue(), (SortDirective) evt.getNewValue());
                        break;
                    default:
                }
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Consumer " + c + " failed on " + evt.getPropertyName(), e);
            }
        }
    }
}
