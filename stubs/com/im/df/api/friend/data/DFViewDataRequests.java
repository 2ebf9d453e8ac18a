/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.friend.data;

import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.util.DIFUtilities;
import com.im.df.mem.MemoryDataTree;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Fills data requests. */
public final class DFViewDataRequests {

    private DFViewDataRequests() {
    }

    /**
     * Asks for the fields of the rows with the ids of the vertex. Fields of other entities of the
     * data tree are asked for the rows related to those ids. The id field is always included.
     */
    public static void prepareRequest(RelationalDataRequest request, DFDataTree.Vertex vertex,
            Collection<? extends DFField> fields, List<? extends Comparable<?>> ids) {
        Map<DFEntity, List<String>> byEntity = new LinkedHashMap<>();
        byEntity.put(vertex.getEntity(), new ArrayList<String>());
        for (DFField f : fields) {
            byEntity.computeIfAbsent(f.getEntity(), k -> new ArrayList<String>()).add(f.getId());
        }
        DFDataTree.Vertex root = vertex.getDataTree().getRootVertex();
        for (Map.Entry<DFEntity, List<String>> e : byEntity.entrySet()) {
            DFEntity entity = e.getKey();
            List<String> fieldIds = e.getValue();
            fieldIds.add(0, entity.getIdField().getId());
            if (entity.equals(vertex.getEntity())) {
                request.add(entity.getId(), fieldIds, ids);
            } else {
                DFDataTree.Vertex target = DIFUtilities.findEntityInDataTree(root, entity);
                if (target != null) {
                    request.add(entity.getId(), fieldIds, MemoryDataTree.relatedIds(vertex, ids, target));
                }
            }
        }
    }

    public static void prepareRequest(RelationalDataRequest request, DFResultSet.VertexState vs,
            Collection<? extends DFField> fields, List<? extends Comparable<?>> ids) {
        prepareRequest(request, vs.getVertex(), fields, ids);
    }
}
