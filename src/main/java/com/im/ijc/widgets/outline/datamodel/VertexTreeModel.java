/*
 * A Swing tree model that sorts the rows of one result-set vertex into nested group nodes, one
 * level per group field, with each row as a leaf keyed by its id. A full load runs InitTreeRunner
 * on a single background thread: it fetches rows in batches, builds a fresh root off the EDT, and
 * then swaps root, leaves and nodeCreator together on the EDT under treeLock. Later additions and
 * removals become Tasks queued on an EDTExecutor, which works through them on the EDT in short
 * time slices. updateNodes moves single leaves between groups. The leaves map is kept in step with
 * the tree through nodeAdded and nodeRemoved.
 */
package com.im.ijc.widgets.outline.datamodel;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.UnmodifiableIterator;
import com.im.commons.Pair;
import com.im.commons.base.ExecutorServiceBuilder;
import com.im.commons.progress.CancelException;
import com.im.commons.progress.UIBackgroundRunnerRO;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.util.UIEnvironmentRO;
import com.im.ijc.widgets.outline.BrowseSelectionModel;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import net.jcip.annotations.GuardedBy;

import org.openide.util.NbBundle;

public final class VertexTreeModel implements TreeModel {

    private static final Logger LOG = Logger.getLogger(VertexTreeModel.class.getName());

    /**
     * Number of row ids passed to each getData call during a full load; cancellation and
     * interruption are checked between batches.
     */
    private static final int ROWS_AT_ONCE = 3500;

    /**
     * Order sets the nesting: the first field is the top level below the root. With an empty list
     * every leaf sits directly under the root. A new list only affects groups found or created
     * afterwards; existing nodes are not regrouped.
     */
    private volatile List<DFField> groupFields = Collections.<DFField>emptyList();

    private final DFResultSet.VertexState vertexState;
    /**
     * A plain list with no locking; events are fired by iterating over it.
     */
    private final List<TreeModelListener> treeListeners = Lists.newArrayList();
    @GuardedBy("treeLock")
    private volatile Map<Comparable<?>, VTreeNodeLeaf> leaves = Maps.newHashMap();
    @GuardedBy("treeLock")
    private volatile VTreeNodeRoot root;
    @GuardedBy("treeLock")
    private EDTExecutor nodeCreator;

    /**
     * Read and written under the InitTreeRunner class lock in initTree and waitForTreeInit;
     * cancel(true) interrupts the loader thread.
     */
    @GuardedBy("InitTreeRunner")
    private Future<?> lastReloadTask;
    /**
     * Single thread, so full loads and createLeavesForIds fetches run one at a time in submission
     * order.
     */
    private final ExecutorService dataLoader;
    private final Object treeLock = new Object();

    public VertexTreeModel(final DFResultSet.VertexState vertexState) {
        this.vertexState = vertexState;
        // The name is used as a format pattern with a %s slot, so any % in the entity name is
        // doubled to keep it literal.
        dataLoader = ExecutorServiceBuilder.newSingleThreadExecutor("VertexTreeModel-dataLoader-%s-" // NOI18N
                + vertexState.getVertex().getEntity().getName().replaceAll("%", "%%"));
    }

    public void setGroupFields(final List<? extends DFField> groupFields) {
        this.groupFields = ImmutableList.copyOf(groupFields);
    }

    @Override
    protected void finalize() throws Throwable {
        // Warns only when release was never called, and then interrupts any running load.
        super.finalize();
        if (!dataLoader.isShutdown()) {
            LOG.warning("Expected VertexTreeModel dataLoad to be shut down."); // NOI18N
            dataLoader.shutdownNow();
        }
    }

    public void release() {
        // Interrupts a running load; later submits to dataLoader are rejected.
        dataLoader.shutdownNow();
    }

    @VisibleForTesting
    void initTree() {
        // a new runner is submitted without waiting for the previous one to finish,
        // so cancelling and submitting is synchronized to avoid parallel reloads

        synchronized (InitTreeRunner.class) {
            // Interrupting the previous load makes it end through CancelException, so it never
            // swaps in a stale root.
            if (lastReloadTask != null) {
                lastReloadTask.cancel(true);
            }
            lastReloadTask = dataLoader.submit(new InitTreeRunner());
        }
    }

    private class InitTreeRunner implements Runnable {

        private UIEnvironmentRO env;
        /**
         * Built on the loader thread and read in the EDT runnable; volatile makes the finished
         * tree visible there.
         */
        private volatile VTreeNodeRoot newRoot;
        private volatile Map<Comparable<?>, VTreeNodeLeaf> newLeaves;

        @Override
        public void run() {

            // Its feedback is polled for cancellation between batches, and it is finished in the
            // finally block whatever the outcome.
            env = new UIEnvironmentRO(NbBundle.getMessage(VertexTreeModel.class, "LOADING_TREE"), true); //NOI18N
            try {
                // Building into a separate root leaves the displayed tree untouched until the swap
                // at the end.
                newRoot = new VTreeNodeRoot(VertexTreeModel.this);
                newLeaves = Maps.newHashMap();
                // The outer loop advances i by one batch, and the inner loop collects the ids of
                // that batch. Example: a size of 8000 gives batches 0-3499, 3500-6999 and 7000-7999.
                for (int i = 0; i < vertexState.getSize(); i += ROWS_AT_ONCE) {
                    // Thread.interrupted also clears the flag that cancel(true) set.
                    if (env.getFeedback().isCancelled() || Thread.interrupted()) {
                        throw new CancelException(NbBundle.getMessage(VertexTreeModel.class, "LOADING_TREE_CANCELLED")); //NOI18N
                    }
                    List<Comparable<?>> ids = Lists.newArrayList();
                    for (int j = i; j < vertexState.getSize() && j < i + ROWS_AT_ONCE; j++) {
                        ids.add(vertexState.getIdAt(j));
                    }
                    final Map<Comparable<?>, Map<String, Object>> data;
                    try {
                        data = vertexState.getData(ids, env);
                    } catch (RuntimeException ex) {
                        // An interrupt during the fetch may arrive wrapped in a RuntimeException;
                        // it is treated as cancellation, while other failures propagate and
                        // surface through the Future.
                        if (ex.getCause() instanceof InterruptedException) {
                            throw new CancelException(NbBundle.getMessage(VertexTreeModel.class, "LOADING_TREE_CANCELLED")); //NOI18N
                        } else {
                            throw ex;
                        }
                    }
                    for (Map.Entry<Comparable<?>, Map<String, Object>> entry : data.entrySet()) {
                        // A row id mapped to null data fails the whole load with a
                        // NullPointerException.
                        Preconditions.checkNotNull(entry.getValue());
                        // No events are fired, because the new root is not yet visible to any
                        // listener.
                        final VTreeNodeLeaf newLeaf = insertRowWithoutEvent(newRoot, entry.getKey(), entry.getValue());
                        newLeaves.put(entry.getKey(), newLeaf);
                    }
                }
                // tree update in EDT
                EventQueue.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        synchronized (treeLock) {
                            root = newRoot;
                            leaves = newLeaves;
                            nodeCreator = new EDTExecutor(root);
                            fireTreeChanged();
                        }
                    }
                });
            } catch (CancelException ex) {
                // On cancellation the old tree stays in place and nothing is swapped.
                LOG.info(ex.getMessage());
            } finally {
                env.finish();
            }

        }
    }

    /**
     * Wait for the tree to finish initializing in it's separate thread.
     * @throws InterruptedException 
     */
    @VisibleForTesting
    public void waitForTreeInit() throws InterruptedException {
        // Holding the class lock keeps initTree from submitting a new load while this waits.
        synchronized(InitTreeRunner.class) {
            // wait for the last task to finish
            if ( lastReloadTask != null ) {
                try {
                    // Returns once the load has ended. A task that was cancelled makes get throw
                    // CancellationException.
                    lastReloadTask.get();
                } catch (ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
                // make sure we wait for the tree update in EDT to complet
                try {
                    // The swap was posted with invokeLater before the task ended, and the EDT runs
                    // events in order, so this empty runnable returns only after the swap. It must
                    // not be called on the EDT, where invokeAndWait throws an Error.
                    EventQueue.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                } catch (InvocationTargetException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }
    
    @Override
    public Object getChild(Object parent, int index) {
        // parent must be a group; a null child is rejected with a NullPointerException.
        Object child = ((VTreeNodeGroup) parent).getChild(index);
        Preconditions.checkNotNull(child, "child"); // NOI18N
        return child;

    }

    @Override
    public int getChildCount(Object parent) {
        VTreeNode node = (VTreeNode) parent;
        // Leaves report zero children without being cast to a group.
        return node.isLeaf() ? 0 : ((VTreeNodeGroup) node).getChildren().size();
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        return ((VTreeNodeGroup) parent).getIndexOfChild((VTreeNode) child);
    }

    @Override
    public VTreeNodeRoot getRoot() {
        synchronized (treeLock) {
            // null until the first load or clear has swapped in a root.
            return root;
        }
    }

    public DFResultSet.VertexState getVertexState() {
        return vertexState;
    }

    @Override
    public boolean isLeaf(Object node) {
        return ((VTreeNode) node).isLeaf();
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        treeListeners.remove(l);
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        treeListeners.add(l);
    }

    private void fireRemoveTreeNode(VTreeNode node, final VTreeNodeGroup formerParent, int indexInGroup) {
        // The leaves index is updated first. The caller passes the former parent and index because
        // the node is already detached.
        nodeRemoved(node);
        TreeModelEvent event = createEvent(node, formerParent, indexInGroup);
        for (TreeModelListener l : treeListeners) {
            l.treeNodesRemoved(event);
        }
    }

    private void fireAddTreeNode(VTreeNode node) {
        // The node must already be inserted, because createEvent looks up its index in its parent.
        nodeAdded(node);
        TreeModelEvent event = createEvent(node);
        for (TreeModelListener l : treeListeners) {
            l.treeNodesInserted(event);
        }
    }

    private void fireTreeChanged() {
        // Callers must hold treeLock, so root cannot change while listeners are notified.
        Preconditions.checkState(Thread.holdsLock(treeLock));
        for (TreeModelListener l : treeListeners) {
            l.treeStructureChanged(new TreeModelEvent(this, new Object[]{root}));
        }
    }

    private void fireTreeNodeChanged(final VTreeNode node) {
        for (TreeModelListener treeModelListener : treeListeners) {
            treeModelListener.treeNodesChanged(new TreeModelEvent(this, getPathToRoot(node)));
        }
    }

    private void nodeAdded(final VTreeNode node) {
        if (node instanceof VTreeNodeLeaf) {
            Comparable<?> id = ((VTreeNodeLeaf) node).getKey();
            synchronized (treeLock) {
                // Adding a second leaf with the same id throws IllegalArgumentException.
                Preconditions.checkArgument(!leaves.containsKey(id), "Node id: %s already present.", id);
                leaves.put(id, (VTreeNodeLeaf) node);
            }
        }

    }

    private void nodeRemoved(final VTreeNode node) {
        if (node instanceof VTreeNodeLeaf) {
            Comparable<?> id = ((VTreeNodeLeaf) node).getKey();
            synchronized (treeLock) {
                Preconditions.checkArgument(leaves.containsKey(id), "Node id: %s not in the tree.", id);
                leaves.remove(id);
            }
        }

    }

    private TreeModelEvent createEvent(VTreeNode node) {
        // Needs the node to be attached, since both parent and index are read from the tree.
        return createEvent(node, node.getParent(), node.getParent().getIndexOfChild(node));
    }

    private TreeModelEvent createEvent(VTreeNode node, VTreeNodeGroup parent, int indexInGroup) {
        // The event path runs from the root down to the parent, and the parent is also the event
        // source.
        final VTreeNode[] path = getPathToRoot((VTreeNode) parent, 0);
        return new TreeModelEvent(parent, path, new int[]{indexInGroup}, new VTreeNode[]{node});
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public void createLeavesForIds(final Collection<? extends Comparable<?>> ids) {
        final EDTExecutor expectedNc;
        synchronized (treeLock) {
            // Captured now, so if the tree is reloaded before the data arrives, the old executor
            // sees a different root and drops the additions.
            expectedNc = nodeCreator;
        }
        dataLoader.submit(new Runnable() {

            @Override
            public void run() {
                UIEnvironmentRO env = new UIEnvironmentRO(NbBundle.getMessage(VertexTreeOutlineModelUpdater.class, "UPDATING_OUTLINE"), true); //NOI18N
                final Map<Comparable<?>, Map<String, Object>> data;
                try {
                    data = getVertexState().getData(Lists.newArrayList(ids), env);
                } finally {
                    env.finish();
                }
                // Leaves are added only when the fetch was not cancelled; env is finished first in
                // either case.
                if ( ! env.isCancelled() ) {
                    // cancellation is done by invalidating nodeCreator, so perhaps we don't want to overwrite it here
                    expectedNc.schedule(new DataToAdd(data));                    
                }
            }
        });
    }

    public Optional<VTreeNodeLeaf> findLeafNode(Comparable<?> rowId) {
        synchronized (treeLock) {
            return Optional.fromNullable(leaves.get(rowId));
        }
    }

    public VTreeNode[] getPathToRoot(final VTreeNode node) {
        return getPathToRoot(node, 0);
    }

    /**
     * depth counts the nodes visited so far. When the root is reached, an array of that size is
     * allocated and filled while the recursion unwinds. Example: for leaf under group under root,
     * the calls reach depth 3, root goes to [0], group to [3-2]=[1] and leaf to [3-1]=[2]. A
     * parent chain that ends in null before reaching root gives the path from its topmost
     * ancestor. A null node at depth 0 gives null.
     */
    private VTreeNode[] getPathToRoot(final VTreeNode aNode, int depth) {
        final VTreeNode[] retNodes;
        if ( aNode == null ) {
            if ( depth == 0 ) {
                return null;
            } else {
                retNodes = new VTreeNode[depth];
            }
        } else {
            synchronized (treeLock) {
                depth++;
                if (aNode.equals(root)) {
                    retNodes = new VTreeNode[depth];
                } else {
                    retNodes = getPathToRoot(aNode.getParent(), depth);
                }
                retNodes[retNodes.length - depth] = aNode;
            }
        }
        return retNodes;
    }

    /**
     * Starts one background runner per id: phase1 fetches the row off the EDT, and phase2 applies
     * it on the EDT under treeLock.
     */
    public void updateNodes(final Collection<? extends Comparable<?>> ids, final BrowseSelectionModel selectionModel) {
        for (final Comparable<?> id : ids) {
            UIBackgroundRunnerRO runner = new UIBackgroundRunnerRO(NbBundle.getMessage(VertexTreeModel.class, "UPDATING_NODE"), false) { //NOI18N

                private volatile Map<String, Object> leafData;

                @Override
                public void phase1InRequestProcessor() {
                    final Map<Comparable<?>, Map<String, Object>> data = getVertexState().getData(Collections.singletonList(id), getEnvironment());
                    // A row missing from the result fails this update with a NullPointerException.
                    leafData = Preconditions.checkNotNull(data.get(id));
                }

                @Override
                public void phase2InAWT() {
                    synchronized (treeLock) {
                        Optional<VTreeNodeLeaf> maybeLeaf = findLeafNode(id);
                        if (!maybeLeaf.isPresent()) {
                            // The leaf may have been removed, or the tree reloaded, since the
                            // fetch.
                            return; //cannot find this node??
                        }
                        final VTreeNodeLeaf leaf = maybeLeaf.get();
                        VTreeNodeGroup currentGroup = leaf.getParent();
                        VTreeNodeGroup newGroup = findOrCreateGroup(leafData);
                        // Marks selection changes caused by these events as external. The finally
                        // block resets the mark and clears the selection if the leaf moved.
                        selectionModel.setExternalChange(true);
                        boolean treeChanges = false;
                        try {
                            // If the grouping values are unchanged, the leaf stays in place and
                            // only a change event is fired.
                            if ( ! newGroup.equals(currentGroup) ) {
                                treeChanges = true;
                                if (currentGroup != null) {
                                    int leafIndex = currentGroup.remove(leaf);
                                    // When the old group becomes empty and is removed, the event
                                    // for the topmost removed group already covers the leaf, so
                                    // only the index is updated.
                                    if (!removeGroupIfEmpty(currentGroup)) {
                                        fireRemoveTreeNode(leaf, leaf.getParent(), leafIndex);
                                    } else {
                                        nodeRemoved(leaf);
                                    }
                                }
                                // The new group and any of its ancestors were created, with
                                // events, by findOrCreateGroup before the leaf is inserted.
                                leaf.setParent(newGroup);
                                newGroup.insert(leaf);
                                fireAddTreeNode(leaf);
                            } else {
                                fireTreeNodeChanged(leaf);
                            }
                        } finally {
                            selectionModel.setExternalChange(false);
                            if (treeChanges) {
                                selectionModel.clearSelection();
                            }
                        }
                    }
                }
            };
            runner.start();
        }
    }

    public void removeIds(Collection<? extends Comparable<?>> ids) {
        synchronized (treeLock) {
            nodeCreator.schedule(new IdsToRemove(ids));
        }

    }

    /**
     * Removes an empty group and then, recursively, each ancestor left empty. Only the topmost
     * removed group gets a removal event. Example: root > A > B with B empty: B is removed from A,
     * then A from root; root has no parent, so it returns false. A fires its own removal and
     * returns true, and B, seeing its parent removed, fires nothing. Returns whether group itself
     * was removed; the root is never removed.
     */
    private boolean removeGroupIfEmpty(VTreeNodeGroup group) {
        Pair<VTreeNodeGroup, Integer> lastRemovedGroup = null;
        boolean parentGroupRemoved = false;
        if (group.getSize() == 0 && group.getParent() != null) {
            VTreeNodeGroup groupParent = group.getParent();
            int removedGroupIndex = groupParent.remove(group);
            lastRemovedGroup = Pair.of(group, removedGroupIndex);
            parentGroupRemoved = removeGroupIfEmpty(groupParent);
        }
        if (lastRemovedGroup != null) {
            if (!parentGroupRemoved) {
                fireRemoveTreeNode(lastRemovedGroup.first, lastRemovedGroup.first.getParent(), lastRemovedGroup.second);

            }
            return true;
        }
        return false;
    }

    @VisibleForTesting
    static Set<VTreeNodeGroup> getGroups(Iterable<VTreeNodeLeaf> leaves) {
        Set<VTreeNodeGroup> toReturn = Sets.newHashSet();
        for (VTreeNodeLeaf leaf : leaves) {
            VTreeNodeGroup parent = leaf.getParent();
            while (!toReturn.contains(parent)) {
                toReturn.add(parent);
                parent = parent.getParent();
                if (parent == null) {
                    break;
                }
            }
        }
        return toReturn;
    }

    @VisibleForTesting
    VTreeNodeLeaf insertRowWithoutEvent(VTreeNodeRoot root, Comparable<?> key, Map<String, Object> values) {
        VTreeNodeGroup group = findOrCreateGroup(root, values, false);
        VTreeNodeLeaf leaf = new VTreeNodeLeaf(group, null, key);
        group.insert(leaf);
        return leaf;
    }

    /**
     * Walks groupFields in order and takes or creates one child group per field value. Example:
     * fields [country, city] with values X and Y give root > X > Y. With fireEvent, each new
     * group's insertion is fired right after it is created, so listeners see a parent before its
     * children.
     */
    private VTreeNodeGroup findOrCreateGroup(VTreeNodeRoot root, Map<String, Object> values, boolean fireEvent) {
        VTreeNodeGroup parent = root;
        for (DFField groupField : groupFields) {
            Comparable<?> groupValue = (Comparable<?>) values.get(groupField.getId());
            Optional<VTreeNodeGroup> child = parent.getChildGroup(groupValue);
            if (child.isPresent()) {
                parent = child.get();
            } else {
                parent = parent.createChildGroup(groupValue, groupField);
                if ( fireEvent ) {
                    fireAddTreeNode(parent);
                }
            }
        }
        return parent;
    }

    private VTreeNodeGroup findOrCreateGroup(Map<String, Object> values) {
        synchronized (treeLock) {
            return findOrCreateGroup(root, values, true);
        }
    }

    /**
     * The new empty root is swapped in on the EDT, which also orphans tasks queued on the old
     * executor.
     */
    public void clear() {
        if (lastReloadTask != null) {
            lastReloadTask.cancel(true);
        }
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                synchronized(treeLock) {
                    root = new VTreeNodeRoot(VertexTreeModel.this);
                    leaves = Maps.newHashMap();
                    nodeCreator = new EDTExecutor(root);
                    fireTreeChanged();
                }
            }
        });
    }

    /**
     * Runs queued tasks on the EDT in slices of about MAX_TIME_IN_EDT milliseconds and reposts
     * itself between slices, so the EDT can handle other events in between. It stops when the
     * queue is empty or when its root is no longer current.
     */
    private class EDTExecutor implements Runnable {

        private static final int MAX_TIME_IN_EDT = 70;
        private static final String EDT_EXECUTOR_FINISHED = "EDTExecutor finished";
        private final VTreeNodeRoot expectedRoot;
        @GuardedBy("queue")
        private final Queue<Tasks> queue = new LinkedList<>();
        /**
         * Created on the first run and finished when the executor stops. Runs happen only on the
         * EDT, so it needs no lock.
         */
        private UIEnvironmentRO env = null;

        public EDTExecutor(VTreeNodeRoot expectedRoot) {
            this.expectedRoot = expectedRoot;
        }

        /**
         * Each call posts another run. Several posted runs interleave on the EDT, and each works
         * on the current head, so the tasks are still applied in order.
         */
        public void schedule(Tasks subtasks) {
            synchronized (queue) {
                queue.add(subtasks);
                EventQueue.invokeLater(this);
            }
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            if (env == null) {
                env = new UIEnvironmentRO(NbBundle.getMessage(VertexTreeOutlineModelUpdater.class, "UPDATING_OUTLINE"), true); //NOI18N
            }
            final Tasks currentTasks;
            synchronized (queue) {
                currentTasks = queue.peek();
                if (currentTasks == null) {
                    LOG.finer(EDT_EXECUTOR_FINISHED);
                    env.finish();
                    env = null;
                    return;
                }
            }
            synchronized (treeLock) {
                // The model has moved to another root, so the queued work for the old root is not
                // applied.
                if (expectedRoot != getRoot()) {
                    LOG.finer(EDT_EXECUTOR_FINISHED);
                    env.finish();
                    env = null;
                    return;
                }
                // Example: a task of 10,000 ids is spread over as many runs as needed, each
                // stopping once 70 ms have passed since that run began.
                while (currentTasks.hasNext() && System.currentTimeMillis() < MAX_TIME_IN_EDT + start) {
                    currentTasks.solveNext();
                }
            }
            // A task is dequeued only when exhausted, so a partly done task resumes in the next
            // slice.
            if (!currentTasks.hasNext()) {
                synchronized (queue) {
                    queue.poll();
                }
            }
            // Always reposted; the follow-up run ends the chain once it finds the queue empty.
            EventQueue.invokeLater(this);
        }
    }

    /**
     * An iterator-like unit of work; solveNext is called only while hasNext is true and treeLock
     * is held.
     */
    private interface Tasks {

        public void solveNext();

        public boolean hasNext();
    }

    private class DataToAdd implements Tasks {

        private final UnmodifiableIterator<Map.Entry<Comparable<?>, Map<String, Object>>> dataIt;

        public DataToAdd(Map<Comparable<?>, Map<String, Object>> data) {
            // Copies the data, so changes to the caller's map do not affect the task; ImmutableMap
            // rejects null keys or values.
            dataIt = ImmutableMap.copyOf(data).entrySet().iterator();
        }

        @Override
        public void solveNext() {
            Preconditions.checkState(Thread.holdsLock(treeLock));
            Map.Entry<Comparable<?>, Map<String, Object>> entry = dataIt.next();
            final Optional<VTreeNodeLeaf> oldNode = findLeafNode(entry.getKey());
            // Ids already in the tree are skipped, for example rows that a full load has already
            // added.
            if (oldNode.isPresent()) {
                return;
            }
            // May create and announce new group nodes; treeLock is re-entered, which Java monitors
            // allow.
            VTreeNodeGroup group = findOrCreateGroup(entry.getValue());
            VTreeNodeLeaf newLeaf = new VTreeNodeLeaf(group, null, entry.getKey());
            group.insert(newLeaf);
            VertexTreeModel.this.fireAddTreeNode(newLeaf);
        }

        @Override
        public boolean hasNext() {
            return dataIt.hasNext();
        }
    }

    private final class IdsToRemove implements Tasks {

        private final Iterator<? extends Comparable<?>> idsIt;

        private IdsToRemove(Collection<? extends Comparable<?>> ids) {
            // Duplicate ids are collapsed, so each id is removed at most once.
            this.idsIt = ImmutableSet.copyOf(ids).iterator();
        }

        @Override
        public void solveNext() {
            Preconditions.checkState(Thread.holdsLock(treeLock));
            final Comparable<?> id = idsIt.next();
            Optional<VTreeNodeLeaf> maybeLeaf = findLeafNode(id);
            // Ids with no leaf in the current tree are ignored.
            if (!maybeLeaf.isPresent()) {
                return;
            }
            final VTreeNodeLeaf leaf = maybeLeaf.get();
            VTreeNodeGroup group = leaf.getParent();
            int formerLeafIndex = leaf.getParent().remove(leaf);
            // As in updateNodes, when the group is removed, its removal event covers the leaf and
            // only the index is updated.
            if (!removeGroupIfEmpty(group)) {
                fireRemoveTreeNode(leaf, leaf.getParent(), formerLeafIndex);
            } else {
                nodeRemoved(leaf);
            }

        }

        @Override
        public boolean hasNext() {
            return idsIt.hasNext();
        }
    }
}
