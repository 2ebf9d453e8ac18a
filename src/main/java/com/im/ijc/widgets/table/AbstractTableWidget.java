/*
 * Base for a form widget that shows bound fields in a table across design, query and browse modes.
 * The constructor builds the browse and query panels; activate replays the descriptor's fields and
 * settings through bind and updateSettings with settings storing suppressed. bind re-registers the
 * widget with the view data provider, rebuilds the borders and title, and can adjust structure
 * renderers once. View data arrives through startingViewDataRequest, updateData and
 * viewDataRequestFinished, which collect entity responses into one shared response and merge it
 * into the table model. The single selected field decides editability and conditional formatting,
 * while subclasses supply the table, field setting, design table and settings node.
 */
package com.im.ijc.widgets.table;

import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.MultiEntityDataResponse;
import com.chemaxon.ijc.form.api.AbstractWidget;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.im.commons.base.IJCPreconditions;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.commons.StructureExportFormat;
import com.im.df.api.friend.data.ViewDataProvider;
import com.im.df.api.support.SortDirective;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.cf.difbridge.api.CFExpressionSetFieldBinding;
import com.im.ijc.cf.difbridge.api.ui.ConditionalFormattingWidget;
import com.im.ijc.core.api.renderers.RenderersBinding;
import com.im.ijc.core.api.ui.FieldSelectorPanel;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.widgets.abstractwidget.BorderSupport;
import com.im.ijc.widgets.abstractwidget.WidgetBorder;
import com.im.ijc.widgets.common.TransparentScrollPane;
import com.im.ijc.widgets.common.ViewDataConsumers;
import com.im.ijc.widgets.common.table.AbstractIJCTableModel;
import com.im.ijc.widgets.common.table.ResizableTableImpl;
import com.im.ijc.widgets.extraproperties.DefaultAtomSizeStructureFieldProperty;
import com.im.ijc.widgets.table.settings.TableWidgetSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.jcip.annotations.GuardedBy;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * S is the settings type passed to updateSettings, T is the browse-mode table and N is the node
 * returned for group customisation.
 */
public abstract class AbstractTableWidget<S extends TableWidgetSettings<? extends AbstractWidget>, T extends AbstractWBTable<? extends AbstractTableWidget<S, T, N>, ? extends TableWidgetModel<T>>, N extends Node>
    extends com.im.ijc.widgets.abstractwidget.AbstractWidget<S> implements IJCWidget.Viewable, IJCWidget.Editable,
                                         IJCWidget.Queryable, IJCWidget.Cacheable, IJCWidget.RendererProvider,
                                         ConditionalFormattingWidget, AbstractIJCTableModel.VDPSupplier {

    private static final Logger LOG = Logger.getLogger(AbstractTableWidget.class.getName());

	/**
	 * While true, the next bind sets the atom size on structure renderers and then clears this
	 * flag, so the adjustment happens at most once.
	 */
	private boolean updateRenderers;

    /**
     * Created lazily by getBuildModeRenderer and reset to null by release.
     */
    protected JComponent buildModeRenderer;
    protected JPanel queryModePanel;
    protected JPanel browseModePanel;
    
    //note: table should be accessed via getter, however in many places it is accessed directly
    protected T table;

    /**
     * Built together with buildModeRenderer; its column widths are not copied into the query table
     * by updateCellSizes, which reads from the browse table.
     */
    protected JTable buildTable;
    
    /**
     * Read and written only through getQueryTable and setQueryTable, both of which check that the
     * caller is on the event dispatch thread.
     */
    @GuardedBy("EDT") 
    private JTable queryTable;

    /**
     * Never null: it starts as an empty list, is replaced by an unmodifiable view in
     * updateSelectedFields and is reset to empty by release.
     */
    private List<DFField> selectedFields;
    /**
     * When true, the titled border's title is drawn in red by updateBindStatus.
     */
    private boolean editHihglight;
    
    /**
     * True while activate replays stored fields and settings, so storeSettings does not fire a
     * settings change for state that was just loaded.
     */
    @GuardedBy("EDT")
    private boolean supressStoreSettings;
        
    /**
     * Non-null only between startingViewDataRequest and viewDataRequestFinished; it collects
     * partial entity responses for the table's vertices.
     */
    private MultiEntityDataResponse multiEntityResponse;
    
    public AbstractTableWidget(DesignerHandleDescriptor descriptor, boolean updateRenderers) {
        super(descriptor);
        
        this.updateRenderers = updateRenderers;
        
        // Focus requests on the browse panel are forwarded to the table, and return false while no
        // table exists yet.
        browseModePanel = new JPanel() {
            @Override
            public boolean requestFocusInWindow() {
                if (getTable() == null) {
                    return false;
                } else {
                    return getTable().requestFocusInWindow();
                }
            }
            
        };
        
        browseModePanel.setLayout(new BorderLayout());
        browseModePanel.setOpaque(false);
        
        queryModePanel = new JPanel();
        queryModePanel.setLayout(new BorderLayout());
        queryModePanel.setOpaque(false);
        
        // Assigned before the abstract hook below runs; that hook is called from this constructor,
        // so subclass field initialisers have not yet run when it executes.
        selectedFields = Collections.emptyList();
        
        cleanQueryAndBrowseMode();
        
        // Group customisation is exposed through the lookup; both node creation and applying
        // settings are delegated to the subclass hooks.
        getLookup().add(new IJCWidget.GroupCustomizable<N>() {
            @Override
            public N getWidgetSettingsNode() {
                return createWidgetSettingsNode();
            }

            public void applyWidgetSettings(N n) {
                AbstractTableWidget.this.applyWidgetSettings();
            }
        });
    }
    
    @Override
    public void activate(ViewDataProvider vdp) {
        super.activate(vdp);
                
        // Suppression is switched off in the finally block, so a failing bind or updateSettings
        // cannot leave storeSettings permanently silenced; the EDT checks in the setter mean
        // activate must run on the event dispatch thread.
        try {
            setSuppressStoreSettings(true);
            
            //bind fields stored in descriptor and apply its settings
            bind(getDescriptor().getFields());
            
            // Unchecked cast: the descriptor's settings are assumed to be of type S; when they are
            // null, only the fields are applied.
            S settings = (S)(getDescriptor().getSettings());

            if (settings != null) {
                updateSettings(settings);
            }

        } finally {
            setSuppressStoreSettings(false);
        }
    }

    @Override
    protected void modeChanged(ViewMode oldMode, ViewMode newMode) {
        // Design mode rebuilds the design table, query mode copies the browse table's column
        // widths into the query table, and any other mode does nothing.
        switch (newMode) {
        case DESIGN:
            buildDesignTable();
            break;
        case QUERY:
            updateCellSizes(table, getQueryTable());
            break;
        default:
        }
    }
        
    @Override
    public final JComponent getBrowseModeComponent() {
        return browseModePanel;
    }
    
    protected abstract Dimension defaultWidgetDimension();
    
    @Override
    public final JComponent getBuildModeRenderer() {
        // Built only once; updateBindStatus calls this getter, so the renderer usually exists
        // after the first bind.
        if (buildModeRenderer == null) {
            buildModeRenderer = new JPanel();
            buildModeRenderer.setLayout(new BorderLayout());
            buildModeRenderer.setOpaque(false);
            buildTable = new ResizableTableImpl<AbstractTableWidget>(this);

            JScrollPane scrollPane = new TransparentScrollPane(buildTable);
            scrollPane.getViewport().setOpaque(false);
            scrollPane.setRowHeaderView(createBuildTableHeaderView(buildTable, scrollPane));
            // Both scroll bars are disabled, so the visible size comes from defaultWidgetDimension
            // set as the preferred viewport size below.
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

            JButton menuButton = new JButton(" ... ");
            scrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, menuButton);
            
            buildTable.setPreferredScrollableViewportSize(defaultWidgetDimension());
            buildTable.setGridColor(Color.DARK_GRAY);

            buildModeRenderer.add(scrollPane, BorderLayout.CENTER);
        }
        return buildModeRenderer;
    }

    @Override
    public void release() {
        // Unregisters first, so the provider stops sending data before the table is destroyed and
        // references are dropped.
        getViewDataProvider().unregister(this);

        if (table != null) {
            table.destroy();
            table = null;
        }
        
        queryTable = null;
        buildTable = null;
        buildModeRenderer = null;
        queryModePanel = null;
        browseModePanel = null;
        
        selectedFields = Collections.emptyList();
        
        super.release();
    }

    protected abstract Component createBuildTableHeaderView(JTable buildTable, JScrollPane scrollPane);

    public final T getTable() {
        return table;
    }

    protected abstract void cleanQueryAndBrowseMode();
    
    public final void bind(List<? extends DFField> fields) {
        // A null element in the list throws here, before any state changes.
        IJCPreconditions.checkNonNullValues(fields, "null is passed between fields");

        // While active, the widget is unregistered during the field change and registered again
        // afterwards, so the provider sees the vertices of the new fields.
        if (isActivated()) {
            getViewDataProvider().unregister(this);
        }

        setFields(fields);

        if (table != null) {
            table.setFieldsWithMimeType();
        }

        if (isActivated()) {
            getViewDataProvider().register(this);
        }
            
        // The border is refreshed because the title may come from the first bound field's entity.
        updateBindStatus();
        
        updateRenderers(fields);
    }
    
    private void updateRenderers(List<? extends DFField> fields) {

        // The flag is cleared before the loop runs, so an exception while setting renderers still
        // prevents a second attempt.
        if (isUpdateRenderers()) {
			// set updaterenderers flag to false so the renderers won't be
			// updated again
			setUpdateRenderers(false);
			
			List<DFField> structFields = filterStructureFields(fields);
            
            for (DFField structField : structFields) {
                Object renderer = getRendererForField(structField);
                // Tried for every structure field in order; the form is marked modified afterwards
                // only if the widget currently belongs to a form.
                DefaultAtomSizeStructureFieldProperty.tryToSetAtomSizeToStructureRenderer(renderer, structField);
            }

			// mark panel as modified
        	AbstractViewTopComponent view = getForm();
        	if (view != null) {
        		view.markAsModified();
        	}
        }

	}
    
    /**
     * Returns a new list that keeps the input order; an empty input gives an empty list.
     */
    private List<DFField> filterStructureFields(List<? extends DFField> fields) {
        List<DFField> structFields = Lists.newArrayList(); 
        for (DFField field : fields) {
        	if (DFFields.isStructure(field)) {
				structFields.add(field);
        	}
        }
		return structFields;
	}


	protected boolean isUpdateRenderers() {
		return updateRenderers;
	}

    protected void setUpdateRenderers(boolean updateRenderers) {
		this.updateRenderers = updateRenderers;
	}

	protected abstract void setFields(List<? extends DFField> fields);

    
    protected void updateCellSizes(JTable src, JTable dest) {
        // Widths are copied only when both tables have the same column count, index by index; with
        // 3 source and 4 destination columns nothing changes. A WBTableColumn supplies its real
        // width rather than its preferred width.
        if (src.getColumnCount() ==  dest.getColumnCount()) {
            TableColumnModel srcColMod = src.getColumnModel();
            TableColumnModel destColMod = dest.getColumnModel();
            TableColumn column;
            for (int col = 0; col < srcColMod.getColumnCount(); col++) {
                column = srcColMod.getColumn(col);
                if (column instanceof WBTableColumn) {
                    destColMod.getColumn(col).setPreferredWidth(((WBTableColumn)column).getRealWidth());
                } else {
                    destColMod.getColumn(col).setPreferredWidth(column.getPreferredWidth());
                }
            }
        }
    }
    
    protected String getDisplayTitle() {
        // Title precedence is a non-empty border title, then the entity name of the first bound
        // field, then the localised "Unbound" text; with an empty border title and a first field
        // from entity "Compounds", the result is "Compounds".
        String title = null;
        if (table != null) {
            String t = table.getWidgetBorder().getTitle();
            if (!Strings.isNullOrEmpty(t)) {
                title = t;
            }
        } 
        if (title == null) {
            List<? extends DFField> bf = getBoundFields();
            if (!bf.isEmpty()) {
                title = bf.get(0).getEntity().getName();
            } 
        }
        if (title == null) {
            title = NbBundle.getMessage(AbstractTableWidget.class, "Unbound");
        }
        return title;
    }
    
    protected final void updateBindStatus() {
        String title = getDisplayTitle();
        // Without a table, a fresh WidgetBorder supplies the default type and sizes.
        WidgetBorder widgetBorder = table != null ? table.getWidgetBorder() : new WidgetBorder();
        Border newBorder = null;
               
        final com.chemaxon.ijc.form.api.Border.BorderType borderType = widgetBorder.getBorderType();
        // EMPTY gives no visible border, TITLE_WITH_SORT gives a titled border using the widget
        // font (red when edit highlighting is on), and LINE gives a black matte border with
        // separate sizes per side; any other type raises AssertionError.
        switch (borderType) {
        case EMPTY: 
            newBorder = BorderFactory.createEmptyBorder();
            break;
        case TITLE_WITH_SORT:
            final TitledBorder tBorder = BorderFactory.createTitledBorder(title);
            Color borderColour = editHihglight ? Color.RED : tBorder.getTitleColor();
            tBorder.setTitleColor(borderColour);
            tBorder.setTitleFont(widgetBorder.getFont());
            newBorder = tBorder;
            break;
        case LINE:
            newBorder = BorderFactory.createMatteBorder(widgetBorder.getLineSizeTop(),
                                                            widgetBorder.getLineSizeLeft(),
                                                            widgetBorder.getLineSizeBottom(),
                                                            widgetBorder.getLineSizeRight(),
                                                            Color.black);
            break;
        default:
            throw new AssertionError("Invalid BorderType: " + borderType);
        }
        // The same Border instance is shared by the design renderer, the query panel and the
        // browse panel, and the design table is rebuilt so it matches the new title.
        JComponent bmRenderer = getBuildModeRenderer();
        bmRenderer.setBorder(newBorder);
        buildDesignTable();
        bmRenderer.revalidate();
        bmRenderer.repaint();
        queryModePanel.setBorder(newBorder);
        browseModePanel.setBorder(newBorder);
        browseModePanel.repaint();
    }
    
    protected abstract void buildDesignTable();
    
    @Override
    public final DFResultSet.VertexState getVertexState() {
        // Returns null without a table; otherwise the result set's state for the table's master
        // vertex.
        if (getTable() == null) {
            return null;
        }
        return getViewDataProvider().getResultSet().getVertexState(getVertex());
    }
    
    protected final DFDataTree.Vertex getVertex() {
        if (table == null) {
            return null;
        }
        return getTable().getTableEntityMapping().getMasterVertex();
    }

    public DFResultSet.VertexState getVertexState(DFField field) {
    	
        // Picks the first vertex in the table's mapping whose entity equals the field's entity and
        // returns null if none matches; unlike the no-argument overload, it expects a table to
        // exist.
        DFDataTree.Vertex vertex = Iterables.find(getTable().getTableEntityMapping().getVertices(), new Predicate<DFDataTree.Vertex>() {
			@Override
			public boolean apply(DFDataTree.Vertex v) {
				return v.getEntity().equals(field.getEntity());
			}
        	
        }, null);
        if (vertex == null) {
        	return null;
        }
        
        return getViewDataProvider().getResultSet().getVertexState(vertex);
    }
    
    @Override
    public final List<DFField> getSelectedFields() {
        return Collections.unmodifiableList(selectedFields);
    }

    protected void updateSelectedFields(List<? extends DFField> fields) {
        // Replaced only when the new list differs by equals; the stored list is an unmodifiable
        // view of the argument, and listeners receive the old and new lists.
        if (!fields.equals(selectedFields)) {
            List<DFField> oldValue = selectedFields;
            selectedFields = Collections.unmodifiableList(fields);
            firePropertyChange("selectedFields", oldValue, selectedFields);
        }
    }
    
    protected DFField getOnlySelectedField() {
        List<DFField> selFields = getSelectedFields();
        
        // Null unless exactly one field is selected, whether the selection is empty or has several
        // fields.
        return selFields.size() == 1 ? selFields.get(0) : null;
    }

    @Override
    public boolean isSelectionEditable() {
        DFField field = getOnlySelectedField();
        // Editable only with a single selected field; a structure field is editable only when
        // structure export is not limited to mol format.
        return field != null
            && (!DFFields.isStructure(field)
                ||
                !StructureExportFormat.isExportMolOnly());
    }
    
    protected abstract N createWidgetSettingsNode();

    protected abstract void applyWidgetSettings();
        
    public abstract void updateSettings(S settings);
    
    protected final void setEditHighlight(boolean editHihglight) {
        this.editHihglight = editHihglight;
        // Borders are rebuilt at once, so the title colour reflects the new highlight state.
        updateBindStatus();
    }
    
    /**
     * Fires a settings change unless storing of settings is suppressed.
     */
    public final void storeSettings() {
        // isSuppressStoreSettings checks the event dispatch thread, so storeSettings must also be
        // called on it.
        if (!isSuppressStoreSettings()) {
            fireSettingsChange(null, null);
        }
    }
    
    public final boolean isRebindable() {
        return true;
    }

    @Override
    public final void resetCache(boolean all) {
        // Both cache reset and value update are no-ops while no table exists.
        if (table != null) {
            table.resetCache(all);
        }
    }

    @Override
    public final void updateValue() {
        if (table != null) {
            table.updateValue();
        }
    }
    
    public final boolean isFocusable() {
        return true;
    }
    
    public final JComponent getQueryModeComponent() {
        return queryModePanel;
    }
    
    public final JComponent getEditQueryComponent() {
        return getQueryTable();
    }

    protected JTable getQueryTable() {
        // Throws unless called on the event dispatch thread, matching the guard on queryTable.
        UIUtilities.checkEDT();
        
        return queryTable;
    }

    protected final void setQueryTable(JTable queryTable) {
        UIUtilities.checkEDT();
        
        this.queryTable = queryTable;
    }

    public boolean isCFEnabled() {
        // True only when exactly one field is selected and its renderer implements
        // RenderersBinding.Classifier.
        return getSelectedFieldCFRenderer() != null;
    }
    
    public CFClassifier getClassifier() {
        return getForm().getClassifier();
    }
    
    public CFExpressionSetFieldBinding getConditionalFormatting() {
        RenderersBinding.Classifier renderer = getSelectedFieldCFRenderer();
        return renderer != null ? renderer.getConditionalFormatting() : null;
    }
    
    public void setConditionalFormatting(CFExpressionSetFieldBinding expressionSetFieldBinding) {
        RenderersBinding.Classifier renderer = getSelectedFieldCFRenderer();
        // Ignored when the selected field has no conditional-formatting renderer.
        if (renderer != null) {
            renderer.setConditionalFormatting(expressionSetFieldBinding);
        }
    }

    private RenderersBinding.Classifier getSelectedFieldCFRenderer() {
        // With zero or several selected fields, the result is null without logging; with one field
        // whose renderer lacks CF support, a FINE message is logged first.
        if (selectedFields.size() == 1) {
            DFField field = selectedFields.get(0);
            Object obj = getRendererForField(field);
            if (obj instanceof RenderersBinding.Classifier) {
                return (RenderersBinding.Classifier) obj;
            }
            LOG.log(Level.FINE, "Renderer {0} for {1} does not support CF", new Object[] {obj, field.getName()});
        }
        return null;
    }
    
    @Override
    protected WidgetBorder getBorder() {
        return table != null ? table.getWidgetBorder() : null;
    }
    
    protected BorderSupport createBorderSupport() {
        // The provider reports no sort and never an edited state; border, bound fields and spacing
        // are delegated to this widget and its form data.
        return new BorderSupport(new BorderSupport.BorderInfoProvider() {
            @Override
            public WidgetBorder getBorder() {
                return AbstractTableWidget.this.getBorder();
            }
            
            @Override
            public SortDirective getSort() {
                //no sort in table
                return SortDirective.EMPTY;
            }
            
            @Override
            public boolean isEdited() {
                return false;
            }
            
            @Override
            public List<? extends DFField> getBoundFields() {
                return AbstractTableWidget.this.getBoundFields();
            }
            
            @Override
            public boolean isInternalBorderSpacingOn() {
                return AbstractTableWidget.this.getFormData().isInternalBorderSpacingOn();
            }

            
        });
    }

    public void updateBorders() {
        updateBindStatus();
    }

    public Collection<DFDataTree.Vertex> getVertices() {
        // An empty set without a table, so data requests then cover no vertices.
        return table == null ? Collections.<DFDataTree.Vertex>emptySet() : table.getTableEntityMapping().getVertices();
    }

    void setSuppressStoreSettings(boolean supressStoreSettings) {
        UIUtilities.checkEDT();
        
        this.supressStoreSettings = supressStoreSettings;
    }

    boolean isSuppressStoreSettings() {
        UIUtilities.checkEDT();
        
        return supressStoreSettings;
    }
 
    //View data for the table model is collected into multiEntityResponse between
    //startingViewDataRequest and viewDataRequestFinished, then merged into the model.
    public synchronized void startingViewDataRequest() {
        // Only logs a warning; the request still starts for a suspended widget.
        if (isSuspended()) {
            LOG.log(Level.WARNING, "Unexpected state - data request for suspended widget.");
        }
        
        // Throws IllegalStateException if the previous response was not cleared by
        // viewDataRequestFinished.
        Preconditions.checkState(multiEntityResponse == null, "unprocessed multiEntityResponse");
      
        this.multiEntityResponse = ViewDataConsumers.startViewDataRequest(getVertices());
    }

    public synchronized void updateData(EntityDataResponse etyResponse) {
        // Responses are dropped while the widget is inactive; when active, a missing master vertex
        // throws IllegalStateException before merging into the collected response.
        if (!isActivated()) {
			return;
		}
		
		Preconditions.checkState(getVertex() != null, "Vertex should not be null");
        
        ViewDataConsumers.updateViewDataRequest(etyResponse, multiEntityResponse, getVertices());
    }

    public synchronized void viewDataRequestFinished() {
        // Returns early when inactive, which leaves any collected response in place.
        if (!isActivated()) {
			return;
		}
        
        try {
            // The model is updated only when a table exists and the collected response holds at
            // least one entity; the finally block clears the response even if the merge or update
            // throws, so the next request can start.
            if (table != null && multiEntityResponse != null && multiEntityResponse.hasSomeEntities()) {
                getTable().getModel().updateData(multiEntityResponse.merge());
            }
        } finally {
            multiEntityResponse = null; //cannot be reused
        }
    }

    public FieldSelectorPanel createFieldSelectorPanel() {
        FieldSelectorPanel fieldSelectorPanel = new FieldSelectorPanel();
        // The bound fields are passed as an array, and the edge filter admits only many-to-one and
        // one-to-one relationships.
        fieldSelectorPanel.setData(getMasterVertexForFieldSelectorPanel(), getBoundFields().toArray(new DFField[0]), new Predicate<DFDataTree.Edge>(){
            @Override
            public boolean apply(DFDataTree.Edge e) {
                DFRelationship.Type type = e.getRelationshipDir().getType();
                return type == DFRelationship.Type.MANY_TO_ONE || type == DFRelationship.Type.ONE_TO_ONE;
            }
            
        });
        return fieldSelectorPanel;
    }

    private DFDataTree.Vertex getMasterVertexForFieldSelectorPanel() {
        // Walks up incoming edges from the master vertex, stopping at the root or before a
        // one-to-many or many-to-many edge. With master A reached from B by many-to-one, and B
        // reached from C by one-to-many, the result is B.
        DFDataTree.Vertex masterVertex = getVertexState().getVertex();
        while (true) {
            DFDataTree.Edge incomingEdge = masterVertex.getIncomingEdge();
            if (incomingEdge == null) {
                 return masterVertex;
            }
            DFRelationship.Type type = incomingEdge.getRelationshipDir().getType();
            if (type == DFRelationship.Type.ONE_TO_MANY || type == DFRelationship.Type.MANY_TO_MANY) {
               //previous is out of scope
               return masterVertex;
            }
            masterVertex = incomingEdge.getOrigin();
        }
    }
    
}
