package com.im.ijc.widgets.table;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFField;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import net.jcip.annotations.GuardedBy;

/**
 * Manages highlighting cells in {@code WBTable}, which are related to the
 * selected field and the selected master rows.
 *
 */
final class CellSelectionHighlightManager {

    private static final Logger LOG = Logger
            .getLogger(CellSelectionHighlightManager.class.getName());
    private final WBTableModel model;

    public CellSelectionHighlightManager(WBTableModel model) {
        this.model = model;
    }
    /**
     * Lock to prevent updates and highlight calls at the same time.
     */
    private final Object highlightLock = new Object();
    /**
     * Currently highlighted rows. Key in each entry is the id of the child
     * row in the selected field, values are the ids of the master rows whose
     * cells are highlighted.
     */
    @GuardedBy("highlightLock")
    private Multimap<Comparable<?>, Comparable<?>> highlightedRows = ArrayListMultimap.create();
    /**
     * Currently selected field for highlighting, can be null if none is
     * currently selected.
     */
    @GuardedBy("highlightLock")
    private DFField selectedField = null;
    /**
     * Helper map to store current result between calls. Key is the id of the
     * master row, same as in {@link #selectedRootIds}, and value is the
     * corresponding id for the child row in the current {@link #selectedField}.
     */
    @GuardedBy("highlightLock")
    private Map<Comparable<?>, Comparable<?>> masterToChild = Collections.emptyMap();
    /**
     * Cache for efficient update of the {@link #selectedField}.
     */
    @GuardedBy("highlightLock")
    private Set<Comparable<?>> selectedRootIds = Collections.emptySet();

    /**
     * Update highlighted cells in this table for the specified selection. This
     * method retrieves the specified field from the parent rows, which are
     * specified by rootIDs, and obtains the child rows. When the same field
     * stays selected, only new parent rows or those which do not have a
     * corresponding child row in {@link #highlightedRows} are queried, and
     * parent rows no longer selected are removed.
     * <p/>
     * When this method finishes, it schedules update of the affected table
     * cells.
     * <p/>
     * Note: this method accesses data. Run it in non-EDT.
     *
     * @param field   field to be selected in IJC.
     * @param rootIDs ids of the master rows
     */
    void updateSelectedCellsNotEDT(DFField field, Set<Comparable<?>> rootIDs) {
        UIUtilities.checkNotEDT();
        Preconditions.checkNotNull(rootIDs);
        synchronized (highlightLock) {
            // Same field and same set of master ids means nothing can change, so no repaint is
            // scheduled either.
            if (Objects.equal(field, selectedField) && containsSameData(selectedRootIds, rootIDs)) {
                return;
            }
            // store old values
            DFField oldSelected = selectedField;
            // Snapshot of the highlighted master ids before any change, taken as a copy because
            // highlightedRows is mutated or replaced below. It is needed later to repaint cells
            // that lose their highlight.
            Set<Comparable<?>> oldHighlightedRows = Sets.newHashSet(highlightedRows.
                    values());
            selectedField = field;
            if (selectedField != null) {
                // ids to remove
                Set<Comparable<?>> rootIdsToRemove = Sets.newHashSet();
                // new ids to add
                Set<Comparable<?>> rootIdsToAdd = Sets.newHashSet();
                // Same field as before: only the difference to the previous selection is queried.
                // Any other field discards all cached mappings.
                if (selectedField.equals(oldSelected)) {
                    // update / filter
                    getRootIDsToUpdate(rootIDs, rootIdsToRemove, rootIdsToAdd);
                } else {
                    // new field selected or none was selected before
                    rootIdsToAdd.addAll(rootIDs);
                    // clear data
                    highlightedRows = ArrayListMultimap.create();
                    masterToChild = Maps.newHashMap();
                }
                // Assigned only after getRootIDsToUpdate, which compares the new ids against the
                // previous selectedRootIds.
                selectedRootIds = rootIDs;
                removeRootIDsFromHighlighting(rootIdsToRemove);
                // get rows to be highlighted.
                performUpdateInHighlighting(rootIdsToAdd);
            } else {
                // With no field selected, all state is reset, but the old cells are still
                // repainted below so their highlight disappears.
                selectedRootIds = Collections.emptySet();
                // reset data for the next run of this method.
                masterToChild = Maps.newHashMap();
                highlightedRows = ArrayListMultimap.create();
            }
            // update table cells
            updateTableCells(oldHighlightedRows, oldSelected);
        }
    }

    /**
     * With the same field, cells in both old and new sets keep their look and are skipped. With a
     * different field, every old cell is repainted in the old column and every new one in the new
     * column.
     */
    private void updateTableCells(Set<Comparable<?>> oldHighlightedRows, DFField oldSelected) {
        // update table cells, use only rows which need to be updated
        Set<Comparable<?>> toClear = oldHighlightedRows;
        Set<Comparable<?>> toHighlight = Sets.newHashSet(highlightedRows.values());
        if (Objects.equal(selectedField, oldSelected)) {
            // possible intersection between old and new data - will be ignored
            Set<Comparable<?>> intersection = Sets.newHashSet();
            // Targets are the same sets as the sources, which filter allows. Example: old {A,B},
            // new {B,C} gives toClear {A} and toHighlight {C}.
            filter(toClear, toHighlight, toClear, toHighlight, intersection);
        }
        updateTable(toClear, oldSelected);
        updateTable(toHighlight, selectedField);
    }

    /**
     * Perform updates for the passed rootIDs. Table cells are not updated.
     *
     * @param rootIdsToAdd id of the root rows to be added.
     */
    private void performUpdateInHighlighting(Set<Comparable<?>> rootIdsToAdd) {
        Map<Comparable<?>, Comparable<?>> masterToChildsToAdd = getMasterIdToChildIdMapping(
                rootIdsToAdd);
        masterToChild.putAll(masterToChildsToAdd);
        Set<Comparable<?>> childIdsToAdd = Sets.newHashSet(masterToChildsToAdd.
                values());
        Multimap<Comparable<?>, Comparable<?>> newChildToMaster = model.getData().
                getChildIdToMasterIdMapping(selectedField.getEntity().getIdField(), childIdsToAdd);
        highlightedRows.putAll(newChildToMaster);
    }

    /**
     * Removes mentions about passed rootIDs from {@link #masterToChild} and
     * {@link #highlightedRows}.
     *
     * @param rootIdsToRemove id of the master rows to be removed from highlighted rows
     */
    private void removeRootIDsFromHighlighting(Set<Comparable<?>> rootIdsToRemove) {
        // remove old highlights
        for (Comparable<?> id : rootIdsToRemove) {
            // A child is dropped from highlighting only when no remaining master maps to it.
            // Example: M1 and M2 both map to C, so removing M1 keeps C and its highlights.
            Comparable<?> childId = masterToChild.remove(id);
            if (childId != null && !masterToChild.containsValue(childId)) {
                // there is not root id which requires the presence of the
                // childId
                highlightedRows.removeAll(childId);
            }
        }
    }

    /**
     * Get set of the rootIDs which needs to be added and which needs to be
     * removed. Ids to be added which are already among highlighted rows only
     * get their mapping stored in {@link #masterToChild} and are not added.
     *
     * @param rootIDs       root IDs which should simulate new state
     * @param rootIdsToRemove rootIDs which need to be removed
     * @param rootIdsToAdd rootIDs which need to be added
     */
    private void getRootIDsToUpdate(Set<Comparable<?>> rootIDs,
            Set<Comparable<?>> rootIdsToRemove, Set<Comparable<?>> rootIdsToAdd) {
        // toRemove = old selection minus new, toAdd = new minus old; ids in both need no work.
        // Example: old {1,2}, new {2,3} gives remove {1}, add {3}.
        filter(selectedRootIds, rootIDs, rootIdsToRemove, rootIdsToAdd, null);
        Set<Comparable<?>> alreadyPresent = Sets.newHashSet();
        Collection<Comparable<?>> highlighted = highlightedRows.values();
        // are highlighted cells already within field of rows to be added
        for (Comparable<?> id : rootIdsToAdd) {
            // A master row about to be added may already be highlighted through a child it shares
            // with another selected master.
            if (highlighted.contains(id)) {
                alreadyPresent.add(id);
            }
        }
        // Only the master-to-child entry is stored for these ids, so that removing them later can
        // find their child row.
        masterToChild.putAll(getMasterIdToChildIdMapping(alreadyPresent));
        // remove ids, which do have highlighted cell, from rootIdsToAdd
        rootIdsToAdd.removeAll(alreadyPresent);
    }

    /**
     * Resets cache of this manager.
     */
    void resetCache() {
        // Only clears state; no table cells are repainted.
        synchronized (highlightLock) {
            selectedField = null;
            selectedRootIds = Collections.emptySet();
            masterToChild = Maps.newHashMap();
            highlightedRows = ArrayListMultimap.create();
        }
    }

    /**
     * Checks, whether both collection contain the same data.
     *
     * @return <code>true</code> if both collections contain the same data
     */
    private boolean containsSameData(Collection<?> c1, Collection<?> c2) {
        // Identity short-circuit; otherwise equal sizes plus containsAll on sets is set equality.
        if (c1 == c2) {
            return true;
        }
        // A non-set collection is copied into a set, so duplicates collapse before sizes are
        // compared.
        Set<?> s1 = (Set<?>) (c1 instanceof Set<?> ? c1 : Sets.newHashSet(c1));
        Set<?> s2 = (Set<?>) (c2 instanceof Set<?> ? c2 : Sets.newHashSet(c2));
        return s1.size() == s2.size() && s1.containsAll(s2);
    }

    /**
     * Divide collections {@code first} and {@code second} into elements just
     * in first, elements just in second and their intersection.
     * <p/>
     * The target sets are cleared before being filled; null targets are
     * replaced by new sets. A target may be the same object as its source
     * collection.
     *
     * @param first        elements of the first collection
     * @param second       elements of the second collection
     * @param justInFirst  set into which elements just in first will be collected
     * @param justInSecond set into which elements just in second will be collected
     * @param intersection set of the intersection
     */
    private <T> void filter(Collection<T> first, Collection<T> second, Set<T> justInFirst,
            Set<T> justInSecond, Set<T> intersection) {
        // prepare lists
        justInFirst = addData(justInFirst, first == justInFirst
                ? Sets.newHashSet(first) : first);
        justInSecond = addData(justInSecond, second == justInSecond
                ? Sets.newHashSet(second) : second);
        // Parameters are reassigned, so a null target gets a new set that the caller never sees.
        intersection = addData(intersection, null);
        Set<T> small;
        Set<T> large;
        // Example: first {A,B}, second {B,C,D}. small {A,B}, large becomes {C,D}, the intersection
        // {B}, and the results are {A} and {C,D}.
        if (justInFirst.size() < justInSecond.size()) {
            small = justInFirst;
            large = Sets.newHashSet(justInSecond);
            intersection.addAll(justInSecond);
        } else {
            small = justInSecond;
            large = Sets.newHashSet(justInFirst);
            intersection.addAll(justInFirst);
        }
        intersection.addAll(large);
        large.removeAll(small);
        intersection.removeAll(large);
        // result
        justInFirst.removeAll(intersection);
        justInSecond.removeAll(intersection);
    }

    /**
     * If {@code set} is null, then creates new set, otherwise clears it. Adds
     * all elements from data to the set.
     *
     * @return set if not null, else new set
     */
    private <T> Set<T> addData(Set<T> set, Collection<T> data) {
        // Any previous content of a non-null set is discarded.
        if (set == null) {
            set = Sets.newHashSet();
        } else {
            // clean it for possible previous content
            set.clear();
        }
        if (data != null) {
            set.addAll(data);
        }
        return set;
    }

    /**
     * Get the index of the first column showing {@code field} in this model.
     *
     * @return absent option if {@code field} is null or not shown in this table
     */
    private Optional<Integer> getFieldIdx(DFField field) {
        if (field == null) {
            return Optional.<Integer>absent();
        }
        // Only the first column showing the field is used; any other column with the same field is
        // not repainted.
        for (int i = 0; i < model.getFields().size(); i++) {
            if (model.getField(i).equals(field)) {
                return Optional.of(i);
            }
        }
        return Optional.<Integer>absent();
    }

    /**
     * Update rows which are currently replaced by rows belonging to the
     * {@code ids}, and the cells within the rows for the specified field
     * {@code field}.
     *
     * @param ids   id of the rows in which the cells need to be updated
     * @param field field to be updated
     */
    private void updateTable(Set<Comparable<?>> ids, DFField field) {
        final Optional<Integer> fieldIdx = getFieldIdx(field);
        if (!fieldIdx.isPresent()) {
            return;
        }
        // The ids sets passed here are always fresh copies, so later changes under the lock do not
        // reach this task.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Rows are resolved on the event thread when the task runs, so they match the
                // table state at that time.
                for (int row : model.getTableIndexWithinMasterVertexState(ids)) {
                    LOG.log(Level.FINE,
                            MessageFormat.format(
                                    "Reloading cell on row {0} and column {1}.",
                                    row + 1,
                                    fieldIdx.get() + 1));
                    model.fireTableCellUpdated(row, fieldIdx.get());
                }
            }
        });
    }

    /**
     * Calls field.getEntity().getIdField().getId().
     *
     * @return id of the id field, or null if {@code field} is null
     */
    private String getIdFieldId(
            DFField field) {
        return field == null ? null : field.getEntity().getIdField().getId();
    }

    /**
     * Returns value for master row id as child row id map for {@link #selectedField}.
     */
    private Map<Comparable<?>, Comparable<?>> getMasterIdToChildIdMapping(Set<? extends Comparable<?>> ids) {
        // Callers already hold highlightLock; Java monitors are reentrant, so this does not block
        // them.
        synchronized (highlightLock) {
            Map<Comparable<?>, Comparable<?>> result = Maps.newHashMapWithExpectedSize(ids.size());
            for (Comparable<?> id : ids) {
                Optional<Object> childVSID = model.getData().getValue(id, getIdFieldId(selectedField));
                // Master rows without a child value are left out of the result and so never
                // highlighted.
                if (childVSID.isPresent()) {
                    result.put(id, (Comparable<?>) childVSID.get());
                }
            }
            return result;
        }
    }

    /**
     * Adds parent rows of the passed data to the highlighted rows whose child
     * row is already highlighted.
     *
     * @param data data used to retrieve
     */
    void updateHighlightedNotEDT(RelationalData data) {
        UIUtilities.checkNotEDT();
        synchronized (highlightLock) {
            for (RelationalData.Row row : data.rows()) {
                Comparable<?> parentId = (Comparable<?>) row.id();
                Comparable<?> id = (Comparable<?>) row.value(getIdFieldId(selectedField));
                // Only adds parents to child rows that are already highlighted. No repaint is
                // scheduled here.
                if (!highlightedRows.containsKey(id)) {
                    continue;
                }
                highlightedRows.put(id, parentId);
            }
        }
    }

    /**
     * Whether the cell at the specified row and column is highlighted.
     */
    boolean isHighlighted(int row, int column) {
        // A cell is highlighted only in a column of the selected field and only when its master
        // row is among the highlighted values.
        synchronized (highlightLock) {
            if (selectedField == null) {
                return false;
            }
            DFField field = model.getField(column);
            if (field == null || !field.equals(selectedField)) {
                return false;
            }
            Optional<Comparable<?>> masterId = model.getIDWithinMasterVertexState(row);
            if (!masterId.isPresent()) {
                return false;
            }
            return highlightedRows.containsValue(masterId.get());
        }
    }
}
