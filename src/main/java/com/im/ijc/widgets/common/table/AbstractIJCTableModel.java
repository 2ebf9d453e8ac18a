package com.im.ijc.widgets.common.table;

import com.chemaxon.ijc.form.api.DatasetType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.im.commons.Pair;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.data.ViewDataProvider;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.ViewDataConsumer;
import com.im.ijc.core.api.views.IJCWidget;

import java.awt.EventQueue;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import net.jcip.annotations.GuardedBy;

/**
 * Partial implementation of logic that table models may want to share.
 * 
 * <p>
 * The services are mostly about providing the right vertex state, indexes and
 * row counts depending on the foreground dataset type.
 * 
 */
public abstract class AbstractIJCTableModel extends AbstractTableModel {

	/** Set while the table data IDs are being updated */
	@GuardedBy("EDT")
	private boolean ignoreSelectionChangesFromTable;
	/** Tells whether the model has been disposed or not */
	@GuardedBy("EDT")
	private boolean active;


	private final VDPSupplier vdpSupplier;

	public AbstractIJCTableModel(VDPSupplier vdpSupplier) {
		UIUtilities.checkEDT();
		this.active = true;
		this.vdpSupplier = vdpSupplier;
	}

	/**
	 * Call this method if this object will not be used anymore.
	 */
	public void destroy() {
		UIUtilities.checkEDT();
		this.active = false;
	}

	/**
	 * The IDs of the master vertex state have changed. Override to make the
	 * needed changes in data structures attached to this model.
	 * <p>
	 * AbstractIJCTableModel#ignoreSelectionChangesFromTable will be set to true
	 * for the duration of this method invocation.
	 * 
	 * @see AbstractIJCTableModel#isIgnoreSelectionChangesFromTable()
	 */
	public abstract void tableDataIdsUpdated();

	/**
	 * The selection of the table model #getForegroundDatasetType() has changed.
	 * Adjust your internal data to keep things consistent if needed.
	 * <p>
	 * This is an opportunity for implementers.
	 */
	public abstract void tableDataSelectionUpdated();

	protected abstract DatasetType getForegroundDatasetType();

	protected abstract DFResultSet.VertexState getMasterVertexState();

	public void idsChanged(final DFResultSet.VertexState vs,
			final List<? extends Comparable<?>> oldList,
			final List<? extends Comparable<?>> newList) {
		// Events for any other vertex state are dropped here, on the calling thread. The check
		// runs again after the hop to the EDT.
		if (!getMasterVertexState().equals(vs)) {
			return;
		}

		// Assuming a table model should always be on EDT...
		if (!EventQueue.isDispatchThread()) {
			// Re-posts the same call with the same lists onto the EDT, so everything below runs on
			// the EDT.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					idsChanged(vs, oldList, newList);
				}
			});
		} else {
			// The selection hook runs before any table event is fired, so listeners see data that
			// is already adjusted.
			tableDataSelectionUpdated();

			final int oldSize = oldList.size();
			final int newSize = newList.size();

			// Same row count means the IDs were replaced in place, so all rows are repainted
			// without a structural change.
			if (oldSize == newSize) {
				try {
					this.ignoreSelectionChangesFromTable = true;
					tableDataIdsUpdated();
					fireTableRowsUpdated(0, newSize - 1);
				} finally {
					this.ignoreSelectionChangesFromTable = false;
				}
			} else {

				// selection changes coming from the table are ignored while
				// the data IDs are being updated
				try {
					// The flag is set before the hook and the events, so selection listeners
					// triggered by them can check isIgnoreSelectionChangesFromTable(). The finally
					// block clears it even if the hook throws.
					this.ignoreSelectionChangesFromTable = true;
					tableDataIdsUpdated();

					// Growth reports only the appended rows, e.g. 10 -> 15 fires an insert of
					// 10..14. Shrinking reports a full data change.
					if (newSize > oldSize) {
						fireTableRowsInserted(oldSize, newSize - 1);
					} else {
						fireTableDataChanged();
					}
				} finally {
					this.ignoreSelectionChangesFromTable = false;
				}
			}
		}
	}


	public boolean isIgnoreSelectionChangesFromTable() {
		UIUtilities.checkEDT();
		return ignoreSelectionChangesFromTable;
	}


	/**
	 * Returns the number of rows in the foreground.
	 * <p>
	 * If there is no foreground dataset type or no master vertex state it
	 * returns zero;
	 * <p>
	 * If the foreground is set to CURRENT_RESULTS it returns the size of the
	 * master vertex state
	 * <p>
	 * If the foreground is set to SELECTION it returns the current selection size.
	 */
	public int getForegroundRowCount() {
		DatasetType fgDatasetType = getForegroundDatasetType();

		if (fgDatasetType == null) {
			return 0;
		}

		DFResultSet.VertexState vs = getMasterVertexState();

		if (vs == null) {
			return 0;
		}

		// Any new DatasetType value must be handled here, or it ends in an AssertionError.
		switch (fgDatasetType) {
		case CURRENT_RESULTS:
			return vs.getSize();
		case SELECTION:
			return vs.getSelection().getSelectedRowsCount();
		default:
			throw new AssertionError("Invalid foreground DatasetType: "
					+ fgDatasetType);
		}
	}

	/**
	 * @return The ID corresponding to the index given as argument if the model is on
	 *  DatasetType#CURRENT_RESULTS and a *new* vertex state is being created (e.g. because of a sort action) 
	 *  it is not guaranteed that the ID is tied to the same index that the one referenced by the argument.
	 */
	public final Optional<Comparable<?>> getIDWithinMasterVertexState(
			int tableIndex) {
		Optional<Integer> msIndex = getIndexWithinMasterVertexState(tableIndex);

		return msIndex.isPresent() ? Optional.fromNullable(getMasterVertexState().getIdAt(msIndex.get())) : Optional.<Comparable<?>>absent();
	}

	/**
	 * @return The index within the vertex state of master selection provided by
	 *         the argument. This method essentially interpret a table index
	 *         taking into a account the foreground dataset type
	 */
	public final Optional<Integer> getIndexWithinMasterVertexState(int tableIndex) {
		DatasetType fgDatasetType = getForegroundDatasetType();

		if (fgDatasetType == null) {
			return Optional.absent();
		}

		Integer vsRowIndex = null;

		switch (fgDatasetType) {
		case CURRENT_RESULTS:
			// The table index is passed through unchecked; an out-of-range index is not caught
			// here.
			vsRowIndex = tableIndex;
			break;
		case SELECTION:
			SelectionDescription vsSelection = getMasterVertexState()
					.getSelection();
			int subselectionIndex = 0;

			// Table index n maps to the n-th row in the selection's iteration order. E.g.
			// selection {3, 7, 9} and table index 1 give 7. An index past the selection leaves
			// null, giving absent. Cost is linear in the selection size.
			for (Integer selectionIndex : vsSelection) {
				if (subselectionIndex == tableIndex) {
					vsRowIndex = selectionIndex;
					break;
				}

				subselectionIndex++;
			}

			break;

		default:
			throw new AssertionError("Invalid foreground DatasetType: "
					+ fgDatasetType);
		}

		return Optional.fromNullable(vsRowIndex);
	}

	/**
	 * @return The indexes, within the IDs of the master vertex state, of all
	 *         the IDs provided as argument.
	 */
	public final List<Integer> getTableIndexWithinMasterVertexState(
			Set<Comparable<?>> idsToFind) {

		List<Integer> result = Lists.newArrayList();

		DFResultSet.VertexState masterVertexState = getMasterVertexState();
		// Works on a snapshot of the IDs. The results are positions in the master vertex state,
		// not table rows.
		final List<? extends Comparable<?>> ids = ImmutableList
				.copyOf(masterVertexState.getIds());

		for (int i = 0; i < ids.size(); i++) {
			if (idsToFind.contains(ids.get(i))) {
				result.add(i);
			}
		}

		return result;
	}

	


	/**
	 * Inverse of getIndexWithinMasterVertexState: maps vertex-state rows to positions within the
	 * selection. E.g. selection {3, 7, 9} and rows 7..9 give (1, 2). A row that is not selected
	 * leaves its side null.
	 */
	protected Pair<Integer, Integer> getDatasetAwareIndexes(int firstRow,
			int lastRow) {

		Integer first = null;
		Integer last = null;

		if (getForegroundDatasetType() == DatasetType.SELECTION) {
			int indexWithinSelection = 0;

			SelectionDescription selection = getMasterVertexState()
					.getSelection();

			for (Integer index : selection) {
				if (index.intValue() == firstRow) {
					first = indexWithinSelection;
				}

				if (index.intValue() == lastRow) {
					last = indexWithinSelection;
				}

				// Stops as soon as both ends are found.
				if (first != null && last != null) {
					break;
				}

				indexWithinSelection++;
			}
		} else {
			first = firstRow;
			last = lastRow;
		}

		return Pair.of(first, last);
	}

	protected final DFResultSet getResultSet() {
		return vdpSupplier.getViewDataProvider().getResultSet();
	}

	protected final <T extends IJCWidget & ViewDataConsumer> void submitNewDataNeededInEDT(
			final T widgetConsumer) {

		UIUtilities.invokeInAwtOrLater(new Runnable() {
			@Override
			public void run() {
				// active is read when the task runs, so a destroy() before then means no data
				// request is made.
				if (active) {
					vdpSupplier.getViewDataProvider().newDataNeeded(
							widgetConsumer);
				}
			}
		});
	}

	public interface VDPSupplier {

		public ViewDataProvider getViewDataProvider();
	}
}
