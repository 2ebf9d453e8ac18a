/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.util;

import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFDataTreeDataProvider;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressionImpl;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.mem.MemoryItem;
import com.im.df.mem.MemorySchema;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** Helpers over the data framework: capabilities, data trees, query editing, locks. */
public final class DIFUtilities {

    private DIFUtilities() {
    }

    /** The vertex of the entity in the subtree of the vertex (depth first), or null. */
    public static DFDataTree.Vertex findEntityInDataTree(DFDataTree.Vertex vertex, DFEntity entity) {
        if (vertex.getEntity().equals(entity)) {
            return vertex;
        }
        for (DFDataTree.Edge e : vertex.getEdges()) {
            DFDataTree.Vertex v = findEntityInDataTree(e.getDestination(), entity);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** The capability of the item, or null when it has none of that kind. */
    public static <T> T findCapability(DFItem item, Class<T> capability) {
        if (item instanceof MemoryItem) {
            return ((MemoryItem) item).getCapability(capability);
        }
        return capability.isInstance(item) ? capability.cast(item) : null;
    }

    /** A listener that forwards to the given one while it is reachable, then removes itself. */
    public static DFEntityDataListener weakEntityDataListener(DFEntityDataListener listener, final DFEntityDataProvider edp) {
        final WeakReference<DFEntityDataListener> ref = new WeakReference<>(listener);
        return new DFEntityDataListener() {
            private DFEntityDataListener target() {
                DFEntityDataListener l = ref.get();
                if (l == null) {
                    edp.removeDFEntityDataListener(this);
                }
                return l;
            }

            @Override
            public void rowsAdded(DFEntityDataEvent evt) {
                DFEntityDataListener l = target();
                if (l != null) {
                    l.rowsAdded(evt);
                }
            }

            @Override
            public void rowsDeleted(DFEntityDataEvent evt) {
                DFEntityDataListener l = target();
                if (l != null) {
                    l.rowsDeleted(evt);
                }
            }

            @Override
            public void rowsUpdated(DFEntityDataEvent evt) {
                DFEntityDataListener l = target();
                if (l != null) {
                    l.rowsUpdated(evt);
                }
            }
        };
    }

    /** The field conditions (not AND/OR) on the field within the query. */
    public static List<DFTermExpression> findSimpleFieldUsagesInQuery(DFTermExpression query, DFField field) {
        List<DFTermExpression> result = new ArrayList<>();
        collect(query, field, result);
        return result;
    }

    private static void collect(DFTermExpression expr, DFField field, List<DFTermExpression> result) {
        if (expr == null || expr.isAllData()) {
            return;
        }
        if (expr.getOperator() == Operators.AND || expr.getOperator() == Operators.OR) {
            for (DFTerm t : expr.getOperands()) {
                if (t instanceof DFTermExpression) {
                    collect((DFTermExpression) t, field, result);
                }
            }
        } else if (expr instanceof DFTermExpressionImpl && field.equals(((DFTermExpressionImpl) expr).getField())) {
            result.add(expr);
        }
    }

    /** A copy of the query with the sub-expression (found by identity, else by equality) replaced. */
    public static DFTermExpression replaceSubExpression(DFTermExpression query, DFTermExpression old, DFTermExpression replacement) {
        boolean byIdentity = contains(query, old);
        return replace(query, old, replacement, byIdentity);
    }

    private static boolean contains(DFTermExpression query, DFTermExpression sub) {
        if (query == sub) {
            return true;
        }
        for (DFTerm t : query.getOperands()) {
            if (t instanceof DFTermExpression && contains((DFTermExpression) t, sub)) {
                return true;
            }
        }
        return false;
    }

    private static DFTermExpression replace(DFTermExpression expr, DFTermExpression old, DFTermExpression replacement, boolean byIdentity) {
        if (byIdentity ? expr == old : expr.equals(old)) {
            return replacement;
        }
        if (expr.getOperator() != Operators.AND && expr.getOperator() != Operators.OR) {
            return expr;
        }
        List<DFTerm> ops = new ArrayList<>();
        for (DFTerm t : expr.getOperands()) {
            DFTerm n = t instanceof DFTermExpression ? replace((DFTermExpression) t, old, replacement, byIdentity) : t;
            if (n != null) {
                ops.add(n);
            }
        }
        if (ops.isEmpty()) {
            return null;
        }
        if (ops.size() == 1 && ops.get(0) instanceof DFTermExpression) {
            return com.im.df.api.dml.DFTermExpressions.putOptions((DFTermExpression) ops.get(0), expr.getOptions());
        }
        return new DFTermExpressionImpl(expr.getOperator(), ops, expr.getOptions());
    }

    /** The query with the term added by AND; the term alone when the query selects all data. */
    public static DFTermExpression addNewExpression(DFTermExpression query, DFTermExpression term, DFDataTree dataTree) {
        if (query == null || query.isAllData()) {
            return com.im.df.api.dml.DFTermExpressions.putOptions(term, query == null ? null : query.getOptions());
        }
        List<DFTermExpression> ops = new ArrayList<>();
        if (query.getOperator() == Operators.AND) {
            for (DFTerm t : query.getOperands()) {
                ops.add((DFTermExpression) t);
            }
        } else {
            ops.add(query);
        }
        ops.add(term);
        return DFTermsFactory.createAnd(ops, query.getOptions());
    }

    /** The query without the sub-expression; ALL_DATA when nothing is left. */
    public static DFTermExpression removeSubExpression(DFTermExpression query, DFTermExpression term) {
        DFTermExpression r = replace(query, term, null, contains(query, term));
        return r == null ? com.im.df.api.dml.DFTermExpressions.putOptions(DFTermExpression.ALL_DATA, query.getOptions()) : r;
    }

    public static DFLockable getLockable(DFResultSet rs) {
        return schema(rs.getDataTree().getSchema()).getLockable();
    }

    public static DFLockable getLockable(DFEntityDataProvider edp) {
        return schema(edp.getEntity().getSchema()).getLockable();
    }

    public static DFLockable getLockable(DFDataTreeDataProvider dataProvider) {
        return schema(dataProvider.getDataTree().getSchema()).getLockable();
    }

    public static DFLockable getLockable(DFView view) {
        return schema(view.getDataTree().getSchema()).getLockable();
    }

    private static MemorySchema schema(Object s) {
        return (MemorySchema) s;
    }
}
