/*
 * Adapts a VertexTreeModel of grouped entities to the NetBeans outline by building a
 * DefaultOutlineModel from the tree model and an EntityRowModel, then passing nearly every call
 * through to it. A size-bounded cache of per-group aggregate values is shared with the row model.
 * A listener on the default model drops the cache entries of the groups along the path of each
 * tree change. Table listeners are recorded both here and on the default model, so events fired
 * here reach the same listeners.
 */
package com.im.ijc.widgets.outline.datamodel;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.DFUndoManager;
import com.im.ijc.widgets.outline.OutlineSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.TreePath;

import org.netbeans.swing.outline.DefaultOutlineModel;
import org.netbeans.swing.outline.OutlineModel;
import org.netbeans.swing.outline.TreePathSupport;
import org.openide.util.NbBundle;

/**
 * Facilitates interoperability between {@link VertexTreeModel} and
 * {@link DefaultOutlineModel}.
 */
public final class VTreeOutlineModel implements OutlineModel {

    private static final Logger LOG = Logger.getLogger(VTreeOutlineModel.class.getName());
    private final DefaultOutlineModel defaultModel;
    private final List<TableModelListener> modelListeners = new ArrayList<>();
    private final VertexTreeModel treeModel;
    private final EntityRowModel rowModel;
    /**
     * Upper bound on the number of groups whose aggregate maps are cached; once it is exceeded the
     * cache evicts entries.
     */
    private final static long GROUP_CACHE_SIZE = 4000l;
    private final Cache<VTreeNodeGroup, Map<String, Object>> cache = CacheBuilder.newBuilder().maximumSize(GROUP_CACHE_SIZE).build();

    public VTreeOutlineModel(DFResultSet.VertexState vs, List<? extends DFField> groupFields, OutlineSettings settings, DFUndoManager undoManager) {
        // Grouping fields are set before initTree so that the first build already groups by them;
        // the cache is a field initializer, so it exists before the row model that receives it.
        treeModel = new VertexTreeModel(vs);
        treeModel.setGroupFields(groupFields);
        treeModel.initTree();
        rowModel = new EntityRowModel(vs, settings, cache, undoManager);
        defaultModel = (DefaultOutlineModel) DefaultOutlineModel.createOutlineModel(treeModel, rowModel, true, NbBundle.getMessage(VTreeOutlineModel.class, "OutlineWidget.lbl.nodesColumn"));
        // Ties cache invalidation to the tree events of the default model.
        defaultModel.addTreeModelListener(groupCacheWatch);
    }

    public void release() {
        treeModel.release();
    }

    @Override
    public synchronized void addTableModelListener(TableModelListener l) {
        modelListeners.add(l);
        defaultModel.addTableModelListener(l);
    }

    @Override
    public synchronized void removeTableModelListener(TableModelListener l) {
        modelListeners.remove(l);
        defaultModel.removeTableModelListener(l);
    }

    /**
     * Delivers to the locally recorded listeners directly on the calling thread, without
     * synchronizing on this model.
     */
    void fireTableModelChange(TableModelEvent e) {
        for (TableModelListener tableModelListener : modelListeners) {
            tableModelListener.tableChanged(e);
        }
    }

    public VertexTreeModel getTreeModel() {
        return treeModel;
    }

    public EntityRowModel getRowModel() {
        return rowModel;
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
        defaultModel.valueForPathChanged(path, newValue);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        defaultModel.setValueAt(aValue, rowIndex, columnIndex);
    }

    void setNodesColumnLabel(String label) {
        defaultModel.setNodesColumnLabel(label);
    }

    public synchronized void removeTreeModelListener(TreeModelListener l) {
        defaultModel.removeTreeModelListener(l);
    }

    @Override
    public boolean isLeaf(Object node) {
        return defaultModel.isLeaf(node);
    }

    public boolean isLargeModel() {
        return defaultModel.isLargeModel();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return defaultModel.isCellEditable(rowIndex, columnIndex);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Object value = defaultModel.getValueAt(rowIndex, columnIndex);
        // Parameters are passed as an array, so the message is formatted only when FINEST logging
        // is enabled.
        LOG.log(Level.FINEST, "getValueAt({0}, {1}) = {2}", new Object[]{rowIndex, columnIndex, value});
        return value;
    }

    @Override
    public TreePathSupport getTreePathSupport() {
        return defaultModel.getTreePathSupport();
    }

    @Override
    public int getRowCount() {
        return defaultModel.getRowCount();
    }

    @Override
    public VTreeNodeRoot getRoot() {
        return (VTreeNodeRoot) defaultModel.getRoot();
    }

    public AbstractLayoutCache getLayout() {
        return defaultModel.getLayout();
    }

    public int getIndexOfChild(Object parent, Object child) {
        return defaultModel.getIndexOfChild(parent, child);
    }

    @Override
    public String getColumnName(int columnIndex) {
        return defaultModel.getColumnName(columnIndex);
    }

    @Override
    public int getColumnCount() {
        return defaultModel.getColumnCount();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return defaultModel.getColumnClass(columnIndex);
    }

    public int getChildCount(Object parent) {
        return defaultModel.getChildCount(parent);
    }

    public Object getChild(Object parent, int index) {
        return defaultModel.getChild(parent, index);
    }

    boolean areMoreEventsPending() {
        return defaultModel.areMoreEventsPending();
    }

    public synchronized void addTreeModelListener(TreeModelListener l) {
        defaultModel.addTreeModelListener(l);
    }

    /**
     * Builds the path from the root down to the node; the layout answers -1 when that path is not
     * visible, for example under a collapsed group.
     */
    public int getRowIndex(VTreeNode node) {
        VTreeNode[] pathToRoot = treeModel.getPathToRoot(node);
        TreePath path = new TreePath(pathToRoot);
        return getLayout().getRowForPath(path);
    }

    /**
     * Null when the row lies outside the displayed rows.
     */
    public VTreeNode getTreeNode(int row) {
        TreePath path = getLayout().getPathForRow(row);
        return path != null ? (VTreeNode) path.getLastPathComponent() : null;
    }

    /**
     * The cache is cleared before rebuilding so that no aggregate from the previous tree outlives
     * it.
     */
    public void init() {
        invalidateAggregateValueCache();
        treeModel.initTree();
    }

    public void clear() {
        invalidateAggregateValueCache();
        treeModel.clear();
    }

    public void invalidateAggregateValueCache() {
        cache.invalidateAll();
    }

    private void invalidateAggregateValueCache(Iterable<VTreeNodeGroup> groups) {
        cache.invalidateAll(groups);
    }

    private final TreeModelListener groupCacheWatch = new TreeModelListener() {
        @Override
        public void treeNodesChanged(TreeModelEvent e) {
            invalidatePath(e.getTreePath());
            // The outline's own event for a changed node repaints its tree cell alone; the node's
            // values and its groups' aggregates are in the other columns.
            fireTableModelChange(new TableModelEvent(VTreeOutlineModel.this, 0, getRowCount() - 1));
        }

        // The event path names the parent of the inserted nodes, so every group from the root down
        // to that parent loses its cached aggregates.
        @Override
        public void treeNodesInserted(TreeModelEvent e) {
            invalidatePath(e.getTreePath());
        }

        @Override
        public void treeNodesRemoved(TreeModelEvent e) {
            invalidatePath(e.getTreePath());
        }

        @Override
        public void treeStructureChanged(TreeModelEvent e) {
            invalidatePath(e.getTreePath());
        }

        // A path of zero or one element means the root itself changed, so the whole cache is
        // dropped. Otherwise only the groups along the path are invalidated, because each
        // ancestor's aggregates cover the changed nodes: for root/A/B the entries for root, A and
        // B go, while sibling groups keep theirs.
        private void invalidatePath(TreePath path) {
            Object[] pathArr = path.getPath();
            if (pathArr.length == 0 || pathArr.length == 1) {
                invalidateAggregateValueCache();
            }
            ArrayList<VTreeNodeGroup> modifiedGroups = Lists.newArrayList();
            for (Object pathElement : pathArr) {
                if (pathElement instanceof VTreeNodeGroup) {
                    modifiedGroups.add((VTreeNodeGroup) pathElement);
                }
            }
            invalidateAggregateValueCache(modifiedGroups);
        }
    };
}
