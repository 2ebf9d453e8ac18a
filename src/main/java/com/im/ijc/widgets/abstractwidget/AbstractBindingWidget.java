/*
 * Provides the shared behaviour of form widgets bound to one vertex state of a view's result set:
 * the binding, the listeners that follow it, data requests, and the widget border and title.
 * setVertexState swaps the binding by leaving the view data provider, storing the new state under
 * vsLock, registering again, and attaching weakly held listeners to the result set, the vertex and
 * the entity data provider. The data flow is prepareRequest (building a request for the first
 * selected row), then startingViewDataRequest, then updateData (passing classifier field values to
 * the browse renderer). Border and title are redrawn through BorderSupport and updateBorders
 * whenever settingPCL reports a settings change, and release detaches what the constructor and
 * binding attached.
 */
package com.im.ijc.widgets.abstractwidget;

import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.chemaxon.ijc.form.api.Border;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.im.commons.Pair;
import com.im.commons.ui.Fonts;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFItems;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.VertexStates;
import com.im.df.api.friend.data.DFViewDataRequests;
import com.im.df.api.friend.data.ViewDataProvider;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.renderers.RenderersBinding;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.jcip.annotations.GuardedBy;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;

/**
 * This class implements basic functionality of a binding widget:
 * binds itself to a vertex state of the view,
 * listens on the bound result set, vertex and entity data provider,
 * and maintains the border and title of the widget.
 */
public abstract class AbstractBindingWidget<CS extends CommonWidgetSettings<? extends com.chemaxon.ijc.form.api.AbstractWidget>>
        extends AbstractWidget<CS> implements IJCWidget.Updateable {

	
	/**
	 * Used to log unregistering without a view data provider, requests for suspended widgets and
	 * ignored border updates.
	 */
	private static final Logger LOG = Logger.getLogger(AbstractBindingWidget.class.getName());

	
	//<editor-fold defaultstate="collapsed" desc="Fields">
    private final Object vsLock = new Object();
    /**
     * Written in setVertexState and release and read in getVertexState, always while holding
     * vsLock, so threads other than the event thread see a consistent reference.
     */
    @GuardedBy("vsLock")
    private DFResultSet.VertexState vertexState;

    /**
     * These listeners are added only through weak wrappers, so these fields are the strong
     * references that keep them alive while the binding lasts; each listener also compares itself
     * with its field to ignore events once replaced.
     */
    private PropertyChangeListener rsListener;
    private PropertyChangeListener vertexListener;
    private EDPListener edpListener;

    /**
     * An empty, transparent BorderLayout panel returned by getBrowseModeComponent; release sets it
     * to null.
     */
    private JPanel browseModePanel;

    /**
     * Draws title and sort onto the browse and query panels, asking the provider below for border,
     * sort, edit state, fields and spacing each time.
     */
    protected final BorderSupport borderSupport;

    /**
     * Registered on both the widget settings and the form data, so it hears border changes from
     * either source.
     */
    private final PropertyChangeListener settingPCL;
    //</editor-fold>

    public AbstractBindingWidget(DesignerHandleDescriptor descriptor) {
        super(descriptor);
        // Settings may be null here, in which case the form data keeps its own spacing flag.
        if (getWidgetSettings() != null) {
            getFormData().setInternalBorderSpacingOn(getWidgetSettings().isInternalBorderSpacingOn(), false);
        }
        this.browseModePanel = new JPanel();
        browseModePanel.setLayout(new BorderLayout());
        browseModePanel.setOpaque(false);
        this.borderSupport = new BorderSupport(new BorderSupport.BorderInfoProvider() {

            // The stored border's font is cleared and replaced by getTitleFont, so the font
            // follows the settings or falls back to the default font when settings are null.
            @Override
            public WidgetBorder getBorder() {
                // always return a border with correct font set
                return AbstractBindingWidget.this.getBorder().deriveBorder((Font) null).deriveBorder(AbstractBindingWidget.this.getTitleFont());
            }

            @Override
            public SortDirective getSort() {
                // An unbound widget, or a subclass that hides sorting, reports
                // SortDirective.EMPTY, so no sort marker is drawn.
                return (showSortDirectiveInBorder() && getVertexState() != null ? getVertexState().getSort() : SortDirective.EMPTY);
            }

            @Override
            public boolean isEdited() {
                return AbstractBindingWidget.this.isBeingEdited();
            }

            @Override
            public List<? extends DFField> getBoundFields() {
                return AbstractBindingWidget.this.getBoundFields();
            }

            @Override
            public boolean isInternalBorderSpacingOn() {
                return getFormData().isInternalBorderSpacingOn();
            }
        });

        this.settingPCL = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // A border change only needs the borders redrawn; a spacing change may also resize
                // the widget.
                if ("border".equals(evt.getPropertyName())) {
                    updateBorders();
                } else if ("internalBorderSpacingOn".equals(evt.getPropertyName())) {
                    // resize the component
                    if (Border.BorderType.TITLE_WITH_SORT.equals(getBorder().getBorderType())) {
                        // Only the title-with-sort border reacts to the spacing flag, so other
                        // border types keep their size.
                        updateBorders();
                        // When spacing is switched off the renderer is extended (extend is true)
                        // and the resulting delta is pushed to the form so the form component
                        // grows by the same amount.
                        Dimension dimDelta = adjustPreferredSizeForTitledBorder(getBuildModeRenderer(), !getFormData().isInternalBorderSpacingOn());
                        getFormData().pushSizeChangeRequest(dimDelta);
                    }
                }
            }
        };

        // Runs last, after settingPCL has been assigned, because the listener field is final and
        // must exist before it is added.
        listenOnSettings();
    }



    public Collection<DFDataTree.Vertex> getVertices() {
        DFResultSet.VertexState vs = getVertexState();
        // Holds at most one vertex, the bound one; an unbound widget reports an empty set.
        return vs != null ? ImmutableSet.of(vs.getVertex()) : Collections.<DFDataTree.Vertex>emptySet();
    }

    /**
     * Returns false and leaves the request untouched when unbound or when no row is selected;
     * otherwise the request covers exactly one row ID.
     */
    public boolean prepareRequest(RelationalDataRequest request) {
        DFResultSet.VertexState vs = getVertexState();
        if (vs == null) {
            return false;
        }
        final Optional<Comparable<?>> maybeID =
    		VertexStates.getIDForFirstSelectedRow(vs, true);
        if(maybeID.isPresent()){
	        DFViewDataRequests.prepareRequest(request, vs.getVertex(), getDataRequestFields(), Collections.singletonList(maybeID.get()));
	        return true;
        }
        else {
        	return false;
        }
    }

    private Collection<? extends DFField> getDataRequestFields() {
        // A HashSet merges the bound fields with the classifier's fields, dropping duplicates; the
        // resulting order is not defined.
        Set<DFField> fields = new HashSet<DFField>();
        fields.addAll(getBoundFields());
        Lookup.Provider renderer = getBrowseModeRenderer();
        if (renderer != null && (renderer instanceof RenderersBinding.Classifier)) {
            RenderersBinding.Classifier r = (RenderersBinding.Classifier) renderer;
            fields.addAll(r.getFieldsRequiredForCF());
        }
        return fields;
    }

    /**
     *
     * @param extend - true means the component got extended and in this case
     * we have to adjust (increase) its preferredSize too
     *
     * @return new size (delta) of the component that has to be added to the form component size
     */
    protected Dimension adjustPreferredSizeForTitledBorder(JComponent comp, boolean extend) {
        // Twice the edge spacing is added to both dimensions; for example an edge constant of 3
        // gives 6, so extend true yields (+6,+6) and extend false (-6,-6).
        int edge = 2 * TitledIconBorder.getEdgeSpacingConstant();
        int delta = (extend ? edge: -edge);
        // The returned Dimension is changed and set back, and setSize applies it at once without
        // waiting for a layout pass.
        Dimension preferredSize = comp.getPreferredSize();
        preferredSize.height += delta;
        preferredSize.width += delta;
        comp.setPreferredSize(preferredSize);
        comp.setSize(preferredSize);
        return new Dimension(delta, delta);
    }

    /**
     * true: form space won't change due to different border type
     */
    protected boolean keepFormSpaceWhenBorderChanges() {
        // Default hook; when a subclass returns false, updateBorders pushes the inset difference
        // of a new border to the form.
        return true;
    }

    /**
     * @return true if the sort should appear in the border to indicate that the field has sort
     */
    protected boolean showSortDirectiveInBorder() {
        // Default hook; returning false makes the border provider report SortDirective.EMPTY.
        return true;
    }

    /**
     * Feeds the border provider's isEdited.
     */
    protected abstract boolean isBeingEdited();

    @Override
    protected WidgetBorder getBorder()  {
        return getWidgetSettings().getBorder();
    }

    @Override
    public void release() {
        // Settings listening stops and the widget leaves the view data provider before the base
        // class releases and before the binding state is cleared.
        stopListeningOnSettings();
        unregister();
        super.release();
        // Cleared under the lock so concurrent getVertexState callers see null rather than a stale
        // state.
        synchronized (vsLock) {
            vertexState = null;
        }
        // Dropping the strong references lets the weak wrappers lapse, so the result set, vertex
        // and provider stop calling this widget.
        vertexListener = null;
        rsListener = null;
        edpListener = null;
        browseModePanel = null;
    }

	private void stopListeningOnSettings() {
		if (getWidgetSettings() != null) {
            getWidgetSettings().removePropertyChangeListener(settingPCL);
        }
        getFormData().removePropertyChangeListener(settingPCL);
	}

	private void listenOnSettings() {
        if (getWidgetSettings() != null) {
            getWidgetSettings().addPropertyChangeListener(settingPCL);
        }
        getFormData().addPropertyChangeListener(settingPCL);
	}

	@Override
	protected void setSettings(CS settings) {
		// settingPCL moves from the old settings object to the new one; without removing it first,
		// the old settings would keep triggering border updates.
		stopListeningOnSettings();
		super.setSettings(settings);
		listenOnSettings();
	}

    /**
     * initializes the renderer based on the bound vertex state
     * @param vertexState
     * @return true iff the widget binding changed
     */
    protected boolean setVertexState(DFResultSet.VertexState vertexState) {
        // Identity comparison: passing the current state again is a no-op and returns false.
        DFResultSet.VertexState oldVertexState = getVertexState();
        if (oldVertexState == vertexState) {
            return false;
        }

        // Runs even when the old state is null; unregister only logs if no provider exists.
        unregister();   //unregister from the current view data provider

        synchronized (vsLock) {
            this.vertexState = vertexState;
        }

        if (vertexState != null) {
            register();

            // Fresh listener instances per binding mean listeners from a previous binding no
            // longer match the fields and ignore their events.
            rsListener = new RSListener();
            vertexState.getResultSet().addPropertyChangeListener(
                WeakListeners.propertyChange(rsListener, vertexState.getResultSet()));

            vertexListener = new VertexListener();
            DFDataTree.Vertex vertex = vertexState.getVertex();
            vertex.addPropertyChangeListener(
                WeakListeners.propertyChange(vertexListener, vertex));

            edpListener = new EDPListener();
            DFEntityDataProvider edp = DFEntityDataProviders.find(vertexState);
            edp.addDFEntityDataListener(
                DIFUtilities.weakEntityDataListener(edpListener, edp));

            // Binds the browse renderer to the new result set and to the vertex state size.
            RenderersRegistry.bindRenderer(getBrowseModeRenderer(),
                null, null, vertexState.getResultSet(), null, vertexState.getSize());
        } else {
            rsListener = null;
            vertexListener = null;
            edpListener = null;
        }
        // Fired after the listeners are in place, then borders are refreshed because title and
        // sort depend on the binding.
        firePropertyChange("vertexState", oldVertexState, vertexState);
        updateBorders();

        // The value is only refreshed for an activated widget with a non-null state.
        if (vertexState != null && isActivated()) {
            updateValue();
        }

        // Runs for null too, in which case subclasses receive ALL_DATA.
        queryUpdateWidgetFromRS(vertexState);
        return true;
    }

    @Override
    public DFResultSet.VertexState getVertexState() {
        synchronized (vsLock) {
            return vertexState;
        }
    }


    /**
     * The field argument is not used; every field maps to the single bound vertex state.
     */
    public DFResultSet.VertexState getVertexState(DFField field) {
        return getVertexState();
    }

    /**
     * @return data tree for the view
     */
    protected final DFDataTree getDataTree() {
        return getView().getDataTree();
    }


    /**
     * returns renderer that is used in the browse mode
     */
    protected Lookup.Provider getBrowseModeRenderer() {
        return null;
    }

    protected boolean isConsistentVertexState(DFField field, DFResultSet.VertexState vertexState) {
        // A null field is reported as inconsistent, unlike a null list in the overload below.
        return field != null && isConsistentVertexState(Collections.singletonList(field), vertexState);
    }

    /**
     * Subclasses should use isConsistentVertexState(DFField, ..) instead of this method.
     */
    private boolean isConsistentVertexState(List<? extends DFField> fields, DFResultSet.VertexState vs) {
        // A null list or null state counts as consistent; otherwise every field must belong to the
        // vertex state.
        return fields == null || vs == null || Iterables.all(fields, DFFields.Predicates.belongTo(vs));
    }

    protected final void register() {
        // Unlike unregister, this assumes a view data provider is present.
        getViewDataProvider().register(this);
    }

    protected final void unregister() {
        ViewDataProvider vdp = getViewDataProvider();
        // A missing provider is logged at INFO with an exception attached for its stack trace
        // instead of being thrown.
        if (vdp != null) {
            vdp.unregister(this);
        } else {
            String msg = "There is not VDP available during deregistration of: " + this;
            LOG.log(Level.INFO, msg, new IllegalStateException(msg));
        }
    }

    public void startingViewDataRequest() {
    	// A suspended widget only produces a warning; the request continues.
    	if(isSuspended()){
    		LOG.log(Level.WARNING, "Unexpected state - data request for suspended widget.");
    	}
    	
    	// Throws IllegalStateException when the widget is unbound at request start.
    	Preconditions.checkState(getVertexState()!=null, "VertexState should not be null");
    }

    
    public void updateData(EntityDataResponse response) {
        // Inactive widgets ignore the response.
        if (!isActivated()) {
            return;
        }
        RenderersRegistry.updateUseCF(getBrowseModeRenderer(), getVertexState().getSize());
        // Row ID of the first selected row, used to look up the matching row in the response.
        Optional<Comparable<?>> currentRowId = VertexStates.getIDForFirstSelectedRow(getVertexState(), true);
        Lookup.Provider renderer = getBrowseModeRenderer();
        if (renderer != null && currentRowId.isPresent() && (renderer instanceof RenderersBinding.Classifier)) {
            final RenderersBinding.Classifier r = (RenderersBinding.Classifier) renderer;
            // A Guava transformed view, so field IDs are computed again on each contains call.
            Collection<String>  requiredFieldIds = Collections2.transform(r.getFieldsRequiredForCF(), DFItems.Functions.<DFField>toIDs());
            RelationalData.Row currentRow = response.getData().row(currentRowId.get());
            ImmutableMap.Builder<String, Object> cfValuesBuilder = ImmutableMap.<String, Object>builder();
            // When the response has no such row, an empty map is passed to the renderer.
            if (currentRow != null) {
                for (String fieldId : currentRow.fieldIds()) {
                    if (requiredFieldIds.contains(fieldId)) {
                        Object fieldValue = currentRow.value(fieldId);
                        // Null values are skipped, which ImmutableMap.Builder requires since it
                        // rejects null values.
                        if (fieldValue != null) {
                            cfValuesBuilder.put(fieldId, currentRow.value(fieldId));
                        }
                    }
                }
            }
            r.setCFFieldsValues(ImmutableMap.copyOf(cfValuesBuilder.build()));
        }
    }

    public void viewDataRequestFinished() {
        
    }
    
    private class RSListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Events from a listener replaced by a later binding are dropped.
            if (this != AbstractBindingWidget.this.rsListener) {
                //dangling listener, should not happen
                return;
            }
            String pName = evt.getPropertyName();
            // Working query changes are run on the event thread unless a subclass ignores them;
            // lastExecutedQuery changes run on the calling thread.
            if (pName.equals("workingQuery") && !ignoreQueryUpdateFromRS()) {
                //the widget decides itself how to react on the new working query
                final DFTermExpression expr = (DFTermExpression) evt.getNewValue();
                Runnable updateRunnable = new Runnable() {
                    public void run() {
                        queryUpdateWidgetFromRS(expr);
                    }
                };
                UIUtilities.invokeInAwtOrLater(updateRunnable);
            }
            if (pName.equals("lastExecutedQuery")) {
                lastExecQueryUpdateWidgetFromRS((DFTermExpression) evt.getNewValue());
            }
        }

    }

    private void queryUpdateWidgetFromRS(DFResultSet.VertexState vertexState) {
        // An unbound widget receives ALL_DATA instead of a result set's working query.
        queryUpdateWidgetFromRS(vertexState == null ? DFTermExpression.ALL_DATA : vertexState.getResultSet().getWorkingQuery());
    }


    /**
     * called with the working query of the bound result set when the binding
     * or the working query changes
     */
    protected void queryUpdateWidgetFromRS(DFTermExpression workingQuery) {

    }

    /**
     * Hook; returning true stops working query changes from reaching queryUpdateWidgetFromRS.
     */
    protected boolean ignoreQueryUpdateFromRS() {
        return false;
    }

    public final DFField getFirstField() {
        List<? extends DFField> boundFields = getBoundFields();
        // Null when there are no bound fields or the list is null.
        return (boundFields != null && !boundFields.isEmpty() ? boundFields.get(0): null);
    }

    protected final void activate(final List<? extends DFField> fields, ViewDataProvider vdp) {
        // The base class activates with the provider before the fields are bound.
        super.activate(vdp);
        bindOnActivation(fields);
    }


    /**
     * Hook called on activation; by default simply binds the given fields.
     */
    protected void bindOnActivation(List<? extends DFField> fields) {
        bind(fields);
    }

    protected abstract void bind(List<? extends DFField> fields);

    public void rebind(DesignerHandleDescriptor desc) {
        // Fields are bound first, then the descriptor's settings are applied with an unchecked
        // cast to CS.
        bind(desc.getFields());
        setSettings((CS) desc.getSettings());
    }

    protected void lastExecQueryUpdateWidgetFromRS(DFTermExpression lastExecutedQuery) {
        
    }

    
    private class VertexListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (this != AbstractBindingWidget.this.vertexListener) {
                //dangling listener, should not happen
                return;
            }
            // Any change of the vertex's validity unbinds the widget, whatever the new value, on
            // the event thread.
            if ("valid".equals(evt.getPropertyName())) {
                UIUtilities.invokeInAwtOrLater(new Runnable() {
                    public void run() {
                        bind(null); //unbind from the vertex whose validity changed
                    }
                });
            }
        }

    }

    private class EDPListener implements DFEntityDataListener {

        /**
         * Added rows are ignored.
         */
        public void rowsAdded(DFEntityDataEvent evt) {
            
        }

        /**
         * Deleted rows are ignored.
         */
        public void rowsDeleted(DFEntityDataEvent evt) {
            
        }
        
        public void rowsUpdated(DFEntityDataEvent evt) {
            DFResultSet.VertexState vs = getVertexState();
            // Nothing to refresh when unbound, without bound fields, or suspended.
            if (vs == null || getBoundFields().isEmpty() || isSuspended()) {
                return;
            }
            SelectionDescription selection = vs.getSelection();
            // With no selection any update refreshes; otherwise only an update of all data or one
            // naming the first selected row's ID does, for example ids {7} with row 7 first
            // selected.
            if (selection.isEmpty()) {
                updateValue();
            } else {
                Comparable<?> id = vs.getIdAt(selection.getMinSelectionIndex());
                if (evt.isAllData() || evt.getIds().contains(id)) {
                    updateValue();
                }
            }
        }
    }

    @Override
    protected void modeChanged(ViewMode oldMode, ViewMode newMode) {
        // Browse mode only needs the browse panel's border; design mode redraws all borders.
        if (newMode == ViewMode.BROWSE) {
            updatePanelBorder(getBrowseModeComponent(), getTitle());
        }  else if (newMode == ViewMode.DESIGN) {
            updateBorders();
        }
    }

    public boolean isRebindable() {
        return true;
    }

    public boolean isFocusable() {
        return true;
    }

    @Override
    public List<? extends DFField> getSelectedFields() {
        return getBoundFields();
    }

    /**
     * Asks the user to stay with a more suitable, single value widget
     * (which button the user clicks could affect the widget bindings
     * in the store, the caller has to check this)
     *
     * @param widgetName
     * the name of the more suitable widget
     * @return true if the widget has to be added; false otherwise (cancel button pressed)
     */
    public static boolean insistOnSingleValueWidgetUsage(String widgetName) {
        // A custom add button is both an option and the default, next to the standard cancel
        // option.
        JButton addWidget = new JButton(getMessage("LBL_AddWidget"));
        Object[] options = new Object[] {addWidget, NotifyDescriptor.CANCEL_OPTION};
        NotifyDescriptor descriptor = new NotifyDescriptor(
                            getMessage("MSG_UseMoreSuitableWidget", widgetName),
                            getMessage("TITLE_UseMoreSuitableWidget", widgetName),
                            NotifyDescriptor.YES_NO_OPTION,
                            NotifyDescriptor.QUESTION_MESSAGE,
                            options,
                            addWidget);
        DialogDisplayer.getDefault().notify(descriptor);
        // Only the cancel option returns false; any other value counts as adding the widget.
        if (descriptor.getValue().equals(NotifyDescriptor.CANCEL_OPTION)) {
            return false;
        } else {
            return true;
        }
    }

    protected boolean setVertexState(DFEntity entity) {
        // Locates the vertex for the entity from the data tree root, then its state in the
        // widget's result set.
        DFDataTree.Vertex vertex = DIFUtilities.findEntityInDataTree(
                getView().getDataTree().getRootVertex(), entity);
        DFResultSet.VertexState newVS =
                getResultSet().getVertexState(vertex);
        // Returns false without changing the binding when the result set has no state for that
        // vertex.
        if (newVS != null) {
            setVertexState(newVS);
            return true;
        } else {
            return false;
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Title of the Border">
    protected String getTitleSeparator() {
        // Default separator used when joining field names into a title.
        return ", ";
    }

    protected List<? extends DFField> getTitleFields() {
        // By default the title lists the bound fields.
        return getBoundFields();
    }

    public String getTitle() {
        // An explicit border title wins; otherwise the field names are joined, or the unbound
        // message is used when there are none.
        String title = getBorder().getTitle();
        List<? extends DFField> titleFields = getTitleFields();
        if (title == null) {
            if (titleFields == null || titleFields.isEmpty()) {
                title = getMessage("AbstractWidget.LBL_Unbound");
            } else {
                title = Joiner.on(getTitleSeparator()).join(
                            Iterables.transform(titleFields, DFItems.Functions.<DFField>toNames()));
            }
        }
        return title;
    }
    //</editor-fold>


    public Font getTitleFont() {
        // Without settings the default font is used.
        CS widgetSettings = getWidgetSettings();
        return widgetSettings != null
                    ? widgetSettings.getBorder().getFont()
                    : Fonts.getDefaultFont();
    }

    protected Pair<String, Font> getTitlePair() {
        // Pairs the current title with the current title font.
        return Pair.of(getTitle(), getTitleFont());
    }


    protected void updatePanelBorder(JComponent panel, String title) {
        // A null panel is logged at FINE and ignored instead of failing.
        if (panel == null) {
            Logger.getLogger(AbstractBindingWidget.class.getName()).log(Level.FINE, "Ignoring request to update border for {0}. Browse mode panel is null", this);
            return;
        }
        borderSupport.updateBorder(panel, title);
    }

    protected void updateBorders() {
        // Calls from other threads are re-posted to the event thread and return immediately, since
        // Swing borders must be changed there.
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    updateBorders();
                }
            });
            return;
        }
        JComponent bmr = getBuildModeRenderer();
        // Nothing to update before a build mode renderer exists.
        if (bmr == null) {
            return;
        }
        // Insets of the old border are captured before it is replaced, for the size delta below.
        javax.swing.border.Border origBorder = bmr.getBorder();
        Insets oi =
                    (origBorder == null ? null :
                origBorder.getBorderInsets(getBuildModeRenderer()));

        Font titleFont = getTitleFont();
        String title = getTitle();

        Border.BorderType borderType = getBorder().getBorderType();
        switch (borderType) {
            case EMPTY:
                //if there is no border
                bmr.setBorder(BorderFactory.createEmptyBorder());
                break;
            case TITLE_WITH_SORT:
                boolean spacingOn = getFormData().isInternalBorderSpacingOn();
                // An existing titled border is updated in place and repainted; otherwise a new one
                // is installed.
                if (origBorder instanceof TitledIconBorder) {
                    TitledIconBorder origTB = (TitledIconBorder) origBorder;
                    origTB.setTitle(title);
                    origTB.setTitleFont(titleFont);
                    origTB.setInternalBorderSpacingOn(spacingOn);
                    // changed in place: the renderer is painted again to show it
                    bmr.repaint();
                } else {
                    //the renderer has no titled border yet, create a new one
                    TitledIconBorder tb = new TitledIconBorder();
                    tb.setTitle(title);
                    tb.setTitleFont(titleFont);
                    tb.setInternalBorderSpacingOn(spacingOn);
                    bmr.setBorder(tb);
                }
                break;
            case LINE:
                // Line widths come per side from the border settings, drawn in black.
                bmr.setBorder(BorderFactory.createMatteBorder(getBorder().getLineSizeTop(), getBorder().getLineSizeLeft(), getBorder().getLineSizeBottom(), getBorder().getLineSizeRight(), Color.black));
                break;
            default:
                // A border type not handled above is rejected.
                throw new IllegalArgumentException("Unknown border type: " + borderType);
        }

        // Pass 0 handles the query mode panel, pass 1 the browse mode panel; either may be null
        // and is then skipped.
        for (int i = 0; i <= 1; i++) {
            JComponent panel = (i == 0 ? getQueryModePanel()
                    : getBrowseModeComponent());
            if (panel != null) {
                updatePanelBorder(panel, title);
            }
        }

        // New insets minus old: old left+right 4 and top+bottom 4 with new 10 and 12 gives delta
        // (6,8), so a thicker border grows the form.
        if (!keepFormSpaceWhenBorderChanges() && oi != null) {
            Insets i = getBuildModeRenderer().getBorder().getBorderInsets(getBuildModeRenderer());
            //the order of i and oi matters!
            Dimension delta = new Dimension(i.left + i.right - (oi.left + oi.right),
                        i.top + i.bottom - (oi.top + oi.bottom));
            if (delta.height != 0 || delta.width != 0) {
                getFormData().pushSizeChangeRequest(delta);
            }
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Unsafe Methods to override by subclass">
    @Override
    public JPanel getBrowseModeComponent() {
        // Returns the panel built in the constructor, or null after release.
        return browseModePanel;
    }

    protected JPanel getQueryModePanel() {
        // Default: no query mode panel, so updateBorders skips it.
        return null;
    }
    //</editor-fold>

    private static String getMessage(String key, Object... params) {
        // Resolves localized texts from the resource bundle of this class's package.
        return NbBundle.getMessage(AbstractBindingWidget.class, key, params);
    }

}
