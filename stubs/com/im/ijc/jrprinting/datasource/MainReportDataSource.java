/* Stand-in for the host application's printing support (not available): written from this project's callers. */
package com.im.ijc.jrprinting.datasource;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.commons.DFFieldsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * The rows a report prints: the given rows of a vertex of the result set, field values by field
 * id. The main report gets it over the root rows; its subreports get the rows of their entity's
 * vertex related to the main report's current row ({@link #getEdgeDatasource}).
 */
public class MainReportDataSource implements JRDataSource {

    private final DFResultSet.VertexState vertexState;
    private final List<? extends Comparable<?>> ids;
    private final Map<Comparable<?>, Map<String, Object>> data;
    private int index = -1;

    public MainReportDataSource(DFResultSet.VertexState vertexState, List<? extends Comparable<?>> ids) {
        this.vertexState = vertexState;
        this.ids = new ArrayList<>(ids);
        this.data = vertexState.getData(this.ids, null);
    }

    @Override
    public boolean next() {
        return ++index < ids.size();
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        Map<String, Object> row = data.get(ids.get(index));
        Object value = row == null ? null : row.get(field.getName());
        if (value != null && field.getValueClass() == String.class && !(value instanceof String)) {
            // a value the report holds as text (see JRPrintUtilities.getFieldClassName)
            return DFFieldsUtils.getValueAsText(value, vertexState.getVertex().getEntity().getFields().findItemById(field.getName()));
        }
        return value;
    }

    /**
     * The rows of the entity's vertex (a child of this one) related to the current row, for the
     * named subreport; at most maxRows of them.
     */
    public MainReportDataSource getEdgeDatasource(String entityId, String reportName, int maxRows) {
        for (DFDataTree.Edge e : vertexState.getVertex().getEdges()) {
            if (e.getDestination().getEntity().getId().equals(entityId)) {
                DFResultSet.VertexState child = vertexState.getResultSet().getVertexState(e.getDestination());
                List<? extends Comparable<?>> childIds = index < 0 || index >= ids.size() ? Collections.emptyList()
                        : child.getIdsForParentId(ids.get(index), null);
                return new MainReportDataSource(child, childIds.subList(0, Math.min(maxRows, childIds.size())));
            }
        }
        throw new IllegalArgumentException("No vertex of entity " + entityId + " under " + vertexState.getVertex());
    }

    public MainReportDataSource getEdgeDatasource(String entityId, String reportName) {
        return getEdgeDatasource(entityId, reportName, Integer.MAX_VALUE);
    }

    /** The title of the subreport printing these rows. */
    public String getEdgeTitle(String title) {
        return title;
    }
}
