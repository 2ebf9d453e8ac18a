/*
 * Supplies the value columns of the grouped outline from the column list in the current settings.
 * Leaf rows read their cells from the entity data provider one row at a time, and they are the
 * only editable rows. Group rows show their key in the column of the grouping field and, where a
 * column has an aggregate function, a value computed over the group's rows. Those aggregates live
 * in the shared group cache as one map per group keyed by field id, so each is computed once per
 * group and field. Edits are written through a locked provider update that is recorded in the undo
 * manager.
 */
package com.im.ijc.widgets.outline.datamodel;

import com.google.common.base.Objects;
import com.google.common.cache.Cache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLock;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.util.UIEnvironmentRW;
import com.im.ijc.widgets.outline.OutlineColumnSettings;
import com.im.ijc.widgets.outline.OutlineSettings;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.netbeans.swing.outline.RowModel;
import org.openide.util.NbBundle;

public final class EntityRowModel implements RowModel {

    private final List<OutlineColumnSettings> columns = Lists.newArrayList();
    private static final Logger LOG = Logger.getLogger(EntityRowModel.class.getName());
    private OutlineSettings settings;
    private final DFEntityDataProvider edp;
    /**
     * Shared with the caller; for each group, it holds the computed aggregate values keyed by
     * field id.
     */
    private final Cache<VTreeNodeGroup, Map<String, Object>> groupCache;
    private final DFUndoManager undoManager;

    public EntityRowModel(DFResultSet.VertexState vs, OutlineSettings settings,
            Cache<VTreeNodeGroup, Map<String, Object>> groupCache,
            DFUndoManager undoManager) {

        this.undoManager = undoManager;
        this.edp = DFEntityDataProviders.find(vs);
        this.settings = settings;
        // updateModel only touches columns, so it can run before groupCache is assigned.
        updateModel();
        this.groupCache = groupCache;
    }

    /**
     * Refreshes the column list from the new settings; groupCache is not touched here.
     */
    public void setSettings(OutlineSettings settings) {
        this.settings = settings;
        updateModel();
    }

    private void updateModel() {
        columns.clear();
        columns.addAll(settings.getColumns());
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public Object getValueFor(Object node, int columnIndex) {
        // The node must be a VTreeNode. Leaves are read by field id from their row, and groups
        // return their key or an aggregate.
        VTreeNode vTreeNode = (VTreeNode) node;
        if (vTreeNode.isLeaf()) {
            VTreeNodeLeaf leaf = (VTreeNodeLeaf) vTreeNode;
            Map<Comparable<?>, Map<String, Object>> data = edp.getData(Collections.<Comparable<?>>singletonList(
                    leaf.getKey()), DFEnvironmentRO.DEV_NULL);
            Map<String, Object> values = data.get(leaf.getKey());
            // A row missing from the provider's result gives an empty cell rather than an error.
            if (values != null) {
                Object value = values.get(getField(columnIndex).getId());
                Object valueClass = value == null ? null : value.getClass();
                LOG.log(Level.FINE, "getValue(), column index =  {0}, class = {1}, value = {2}",
                        new Object[]{columnIndex, valueClass, value});
                return value;
            } else {
                LOG.log(Level.FINE, "Empty value for {0},{1}",
                        new Object[]{node, columnIndex});
                return null;
            }
        } else {
            VTreeNodeGroup group = (VTreeNodeGroup) vTreeNode;
            DFField groupField = group.getField();
            OutlineColumnSettings column = columns.get(columnIndex);
            // A group shows its key only under the column of the field it was grouped by.
            if (Objects.equal(groupField, column.getField())) {
                return group.getKey();
            } else {
                // A group cell whose column has no aggregate function falls through to the null
                // return below.
                if (column.getAggregateFunction() != null) {
                    return findGroupAggregateValue(group, column.getField(), column.getAggregateFunctionImpl());
                }
            }
        }
        LOG.log(Level.FINER, "Unknown value for {0}, {1}",
                new Object[]{node, columnIndex});
        return null;
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // The column class is taken from the field's class, whatever the node type.
        return getField(column).getFieldClass();
    }

    private DFField getField(int column) {
        return columns.get(column).getField();
    }

    @Override
    public boolean isCellEditable(Object node, int column) {
        DFField field = getField(column);
        VTreeNode treeNode = (VTreeNode) node;
        // Only leaves with an editable field can be edited, which is why setValueFor casts
        // straight to a leaf.
        return DFFields.isEditableValue(field) && treeNode.isLeaf();
    }

    @Override
    public void setValueFor(Object node, int column, Object value) {
        VTreeNodeLeaf treeNode = (VTreeNodeLeaf) node;
        Comparable<?> rowId = treeNode.getKey();
        DFField field = getField(column);
        String msg = getMessage("EntityRowModel.msg.lockingField", field.getName());
        // The lock is taken before the update. In the finally block it is released after the
        // environment is finished, and this happens even when the update throws.
        DFLock lock = DIFUtilities.getLockable(edp).obtainLock(msg);
        UIEnvironmentRW env = new UIEnvironmentRW(lock, msg, false);
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(field.getId(), value);
            // Builds a single-field update for this row, and the same description object is the
            // key used to pick its result.
            DFUpdateDescription updateDescr = DFUpdateDescription.create(edp.getEntity(), rowId, map);
            DFUpdateResult result = edp.update(Collections.singletonList(updateDescr), undoManager,
                    getMessage("EntityRowModel.msg.updateValue", field.getName()), env).get(updateDescr);
            // A failed update surfaces as an IllegalArgumentException whose cause is the
            // provider's exception.
            if (!result.isSuccessful()) {
                throw new IllegalArgumentException("Update for " + field.getName(), result.getException());
            }
        } finally {
            env.finish();
            lock.release();
        }
    }

    @Override
    public String getColumnName(int index) {
        OutlineColumnSettings col = columns.get(index);
        String title = col.getTitle();
        // A null title falls back to the field name.
        return title == null ? col.getField().getName() : title;
    }

    private String getMessage(String bundleKey, String param) {
        return NbBundle.getMessage(EntityRowModel.class, bundleKey, param);
    }

    /**
     * The cache lookup creates an empty map the first time a group is seen. A stored entry is
     * returned even when its value is null, because containsKey is checked rather than the value.
     * On a miss, every row of the group is fetched in one call and fed through a ValueIterator of
     * the field's class. The result is then stored under the field id.
     */
    private Object findGroupAggregateValue(VTreeNodeGroup group, DFField field, AggregateFunction aggregateFunction) {
        Map<String, Object> aggregateValues;
        try {
            aggregateValues = groupCache.get(group, new Callable<Map<String, Object>>() {
                @Override
                public Map<String, Object> call() {
                    return Maps.newHashMap();
                }
            });
        } catch (ExecutionException ex) {
            // Rethrown unchecked because getValueFor, as a RowModel method, cannot declare
            // ExecutionException.
            throw new RuntimeException(ex);
        }
        if (aggregateValues.containsKey(field.getId())) {
            return aggregateValues.get(field.getId());
        }
        List<Comparable<?>> ids = Lists.newArrayList(ValueIterator.findGroupIds(group));
        Map<Comparable<?>, Map<String, Object>> data = edp.getData(ids, DFEnvironmentRO.DEV_NULL);
        ValueIterator valueIterator = new ValueIterator(group, field, data, field.getFieldClass());
        Object value = aggregateFunction.getAggregate(valueIterator);
        aggregateValues.put(field.getId(), value);
        return value;
    }

}
