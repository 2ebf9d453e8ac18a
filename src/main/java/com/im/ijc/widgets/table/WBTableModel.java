package com.im.ijc.widgets.table;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.chemaxon.ijc.form.api.DatasetType;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.im.commons.Pair;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.SimpleLockable;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFDataTreeDataProvider;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.calculated.DFWrappedValues;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.DFUndoRedoException;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.undo.AbstractUndoableEdit;
import com.im.ijc.core.api.util.UIEnvironmentRW;
import com.im.ijc.widgets.common.CommonWidgetsUtils;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;

/**
 * Swing table model for the workbench table. Rows come from the master vertex state, and row data
 * is cached in tableData and loaded on demand. Missing rows are tracked in missingIDToIndexes and
 * filled in by updateData off the EDT.
 */
public final class WBTableModel extends TableWidgetModel<WBTable> {

	private static final Logger LOG = Logger.getLogger(WBTableModel.class.getName());
	/**
	 * Runs edits and highlighting work posted from the EDT, so the lock in UpdateDataTask.update
	 * is never taken on the EDT.
	 */
	private static final RequestProcessor REQUEST_PROCESSOR = new RequestProcessor(WBTableModel.class);

	/**
	 * Contains data for rows in table. Manages missing rows.
	 */
	private final WBTableData tableData = new WBTableData(1000);

	private PropertyChangeListener entityListener;
	/**
	 * This listener reacts on actions with REL_DATA.
	 */
	private DFEntityDataListener edpListener;
	/**
	 * After update of data for a table we have to wait before updating highlighting.
	 * And this value represents this amount of time.
	 */
	private static final int MODEL_UPDATE_TIME = 200;

	/**
	 * Type of WBTableWidget can be changed only in EDT (broken invariant). Multiple threads may
	 * access it (in non EDT). But we will most likely access its properties (not methods) which
	 * should be thread safe.
	 */
	//TODO: keep only difficult things and make access to some WBTableWidget functions per EDT.
	private final WBTableWidget tableWidget;

	/**
	 * Contains masterIDs for which there are missing data and indexes within master vertex state
	 * for which there are these masterIDs.
	 */
	private final ConcurrentMap<Comparable<?>, Integer> missingIDToIndexes;

	/**
	 * Flag which represents whether we should put updated VS to unchanged or if we should just create new
	 * WBTableData.
	 */
	private volatile boolean queryIsRunning;

	private CellSelectionHighlightManager selectionHighligher;
	/**
	 * Set on the EDT and read and cleared by UpdateDataTask on the processor thread, hence
	 * volatile. A non-null value means the next update applies to all these rows instead of the
	 * edited one.
	 */
	private volatile ImmutableList<Integer> selectedRows = null;

	//TODO: this is table constructor, it is called from the AWT and all things here should
	//ideally happen in the AWT.
	private WBTableModel(WBTableWidget tableWidget) {
		super(tableWidget);
		this.tableWidget = tableWidget;
		this.missingIDToIndexes = Maps.newConcurrentMap();
	}

	public static WBTableModel create(TableEntityMapping etyMapping, WBTableWidget tableWidget) {
		WBTableModel tableModel = new WBTableModel(tableWidget);
		tableModel.setEntityMapping(etyMapping);
		tableModel.setSelectionHighligher(new CellSelectionHighlightManager(tableModel));
		return tableModel;
	}

	private void setSelectionHighligher(CellSelectionHighlightManager selectionHighligher) {
		this.selectionHighligher = selectionHighligher;
	}

	@Override
	public void destroy() {
		super.destroy();
		entityListener = null;
		edpListener = null;
	}

	//TODO: Remove it when it contains only things related to DataTree (no deep widget call).
	@Override
	protected void setEntityMapping(TableEntityMapping etyMapping) {
		UIUtilities.checkEDT();
		super.setEntityMapping(etyMapping);

		// The previous listener is handed over so the new one can take its place. The model keeps
		// the only strong references, because registration below goes through weak listeners.
		entityListener = new EntityFieldsPropertyChangeListener(this, entityListener);
		edpListener = new EDPListener();

		for (DFDataTree.Vertex vertex : etyMapping.getVertices()) {
			DFEntity entity = vertex.getEntity();
			// A weak listener lets the entity drop it once this model stops holding
			// entityListener, for example after destroy.
			entity.addPropertyChangeListener(
					WeakListeners.propertyChange(entityListener, entity));

			DFEntityDataProvider edp = DFEntityDataProviders.find(entity);
			edp.addDFEntityDataListener(
					DIFUtilities.weakEntityDataListener(edpListener, edp));
		}

		// Cached rows belong to the old mapping and would carry the wrong fields.
		tableData.clear();
	}

	@Override
	public int getRowCount() {
		return this.getForegroundRowCount();
	}

	@Override
	public int getColumnCount() {
		return this.getEntityMapping().getFields().size();
	}

	/**
	 * @throws IllegalArgumentException if {@code tableRowIndex} less than 0.
	 */
	@Override
	public Object getValueAt(int tableRowIndex, int columnIndex) {
		if (tableRowIndex < 0) {
			throw new IllegalArgumentException("Invalid row index: " + tableRowIndex);
		}
		// A negative column yields an empty string instead of an exception, unlike a negative row.
		if (columnIndex < 0) {
			// Designed to silently ignore, which is confusing.
			return "";
		}

		DFField field = getField(columnIndex);

		Optional<RelationalData.Row> maybeRow = getRowAtTableIndex(tableRowIndex);

		return maybeRow.isPresent() ? maybeRow.get().value(field.getId()) : null;
	}

	public Optional<RelationalData.Row> getRowAtTableIndex(int tableRowIndex) {
		Optional<Integer> masterVSIndex = getIndexWithinMasterVertexState(tableRowIndex);

		return masterVSIndex.isPresent()
			? getRowAtMasterVSIndex(masterVSIndex.get())
			: Optional.<RelationalData.Row>absent();
	}

	private Optional<RelationalData.Row> getRowAtMasterVSIndex(Integer masterVSIndex) {
		Comparable<?> masterID = getMasterVertexState().getIdAt(masterVSIndex);
		if (masterID == null) {
			return Optional.absent();
		}

		RelationalData.Row rowData = getData().getRow(masterID);
		// putIfAbsent makes only the first miss for a master ID request data. Repeated repaints of
		// the same missing row add no further requests until updateData removes the entry.
		if (rowData == null
				&& missingIDToIndexes.putIfAbsent(masterID, masterVSIndex) == null) {
			// no row and there wasn't a value associated with masterID
			submitNewDataNeededInEDT(getTable().getWidget());
		}

		return Optional.fromNullable(rowData);
	}

	/**
	 * Returns value for specified field form row specified by {@code masterVSIndex}.
	 * 
	 * Column that corresponds to specified {@code field} doesn't have to exist.
	 *
	 * @param masterVSIndex 
	 *     index within master vertex state
	 */
	Object getValue(Integer masterVSIndex, DFField field) {
		Optional<RelationalData.Row> maybeRow = getRowAtMasterVSIndex(masterVSIndex);

		return maybeRow.isPresent() ? maybeRow.get().value(field.getId()) : null;
	}

	/**
	 * This code needs to run in a single thread.
	 * Whether this methods is called via po.post() or in po directly is up to the caller.
	 * @param data new data for table
	 */
	@Override
	protected synchronized void updateData(RelationalData data) {
		UIUtilities.checkNotEDT();
		
		updateHighlightedNotEDT(data);

		Integer minIndex = null;
		Integer maxIndex = null;
		Iterator<Map.Entry<Comparable<?>, Integer>> it = missingIDToIndexes.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Comparable<?>, Integer> entry = it.next();
			Comparable<? extends Object> id = entry.getKey();

			// Missing IDs not in this batch stay queued for a later update.
			if (data.row(id) == null) {
				continue;
			}
			RelationalData.Row row = unwrapRow(data.row(id));

			// A row with no field ids does not count as loaded, so its ID stays missing.
			if (!Iterables.isEmpty(row.fieldIds())) {
				Integer index = entry.getValue();
				if (minIndex == null || minIndex > index) {
					minIndex = index;
				}
				if (maxIndex == null || maxIndex < index) {
					maxIndex = index;
				}
				// Removed before the cache update so the ID is no longer treated as pending once
				// the row is stored.
				it.remove();
				getData().update(id, row);
			}
		}
		setColumnsVisibilityEDT();
		// Covers every master index filled by this batch. If nothing was filled, both bounds are
		// null and no event is fired.
		fireTableRowsUpdatedEDT(minIndex, maxIndex);
	}

	void setColumnsVisibilityEDT() {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				setColumnsVisibility();
			}
		});
	}

	void setColumnsVisibility() {
		UIUtilities.checkEDT();

		//table data are deleted when query is being executed so columns are not created in table model
		//and nothing has to be done here
		int columnCount = getColumnCount();
		if (columnCount == 0) {
			return;
		}

		WBTableColumnModel columnModel = getTable().getColumnModel();
		// The column model has not caught up with the mapping yet. Hiding now would address the
		// wrong columns.
		if (columnCount != columnModel.getColumnCount()) {
			return;
		}

		boolean isHideOn = getTable().isHideEmptyColumns();
		boolean[] columnsToHide;
		if (isHideOn) {
			// A table with no visible height returns null here, and column visibility is then left
			// as it is.
			Pair<Integer, Integer> firstAndLastVisibleRow = getFirstAndLastVisibleRow();
			if (firstAndLastVisibleRow == null) {
				return;
			}

			columnsToHide = getColumnsToHide(
					firstAndLastVisibleRow.first, firstAndLastVisibleRow.second, columnCount);
		} else {
			columnsToHide = new boolean[columnCount];
		}

		for (int i = 0; i < columnCount; i++) {
			WBTableColumn wbColumn = (WBTableColumn) columnModel.getColumn(i);
			if (columnsToHide[i]) {
				wbColumn.hide();
			} else {
				wbColumn.show();
			}
		}
	}

	/**
	 * Pre: EDT
	 * @return first and last visible row in table (first is inclusive and second exclusive so compatible with Range)
	 */
	private Pair<Integer, Integer> getFirstAndLastVisibleRow() {
		Rectangle rect = getTable().getVisibleRect();
		if (rect.height <= 0) {
			return null;
		}

		int firstRow = getTable().rowAtPoint(rect.getLocation());
		// Moves the point to the last visible pixel line. With y=0, height=160 and 16-pixel rows,
		// the first row is 0, the point at y=159 is in row 9, and the end is 10 (exclusive).
		rect.translate(0, rect.height - 1);
		int lastRow = getTable().rowAtPoint(rect.getLocation()) + 1;

		return Pair.of(firstRow, lastRow);
	}

	private boolean[] getColumnsToHide(int firstRow, int lastRow, int columnCount) {
		boolean[] columnsToHide = new boolean[columnCount];

		for (int rowIndex = firstRow; rowIndex < lastRow; rowIndex++) {
			// it is sure that field ids are only from master vertex state, no need to find right DT path
			Comparable<?> masterId = getMasterVertexState().getIdAt(rowIndex);
			RelationalData.Row row = getData().getRow(masterId);
			if (row == null) {
				continue;
			}

			for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
				// Columns are marked hidden only on the row at firstRow. If that row's data is not
				// loaded, the array stays all false and every column is shown.
				if (rowIndex == firstRow) {
					columnsToHide[columnIndex] = true;
				} else {
					// Once a column has a value it stays visible, so later rows skip it.
					if (!columnsToHide[columnIndex]) {
						continue;
					}
				}

				WBTableColumn column = (WBTableColumn) getTable().getColumnModel().getColumn(columnIndex);
				Object value = row.value(column.getField().getId());
				if (value != null) {
					columnsToHide[columnIndex] = false;
				}
			}
		}
		return columnsToHide;
	}

	/**
	 * Unwrap values that are in this row.
	 * @param row row with wrapped values
	 * @return row with unwrapped values
	 */
	private RelationalData.Row unwrapRow(RelationalData.Row row) {
		return row.map(new Function<RelationalData.Cell, Object>() {
			@Override
			public Object apply(RelationalData.Cell cell) {
				return DFWrappedValues.getUnwrappedValue(cell.value());
			}
		});
	}

	/**
	 * It is always posted to EDT.
	 * If {@code minIndex} does not correspond to the same dataset as {@code tableData} then
	 * nothing happens.
	 * 
	 * @param minIndex inclusive min index within master vertex state
	 * @param maxIndex inclusive max index within master vertex state
	 */
	private void fireTableRowsUpdatedEDT(final Integer minIndex, final Integer maxIndex) {
		// Row indices are master vertex state indices. getDatasetAwareIndexes maps them to table
		// rows and yields nulls when they do not belong to the shown dataset.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (minIndex == null || maxIndex == null) {
					return;
				}

				Pair<Integer, Integer> rows = getDatasetAwareIndexes(minIndex, maxIndex);
				if (rows.isEitherNull()) {
					return;
				}

				fireTableRowsUpdated(rows.first, rows.second);
			}
		});
	}

	/**
	 * @return data that are currently in table (and recently seen)
	 */
	WBTableData getData() {
		return tableData;
	}

	void visibleRowCountChanged() {
		UIUtilities.checkEDT();
		
		int visibleRowCount  = getTable().getVisibleRowCount();
		if (visibleRowCount > 0) {
			// The cache holds at least 1000 rows, or twice the visible count when that is larger.
			// For example, 700 visible rows give 1400, and 300 give 1000.
			getData().setMaxSize(Math.max(1000, visibleRowCount * 2));
		}
	}

	Set<Comparable<?>> getMissingIDs() {
		return missingIDToIndexes.keySet();
	}

	private Range<Integer> getAssociatedIndicesRange(Set<Comparable<?>> masterIDs) {
		// The caller returns early on an empty set, so this only guards against misuse.
		Preconditions.checkArgument(!masterIDs.isEmpty());

		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;

		for (Comparable<?> id : masterIDs) {
			int index = getMasterVertexState().indexOfId(id);
			if (min > index) {
				min = index;
			}
			if (max < index) {
				max = index;
			}
		}
		return Range.closed(min, max);
	}
	
	//TODO: don't overwrite it or make sure that it is running "will be" executed in EDT. Then check
	//its calls (because they may not be finished).
	@Override
	public void idsChanged(final DFResultSet.VertexState vs, final List<? extends Comparable<?>> oldList, final List<? extends Comparable<?>> newList) {
		if (!getMasterVertexState().equals(vs)) {
			return;
		}

		// While a query runs, setQueryIsRunning(true) has already cleared the cache, so the rows
		// loaded since then are kept.
		if (!queryIsRunning) {
			getData().clear();
		}

		// The cache is cleared on the calling thread before the superclass update is handed to the
		// EDT, so the table never pairs new IDs with old rows.
		UIUtilities.invokeInAwtOrLater(new Runnable() {
			@Override
			public void run() {
				WBTableModel.super.idsChanged(vs, oldList, newList);
			}
		});
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return getField(columnIndex).getFieldClass();
	}

	@Override
	public String getColumnName(int columnIndex) {
		return getField(columnIndex).getName();
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		DFField field = getField(columnIndex);
		return isCellEditable(field, rowIndex, columnIndex);
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		Object oldValue = getValueAt(rowIndex, columnIndex);
		if (!Objects.equal(oldValue, aValue)) {
			storeValueAtNotEDT(oldValue, aValue, columnIndex, rowIndex);
		}
		getTable().handleAfterEdit(rowIndex, columnIndex);
	}

	//must be run in po thread, not in EDT - it tries to acquire the main lock
	private void storeValueAtNotEDT(Object oldValue, Object aValue, int columnIndex, int rowIndex) {
		// Captures a multi-row selection once. UpdateDataTask.run consumes it and resets it to
		// null.
		if (selectedRows == null && getTable().getSelectedRows().length > 1) {
			setSelectedRows(Ints.asList(getTable().getSelectedRows()));
		}
		UpdateDataTask updateTask = new UpdateDataTask(aValue, columnIndex, rowIndex);
		postTask(updateTask);

		String columnName = getColumnName(columnIndex);
		SimpleLockable lockable = new SimpleLockable();
		UpdateDataTask undoTask = new UpdateDataTask(oldValue, columnIndex, rowIndex);

		// The undo task writes the old value back through the same path lookup as the update.
		UpdateDataUndoableEdit edit = new UpdateDataUndoableEdit(
				columnName, lockable, undoTask, updateTask);

		DFUndoManager undoManager = tableWidget.getView().getUndoManager();
		if (undoManager != null) {
			undoManager.addUndoableEdit(edit);
		}
	}

	/**
	 * Given master entities' ID this will fill path in Data Tree to entity specified by field.
	 * Value of entitiy ID changes so it can't be filled this way.
	 */
	DFDataTreeDataProvider.IdPathPair findDataTreePath(Comparable<?> masterID, DFEntity entity) {
		DFDataTree dataTree = getResultSet().getDataTree();

		DFDataTree.Vertex root = dataTree.getRootVertex();
		if (root.getEntity().equals(entity)) {
			// For the root entity, the master ID is the entity's own ID.
			return DFDataTreeDataProvider.IdPathPair.create(masterID, DFDataTree.Path.create(dataTree, root));
		}

		DFDataTree.Vertex vertex = DIFUtilities.findEntityInDataTree(root, entity);

		// If the cached row already holds the target entity's ID, the path runs straight to its
		// vertex.
		Optional<Object> entityVSID = getData().getValue(masterID, entity.getIdField().getId());
		if (entityVSID.isPresent()) {
			return DFDataTreeDataProvider.IdPathPair.create((Comparable<?>) entityVSID.get(), DFDataTree.Path.create(dataTree, vertex));
		}

		LinkedList<DFDataTree.Edge> edges = Lists.newLinkedList();
		Comparable<?> id = masterID;
		// Walks toward the root, adding edges at the front, until an ancestor whose ID is in the
		// cached row. The path then starts at that ancestor.
		for (DFDataTree.Edge current = vertex.getIncomingEdge();
				current != null;
				current = current.getOrigin().getIncomingEdge()) {
			edges.addFirst(current);
			DFEntity origin = current.getOrigin().getEntity();

			Optional<Object> changedVSID = getData().getValue(masterID, origin.getIdField().getId());
			if (changedVSID.isPresent()) {
				id = (Comparable<?>) changedVSID.get();//TODO: it would be nice to do it better.
				break;
			}
		}
		return DFDataTreeDataProvider.IdPathPair.create(id, DFDataTree.Path.create(dataTree, edges));
	}

	/**
	 * After setting dataset to combo box action is run that should set CF to table model and then properly update it.
	 * So this method changes CFEnabled property.
	 */
	@Override
	public void tableDataIdsUpdated() {
		getTable().updateCFEnabled();
	}

	/**
	 * After show state was changed better call editingCanceled for setting default cell editor (because
	 * of file cell editor problem - after edition there is no browse button).
	 * It needs to be invoked in EDT.
	 */
	@Override
	public void tableDataSelectionUpdated() {
		getTable().editingCanceled(null);
	}

	@Override
	protected DatasetType getForegroundDatasetType() {
		WBTable table = getTable();
		return table == null ? null : table.getForegroundDatasetType();
	}

	void setQueryIsRunning(boolean queryIsRunning) {
		if (queryIsRunning) {
			getData().clear();
		}
		this.queryIsRunning = queryIsRunning;
	}

	private void tableDataReloaded() {
		//Table structure is same (from performance view). We just need to set colum property after fireTableDataCh.
		int[] selectedColumns = getTable().getSelectedColumns();

		//All information in data are possibly out of date. Remove them.
		getData().clear();

		// Firing a data change resets the table selection, and the resulting events must not be
		// pushed back as the IJC selection. The finally block restores syncing even if a listener
		// throws.
		getTable().disableUpdateOfIJCSelectionAccordingToTable();
		try {
			//Actual reloading may come from many sources. We may try to find the row according to the event.
			//But column is probably unchanged after update.
			fireTableDataChanged();
		} finally {
			getTable().enableUpdateOfIJCSelectionAccordingToTable();
		}

		// The columns are saved before the reload and restored afterwards.
		getTable().selectColumns(selectedColumns);
		// makes the selection update from ijc once, with some delay
		getTable().scheduleUpdateTableSelectionAccordingToIJC(true);
	}

	void setSelectedRows(List<Integer> selectedRows) {
		// Copied so later changes to the caller's list do not change the rows being edited.
		this.selectedRows = ImmutableList.copyOf(selectedRows);
	}

	/**
	 * It updates highlighted rows (performed while updating data).
	 * WARNING: Expensive! It may wait for data to be loaded. Should be run
	 * in PO, not in EDT!!
	 * 
	 * @param data data from PO
	 */
	private void updateHighlightedNotEDT(RelationalData data) {
		selectionHighligher.updateHighlightedNotEDT(data);
	}

	boolean isHighlighted(int row, int column) {
		return selectionHighligher.isHighlighted(row, column);
	}

	/**
	 * @pre !EDT
	 * @param field field according to which highlight cells (field from selected column)
	 * @param selectedMasterIDs masterIDs which were selected in previous query
	 */
	void updateSelectedCellsNotEDT(DFField field, Set<Comparable<?>> selectedMasterIDs) {
		selectionHighligher.updateSelectedCellsNotEDT(field, selectedMasterIDs);
	}

	private static void postTask(Runnable task) {
		postTask(task, 0);
	}

	/**
	 * On the EDT the task runs later on the request processor, after timeToWait ms. On any other
	 * thread it runs at once and the delay is ignored.
	 */
	private static void postTask(Runnable task, int timeToWait) {
		if (SwingUtilities.isEventDispatchThread()) {
			REQUEST_PROCESSOR.post(task, timeToWait);
		} else {
			task.run();
		}
	}

	private class EDPListener implements DFEntityDataListener {
		@Override
			public void rowsAdded(DFEntityDataEvent evt) {
		}

		/**
		 * Mostly same as edpListener from TableModel. It mostly refers to functions/variables
		 * in WBTableModel.
		 */
		@Override
			public void rowsUpdated(DFEntityDataEvent evt) {
				// Listeners from earlier mappings may still be registered through weak references.
				// Only the current one acts.
				if (this != WBTableModel.this.edpListener) {
					return;
				}

				// Null IDs mean the whole provider changed, so the table reloads completely
				// instead of updating a row range.
				if (evt.getIds() != null) {
					Set<Comparable<?>> clearedIDs = computeClearedMasterIDs(evt);
					// None of the changed IDs were cached, so nothing shown is affected.
					if (clearedIDs.isEmpty()) {
						return;
					}
					final Range<Integer> idxRange = WBTableModel.this.getAssociatedIndicesRange(clearedIDs);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							Pair<Integer, Integer> rows = getDatasetAwareIndexes(idxRange.lowerEndpoint(), idxRange.upperEndpoint());
							if (rows.isEitherNull()) {
								return;
							}
							WBTableModel.this.fireTableRowsUpdated(rows.first, rows.second);
						}
					});
				} else {
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							tableDataReloaded();
						}
					});
					// A full reload skips the highlighting update below.
					return;
				}

				updateHighlighting();
			}

		private void updateHighlighting() {
			WBTableModel.postTask(new Runnable() {
				@Override
				public void run() {
					selectionHighligher.resetCache();

					if (WBTableModel.this.getTable().getSelectedColumnCount() == 1) {
						updateHighlightingFromSelection();
					}
				}
			}, MODEL_UPDATE_TIME);
		}

		private void updateHighlightingFromSelection() {
			DFField field = WBTableModel.this.getField(WBTableModel.this.getTable().getSelectedColumn());
			DFResultSet.VertexState masterVertexState = WBTableModel.this.getMasterVertexState();

			Set<Comparable<?>> selectedMasterIDs = Sets.newHashSet();
			for (int i : WBTableModel.this.getTable().getSelectedRows()) {
				selectedMasterIDs.add(masterVertexState.getIdAt(i));
			}

			WBTableModel.this.selectionHighligher.updateSelectedCellsNotEDT(field, selectedMasterIDs);
		}

			private Set<Comparable<?>> computeClearedMasterIDs(DFEntityDataEvent evt) {
				Set<Comparable<?>> clearedIDs = Sets.newHashSet();

				Set<? extends Comparable<?>> ids = Sets.newHashSet(evt.getIds());
				if (!ids.isEmpty()) {
					Set<Comparable<?>> cleared = WBTableModel.this.getData().clearRows(evt.getIdsFieldID(), ImmutableSet.copyOf(ids));
					clearedIDs.addAll(cleared);
				}
				return clearedIDs;
			}

			@Override
			public void rowsDeleted(DFEntityDataEvent evt) {
			}
		}

	private final class UpdateDataTask implements Runnable {
		private final Object newValue;
		private final int columnIndex;
		private final DFField field;
		private final int rowIndex;

		private final DFDataTree dataTree;

		private final DFDataTreeDataProvider.PathUpdateDescription.Builder pathBuilder = DFDataTreeDataProvider.PathUpdateDescription.builder();

		private UpdateDataTask(Object newValue, int columnIndex, int rowIndex) {
			// An empty string is stored as null, so clearing a cell removes the value.
			if (newValue instanceof String && ((String) newValue).length() == 0) {
				newValue = null;
			}
			this.newValue = newValue;

			this.columnIndex = columnIndex;
			this.field = getField(columnIndex);

			this.rowIndex = rowIndex;

			this.dataTree = getResultSet().getDataTree();
		}

		@Override
		public void run() {
			// Every selected row adds its path to the same builder, and update then writes them in
			// one call.
			if (selectedRows != null) {
				Iterator iterator = selectedRows.iterator();
				while (iterator.hasNext()) {
					int row = (Integer) iterator.next();
					findPath(newValue, row);
				}
				selectedRows = null;
			} else {
				findPath(newValue, rowIndex);
			}
			
			update();
		}

		private void findPath(Object newValue, int rowIndex) {
				Object oldValue = getValueAt(rowIndex, columnIndex);
				// Rows that already hold the value add no path and are not written.
				if (Objects.equal(oldValue, newValue)) {
					return;
				}

				Optional<Comparable<?>> masterVSID = getIDWithinMasterVertexState(rowIndex);
				if (!masterVSID.isPresent()) {
					return;
				}

				pathBuilder.addPath(findDataTreePath(masterVSID.get(), field.getEntity()));
		}

		private void update() {
			DFDataTreeDataProvider dProvider
					= dataTree.getSchema().getDataProvider().getDataTreeDataProvider(dataTree);

			DFLock lock = null;
			UIEnvironmentRW env = null;
			try {
				if (LOG.isLoggable(Level.FINE)) {
					LOG.log(Level.FINE, "Store value {0} into field {1}.", new Object[]{newValue, field.getName()});
				}

				Object value = newValue instanceof String && ((String) newValue).length() == 0
						? null
						: newValue;

				// The data tree provider lock is held for the whole write. This is why the task
				// must not run on the EDT.
				lock = DIFUtilities.getLockable(dProvider).obtainLock(NbBundle.getMessage(WBTableModel.class, "MSG_UpdatingData"));
				env = new UIEnvironmentRW(lock, lock.getReason(), false);

				DFDataTreeDataProvider.PathUpdateDescription pathUpdateDescription = pathBuilder.addValue(field, value).build();
				dProvider.updateData(pathUpdateDescription, env);
			} catch (Exception exc) {
				CommonWidgetsUtils.notifyErrorWhenSettingValue(exc);
			} finally {
				// The environment is finished before the lock it was built on is released.
				if (env != null) {
					env.finish();
				}
				if (lock != null) {
					lock.release();
				}
			}
		}
	}

	private final class UpdateDataUndoableEdit extends AbstractUndoableEdit {
		private final UpdateDataTask undoTask;
		private final UpdateDataTask redoTask;

		private UpdateDataUndoableEdit(String presentationName, DFLockable lockable,
				UpdateDataTask undoTask, UpdateDataTask redoTask) {
			super(presentationName, lockable);
			this.undoTask = undoTask;
			this.redoTask = redoTask;
		}

		@Override
		public void undoImpl(DFEnvironmentRW env) throws DFUndoRedoException {
			// The undo task replays the write on the processor thread when the undo manager calls
			// from the EDT.
			postTask(undoTask);
		}

		@Override
		public void redoImpl(DFEnvironmentRW env) throws DFUndoRedoException {
			postTask(redoTask);
		}
	}
}
