/*
 * Shows the values of one structure field as a grid of cells, where each cell can also carry extra
 * fields from settings below the structure, in browse, build and query modes of a form. The first
 * bound field is always the structure field, and the settings' extra fields follow it. Activation
 * resolves the vertex states, which rebuilds a new MolMatrixTable, and then pushes the settings
 * into it. Data loading runs as prepareRequest (which asks only for the model's missing IDs), then
 * startingViewDataRequest, then updateData for each entity, then viewDataRequestFinished, which
 * merges everything into the table model and clears the pending response. Closing the customizer
 * dialog rebuilds fields, vertex states, renderers and the print layout, and printing emits
 * JasperReports templates in one of three layouts.
 */
package com.im.ijc.widgets.molmatrix;

import com.chemaxon.df.ui.util.MouseClickHandler;
import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.MultiEntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.chemaxon.ijc.form.api.DatasetType;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.Callback;
import com.im.commons.base.IJCCollections;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.friend.commons.StructureExportFormat;
import com.im.df.api.friend.data.DFViewDataRequests;
import com.im.df.api.friend.data.ViewDataProvider;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.cf.difbridge.api.CFExpressionSetFieldBinding;
import com.im.ijc.cf.difbridge.api.ui.ConditionalFormattingWidget;
import com.im.ijc.core.api.actions.IJCWidgetPropertiesAction;
import com.im.ijc.core.api.actions.InsertRowAction;
import com.im.ijc.core.api.renderers.IJCWidgetTableCellRenderer;
import com.im.ijc.core.api.renderers.IJCWidgetTextRenderer;
import com.im.ijc.core.api.renderers.RenderersBinding;
import com.im.ijc.core.api.renderers.extra.StructureRendererCapability;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.FormViewSingleWidgetPrintLayout;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.jrprinting.JRPrintable;
import com.im.ijc.jrprinting.JRXMLTemplateBuilder;
import com.im.ijc.sketchreg.Sketch;
import com.im.ijc.widgets.abstractwidget.AbstractBindingWidget;
import com.im.ijc.widgets.abstractwidget.AbstractWidget;
import com.im.ijc.widgets.abstractwidget.WidgetToolTip;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.SpecialWidgetValue;
import com.im.ijc.widgets.common.TooltipMessageProviders;
import com.im.ijc.widgets.common.TransparentScrollPane;
import com.im.ijc.widgets.common.ViewDataConsumers;
import com.im.ijc.widgets.common.WidgetToolTipProvider;
import com.im.ijc.widgets.common.table.ResizableTableImpl;
import com.im.ijc.widgets.extraproperties.DefaultAtomSizeStructureFieldProperty;
import com.im.ijc.widgets.molpane.SpecValuePanel;
import com.im.ijc.widgets.table.TableRowHeader;
import com.im.ijc.widgets.table.editors.PickListTCEditor;
import com.im.ijc.widgets.table.editors.StructureTCEditor;
import com.im.ijc.widgets.table.querymode.StructureExpressionRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import net.sf.jasperreports.engine.JRException;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

/**
 * Most UI members are null before activation or before the build renderer is first requested, and
 * they are nulled again by release, so public entry points check the table for null before using
 * it.
 */
public final class MolMatrixWidget extends AbstractBindingWidget<MolMatrixSettings> implements IJCWidget.Editable,
		ConditionalFormattingWidget, IJCWidget.RendererProvider, IJCWidget.Viewable, JRPrintable {
	/**
	 * Key of the default script passed to the scriptable registered in the constructor.
	 */
	private static final String DEFAULT_SCRIPT = "defaultMolMatrixScript"; // NOI18N
	/**
	 * Preferred viewport size of the build-mode table, 400 by 350 pixels.
	 */
	private static final Dimension INITIAL_TABLE_SIZE = new Dimension(400, 350);
	private static final Logger LOG = Logger.getLogger(MolMatrixWidget.class.getName());
	/**
	 * Panel that holds the browse mode version of
	 * this widget
	 */
	private JPanel browseModePanel;
	/**
	 * Replaced by a new instance on every setVertexState call and set to null by release.
	 */
	private MolMatrixTable table;
	private JScrollPane scrollPane;
	private StructureExpressionRenderer structureExpressionRenderer;
	private StructureTCEditor queryEditor;
	/**
	 * Component currently shown in the query panel for a real query term; the shared mouse
	 * listener is removed from it before it is replaced so older components stop reacting.
	 */
	private Component queryRenderer;
	/**
	 * Created once, on the first query update, and bound to the query panel as the popup parent.
	 */
	private QueryMouseClickListener queryMouseListener;
	private JComponent buildModeRenderer;
	/**
	 * Structure field first, then extra fields; replaced as a whole by bind and by settings
	 * changes, never mutated through getBoundFields.
	 */
	private List<DFField> fields;
	private JPanel queryModePanel;
	private ResizableTableImpl<MolMatrixWidget> buildTable;
	private WidgetToolTipProvider toolTipProvider;
	/**
	 * One-shot flag: set by the constructor argument or by rebind, and consumed by updateRenderer
	 * on the next bind.
	 */
	private boolean updateRenderer;
	/**
	 * Added to or removed from the lookup by setQueryable, depending on whether the structure
	 * field is a structure type.
	 */
	private IJCWidget.Queryable queryable;
	/**
	 * Vertex state of the entity of each extra field; rebuilt from scratch by
	 * updateExtraVertexStates.
	 */
	private Map<DFField, DFResultSet.VertexState> extraVertexStates = Maps.newHashMap();
	/**
	 * Vertex state of the structure field's own entity, which can be a child of the master vertex
	 * state the widget binds to.
	 */
	private DFResultSet.VertexState structureVertexState;
	/**
	 * Fields reported for the vertex of the structure field's entity; extra fields and the tooltip
	 * field are kept only if they appear here.
	 */
	private List<? extends DFField> availableFields = Lists.newArrayList();
	/**
	 * Non-null only between startingViewDataRequest and viewDataRequestFinished; every access
	 * holds this widget's monitor.
	 */
	private MultiEntityDataResponse multiEntityResponse;

	public MolMatrixWidget(DesignerHandleDescriptor descriptor, boolean updateRenderer) {
		super(descriptor);
		this.updateRenderer = updateRenderer;

		// getEditQueryComponent returns the query panel's child only when it is the single child
		// and a JComponent, such as the SpecValuePanel or renderer added by
		// queryUpdateWidgetFromRS; otherwise it returns null.
		queryable = new IJCWidget.Queryable() {

			public JComponent getQueryModeComponent() {
				return getQueryModePanel();
			}

			public JComponent getEditQueryComponent() {
				Component[] components = getQueryModePanel().getComponents();
				JComponent previous = null;
				if (components.length == 1) {
					if (components[0] instanceof JComponent) {
						previous = (JComponent) components[0];
					}
				}
				return previous;
			}
		};
		// Copied into a new list; setAvailableFields on the next line reads the first element as
		// the structure field, so this assignment must come first.
		fields = Lists.newArrayList(descriptor.getFields());
		setAvailableFields();
		setQueryable();

		// Focus requests go to the table; until a table exists the request fails with false.
		browseModePanel = new JPanel() {

			@Override
			public boolean requestFocusInWindow() {
				if (table == null) {
					return false;
				}
				return table.requestFocusInWindow();
			}
		};
		browseModePanel.setLayout(new BorderLayout());
		browseModePanel.setOpaque(false);

		queryModePanel = new JPanel();
		queryModePanel.setLayout(new BorderLayout());
		queryModePanel.setOpaque(false);

		// Registered once per widget; collectPropertiesFor reports the selected row and column,
		// and a value when one is available.
		getLookup().putUnique(new AbstractWidget.AbstractWidgetScriptable(this, DEFAULT_SCRIPT) {

			@Override
			protected String getTitle() {
				return MolMatrixWidget.this.getTitle();
			}

			@Override
			public Map<String, ?> collectPropertiesFor(String eventType) {
				if (table == null) {
					return Collections.emptyMap();
				}
				int row = table.getSelectedRow();
				int column = table.getSelectedColumn();
				Object value;
				// Both indices must lie inside the table; with no selection (-1) the value stays
				// null, but row and column are still reported.
				if (row >= 0 && row < table.getRowCount() && column >= 0 && column < table.getColumnCount()) {
					// For afterEdit the value comes from the cell editor: structure and pick-list
					// editors supply their after-edit value, and other editors supply their
					// current editor value.
					if ("afterEdit".equals(eventType)) {
						TableCellEditor cellEditor = table.getCellEditor(row, column);
						if (cellEditor instanceof StructureTCEditor) {
							value = ((StructureTCEditor) cellEditor).getAfterEditValue();
						} else if (cellEditor instanceof PickListTCEditor) {
							value = ((PickListTCEditor) cellEditor).getAfterEditValue();
						} else {
							value = table.getCellEditor(row, column).getCellEditorValue();
						}
					} else {
						value = table.getValueAt(row, column);
					}
				} else {
					value = null;
				}

				// wrap the value as a MarvinStructure
				if (value != null) {
					value = MarvinStructure.valueOf(value);
				}

				// ImmutableMap does not accept null values, so "value" is added only when present,
				// while "row" and "column" are always present and may be -1.
				ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
				builder.put("row", row);
				builder.put("column", column);
				if (value != null) {
					builder.put("value", value);
				}
				return builder.build();
			}
		});
	}

	@Override
	public void activate(ViewDataProvider vdp) {
		super.activate(fields, vdp);
		updateVertexState();
		updateSettings(getWidgetSettings());
	}

	@Override
	protected boolean setVertexState(DFResultSet.VertexState vertexState) {
		boolean vsChanged = super.setVertexState(vertexState);
		table = new MolMatrixTable(this);
		scrollPane = new JScrollPane(table);
		browseModePanel.removeAll();
		browseModePanel.add(scrollPane, BorderLayout.CENTER);
		TableRowHeader rowHeaderView = TableRowHeader.createForMolMatrix(table);
		scrollPane.setRowHeaderView(rowHeaderView);
		scrollPane.getRowHeader().getView().addMouseListener(HeaderPopupMouseListener.createForRows(table));
		table.getTableHeader().addMouseListener(HeaderPopupMouseListener.createForColumns(table));
		final JButton menuButton = new JButton(" ... ");
		menuButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// Only single clicks open the corner menu.
				if (e.getClickCount() == 1) {
					JPopupMenu menu = createCornerPopup();
					menu.show(menuButton, e.getX(), e.getY());
				}
			}
		});
		scrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, menuButton);
		browseModePanel.revalidate();
		// The tool tip provider is attached to the browse panel and reads the table, so it is
		// rebuilt for the new table.
		updateToolTipProvider();
		return vsChanged;
	}

	/**
	 * Disposes any previous provider, then creates either a fixed-message provider, when
	 * TooltipMessageProviders returns a message for the bound fields, or a per-cell provider for
	 * the settings' tooltip field; no provider is created without a vertex state.
	 */
	private void updateToolTipProvider() {
		if (toolTipProvider != null) {
			toolTipProvider.detach();
			toolTipProvider.dispose();
			toolTipProvider = null;
		}
		DFResultSet.VertexState vertexState = getVertexState();
		if (vertexState == null) {
			return;
		}
		String msg = TooltipMessageProviders.getTooltipMessage(getBoundFields());
		if (msg != null) {
			toolTipProvider = new WidgetToolTipProvider(getBrowseModeComponent(), msg);
		} else {
			toolTipProvider = new WidgetToolTipProvider(getBrowseModeComponent(), vertexState,
					getWidgetSettings().getToolTipField(), new Function<Point, List<? extends Integer>>() {
						@Override
						public List<? extends Integer> apply(Point p) {
							// Mouse points arrive in browse panel coordinates and are converted to
							// table coordinates before the cell under them is mapped to a vertex
							// state index; the possibly null index is wrapped in a list.
							return IJCCollections.listFromNullable(table.computeVertexStateIndex(SwingUtilities.convertPoint(browseModePanel, p, table)));
						}
					});
		}
		toolTipProvider.attach();
	}

	@Override
	public JPanel getBrowseModeComponent() {
		return browseModePanel;
	}

	public JScrollPane getBrowseScrollPane() {
		return scrollPane;
	}

	/**
	 * Shows the customizer with Close as its only option; the customizer's changes are written
	 * into settings and applied only when the dialog's value is that Close option once setVisible
	 * returns.
	 */
	public void customizeUISettings() {
		final MolMatrixSettings settings = getWidgetSettings();
		MolMatrixCustomizer molGridCustomizer = new MolMatrixCustomizer(this);
		DialogDescriptor dd = new DialogDescriptor(molGridCustomizer,
				NbBundle.getMessage(MolMatrixWidget.class, "MolMatrixWidget.lbl.moleculesMatrix")); //NOI18N
		Object close = NotifyDescriptor.CLOSED_OPTION;
		dd.setOptions(new Object[] { close });
		Dialog dialog = DialogDisplayer.getDefault().createDialog(dd);
		// Keeps the dialog's own width and fixes its height at 600 pixels.
		dialog.setSize(dialog.getWidth(), 600);
		dialog.setVisible(true);

		if (dd.getValue() == close) {
			molGridCustomizer.updateSettings();
			applyWidgetSettings(settings);
		}
	}

	/**
	 * Rebuilds the bound fields as the structure field followed by the settings' extra fields in
	 * order, without the availability filtering that updateFields does, then refreshes vertex
	 * states, table structure, renderers, column count, row height, data, borders, tool tips,
	 * listeners and the print layout.
	 */
	private void applyWidgetSettings(MolMatrixSettings settings) {
		List<DFField> newBoundFields = Lists.newArrayList();
		newBoundFields.add(getStructureField());
		Iterables.addAll(newBoundFields, settings.getExtraFields());
		fields = newBoundFields;
		// Extra vertex states must be rebuilt before the table structure changes, since the table
		// is refreshed against the new field list.
		updateExtraVertexStates();
		table.getMolMatrixTableModel().fireTableStructureChanged();
		table.updateRenderers();
		setQueryable();
		// Column count is pushed to both the browse and build models only when it differs from the
		// browse model's current count.
		if (settings.getColumnsCount() != table.getMolMatrixTableModel().getColumnCount()) {
			table.getMolMatrixTableModel().setColumnCount(settings.getColumnsCount());
			((BuildTableModel) buildTable.getModel()).setColumnCount(settings.getColumnsCount());
		}
		table.setRowHeight(settings.getCellHeight());
		// The data size is recomputed from the new dimensions before the data refresh, so the
		// model is sized for the new rows and columns before it is refilled.
		table.getMolMatrixTableModel().updateTableDataSize(table.getDimensions());
		table.getMolMatrixTableModel().updateTableData(null);
		buildTable.setRowHeight(settings.getCellHeight());
		updateBorders();
		updateToolTipProvider();
		browseModePanel.revalidate();
		// Listeners are notified before the print layout is reset from the table's current column
		// count and row height.
		fireSettingsChanged();
		setSingleWidgetPrintLayout();
	}

	public void fireSettingsChanged() {
		fireSettingsChange(null, null);
	}

	public MolMatrixTable getTable() {
		return table;
	}

	/**
	 * Null settings are replaced by defaults; the settings are pushed to each table that already
	 * exists, since either may still be null here.
	 */
	void updateSettings(MolMatrixSettings settings) {
		if (settings == null) {
			settings = new MolMatrixSettings();
		}
		setSettings(settings);
		if (table != null) {
			table.setSettings(settings);
		}
		if (buildTable != null) {
			buildTable.setRowHeight(settings.getCellHeight());
			((BuildTableModel) buildTable.getModel()).setColumnCount(settings.getColumnsCount());
		}
	}

	/**
	 * Created on first use for the structure field of that moment and reused afterwards.
	 */
	StructureExpressionRenderer getExpressionRenderer() {
		if (structureExpressionRenderer == null) {
			structureExpressionRenderer = new StructureExpressionRenderer(getStructureField());
		}
		return structureExpressionRenderer;
	}

	public DFField getStructureField() {
		return this.getFirstField();
	}

	@Override
	protected void queryUpdateWidgetFromRS(DFTermExpression queryFromRS) {
		JPanel queryPanel = getQueryModePanel();
		queryPanel.removeAll();
		if (queryMouseListener == null) {
			queryMouseListener = new QueryMouseClickListener(queryPanel);
		}

		Object fieldInQueryObj = CommonWidgetsUtils.findFieldInQuery(getStructureField(), queryFromRS);
		if (fieldInQueryObj instanceof SpecialWidgetValue) {
			SpecValuePanel p = new SpecValuePanel(queryMouseListener);
			// The panel reacts to the mouse only when the field is not part of the query, which is
			// the case where the double-click hint text is shown.
			p.setListenerWorking(fieldInQueryObj == SpecialWidgetValue.NOT_PART_OF_QUERY);
			String text = fieldInQueryObj == SpecialWidgetValue.NOT_PART_OF_QUERY ? NbBundle.getMessage(
					MolMatrixWidget.class, "MolMatrixWidget.lbl.doubleClick") : ((SpecialWidgetValue) fieldInQueryObj)
					.getDisplayName();
			p.setText(text);
			queryPanel.add(p, BorderLayout.CENTER);
		} else {
			if (queryRenderer != null) {
				queryRenderer.removeMouseListener(queryMouseListener);
			}
			// The renderer is asked for an unselected, unfocused cell at row 0, column 0; table
			// may still be null here.
			queryRenderer = getExpressionRenderer().getTableCellRendererComponent(table, fieldInQueryObj, false, false, 0,
					0);
			queryRenderer.addMouseListener(queryMouseListener);
			queryPanel.add(queryRenderer, BorderLayout.CENTER);
		}
		queryPanel.revalidate();
		queryPanel.repaint();
	}

	/**
	 * The editor instance is created once, but query view mode and implicit hydrogen display are
	 * reset on every call, so each opening starts from these settings.
	 */
	public StructureTCEditor getQueryEditor() {
		if (queryEditor == null) {
			queryEditor = new StructureTCEditor();
		}
		queryEditor.setViewMode(ViewMode.QUERY);
		queryEditor.getSketcher().setImplicitH(Sketch.ImplicitHType.IMPLICITH_OFF_S);
		return queryEditor;
	}

	private boolean isEdited() {
		return table != null ? table.isEditing() : false;
	}

	/**
	 * Handles only changes for the widget's own vertex state, refreshing the table selection from
	 * the model; returns false when the table does not exist or the change belongs to another
	 * vertex state.
	 */
	public boolean selectionChanged(DFResultSet.VertexState vs, SelectionDescription from, SelectionDescription to) {
		if (getVertexState().equals(vs) && table != null) {
			table.updateTableSelectionFromModel();
			return true;
		}
		return false;
	}

	public void sortDirectiveChanged(DFResultSet.VertexState vs, SortDirective oldSort, SortDirective newSort) {
		// noop
	}

	/**
	 * ID list changes are forwarded to the table model, which owns the mapping from IDs to cells.
	 */
	public void idsChanged(DFResultSet.VertexState vs, List<? extends Comparable<?>> oldList,
			List<? extends Comparable<?>> newList) {
		if (table != null) {
			table.getMolMatrixTableModel().idsChanged(vs, oldList, newList);
		}
	}

	public void setQueryIsRunning(boolean queryIsRunning) {
		// do nothing
	}

	/**
	 * The state check fails if a previous request was never finished; the new pending response
	 * covers every vertex from getVertices.
	 */
	@Override
	public synchronized void startingViewDataRequest() {
		super.startingViewDataRequest();
		Preconditions.checkState(multiEntityResponse == null, "unprocessed multiEntityResponse");
		multiEntityResponse = ViewDataConsumers.startViewDataRequest(getVertices());
	}

	/**
	 * Responses that arrive while the widget is inactive are dropped; otherwise each entity
	 * response is added to the pending response.
	 */
	@Override
	public synchronized void updateData(EntityDataResponse etyResponse) {
		if (!isActivated()) {
			return;
		}
		Preconditions.checkState(getVertexState() != null, "VertexState should not be null");
		ViewDataConsumers.updateViewDataRequest(etyResponse, multiEntityResponse, getVertices());
	}

	@Override
	public synchronized void viewDataRequestFinished() {
		if (!isActivated()) {
			return;
		}
		try {
			if (table != null) {
				// Merged data reaches the model only when some entity arrived; otherwise only the
				// selection is refreshed from the model.
				if (multiEntityResponse != null && multiEntityResponse.hasSomeEntities()) {
					table.getMolMatrixTableModel().updateData(multiEntityResponse.merge());
				} else {
					table.updateTableSelectionFromModel();
				}
			}
		} finally {
			// Cleared in finally so that the next startingViewDataRequest passes its state check
			// even if the model update throws.
			multiEntityResponse = null;
		}
	}

	/**
	 * A set, so shared vertices appear once; for example, when the structure entity is the master
	 * entity, its vertex is listed only once.
	 */
	@Override
	public Collection<DFDataTree.Vertex> getVertices() {
		Set<DFDataTree.Vertex> vertices = Sets.newHashSet(getVertexState().getVertex());
		if (structureVertexState != null) {
			vertices.add(structureVertexState.getVertex());
		}
		for (DFResultSet.VertexState vs : extraVertexStates.values()) {
			vertices.add(vs.getVertex());
		}
		return vertices;
	}

	/**
	 * Extra fields map to the vertex state of their own entity; the structure field and any
	 * unknown field fall back to the widget's master vertex state.
	 */
	@Override
	public DFResultSet.VertexState getVertexState(DFField field) {
		DFResultSet.VertexState vs = extraVertexStates.get(field);
		return vs != null ? vs : getVertexState();
	}

	/**
	 * Requests only IDs the model reports as missing; returns false, and so adds nothing, when
	 * there is no table or nothing is missing.
	 */
	@Override
	public boolean prepareRequest(RelationalDataRequest request) {
		if (table == null) {
			return false;
		}
		// ImmutableList.copyOf takes a snapshot, so later changes in the model do not alter this
		// request.
		List<? extends Comparable<?>> masterIDs = ImmutableList.copyOf(table.getMolMatrixTableModel().getMissingIDs());
		if (masterIDs.isEmpty()) {
			return false;
		}

		DFViewDataRequests.prepareRequest(request, getVertexState(), getDataRequestFields(), masterIDs);
		return true;
	}

	/**
	 * Bound fields plus every field that classifier renderers of extra fields need for conditional
	 * formatting; the set drops duplicates.
	 */
	private Collection<? extends DFField> getDataRequestFields() {
		Set<DFField> drFields = new HashSet<DFField>();
		drFields.addAll(getBoundFields());
		for (TableCellRenderer extraFieldRenderer : getWidgetSettings().getExtraFieldsRenderers()) {
			if (extraFieldRenderer instanceof RenderersBinding.Classifier) {
				drFields.addAll(((RenderersBinding.Classifier) extraFieldRenderer).getFieldsRequiredForCF());
			}
		}
		return drFields;
	}

	@Override
	public void updateValue() {
		if (table != null) {
			table.repaint();
		}
	}

	@Override
	protected boolean isBeingEdited() {
		return isEdited();
	}

	/**
	 * An empty list is ignored, so the widget always keeps a structure field; the fields change
	 * first because queryable, vertex state, renderer and borders all read the new structure
	 * field.
	 */
	@Override
	public void bind(List<? extends DFField> newFields) {
		if (newFields.isEmpty()) {
			return;
		}
		List<? extends DFField> oldFields = getBoundFields();
		updateFields(newFields);
		setQueryable();
		updateVertexState();
		updateRenderer();
		updateBorders();
		firePropertyChange("boundFields", oldFields, newFields);
	}

	@Override
	public void rebind(DesignerHandleDescriptor desc) {
		// Forces the next bind to re-apply the structure renderer's atom size.
		this.updateRenderer = true;
		super.rebind(desc);
	}

	/**
	 * Keeps only the extra fields that exist for the new structure entity: it appends each one
	 * missing from the new list, removes the rest from the settings' extra field list together
	 * with the renderer at the same index, and clears the tooltip field when it is no longer
	 * available.
	 */
	private void updateFields(List<? extends DFField> newFields) {
		fields = new ArrayList<DFField>(newFields);
		// Available fields must be recomputed from the new structure field before the extra fields
		// are filtered against them.
		setAvailableFields();
		MolMatrixSettings s = getWidgetSettings();
		List<? extends DFField> extraFields = s.getExtraFields();
		final List<? extends DFField> availableExtraFields = Lists.newArrayList(Iterables.filter(extraFields,
				new Predicate<DFField>() {

					@Override
					public boolean apply(DFField extraField) {
						return availableFields.contains(extraField);
					}
				}));
		for (DFField availableExtraField : availableExtraFields) {
			if (!fields.contains(availableExtraField)) {
				fields.add(availableExtraField);
			}
		}
		// Extra fields and their renderers are parallel lists that share indices. Example: extras
		// [A, B, C] with B unavailable; i=2 keeps C, i=1 removes B and renderer 1, i=0 keeps A,
		// leaving [A, C] with matching renderers.
		List<? extends TableCellRenderer> extraFieldsRenderers = s.getExtraFieldsRenderers();
		// iterate backwards so removals don't shift unvisited indices
		for (int i = extraFields.size() - 1; i >= 0; i--) {
			if (!availableExtraFields.contains(extraFields.get(i))) {
				extraFields.remove(i);
				extraFieldsRenderers.remove(i);
			}
		}
		if (s.hasToolTip()) {
			if (!getAvailableFields().contains(s.getToolTipField())) {
				// A WidgetToolTip built with a null field replaces the tooltip, and the provider
				// is rebuilt to match.
				s.setToolTip(new WidgetToolTip(null));
				updateToolTipProvider();
			}
		}
	}

	/**
	 * Runs at most once for each time the flag is set, passing the structure renderer and field to
	 * DefaultAtomSizeStructureFieldProperty.
	 */
	private void updateRenderer() {
		if (updateRenderer) {
			updateRenderer = false;
			DFField structField = getStructureField();
			Object renderer = getRendererForField(structField);
			DefaultAtomSizeStructureFieldProperty.tryToSetAtomSizeToStructureRenderer(renderer, structField);
		}
	}

	/**
	 * Membership in the lookup changes only on a transition, so the queryable is never added
	 * twice; non-structure first fields lose query mode support.
	 */
	private void setQueryable() {
		boolean isQueryable = getLookup().lookup(IJCWidget.Queryable.class) != null;
		boolean shouldBeQueryable = DFFields.isStructure(getStructureField());
		if (!isQueryable && shouldBeQueryable) {
			getLookup().putUnique(queryable);
		} else if (isQueryable && !shouldBeQueryable) {
			getLookup().remove(queryable);
		}
	}

	/**
	 * Does nothing without a structure field. Otherwise it walks from the structure entity's
	 * vertex state through its N:1 or 1:1 parent vertex states and binds to the last one, or to
	 * the structure vertex state itself when the parent list is empty.
	 */
	private void updateVertexState() {
		DFField f = getStructureField();
		if (f == null) {
			return;
		}
		updateExtraVertexStates();
		DFDataTree.Vertex vertex = DIFUtilities.findEntityInDataTree(getDataTree().getRootVertex(), f.getEntity());
		structureVertexState = getResultSet().getVertexState(vertex);
		List<? extends DFResultSet.VertexState> parentVSs = IJCCoreUtils
				.getParentN1or11VertexStates(structureVertexState);
		DFResultSet.VertexState masterVS = Iterables.getLast(parentVSs, structureVertexState);
		setVertexState(masterVS);
	}

	private void updateExtraVertexStates() {
		DFDataTree.Vertex rootVertex = getDataTree().getRootVertex();
		List<? extends DFField> extraFields = getWidgetSettings().getExtraFields();
		// Cleared first, so extra fields removed from settings lose their entries.
		extraVertexStates.clear();
		for (DFField extraField : extraFields) {
			DFDataTree.Vertex extraVertex = DIFUtilities.findEntityInDataTree(rootVertex, extraField.getEntity());
			extraVertexStates.put(extraField, getResultSet().getVertexState(extraVertex));
		}
	}

	/**
	 * Without a structure field, the previous list is kept unchanged.
	 */
	private void setAvailableFields() {
		if (getStructureField() != null) {
			DFDataTree.Vertex rootVertex = getDataTree().getRootVertex();
			DFDataTree.Vertex masterVertex = DIFUtilities.findEntityInDataTree(rootVertex,
					getStructureField().getEntity());
			availableFields = DFFields.forVertex(masterVertex, true);
		}
	}

	List<? extends DFField> getAvailableFields() {
		return availableFields;
	}

	Map<DFField, DFResultSet.VertexState> getExtraVertexStates() {
		// Returns a snapshot copy; later rebuilds of the extra vertex states do not show through
		// it.
		return ImmutableMap.copyOf(extraVertexStates);
	}

	@Override
	public List<? extends DFField> getBoundFields() {
		return Collections.unmodifiableList(fields);
	}

	@Override
	public boolean isMultipleRow() {
		return true;
	}

	@Override
	protected JPanel getQueryModePanel() {
		return queryModePanel;
	}

	/**
	 * Built once and reused; creating it also creates the build table, which stays null until this
	 * first call. Scroll bars are disabled, so the table shows only what its viewport fits.
	 */
	@Override
	public JComponent getBuildModeRenderer() {
		if (buildModeRenderer == null) {
			buildModeRenderer = new JPanel();
			buildModeRenderer.setLayout(new BorderLayout());
			buildModeRenderer.setOpaque(false);
			buildTable = new ResizableTableImpl<MolMatrixWidget>(this);
			buildTable.setModel(new BuildTableModel());
			JScrollPane sp = new TransparentScrollPane(buildTable);
			sp.getViewport().setOpaque(false);
			sp.setRowHeaderView(TableRowHeader.createForMolMatrix(buildTable));
			sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			JButton menuButton = new JButton(" ... ");
			sp.setCorner(JScrollPane.UPPER_LEFT_CORNER, menuButton);
			buildTable.setPreferredScrollableViewportSize(INITIAL_TABLE_SIZE);
			buildTable.setGridColor(Color.DARK_GRAY);
			JTableHeader buildTableHeader = buildTable.getTableHeader();
			buildTableHeader.setDefaultRenderer(new MolMatrixHeaderRenderer());
			buildModeRenderer.add(sp, BorderLayout.CENTER);
		}
		return buildModeRenderer;
	}

	public JTable getBuildTable() {
		return buildTable;
	}

	/**
	 * Editing requires that structure export is not limited to mol format only, that a cell is
	 * selected (-1 means none) and that the structure field's data are editable.
	 */
	@Override
	public boolean isSelectionEditable() {
		return !StructureExportFormat.isExportMolOnly() && table.getSelection() != -1
				&& CommonWidgetsUtils.areDataEditable(getResultSet(), getStructureField());
	}

	@Override
	public void startEdit() {
		table.startEditSelection();
	}

	/**
	 * A store request commits the current editor value and any other request cancels it; nothing
	 * happens when no cell is being edited.
	 */
	@Override
	public void stopEdit(boolean store) {
		if (table.isEditing()) {
			TableCellEditor cellEditor = table.getCellEditor();
			if (store) {
				cellEditor.stopCellEditing();
			} else {
				cellEditor.cancelCellEditing();
			}
		}
	}

	/**
	 * Only the structure field counts as selected, whichever cell is active.
	 */
	@Override
	public List<? extends DFField> getSelectedFields() {
		return Collections.singletonList(getStructureField());
	}

	/**
	 * Conditional formatting is turned off: there is no binding to return, and setting one has no
	 * effect.
	 */
	public boolean isCFEnabled() {
		return false;
	}

	public CFClassifier getClassifier() {
		return getForm().getClassifier();
	}

	public CFExpressionSetFieldBinding getConditionalFormatting() {
		return null;
	}

	public void setConditionalFormatting(CFExpressionSetFieldBinding expressionSetFieldBinding) {
		// nothing to do
	}

	@Override
	public void release() {
		if (table != null) {
			table.cleanUp();
			table = null;
		}
		browseModePanel = null;
		queryModePanel = null;
		buildTable = null;
		queryEditor = null;
		structureExpressionRenderer = null;
		buildModeRenderer = null;
		if (queryRenderer != null) {
			queryRenderer.removeMouseListener(queryMouseListener);
			queryRenderer = null;
		}
		fields = Collections.emptyList();
		availableFields = Lists.newArrayList();
		extraVertexStates = Maps.newHashMap();
		structureVertexState = null;

		getLookup().remove(queryable);
		synchronized (this) {
			multiEntityResponse = null;
		}
		if (toolTipProvider != null) {
			toolTipProvider.detach();
			toolTipProvider.dispose();
			toolTipProvider = null;
		}
		super.release();
	}

	/**
	 * Fields are matched by ID, not identity. The structure field yields the structure settings,
	 * and extra field i yields the renderer at index i of the parallel renderer list; without a
	 * table, or for other fields, the result is null.
	 */
	@Override
	public Object getRendererForField(DFField field) {
		if (table == null || field == null) {
			return null;
		}
		DFField structureField = getStructureField();
		MolMatrixSettings widgetSettings = getWidgetSettings();
		if (structureField != null && structureField.getId().equals(field.getId())) {
			return widgetSettings.getStructureSettings();
		}
		List<? extends DFField> extraFields = widgetSettings.getExtraFields();
		for (int i = 0; i < extraFields.size(); i++) {
			if (extraFields.get(i).getId().equals(field.getId())) {
				return widgetSettings.getExtraFieldsRenderers().get(i);
			}
		}
		return null;
	}

	public Object getRenderer() {
		return null;
	}

	public void showViewer() {
		if (table != null) {
			table.showViewer();
		}
	}

	public boolean isSelectionViewable() {
		return table != null ? table.isSelectionViewable() : false;
	}

	/**
	 * Builds the corner menu: insert row, a layer submenu for the foreground dataset type and
	 * widget properties; choosing a layer stores it, refreshes selection and painting, and
	 * notifies settings listeners.
	 */
	private JPopupMenu createCornerPopup() {
		JPopupMenu menu = new JPopupMenu();
		CommonWidgetsUtils.addActionToMenu(menu, InsertRowAction.class);
		CommonWidgetsUtils.addLayerSubmenu(menu, getWidgetSettings().getForegroundDatasetType(),
				new Callback<DatasetType>() {

			@Override
			public void apply(DatasetType datasetType) {
				getWidgetSettings().setForegroundDatasetType(datasetType);
				table.updateTableSelectionFromModel();
				table.revalidate();
				table.repaint();
				fireSettingsChanged();
			}
		});
		menu.addSeparator();
		CommonWidgetsUtils.addActionToMenu(menu, IJCWidgetPropertiesAction.class);
		return menu;
	}

	@Override
	public void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition, double lineWidthTop,
			double lineWidthLeft, double lineWidthBottom, double lineWidthRight) throws JRException {
		// Printed as a cell; the border line widths passed in are not used.
		getTemplate(builder, printPosition, true);
	}

	/**
	 * Chooses one of three layouts: a subreport, when the form is not a single-widget print and
	 * the structure entity is not the root entity; one detail cell sized from the single-widget
	 * layout, for a single-widget form; otherwise a titled border around one cell template.
	 */
	@Override
	public void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition, boolean isCell)
			throws JRException {
		if (table == null) {
			LOG.log(Level.INFO, "Cannot print table: UI table not initialized");
			return;
		}
		final boolean isSingleWidgetInForm = getForm().isSingleWidgetPrintForm();
		DFEntity widgetMasterEntity = getStructureField().getEntity();
		String widgetMasterEntityId = widgetMasterEntity.getId();
		String rootEntityId = getDataTree().getRootVertex().getEntity().getId();
		boolean useSubreport = !isSingleWidgetInForm && !rootEntityId.equals(widgetMasterEntityId);
		if (useSubreport) {
			try {
				JRXMLTemplateBuilder subBuilder = builder.createSubreportBuilder(true);

				// A report expression evaluated when the report is filled; it looks up the edge
				// data source for the widget's master entity and the subreport name, then its
				// title for this widget's title.
				String titleExpr = "((com.im.ijc.jrprinting.datasource.MainReportDataSource)($P{REPORT_DATA_SOURCE}))."
						+ "getEdgeDatasource(\"" + widgetMasterEntityId + "\", \"" + subBuilder.getReportName() + "\")."
						+ "getEdgeTitle(\"" + getTitle() + "\")";
				printPosition = borderSupport.print(builder, printPosition, titleExpr, false, getTitle());
				int headerHeight = printTableHeader(builder, printPosition, false);

				setSingleWidgetPrintLayout((int) printPosition.getWidth(), (int) printPosition.getHeight(),
						table.getRowHeight());

				Rectangle2D subreportRect = new Rectangle2D.Double(printPosition.getX(), printPosition.getY()
						+ headerHeight, printPosition.getWidth(), printPosition.getHeight() - headerHeight);

				// Number of cells that fit: for example, height 500, header 20, row height 120 and
				// 4 columns give floor(480 / 120) = 4 rows, times 4 columns, which is 16 cells.
				int rows = (int) Math.floor((printPosition.getHeight() - headerHeight) / table.getRowHeight())
						* table.getColumnCount();
				builder.printSubreportSection(subBuilder.getReportName(), widgetMasterEntity, subreportRect, rows);
				subBuilder.buildFields(fields);

				FormViewSingleWidgetPrintLayout swLayout = getForm().getSingleWidgetPrintLayout();
				// Each subreport cell takes an equal share of the width; for example, 400 points
				// across 4 columns gives 100 points per cell.
				int width = (int) (printPosition.getWidth() / swLayout.getColumnCount());
				int height = swLayout.getDetailBandHeight();
				printPosition = new Rectangle2D.Double(0, 0, width, height);

				printTableContent(subBuilder, printPosition);

			} catch (IOException ex) {
				throw new JRException(ex);
			}

		} else if (isSingleWidgetInForm) {
			FormViewSingleWidgetPrintLayout swLayout = getForm().getSingleWidgetPrintLayout();
			// Printable width minus the gaps between columns, split evenly: for example, 540 wide,
			// 4 columns and spacing 10 give (540 - 30) / 4 = 127.5, which is then divided by the
			// builder scale.
			double width = (builder.getPrintSetup().getPrintableWidth() - (swLayout.getColumnCount() - 1)
					* swLayout.getColumnSpacing())
					/ swLayout.getColumnCount();
			width /= builder.getScale();
			int height = swLayout.getDetailBandHeight();
			printPosition = new Rectangle(0, 0, (int) width, height);

			printTableContent(builder, printPosition);
		} else {
			printPosition = borderSupport.print(builder, printPosition, getTitle());
			printTableContent(builder, printPosition);
		}
	}

	/**
	 * Lays out one header per table column at equal integer widths from left to right and returns
	 * the Swing header height, which the caller uses to offset the content below it.
	 */
	private int printTableHeader(JRXMLTemplateBuilder builder, Rectangle2D rect, boolean inColumnSection)
			throws JRException {
		JTableHeader tableHeader = table.getTableHeader();
		Font font = tableHeader.getFont();
		Color bgColor = tableHeader.getBackground();
		final int columnCount = table.getColumnCount();
		int widthScaled = (int) (rect.getWidth() / columnCount);
		int heightScaled = tableHeader.getHeight();
		int xScaled = (int) rect.getX();
		int yScaled = (int) rect.getY();
		Enumeration<TableColumn> columns = table.getColumnModel().getColumns();
		while (columns.hasMoreElements()) {
			TableColumn column = columns.nextElement();
			String title = column.getHeaderValue().toString();
			Rectangle2D headerRect = new Rectangle(xScaled, yScaled, widthScaled, heightScaled);
			builder.createRowOrColumnHeaderTemplate(title, 10, 0, font, bgColor, headerRect, inColumnSection);
			xScaled += widthScaled;
		}
		return tableHeader.getHeight();
	}

	/**
	 * Prints the structure cell at the top and stacks the text extra fields below it; only
	 * renderers that are both text renderers and printable take part.
	 */
	private void printTableContent(JRXMLTemplateBuilder builder, Rectangle2D innerRectangle) throws JRException {
		DFField field = getStructureField();
		List<? extends TableCellRenderer> extraFieldsRenderers = getWidgetSettings()
				.getExtraFieldsRenderers();
		boolean printExtraFields = !extraFieldsRenderers.isEmpty();
		Rectangle2D strucRect;
		List<Integer> extraFieldsHeights = Lists.newArrayList();
		int lineWidthBottom;
		if (printExtraFields) {
			lineWidthBottom = 0;
			int extraFieldsHeightTotal = 0;
			for (TableCellRenderer extraFieldRenderer : extraFieldsRenderers) {
				if (extraFieldRenderer instanceof IJCWidgetTextRenderer
						&& extraFieldRenderer instanceof JRPrintable) {
					int fontSize = ((IJCWidgetTextRenderer) extraFieldRenderer).getTextFormatInfo(null).getFont()
							.getSize();
					// For example, a 12-point font gives 12 + 4 = 16 points; a result that is not
					// positive, or that reaches the full cell height, falls back to one eighth of
					// the cell height.
					int extraFieldHeight = fontSize + fontSize / 3;
					if (extraFieldHeight >= innerRectangle.getHeight() || extraFieldHeight <= 0) {
						extraFieldHeight = (int) innerRectangle.getHeight() / 8;
					}
					extraFieldsHeightTotal += extraFieldHeight;
					extraFieldsHeights.add(extraFieldHeight);
				}
			}
			strucRect = new Rectangle((int) innerRectangle.getX(), (int) innerRectangle.getY(),
					(int) innerRectangle.getWidth(), (int) innerRectangle.getHeight() - extraFieldsHeightTotal);
		} else {
			// Without extra fields, the structure cell gets a bottom border line; with extra
			// fields its bottom line width is 0.
			lineWidthBottom = 1;
			strucRect = innerRectangle;
		}
		TableCellRenderer renderer = (TableCellRenderer) getRendererForField(field);
		builder.createCellTemplate(renderer, field, strucRect, 1, 1, lineWidthBottom, 1);

		if (printExtraFields) {
			double yOffset = innerRectangle.getY() + strucRect.getHeight();
			int heightIndex = 0;
			// This loop applies the same type test as the height loop, so heightIndex stays
			// aligned with the heights collected there.
			for (int i = 0; i < extraFieldsRenderers.size(); i++) {
				if (!(extraFieldsRenderers.get(i) instanceof IJCWidgetTextRenderer
						&& extraFieldsRenderers.get(i) instanceof JRPrintable)) {
					continue;
				}
				Integer height = extraFieldsHeights.get(heightIndex++);
				Rectangle2D extraRect = new Rectangle((int) innerRectangle.getX(), (int) yOffset,
						(int) innerRectangle.getWidth(), height);
				((JRPrintable) extraFieldsRenderers.get(i)).getTemplate(builder, extraRect, 0, 1, 1, 1);
				yOffset += height;
			}
		}
	}

	/**
	 * Resets the layout with page width and height set to -1 and the table row height as the
	 * detail band height; requires an existing table.
	 */
	void setSingleWidgetPrintLayout() {
		setSingleWidgetPrintLayout(-1, -1, table.getRowHeight());
	}

	/**
	 * Does nothing without a form; the layout prints horizontally, with one column for each table
	 * column.
	 */
	private void setSingleWidgetPrintLayout(int pageWidth, int pageHeight, int detailBandHeight) {
		if (getForm() != null) {
			FormViewSingleWidgetPrintLayout singleWidgetPL = new FormViewSingleWidgetPrintLayout(
					FormViewSingleWidgetPrintLayout.PrintOrder.HORIZONTAL, 0, table.getColumnCount(), pageWidth,
					pageHeight, detailBandHeight);
			getForm().setSingleWidgetPrintLayout(singleWidgetPL);
		}
	}

	/**
	 * A right click on a bound widget opens the operator menu when the structure field has a real
	 * query value; a double click opens the structure query editor on the current query structure.
	 */
	private class QueryMouseClickListener extends MouseAdapter {

		private final Component parent;

		QueryMouseClickListener(Component parent) {
			this.parent = parent;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			if (MouseClickHandler.isRightClick(e) && getVertexState() != null && isBound()) {
				Object fieldInQueryObj = CommonWidgetsUtils.findFieldInQuery(getStructureField(), getVertexState()
						.getResultSet().getWorkingQuery());
				if (!(fieldInQueryObj instanceof SpecialWidgetValue)) {
					JPopupMenu menu = CommonWidgetsUtils.createOperatorPopupMenu(getVertexState().getResultSet(),
							getStructureField(), null);
					menu.show(parent, e.getX(), e.getY());
				}
			} else if (MouseClickHandler.isDoubleClick(e) && getVertexState() != null) {
				MarvinStructure structureValue = CommonWidgetsUtils.findStructureInQuery(getStructureField(),
						getVertexState().getResultSet().getWorkingQuery());
				getQueryEditor().openEditorComponent(structureValue, false,
						new StructureTCEditor.ValueSetCallback() {

							@Override
							public boolean storeValue(MarvinStructure molecule, boolean query) {
								DFResultSet.VertexState vs = getVertexState();
								if (vs != null) {
									CommonWidgetsUtils.updateMoleculeInQuery(vs.getResultSet(), getStructureField(),
											molecule);
									IJCCoreUtils.switchAllOpenedViewsMode(vs.getResultSet().getDataTree(),
											ViewMode.QUERY);
								}
								return true;
							}
						}, null);
			}
		}
	}

	/**
	 * Matches renderers that have the structure rendering capability.
	 */
	static final Predicate<IJCWidgetTableCellRenderer> IS_STRUCTURE_RENDERER = new Predicate<IJCWidgetTableCellRenderer>() {
		@Override
		public boolean apply(IJCWidgetTableCellRenderer t) {
			return t instanceof StructureRendererCapability;
		}
	};
}
