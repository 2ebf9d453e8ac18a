/*
 * Keeps a table's row selection as a sorted map from row index to row id, and keeps it in step
 * with a vertex state's selection in both directions. Table gestures reach the interval methods on
 * the EDT, which read the ids of leaf rows from the outline model. updateSelectionToVertexState
 * then maps those ids to vertex state positions on a background processor. In the other direction,
 * the inner updater compares the vertex state's ids with the map and applies unselections and
 * selections on the EDT in short time-boxed chunks. While either sync path changes a selection,
 * isExternalChange returns true.
 */
package com.im.ijc.widgets.outline;

import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Sets.newHashSet;
import static com.im.commons.ui.UIUtilities.checkEDT;
import static com.im.commons.util.TransformationFunctions.entryToPair;
import static com.im.ijc.core.api.util.IJCCoreUtils.setNewSelection;
import static java.awt.EventQueue.invokeAndWait;
import static java.awt.EventQueue.invokeLater;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.System.currentTimeMillis;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.im.commons.Pair;
import com.im.df.api.dml.DFResultSet.VertexState;
import com.im.df.api.support.SelectionDescription;
import com.im.ijc.core.api.util.UIEnvironmentRO;
import com.im.ijc.widgets.outline.datamodel.VTreeNode;
import com.im.ijc.widgets.outline.datamodel.VTreeNodeLeaf;
import com.im.ijc.widgets.outline.datamodel.VTreeOutlineModel;
import com.im.ijc.widgets.outline.datamodel.VertexTreeModel;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;

import net.jcip.annotations.GuardedBy;

import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

public final class BrowseSelectionModel extends DefaultListSelectionModel {

    /**
     * A map of all selected rows. The map is backed by a {@code TreeMap} where
     * the key is the row index and the value is the id. This structure will be
     * changed due to new selections or unselections and due to any property changes 
     * of TreeModel.
     *
     * All accesses to this map should be done while holding selectionLock.
     *
     * The map will be modified only in EDT and in OutlineSelectionUpdater.
     */
    @GuardedBy("selectionLock")
    private TreeMap<Integer,Comparable<?>> selectedRowsIds = new TreeMap<Integer, Comparable<?>>();
    private final transient Object selectionLock = new Object();
    /**
     * Held by the background loop while it tests the shared id iterator, and by the EDT chunk
     * while it advances that iterator, so the two threads never use the iterator at once.
     */
    private final transient Object anotherSelectionLock = new Object();

    /**
     * Last vertex state selection object seen. It is compared by identity in
     * updateSelectionFromVertexState, and null forces the next update to run.
     */
    private SelectionDescription lastKnownSelection;

    private final BrowseOutline outer;
    private static final Logger LOG = Logger.getLogger(BrowseSelectionModel.class.getName());
    // Calls nest (a tree change inside a selection update), so true/false pairs count.
    private final AtomicInteger externalChange = new AtomicInteger();

    private final VertexState vertexState;
    private boolean adjusting = false;
    /**
     * Lead and anchor are plain fields that start at 0. The interval methods set them through
     * updateAnchorLead, and their setters fire no events.
     */
    private int lead;
    private int anchor;

    /**
     * Single-thread processor (throughput 1) whose tasks are interrupted when cancelled. The
     * updater and the vertex-state writes both run here, so they never overlap.
     */
    private final RequestProcessor selectionUpdater = new RequestProcessor("Treetable selection updater",1,true);
    private final OutlineSelectionUpdater updater = new OutlineSelectionUpdater();

    /**
     * Must be called on the EDT. A null vertex state is rejected with IllegalArgumentException
     * after the fields are assigned.
     */
    BrowseSelectionModel(BrowseOutline outer, VertexState vs) {
        checkEDT();
        this.outer = outer;
        this.vertexState = vs;
        if ( vertexState == null )
            throw new IllegalArgumentException("This model needs a vertex state");
    }

    @Override
    public void setValueIsAdjusting( boolean isAdjusting ) {
        checkEDT();
        LOG.log(Level.FINE, "setValueAdjusting({0})", isAdjusting);
        // Only stores the flag; no event is fired.
        this.adjusting = isAdjusting;
    }

    /**
     * The table calls this when its rows change, so the row indexes are stale: the rows of the
     * vertex state's selection are selected again.
     */
    @Override
    public void clearSelection() {
        checkEDT();
        synchronized (selectionLock) {
            selectedRowsIds.clear();
        }
        // Clearing the last known selection defeats the identity check in
        // updateSelectionFromVertexState, so the update runs even when the vertex state still
        // holds the same selection object.
        lastKnownSelection = null;
        updateSelectionFromVertexState();
    }

    public boolean isExternalChange() {
        return externalChange.get() > 0;
    }

    public void updateSelectionFromVertexState() {
        SelectionDescription selection = vertexState.getSelection();
        // The check uses identity, not equals, so an equal but new selection object still restarts
        // the updater. restart cancels any pass in progress.
        if ( lastKnownSelection == selection ) {
            return;
        } else {
            lastKnownSelection = selection;
            updater.restart();
        }

    }

    public void updateSelectionToVertexState() {
        checkEDT();
        final List<Comparable<?>> selectedIds;
        // The ids are copied under the lock on the EDT because they are read later on the
        // processor thread.
        synchronized(selectionLock) {
            Collection<Comparable<?>> ids = selectedRowsIds.values();
            selectedIds = newArrayList(ids);

        }
        // On the processor thread the vertex state's id list is scanned by position, and each
        // position whose id is selected is kept. Example: ids [a, b, c] with selected {c, a} give
        // positions [0, 2].
        selectionUpdater.execute(new Runnable() {
            @Override
            public void run() {
                Set<Comparable<?>> selectedSet = newHashSet(selectedIds);
                List<Integer> indexesToSelect = newArrayList();
                List<? extends Comparable> vsIds = vertexState.getIds();
                for ( int vsIndex = 0; vsIndex < vsIds.size(); vsIndex++ )  {
                    if ( selectedSet.contains(vsIds.get(vsIndex)) ) {
                        indexesToSelect.add(vsIndex);
                    }
                }
                SelectionDescription selection = SelectionDescription.create(indexesToSelect);
                // The vertex state is written only when the selection differs. The write is
                // counted as an external change, so isExternalChange is true while it runs.
                if ( !selection.equals(vertexState.getSelection()) ) {
                    setExternalChange(true);
                    try {
                        setNewSelection(vertexState, selection);
                    } finally {
                        setExternalChange(false);
                    }
                }
            }
        });


    }

    @Override
    public void setSelectionInterval(int index0, int index1) {
        // -1 means no row; the call is then ignored and no event fires.
        if ( index0 == -1 || index1 == -1)
            return;
        // The old bounds are read before the map is overwritten, so the event covers both the rows
        // that lost selection and the rows that gained it.
        int oldMin = getMinSelectionIndex();
        int oldMax = getMaxSelectionIndex();
        
        selectRowsRange(index0, index1, true);

        // Example: old rows 2..5 and new rows 7..9 fire 2..9; with an empty old selection, new
        // rows 3..4 fire 3..4.
        int newMin = getMinSelectionIndex();
        int newMax = getMaxSelectionIndex();

        // An empty selection, before or after, has index -1 and does not count.
        fireValueChanged(oldMin == -1 ? newMin : newMin == -1 ? oldMin : Math.min(oldMin, newMin), Math.max(oldMax, newMax));
    }

    @Override
    public void addSelectionInterval(int index0, int index1) {
        if ( index0 == -1 || index1 == -1)
            return;
        // Merges the leaf rows of the range into the current selection. The event uses the indexes
        // as given, which may be in reversed order.
        selectRowsRange(index0, index1, false);
        fireValueChanged(index0, index1);
    }

    @Override
    public void removeSelectionInterval(int index0, int index1) {
        if ( index0 == -1 || index1 == -1)
            return;
        // Removes the selected rows in the range, given in either order, then makes index0 the
        // anchor and index1 the lead.
        unselect(index0, index1);
        updateAnchorLead(index0, index1);
        fireValueChanged(Math.min(index0, index1), Math.max(index0, index1));

    }

    @Override
    public boolean isSelectionEmpty() {
        checkEDT();
        synchronized( selectionLock ) {
            return selectedRowsIds == null || selectedRowsIds.isEmpty();
        }
    }

    public void setExternalChange(boolean externalChange) {
        // Callers pair true with false in a finally block, so the count returns to its earlier
        // value even when the work throws.
        this.externalChange.addAndGet( externalChange ? 1 : -1 );
    }

    private void updateColumnSelection() {
        // Runs later on the EDT. When the table has more than one column and no column is
        // selected, columns 1 through the last are selected and column 0 is left out.
        invokeLater(new Runnable() {
            @Override
            public void run() {
                TableColumnModel columnModel = outer.getColumnModel();
                if ( columnModel.getColumnCount() > 1 ) {
                    ListSelectionModel selectionModel = columnModel.getSelectionModel();
                    if ( selectionModel.isSelectionEmpty() ) {
                        selectionModel.setSelectionInterval(1, columnModel.getColumnCount() - 1);
                    }
                }
            }
        });
    }

    private void selectRowsRange(int index0, int index1, boolean overwrite) {
        if ( index0 == -1 || index1 == -1)
            return;
        // Only leaf rows carry ids, so group rows in the range never enter the selection.
        List<Pair<Integer, Comparable<?>>> rowsToSelect = getIdsForRows(
                index0, index1);
        selectRows(rowsToSelect, overwrite);
        updateAnchorLead(index0, index1);
    }

    @VisibleForTesting
    void selectRows(List<Pair<Integer,Comparable<?>>> rowsToSelect, boolean overwrite) {
        checkEDT();
        synchronized (selectionLock) {
            // Overwrite installs a new map that holds only the given rows. Otherwise the rows are
            // added, and any row already present takes the new id.
            if ( overwrite ) {
                selectedRowsIds = newTreeMap(rowsToSelect);
            } else {
                selectedRowsIds.putAll(newTreeMap(rowsToSelect));
            }
        }
    }

    /**
     * Normalizes a selection of rows.
     * If the indexes are in the normal order, than the resulting {@code List}
     * will have this order, otherwise reversed.
     *
     * @param index0 The first index among the selected indexes.
     * @param index1 The last index among the selected indexes.
     *
     * @return a {@code List} in the form {@code ( index, id )}
     */
    private List<Pair<Integer, Comparable<?>>> getIdsForRows(int index0,
            int index1) {
        checkEDT();
        // The loop walks from index0 toward index1 and stops once it leaves [small, big]. Example:
        // index0 = 5 and index1 = 2 visit 5, 4, 3, 2.
        int increment = index0 > index1
                ? -1
                : 1;
        List<Pair<Integer, Comparable<?>>> ids = newArrayList();
        int small = min(index0, index1);
        int big = max(index0, index1);
        for (int i = index0; i >= small && i <= big; i += increment) {
            VTreeNode treeNode = outer.getVTreeOutlineModel().getTreeNode(i);
            // Group (non-leaf) nodes are skipped.
            if (treeNode instanceof VTreeNodeLeaf) {
                Comparable<?> id = ((VTreeNodeLeaf) treeNode).getKey();
                ids.add(Pair.<Integer, Comparable<?>>of(i, id));
            }
        }
        return ids;
    }

    private <K extends Comparable<?>,V> TreeMap<K,V> newTreeMap(
            Iterable<Pair<K,V>> pairs) {
        TreeMap<K, V> map = Maps.newTreeMap();
        for ( Pair<K,V> pair : pairs ) {
            // When a key appears twice, the value of the last pair is kept.
            map.put(pair.first, pair.second);
        }
        return map;
    }

    @Override
    public int getMinSelectionIndex() {
        checkEDT();
        synchronized( selectionLock ) {
            // -1 reports an empty selection, as ListSelectionModel defines.
            return selectedRowsIds.isEmpty()
                    ? -1
                    : selectedRowsIds.firstKey();
        }
    }

    @Override
    public int getMaxSelectionIndex() {
        checkEDT();
        synchronized( selectionLock ) {
            return selectedRowsIds.isEmpty()
                    ? -1
                    : selectedRowsIds.lastKey();
        }
    }

    @Override
    public boolean isSelectedIndex(int index) {
        checkEDT();
        synchronized (selectionLock) {
            return selectedRowsIds.containsKey(index);
        }
    }

    /**
     * 
     * @return the anchor selection index
     */
    @Override
    public int getAnchorSelectionIndex() {
        checkEDT();
        return anchor;
    }

    @Override
    public void setAnchorSelectionIndex(int index) {
        checkEDT();
        this.anchor = index;
    }

    @Override
    public int getLeadSelectionIndex() {
        checkEDT();
        return lead;
    }

    @Override
    public void moveLeadSelectionIndex(int index) {
        checkEDT();
        this.lead = index;
    }

    @Override
    public void setLeadSelectionIndex(int leadIndex) {
        // The old lead is read first because selectRowsRange moves the lead to leadIndex, and the
        // event range needs both values.
        int oldLead = getLeadSelectionIndex();

        // In this branch the rows from the anchor to the old lead are cleared first. The map is
        // then replaced by the leaf rows from the anchor to leadIndex, and selectRowsRange keeps
        // the anchor and sets the lead to leadIndex.
        if ( isSelectedIndex(getAnchorSelectionIndex()) ) {
            unselect(getAnchorSelectionIndex(), getLeadSelectionIndex());
            selectRowsRange(getAnchorSelectionIndex(), leadIndex, true);
        } else {
            selectRowsRange(getAnchorSelectionIndex(), leadIndex, true);
            unselect(getAnchorSelectionIndex(), getLeadSelectionIndex());
        }
        // Example: anchor 3, old lead 5 and new lead 8 fire rows 3 to 8.
        int smallUpdated  = min(getAnchorSelectionIndex(), min(oldLead, leadIndex));
        int bigUpdated = max(getAnchorSelectionIndex(), max(oldLead, leadIndex));
        moveLeadSelectionIndex(leadIndex);
        fireValueChanged(smallUpdated, bigUpdated);
    }

    /**
     *
     * @param index0 Any of the first index the last index belonging to the 
     *   range to clear indicies.
     * @param index1 The other.
     */
    private void unselect(int index0, int index1) {
        if ( index0 == -1 || index1 == -1)
            return;
        checkEDT();
        int small = min(index0, index1);
        int big = max(index0, index1);

        synchronized (selectionLock) {
            // subMap is a view with both ends inclusive, so removing through its iterator removes
            // those rows from the backing map.
            NavigableMap<Integer, Comparable<?>> toClear = selectedRowsIds.subMap(small, true, big, true);
            for ( Iterator<?> it = toClear.entrySet().iterator(); it.hasNext(); ) {
                it.next();
                it.remove();
            }
        }
    }

    @Override
    public void insertIndexInterval(int index, int length, boolean before) {
        checkEDT();
        SortedMap<Integer, Comparable<?>> valuesToBeMoved;
        // tailMap includes index itself only when before is true. Example: with selected {2, 5,
        // 7}, index 5 and length 3, the rows become {2, 8, 10} when before is true and {2, 5, 10}
        // when it is false.
        synchronized (selectionLock) {
            //Pick all indexes which need changing.
            valuesToBeMoved = selectedRowsIds.tailMap(index, before);
            // The entries are copied because the tail map is a live view that the removals below
            // would change.
            List<Pair<Integer,Comparable<?>>> indicesToBeMoved = ImmutableList.copyOf(
                    transform(valuesToBeMoved.entrySet(),
                    entryToPair()));

            //Remove them all before re-inserting, so that we do not overwrite unchanged ones.
            for ( Pair<Integer, Comparable<?>> indexAndId: indicesToBeMoved ) {
                selectedRowsIds.remove(indexAndId.first);
            }
            
            for ( Pair<Integer, Comparable<?>> indexAndId: indicesToBeMoved ) {
                selectedRowsIds.put(indexAndId.first + length, indexAndId.second);
            }
        }
        // valuesToBeMoved is still a live view and now shows the shifted keys, so the event covers
        // the new positions: 8 to 10 in the example above.
        if ( !valuesToBeMoved.isEmpty() ) {
            fireValueChanged(valuesToBeMoved.firstKey(), valuesToBeMoved.lastKey());
        }
    }

    @Override
    public void removeIndexInterval(int index0, int index1) {
        checkEDT();
        int small = min(index0, index1);
        int big = max(index0, index1);
        // Example: with selected {1, 4, 6, 9}, removing rows 3 to 5 (count 3) drops 4 and moves 6
        // and 9 to 3 and 6, giving {1, 3, 6}. The event spans the old keys 4 to 9.
        int removedCount = big - small + 1;
        List<Integer> valuesToBeChanged;
        synchronized( selectionLock ) {
            //Get all indexes which need changing.
            valuesToBeChanged = ImmutableList.copyOf(
                    selectedRowsIds.tailMap(small).keySet());
            //Get all indexes after the removed interval because, before putting
            //all back in the map, we need to remove all the previous.
            SortedMap<Integer, Comparable<?>> valuesToBeRetained =
                    new TreeMap<Integer, Comparable<?>>(
                        selectedRowsIds.tailMap(big+1));
            
            //Remove them all before re-inserting, so that we do not overwrite unchanged ones.
            for (Integer old : valuesToBeChanged) {
                selectedRowsIds.remove(old);
            }
            //Re-insert all indexes shifting them to the correct position.
            for (Entry<Integer, Comparable<?>> old : valuesToBeRetained.entrySet()) {
                selectedRowsIds.put(old.getKey()-removedCount,
                        old.getValue());
            }
        }
        if ( !valuesToBeChanged.isEmpty() ) {
            fireValueChanged(valuesToBeChanged.get(0),
                    valuesToBeChanged.get(valuesToBeChanged.size()-1));
        }
    }

    @Override
    public boolean getValueIsAdjusting() {
        return adjusting;
    }

    @Override
    public void setSelectionMode(int selectionMode) {
        // The model has no selection mode; both mode accessors throw
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getSelectionMode() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private void updateAnchorLead(int index0, int index1) {
        // Sets the fields only; no event is fired here.
        setAnchorSelectionIndex(index0);
        moveLeadSelectionIndex(index1);
    }

    /**
     * Runs on selectionUpdater and brings the map in line with vertexState.getSelectedRowsIds(),
     * reporting progress in a UI environment. The comparison and the loop run on the processor
     * thread, while every map change happens in EDT tasks. restart cancels a running pass and
     * starts a new one.
     */
    private class OutlineSelectionUpdater implements Runnable {
        /**
         * Milliseconds one EDT chunk may spend selecting rows before it hands the EDT back.
         */
        private static final int WANTED_TIME_IN_EDT = 70;

        private final RequestProcessor.Task updater = selectionUpdater.create(this);
        /**
         * Set once the first row of a pass has been scrolled into view, so later rows do not
         * scroll the table.
         */
        private volatile boolean scrolled;
        private volatile int progressCounter = 0;

        @GuardedBy("envLock")
        private volatile boolean envFinished;
        @GuardedBy("envLock")
        private UIEnvironmentRO env;
        private final  Object envLock = new Object();

        @Override
        public void run() {
            // Per-pass state is reset here because every restart reuses this same updater object.
            scrolled = false;
            progressCounter = 0;
            synchronized( envLock ) {
                envFinished = false;
                // The environment starts indeterminate while the comparison runs, and switches to
                // determinate once the number of ids to add is known.
                env = new UIEnvironmentRO(NbBundle.getMessage(BrowseSelectionModel.class, "MSG_UPDATING_SELECTION"), true);
                env.switchToIndeterminate();
            }
            try {
                handleUpdate();
            } finally {
                synchronized( envLock ) {
                    envFinished = true;
                    env.finish();
                }
            }
            
        }
        
        private void handleUpdate() {
            // Example: vertex state ids {a, b, c} and map {2: a, 5: d} leave b and c to select and
            // row 5 to unselect.
            Set<Comparable<?>> toSelect = newHashSet(vertexState.getSelectedRowsIds());
            HashSet<Integer> toUnselect = newHashSet();

            // An empty chunk waits for what a cancelled run left queued on the EDT (its unselection,
            // its chunk), so the copy below holds it.
            selectRowChunkInEDT(Collections.<Comparable<?>>emptyIterator());
            Map<Integer, Comparable<?>> alreadySelectedIds;
            synchronized (selectionLock) {
                alreadySelectedIds = ImmutableMap.copyOf(selectedRowsIds);
            }

            for (Map.Entry<Integer, Comparable<?>> alreadySelected : alreadySelectedIds.entrySet()) {
                if (!toSelect.remove(alreadySelected.getValue())) {
                    //If already selected id is not present in the set of ids
                    // to select, the row got unselected
                    toUnselect.add(alreadySelected.getKey());
                }
            }

            // A cancel arrives as an interrupt; Thread.interrupted also clears the flag.
            if ( Thread.interrupted() ) {
                return;
            }

            // Queued with invokeLater, so on the EDT it runs before the first chunk that
            // invokeAndWait queues after it.
            unselectAllInEDT(toUnselect);

            synchronized(envLock) {
                env.switchToDeterminate(toSelect.size());
            }

            Iterator<Comparable<?>> idsIt = toSelect.iterator();

            // The loop stops on interrupt, on a cancel from the progress UI, or when every id has
            // been handled. Each pass through it gives the EDT one chunk of up to
            // WANTED_TIME_IN_EDT.
            while (!Thread.interrupted()) {
                synchronized (anotherSelectionLock) {
                    if (!idsIt.hasNext()) {
                        break;
                    }
                }

                synchronized(envLock) {
                    if ( env.isCancelled() ) {
                        break;
                    }
                }

                selectRowChunkInEDT(idsIt);
            }
            
            updateColumnSelection();
            LOG.fine(NbBundle.getMessage(BrowseSelectionModel.class, "MSG_SELECTION_UPDATED"));
        }

        public void restart() {
            // Because the processor interrupts a running task on cancel, the old pass stops at its
            // next interrupt check. schedule(0) starts a fresh pass at once.
            updater.cancel();
            updater.schedule(0);
        }

        private void unselectAll(HashSet<Integer> toUnselect) {
            // toUnselect is never empty here because the caller returns early, so min and max are
            // set before the event unboxes them.
            Integer min = null;
            Integer max = null;

            synchronized (selectionLock) {
                for (Integer found : toUnselect) {
                    selectedRowsIds.remove(found);
                    //Search max and min in eventual set of row to unselect
                    if (min == null || found < min) {
                        min = found;
                    }
                    if (max == null || found > max) {
                        max = found;
                    }
                }
            }
            fireValueChanged(min, max);
        }

        private void unselectAllInEDT(final HashSet<Integer> toUnselect) {
            if ( toUnselect.isEmpty() )
                return;
            // Runs later on the EDT and is counted as an external change.
            invokeLater(new Runnable() {
                @Override
                public void run() {
                    setExternalChange(true);
                    try {
                        unselectAll(toUnselect);
                    } finally {
                        setExternalChange(false);
                    }
                }
            });
        }

        private void selectRow(Comparable<?> id) {
            VTreeOutlineModel outlineModel = outer.getVTreeOutlineModel();
            VertexTreeModel treeModel = outlineModel.getTreeModel();
            // An id with no leaf in the tree, or whose parent has no path to the root, is skipped
            // without error.
            Optional<VTreeNodeLeaf> leafNode = treeModel.findLeafNode(id);
            if ( !leafNode.isPresent() ) {
                return;
            }
            VTreeNode[] pathToRoot = treeModel.getPathToRoot(leafNode.get().getParent() );
            if ( pathToRoot == null )
                return;

            TreePath groupPath = new TreePath( pathToRoot);
            // The leaf's group is expanded before the row index is read, so the leaf is shown as a
            // row.
            if ( !outlineModel.getTreePathSupport().isExpanded(groupPath) ) {
                outlineModel.getTreePathSupport().expandPath(groupPath);
            }
            int rowIndex = outlineModel.getRowIndex(leafNode.get());
            // addSelectionInterval already fires an event for this row; a second event for the
            // same row follows.
            addSelectionInterval(rowIndex, rowIndex);
            fireValueChanged(rowIndex, rowIndex);
            if (!scrolled) {
                scrolled = true;
                outer.scrollRectToVisible(outer.getCellRect(rowIndex, 0, true));
            }
            synchronized (envLock) {
                if ( !envFinished ) {
                    // The counter counts the rows selected in this pass.
                    env.progress( ++progressCounter );
                }
            }
        }

        private void selectRowChunkInEDT(final Iterator<Comparable<?>> idsIt) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    long edtWorkStart = currentTimeMillis();
                    setExternalChange(true);
                    try {
                        synchronized(anotherSelectionLock) {
                            // The time check comes before each row, so a chunk can run over by one
                            // row. Example: with rows taking 30 ms each, rows start at 0, 30 and
                            // 60 ms and the chunk ends at about 90 ms.
                            while (idsIt.hasNext()
                                    && currentTimeMillis() - edtWorkStart < WANTED_TIME_IN_EDT) {
                                selectRow(idsIt.next());
                            }
                        }
                    } finally {
                        setExternalChange(false);
                    }
                }
            };
            try {
                // Blocks this thread until the chunk ends. An exception from the chunk is rethrown
                // here, and an interrupt is restored so the loop in handleUpdate sees it.
                invokeAndWait(task);
            } catch (InvocationTargetException ex) {
                launderThrowable(ex);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }

        }
    }

    /**
     * Always throws. An unchecked cause is rethrown as it is, and a checked or null cause is
     * wrapped in a RuntimeException.
     */
    private static void launderThrowable( Throwable ex ) {
        if ( ex.getCause() instanceof RuntimeException ) {
            throw (RuntimeException)ex.getCause();
        } else if ( ex.getCause() instanceof Error ) {
            throw (Error)ex.getCause();
        } else {
            throw new RuntimeException(ex.getCause());
        }
    }

}
