/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.ddl;

import com.google.common.base.Optional;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.VertexStates;
import com.im.df.api.util.DIFUtilities;
import com.im.df.mem.MemoryDataTree;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Helpers for data trees. */
public final class DFDataTrees {

    private DFDataTrees() {
    }

    /**
     * The values (by field id) of the fields in the first selected row of their vertex in the data
     * tree's result set; null when none of the fields' vertices has a selected row.
     */
    public static Map<String, Object> getDataForFirstSelectedRow(DFDataTree dataTree, List<? extends DFField> fields) {
        DFResultSet rs = ((MemoryDataTree) dataTree).getResultSet();
        Map<String, Object> result = null;
        for (DFField f : fields) {
            DFDataTree.Vertex v = DIFUtilities.findEntityInDataTree(dataTree.getRootVertex(), f.getEntity());
            if (v == null) {
                continue;
            }
            DFResultSet.VertexState vs = rs.getVertexState(v);
            Optional<Comparable<?>> id = VertexStates.getIDForFirstSelectedRow(vs, false);
            if (id.isPresent()) {
                Map<String, Object> row = vs.getData(Collections.singletonList(id.get()), DFEnvironmentRO.DEV_NULL).get(id.get());
                if (row != null) {
                    if (result == null) {
                        result = new LinkedHashMap<>();
                    }
                    result.put(f.getId(), row.get(f.getId()));
                }
            }
        }
        return result;
    }
}
