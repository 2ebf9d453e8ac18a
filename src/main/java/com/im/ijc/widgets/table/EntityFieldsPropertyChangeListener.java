/*
 * Reacts to "fields" property changes by diffing the fields of the mapping's vertices against the
 * currently mapped fields. It builds a new TableEntityMapping from the result and applies it to
 * the model on the AWT thread. Several changes arriving before that task runs are merged: each
 * event starts from the pending mapping, and only the first one schedules a task. The task swaps
 * the mapping, clears cached data, fires a structure change, re-syncs the selection and clears the
 * query table's cache. It holds the same lock as the diffing, so the two never interleave.
 */
package com.im.ijc.widgets.table;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFField;
import com.im.ijc.widgets.abstractwidget.AbstractWidget;
import com.im.ijc.widgets.table.querymode.QueryTableModelExt;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JTable;

/**
 * Listens to changes of the entity fields and updates the table entity
 * mapping and the table structure of the model accordingly.
 *
 */
public final class EntityFieldsPropertyChangeListener implements PropertyChangeListener {

    @VisibleForTesting
    public static final String TABLE_MODEL_UPDATED_NOTIFICATION = "Column model updated.";
    private static final Logger LOG = Logger.getLogger(EntityFieldsPropertyChangeListener.class.getName());
    private final TableWidgetModel model;
    private final WBTableModel wbTableModel;
    private final PropertyChangeListener me;
    /**
     * A mapping that has been computed but not yet applied. It is non-null only while an update
     * task is queued, and the task resets it in its finally block.
     */
    private TableEntityMapping newEtyMapping;
    private final Object lock = new Object();

    /**
     * Create listener.
     *
     * @param model model to be notified. Must not be <code>null</code>.
     */
    public EntityFieldsPropertyChangeListener(final TableWidgetModel model,
            final PropertyChangeListener me) {
        this.model = model;
        this.me = me;
        // Null when the model is not a WBTableModel; the steps for clearing data and syncing the
        // selection are then skipped.
        wbTableModel = model instanceof WBTableModel ? (WBTableModel) model : null;
    }

    /**
     * A model without a table counts as not suspended.
     */
    private boolean isWidgetSuspended() {
        AbstractWBTable table = this.model.getTable();
        if (table == null) {
            return false;
        } else {
            return ((AbstractWidget) table.getWidget()).isSuspended();
        }
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        // When me is set, only that listener instance reacts; events reaching any other instance
        // are dropped.
        if (me != null && this != me) {
            return;
        }
        if (!"fields".equals(evt.getPropertyName())) {
            return;
        }
        synchronized (lock) {
            // Diffing starts from the pending mapping if there is one, so successive events build
            // on each other instead of on the mapping still shown.
            final TableEntityMapping oldMapping = newEtyMapping != null
                    ? newEtyMapping
                    : model.getEntityMapping();
            final List<? extends DFField> oldVals = oldMapping.getAllFields();
            final List<? extends DFField> newVals = TableEntityMapping.
                    collectAllFieldsIn(oldMapping.getVertices());
            final Set<? extends DFField> removed = Sets.difference(
                    ImmutableSet.<DFField>copyOf(oldVals),
                    ImmutableSet.<DFField>copyOf(newVals));
            final Set<? extends DFField> added;
            // While the widget is suspended, newly appearing fields are not added, but removed
            // fields are still dropped.
            if (isWidgetSuspended()) {
                // suspended
                added = Set.of();
            } else {
                added = Sets.difference(
                        ImmutableSet.<DFField>copyOf(newVals),
                        ImmutableSet.<DFField>copyOf(oldVals));
            }

            if (removed.isEmpty() && added.isEmpty()) {
                // ignore this == table is not affected
                return;
            }
            // Example: mapped fields [A, B, C], removed {B} and added {D} give [A, C, D]; the
            // remaining fields keep their order and additions go to the end.
            final List<DFField> mappedFields = Lists.newArrayList(oldMapping.getFields());
            mappedFields.removeAll(removed);
            mappedFields.addAll(added);
            // preserve the position of fields defined in the model
            newEtyMapping = TableEntityMapping.create(model.getEntityMapping().
                    getMasterVertex().getDataTree(),
                    mappedFields);
            // The task already queued reads newEtyMapping only when it runs, so it picks up the
            // mapping just computed.
            if (oldMapping != model.getEntityMapping()) {
                // an update is already scheduled
                return;
            }
            final Runnable fireEvents = new Runnable() {

                @Override
                public void run() {
                    synchronized (lock) {
                        try {
                            model.setEntityMapping(newEtyMapping);
                            if (wbTableModel != null) {
                                wbTableModel.getData().clear();
                                if (wbTableModel.getTable() != null) {
                                    // Syncing from the table to the IJC selection is off while the
                                    // structure change fires and back on afterwards; the table
                                    // selection is then rescheduled to follow IJC.
                                    wbTableModel.getTable().disableUpdateOfIJCSelectionAccordingToTable();
                                }
                            }
                            model.fireTableStructureChanged();
                            if (wbTableModel != null && wbTableModel.getTable() != null) {
                                wbTableModel.getTable().enableUpdateOfIJCSelectionAccordingToTable();
                                wbTableModel.getTable().scheduleUpdateTableSelectionAccordingToIJC(true);
                            }
                            if (model.getTable() != null) {
                                JTable qt = ((AbstractTableWidget) model.getTable().getWidget()).getQueryTable();
                                if (qt != null) {
                                    ((QueryTableModelExt) qt.getModel()).clearCache();
                                }
                            }
                            LOG.fine(TABLE_MODEL_UPDATED_NOTIFICATION);
                        } finally {
                            // Reset in finally so that a failing update still lets the next event
                            // schedule a new task.
                            newEtyMapping = null;
                        }
                    }
                }
            };
            UIUtilities.invokeInAwtOrLater(fireEvents);
        }
    }
}
