/*
 * Abstract base for chart widgets. It picks a master vertex state from the bound fields and
 * registers with a ViewDataProvider as a data consumer. It answers prepareRequest with row ids
 * chosen by the dataset-type settings, collects entity responses into one MultiEntityDataResponse,
 * and on finish splits the merged data into model background and foreground. Model recomputation
 * runs as two-phase ModelUpdater tasks: the first phase runs off the EDT on a single-thread
 * executor, and the EDT phase drops stale or released updates by comparing request ids. Shared
 * flags record pending fetches, running queries and licence or row-limit emptiness, and a 300 ms
 * timer shows a banner for long computations. It also handles chart-space selection, the
 * customizer dialog and JasperReports printing.
 */
package com.im.ijc.widgets.chart;

import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.MultiEntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.chemaxon.ijc.form.api.AbstractWidget;
import com.chemaxon.ijc.form.api.DatasetType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Equivalence;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.Pair;
import com.im.commons.progress.BackgroundRunner;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.Vertices;
import com.im.df.api.friend.commons.IJCLicenses;
import com.im.df.api.friend.data.DFViewDataRequests;
import com.im.df.api.friend.data.ViewDataProvider;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.jrprinting.JRNamespaceContext;
import com.im.ijc.jrprinting.JRPrintable;
import com.im.ijc.jrprinting.JRXMLTemplateBuilder;
import com.im.ijc.widgets.abstractwidget.AbstractBindingWidget;
import com.im.ijc.widgets.common.ViewDataConsumers;
import com.jamesmurty.utils.XMLBuilder;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.Timer;
import javax.xml.xpath.XPathExpressionException;

import net.jcip.annotations.GuardedBy;
import net.sf.jasperreports.engine.JRException;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Plot;
import org.jfree.data.Range;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * A common base for all chart widgets.
 */
public abstract class Chart<T,
                            S extends ChartSettings<S, ? extends AbstractWidget>,
                            P extends Plot>
        extends AbstractBindingWidget<S>
        implements JRPrintable, PropertyChangeListener, ViewDataProvider.BiggerDataConsumer {
    private static final Logger LOGGER = Logger.getLogger(Chart.class.getName());

    /** Causes, that the charts will be empty, if there are more rows visualized
     * then this limit and no license is available. */
    private static final int MAXIMUM_ROWS_LIMIT_WITHOUT_LICENCE = 350;

    /** Delay after which the "Computing..." info is shown. */
    private static final int LONG_TIME_COMPUTATION_INFO_DELAY = 300;

    /**
     * Banner background used while chart data are reloading, whether after a data request, a query
     * or a model update.
     */
    private static final Color INFO_MESSAGE_COLOR = new Color(255 - 85, 255 - 85, 255);
    /**
     * Banner background used while a selection change is being computed in the background.
     */
    private static final Color SELECTION_MESSAGE_COLOR = new Color(255, 255, 100);
    /**
     * Background for error banners; setUIErrorMessage applies it to foreground-limit and not-bound
     * messages.
     */
    private static final Color ERROR_MESSAGE_COLOR = new Color(255, 120, 120);

    /**
     * Selection in chart coordinate space; starts EMPTY and is changed only through
     * setChartSelection, which also publishes it in the lookup.
     */
    @GuardedBy("this")
    private SelectionDescription chartSelection;
    /**
     * Vertex-state selection captured by updateModel when the foreground shows the selection;
     * createSelectionDescription nests the chart selection inside it.
     */
    private SelectionDescription lastVSSelection;

    /**
     * Set by release and read on the EDT so that EDT phases queued before release skip their UI
     * work.
     */
    private boolean released;

    /**
     * Row count above which the chart stays empty when no visualization licence is present; 350
     * unless a subclass passes another value.
     */
    private final int maximumRowsLimitWithoutLicence;

    /**
     * Customizer panel state saved after every dialog, confirmed or cancelled, and restored into
     * the next panel.
     */
    private CustomizerPanel.State lastCustomizerState;

    /**
     * When true, the next updateChartUI applies all settings (axes and borders) instead of axes
     * only; raised at construction, on a layer change and after customizing.
     */
    private volatile boolean updateUIFromSettings;

    /**
     * True at start so the first prepareRequest fetches; prepareRequest clears it; suspend,
     * idsChanged, setQueryIsRunning(false) and selection changes in SELECTION mode raise it again.
     */
    private volatile boolean newDataNeeded = true;
    /**
     * Separate lock so the suspend snapshot can be taken and compared without holding the chart's
     * monitor.
     */
    private final Object idsBeforeSuspendLock = new Object();
    /**
     * Ids of the vertex state at suspend time; prepareRequest compares them with fresh ids to skip
     * a refetch, then drops the snapshot either way.
     */
    @GuardedBy("idsBeforeSuspendLock")
    private List<? extends Comparable<?>> idsBeforeSuspend = null;
    /**
     * True from a successful prepareRequest until viewDataRequestFinished; while set, EDT phases
     * leave the UI alone and selectionChanged schedules no model update.
     */
    private volatile boolean dataRequestInProgress = false;

    /**
     * One worker thread per chart, so the background phases of its ModelUpdater tasks run one
     * after another; it is shut down in release.
     */
    private final ScheduledExecutorService executorService;

    /**
     * May be accessed only on EDT.
     */
    private int requestIDGenerator;

    /**
     * May be accessed only on EDT.
     */
    private int lastModelUpdater;

    /**
     * NONE means idle, IN_PROGRESS means work is started but the banner delay has not passed, and
     * LONG_IN_PROGRESS means the timer fired and the banner is shown.
     */
    private enum Computation {NONE, IN_PROGRESS, LONG_IN_PROGRESS}

    /**
     * Atomic because the Swing timer promotes the state with compare-and-set while task completion
     * resets it to NONE.
     */
    private final AtomicReference<Computation> computation;

    /**
     * Starts true; customize sets it to whether axis fields changed whenever bound data fields
     * changed; exposed through isUseSettingsZoom.
     */
    private boolean useSettingsZoom;

    /**
     * Written by updateModel on the worker thread and read by updateUIMessage to choose the
     * banner, hence atomic.
     */
    private final AtomicBoolean isForegroundEmptyDueToMissingLicense, isBackgroundEmptyDueToMissingLicense;
    /**
     * Same as the licence flags, but set when a row count exceeds the settings' maximum rows
     * limit.
     */
    private final AtomicBoolean isForegroundEmptyDueToRowsLimit, isBackgroundEmptyDueToRowsLimit;
    /**
     * While true, prepareRequest declines to fetch and updateModelWithUIHandling returns early;
     * setQueryIsRunning(false) clears it and requests fresh data.
     */
    private volatile boolean isQueryRunning;

    /**
     * Vertex state of each bound field from computeVertexStates; replaced as a whole under this
     * monitor because getVertices and getVertexState(field) read it from other threads.
     */
    @GuardedBy("this")
    private Map<DFField, DFResultSet.VertexState> vertexStates = Maps.newHashMap();

    /**
     * Accumulator for one view data request: created in startingViewDataRequest, filled by
     * updateData, merged and reset to null in viewDataRequestFinished.
     */
    private MultiEntityDataResponse multiEntityResponse;

    /**
     * Uses the default limit of 350 rows without licence.
     */
    protected Chart(final DesignerHandleDescriptor descriptor) {
        this(descriptor, MAXIMUM_ROWS_LIMIT_WITHOUT_LICENCE);
    }

    protected Chart(final DesignerHandleDescriptor descriptor, final int maximumRowsLimitWithoutLicence) {
        super(descriptor);
        // Throws IllegalArgumentException for a descriptor from any other factory, so charts are
        // only built from chartWidgetFactory descriptors.
        Preconditions.checkArgument("chartWidgetFactory".equals(descriptor.getFactoryId()),
                "Unexpected factory id. Charts should be persisted with chartFactory. Got %s",
                descriptor.getFactoryId());
        // Both flags start true so the first UI update applies the full settings and the settings'
        // zoom.
        updateUIFromSettings = true;
        useSettingsZoom = true;
        executorService = Executors.newSingleThreadScheduledExecutor();
        computation = new AtomicReference<>(Computation.NONE);
        isForegroundEmptyDueToMissingLicense = new AtomicBoolean();
        isBackgroundEmptyDueToMissingLicense = new AtomicBoolean();
        isForegroundEmptyDueToRowsLimit = new AtomicBoolean();
        isBackgroundEmptyDueToRowsLimit = new AtomicBoolean();
        lastVSSelection = SelectionDescription.EMPTY;
        chartSelection = SelectionDescription.EMPTY;
        this.maximumRowsLimitWithoutLicence = maximumRowsLimitWithoutLicence;
    }

    /**
     * Returns ordered by importance list of bound fields. The deeper fields
     * should go first.
     *
     * @return ordered list of bound fields, deeper fields first
     */
    protected abstract List<? extends DFField> getDataFields();

    /**
     * Returns a pair of a boundary vertex state holding a value bound for this
     * chart and a map of bound fields and their vertex states. If there are
     * conflicts between vertex states of bound fields this method silently
     * chooses one of them. If there are no bound fields the {@code Pair.first}
     * is set to {@code null} but the second remains intact.
     *
     * @return pair
     */
    private Pair<DFResultSet.VertexState,
                 Map<DFField, DFResultSet.VertexState>> computeVertexStates() {
        // With no bound fields the master stays null and an empty map is returned; callers then
        // only show a UI message.
        DFResultSet.VertexState masterVS = null;
        Map<DFField, DFResultSet.VertexState> fieldsVS = Maps.newHashMap();
        List<? extends DFField> fields = getDataFields();
        if(fields.isEmpty()) {
            return Pair.of(masterVS, fieldsVS);
        }
        DFResultSet resultSet = getResultSet();
        if(fields.size() == 1) {
            // only one bound field
            DFResultSet.VertexState fieldVS = getVertexState(fields.get(0), resultSet);
            // The last element of the parent N:1 or 1:1 vertex states becomes the master; if that
            // list is empty, the field's own vertex state is used.
            masterVS = Iterables.getLast(IJCCoreUtils.getParentN1or11VertexStates(fieldVS), fieldVS);
            fieldsVS.put(fields.get(0), fieldVS);
            return Pair.of(masterVS, fieldsVS);
        }
        // more bound fields
        for (DFField field : fields) {
            // Every field is mapped to the vertex state of its entity under the result set's
            // current scoping.
            fieldsVS.put(field, getVertexState(field, resultSet));
        }
        // Deduplicates, so several fields from the same entity (for example two columns of one
        // table) collapse to one vertex state and take the shortcut below.
        Set<DFResultSet.VertexState> values = Sets.newHashSet(fieldsVS.values());
        if(values.size() == 1) {
            // all bound fields have the same vertex state
            DFResultSet.VertexState firstBoundVS = values.iterator().next();
            masterVS = Iterables.getLast(IJCCoreUtils.getParentN1or11VertexStates(firstBoundVS), firstBoundVS);
            return Pair.of(masterVS, fieldsVS);
        }
        // Fields come from different entities: their vertex states are ordered by data-tree level
        // relative to the root, and the first one, together with its parent chain, decides the
        // master.
        List<DFResultSet.VertexState> sortedList = Lists.newArrayList(fieldsVS.values());
        final Vertices.DataTreeLevelComparator dtlComp = new Vertices.DataTreeLevelComparator(resultSet.getRootVertexState().getVertex());
        Collections.sort(sortedList, new Comparator<DFResultSet.VertexState>() {
            @Override
            public int compare(DFResultSet.VertexState o1, DFResultSet.VertexState o2) {
                return dtlComp.compare(o1.getVertex(), o2.getVertex());
            }
        });
        // Only the first sorted state picks the master; the map still keeps each field's own state
        // for getVertexState(field).
        DFResultSet.VertexState topBoundVS = sortedList.get(0);
        masterVS = Iterables.getLast(IJCCoreUtils.getParentN1or11VertexStates(topBoundVS), topBoundVS);
        return Pair.of(masterVS, fieldsVS);
    }

    /**
     * Returns a {@link com.im.df.api.ddl.DFDataTree.Vertex} containing
     * the given {@code field}.
     *
     * @param field     the field to find its vertex
     * @param rootVertex    the root vertex
     * @return the vertex of the field's entity
     */
    private static DFDataTree.Vertex getVertex(DFField field, DFDataTree.Vertex rootVertex) {
        // Searches the data tree downwards from rootVertex for the vertex whose entity owns the
        // field.
        return DIFUtilities.findEntityInDataTree(rootVertex, field.getEntity());
    }

    /**
     * Return the vertex state with a vertex containing the given {@code field}.
     * The scoping is taken from the {@code resultSet}.
     *
     * @param field     the field to find its vertex
     * @param resultSet the base for finding scoping of the vertex
     * @return a vertex state
     */
    private static DFResultSet.VertexState getVertexState(DFField field, DFResultSet resultSet) {
        // The vertex is resolved from the root vertex state, and the result set then supplies the
        // vertex state that carries its scoping.
        return resultSet.getVertexState(
                getVertex(field, resultSet.getRootVertexState().getVertex()));
    }

    @Override
    public void activate(ViewDataProvider vdp) {
        super.activate(vdp);
        // Lets propertyChange react to dataset-type changes; release removes the listener again
        // and customize moves it onto the new settings.
        getWidgetSettings().addPropertyChangeListener(this);

        // Find a vertex state with a vertex bound for this chart and set it
        // as a working vertex state for this component.
        Pair<DFResultSet.VertexState, Map<DFField, DFResultSet.VertexState>> vsPair = computeVertexStates();
        DFResultSet.VertexState masterVS = vsPair.first;
        // Nothing is bound, so there is nothing to fetch; only the banner is updated (for example
        // the not-properly-bound message).
        if(masterVS == null) {
            updateUIMessage();
            // Now register as a bigger data consumer - this could be the first
            // chart bound and hence trigger the initial data fetch.
            getViewDataProvider().register(this);
        } else {
            // Only after we have set the vertex states in this component we
            // are able to fill in binder's related field.
            synchronized (this) {
                // Published under the monitor because getVertices and getVertexState(field) read
                // the map under the same lock.
                vertexStates = vsPair.second;
            }
            setVertexState(masterVS);
            // Now register as a bigger data consumer - this could be the first
            // chart bound and hence trigger the initial data fetch.
            getViewDataProvider().register(this);
            // Called after register so the provider already knows this consumer when it is told
            // that new data are needed.
            requestNewData();
        }
    }

    /**
     * Raises the {@link #newDataNeeded} flag and notifies the
     * {@link com.im.df.api.friend.data.ViewDataProvider} that new data are
     * needed.
     */
    protected void requestNewData() {
        newDataNeeded = true;
        if(!isSuspended()) {
            // if we are suspended, the newDataNeeded flag has to be true
            // up to the time of resume, so we shall not notify view data
            // provider to prevent firing a data request too soon.
            getViewDataProvider().newDataNeeded(this);
        }
    }

    @Override
    public void release() {
        // Set before teardown so EDT phases that are still queued see the chart as released.
        released = true;
        getWidgetSettings().removePropertyChangeListener(this);
        super.release();
        // Standard shutdown: tasks already queued still run, but no new ones are accepted.
        executorService.shutdown();
    }

    @Override
    public void suspend() {
        super.suspend();
        // Marks data stale and snapshots the ids, so that after resume prepareRequest can skip the
        // fetch if the id list is unchanged.
        newDataNeeded = true;
        synchronized(idsBeforeSuspendLock) {
            idsBeforeSuspend = getVertexState().getIds();
        }
    }

    private boolean isReleased() {
        // Throws when called off the EDT; the flag is only read there.
        UIUtilities.checkEDT();
        return released;
    }

    @Override
    public DFResultSet.VertexState getVertexState(DFField field) {
        DFResultSet.VertexState vs;
        synchronized(this) {
            // Fields without their own entry fall back to the master vertex state.
            vs = vertexStates.get(field);
        }
        return vs != null ? vs : getVertexState(); // may be null in some cases (released, removed, detached)
    }

    @Override
    public Collection<DFDataTree.Vertex> getVertices() {
        // ImmutableSet removes duplicates, so with every field on the master's entity the result
        // holds a single vertex.
        ImmutableSet.Builder<DFDataTree.Vertex> builder = ImmutableSet.builder();
        DFResultSet.VertexState vs = getVertexState();
        if(vs != null) { // will be null if the scoping is not set
            builder.add(vs.getVertex());
        }
        synchronized(this) {
            for (DFResultSet.VertexState vertexState : vertexStates.values()) {
                builder.add(vertexState.getVertex());
            }
        }
        return builder.build();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String propName = evt.getPropertyName();
        // Only the two dataset-type properties matter; each changes which ids are fetched, so both
        // force a refetch and a full reapplication of settings.
        boolean bgLayerChanged = "backgroundDatasetType".equals(propName);
        boolean fgLayerChanged = "foregroundDatasetType".equals(propName);
        if(bgLayerChanged || fgLayerChanged) { // layer changed
            updateUIFromSettings = true;
            requestNewData();
            fireSettingsChanged();
        }
    }

    @Override
    public abstract IJCChartPanel<T, S, P> getBrowseModeComponent();

    /**
     * Opens up a dialog for settings modifications and updates the UI with
     * new settings.
     *
     * @return if OK was pressed
     */
    protected abstract boolean customize();

    /**
     * Makes sure that the chart contains an actual data set according to current
     * dataset type settings. This method is usually called as a pre-rendering
     * event in {@link #updateChartUI}
     */
    protected abstract void ensureFreshDataSet();

    /**
     * Returns the current chart selection - the selection in the XY coordinates
     * space.
     *
     * @return the current chart selection
     */
    protected synchronized SelectionDescription getChartSelection() {
        return chartSelection;
    }

    /**
     * Besides storing the selection, publishes it in the widget's lookup under the monitor.
     */
    private synchronized void setChartSelection(SelectionDescription chartSelection) {
        LOGGER.log(Level.FINEST, "setChartSelection to: {0}", chartSelection);
        this.chartSelection = chartSelection;
        getLookup().putUnique(chartSelection);
    }

    /**
     * Read without the monitor; updateModel writes it from the worker thread.
     */
    protected SelectionDescription getLastVSSelection() {
        return lastVSSelection;
    }

    /**
     * Notifies the chart, that the selection in it's referenced vertex state
     * has changed.
     *
     * @param vs        the vertex state, in which the selection changed
     * @param from      the old selection
     * @param to        the new selection
     * @return  {@code true} if the method schedules the selection update itself,
     *          {@code false} is the caller should do it
     * @see Chart#selectionChangedFromOutside()
     */
    public boolean selectionChanged(DFResultSet.VertexState vs, SelectionDescription from, SelectionDescription to) {
        // Selections equal to what the chart itself would promote are ignored, so a selection
        // pushed by updateChartUI(true) and echoed back does not start another update.
        if(Objects.equal(getVertexState(), vs) && !to.equals(createSelectionDescription())) {
            // same vs and a different selection
            LOGGER.log(Level.FINEST, "Selection changed to: {0}, from {1}", new Object[] {to, from});
            selectionChangedFromOutside();
            // In SELECTION mode only the flag is raised and true is returned; per the Javadoc the
            // caller then does not schedule the update itself.
            if(getWidgetSettings().isForegroundSetToSelection()) {
                // The foreground data depend on the selection, so new data
                // have to be fetched.
                newDataNeeded = true;
                return true;
            } else {
                // While a fetch is pending, viewDataRequestFinished schedules the model update
                // itself, so none is queued here.
                if(!dataRequestInProgress) {
                    updateModelWithUIHandlingEDT();
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean prepareRequest(RelationalDataRequest request) {
        // A query is running; setQueryIsRunning(false) will request data once it ends.
        if(isQueryRunning) {
            return false;
        }
        if(newDataNeeded) {
            // Cleared before the checks, so an empty or over-limit id list is not retried until
            // something raises the flag again.
            newDataNeeded = false;
            List<? extends Comparable<?>> ids = getIds();
            // Example: without a licence, 351 ids against the limit of 350 fail the licence check;
            // the model is cleared and an empty chart is shown instead of fetching.
            if(ids == null || ids.isEmpty() || ids.size() > getMaximumRowsLimit()
                    || !checkForegroundLicenseLimit(ids.size())) {
                // There is not data to show or there are too many.
                // Clear the data and notify UI about that.
                getModel().clear();
                updateModelWithUIHandlingEDT();
                return false;
            }
            // Compares the suspend snapshot with the current ids under its own lock.
            synchronized (idsBeforeSuspendLock) {
                if(idsBeforeSuspend != null) {
                    if(idsBeforeSuspend.equals(ids)) {
                        // The ids set has not changed since we've been suspended.
                        idsBeforeSuspend = null;
                        updateModelWithUIHandlingEDT();
                        return false;
                    } else {
                        // no need to keep the information
                        idsBeforeSuspend = null;
                    }
                }
            }
            // The banner timer starts before the fetch; the pending-request flag set below then
            // keeps EDT phases from replacing the banner until data arrive.
            scheduleLongTimeComputationNotification(getMessage("Chart.reloadingChartData"), INFO_MESSAGE_COLOR);
            // The request covers the master vertex state, the bound fields and exactly the ids
            // computed above.
            DFViewDataRequests.prepareRequest(request, getVertexState(), getDataFields(), ids);
            dataRequestInProgress = true;
            return true;
        }
        return false;
    }

    /**
     * Background all-data wins over the foreground choice: with background ALL and foreground
     * SELECTION, every entity id is fetched and the foreground is filtered later in
     * viewDataRequestFinished.
     */
    private List<? extends Comparable<?>> getIds() {
        S settings = getWidgetSettings();
        boolean isNeedAllData = settings.isBackgroundSetToAllData();
        boolean isNeedCurrentResultsData = settings.isForegroundSetToCurrentResults();
        boolean isNeedSelectionData = settings.isForegroundSetToSelection();
        List<? extends Comparable<?>> ids = null;
        DFResultSet.VertexState vs = getVertexState();
        if(isNeedAllData) {
            DFEntity entity = vs.getVertex().getEntity();
            final DFEntityDataProvider edp = DFEntityDataProviders.find(entity);
            // Queries all ids of the master entity synchronously on the calling thread, with no
            // sort directive.
            ids = edp.queryForIds(DFTermExpression.ALL_DATA, SortDirective.EMPTY, DFEnvironmentRO.DEV_NULL);
        } else if(isNeedCurrentResultsData) {
            ids = vs.getIds();
        } else if(!isNeedSelectionData) {
            // Reached only when neither current results nor selection is chosen and no all-data
            // background is requested.
            throw new AssertionError("Invalid DatasetType settings!");
        } else {
            ids = vs.getSelectedRowsIds();
        }
        return ids;
    }

    public void sortDirectiveChanged(DFResultSet.VertexState vs, SortDirective oldSort, SortDirective newSort) {
        // nothing to do here, for now
    }

    /**
     * Notifies this chart that it's selection has changed from the outside.
     * The selection passed by this notification was the new selection of the
     * master vertex state to whose the chart refers.
     * <p>
     * Changing selection from the outside may have some impact on the chart's
     * state - the charting panel may need to reset it's zoom and selection.
     * This method is not locked under the monitor of <em>this</em>.
     * 
     * @see Chart#selectionChanged
     */
    protected void selectionChangedFromOutside() {
        // default does nothing
    }

    /**
     * Always promotes, so the resulting selection is pushed to the vertex state once the UI is
     * updated.
     */
    protected final void changeChartSelectionWithUIHandling(Supplier<SelectionDescription> s) {
        changeSelectionWithUIHandling(true, s);
    }

    @VisibleForTesting
    public void changeChartSelection(final Range xAxisSelection, final Range yAxisSelection,
            final boolean union) {
        // The supplier is evaluated in the background phase, so with union the chart selection is
        // read when the task runs, not when it was requested.
        changeChartSelectionWithUIHandling(new Supplier<SelectionDescription>() {
            @Override
            public SelectionDescription get() {
                // Example: an existing selection A and a new rectangle B give union(A, B); without
                // union the result is union(EMPTY, B).
                SelectionDescription toUnify =
                        union ? getChartSelection() : SelectionDescription.EMPTY;
                SelectionDescription newSel = createSelectionForRectangle(xAxisSelection, yAxisSelection);
                return SelectionDescription.union(toUnify, newSel);
            }
        });
    }

    protected abstract SelectionDescription createSelectionForRectangle(Range xAxisSelection, Range yAxisSelection);

    protected abstract ChartModel<T, S> getModel();

    /**
     * Settings-defined cap used for request ids, for the foreground count and for the background
     * row count.
     */
    private Integer getMaximumRowsLimit() {
        return getWidgetSettings().getMaximumRowsLimit();
    }

    protected abstract void updateAxesFromSettings();

    /**
     * Runs on the EDT; the fresh dataset comes first so that axes and borders are applied to
     * current data, and the refresh and message update follow.
     */
    protected void updateChartUI(boolean promote) {
        UIUtilities.checkEDT();
        ensureFreshDataSet();
        if(updateUIFromSettings) {
            updateUIFromSettings = false;
            updateFromSettings();
        } else {
            updateAxesFromSettings();
        }
        refreshChartUI();
        if(promote) {
            // Pushes the combined selection to the vertex state; when it comes back through
            // selectionChanged it equals createSelectionDescription and is ignored.
            IJCCoreUtils.setNewSelection(getVertexState(), createSelectionDescription());
        }
        updateUIMessage();
    }

    /**
     * Combines the chart selection with the vertex-state selection in the form that
     * setChartSelectionAccordingTo takes apart again; any foreground type other than the two
     * handled fails with AssertionError.
     */
    private SelectionDescription createSelectionDescription() {
        DatasetType fgDatasetType = getWidgetSettings().getForegroundDatasetType();
        switch (fgDatasetType) {
            case SELECTION:
                // Foreground is the selection: the last vertex-state selection is the outer part
                // and the chart selection the inner part.
                return SelectionDescription.create(getLastVSSelection(), getChartSelection());
            case CURRENT_RESULTS:
                // Foreground is all current results: the chart selection is the outer part and the
                // vertex state's existing sub-selection is kept as the inner part.
                return SelectionDescription.create(getChartSelection(), getVertexState().getSelection().getSubSelection());
            default:
                throw new AssertionError("Invalid foreground DatasetType: " + fgDatasetType);
        }
    }

    /**
     * Inverse of createSelectionDescription: in SELECTION mode only the sub-selection is the
     * chart's, while in CURRENT_RESULTS mode the whole description is.
     */
    private void setChartSelectionAccordingTo(SelectionDescription sd) {
        DatasetType fgDatasetType = getWidgetSettings().getForegroundDatasetType();
        switch (fgDatasetType) {
            case SELECTION:
                setChartSelection(sd.getSubSelection());
                break;
            case CURRENT_RESULTS:
                setChartSelection(sd);
                break;
            default:
                throw new AssertionError("Invalid foreground DatasetType: " + fgDatasetType);
        }
    }

    /**
     * Called by the banner timer on the EDT once a computation has passed the delay.
     */
    protected void notifyLongTimeComputation(String message, Color color) {
        UIUtilities.checkEDT();
        setUIMessage(message, color);
    }

    /**
     * Resetting to NONE is what lets changeSelectionWithUIHandling accept the next request.
     */
    protected void notifyComputationFinished() {
        UIUtilities.checkEDT();
        computation.set(Computation.NONE);
        clearUIMessage();
    }

    /**
     * Ids of the rows currently held as foreground data in the model.
     */
    protected Set<? extends Comparable<?>> getForegroundIDs() {
        return getModel().getForegroundData().getIDs();
    }

    /**
     * Safe to call from any thread; at FINEST the call also logs the caller's stack.
     */
    private void updateModelWithUIHandlingEDT() {
        if(LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.log(Level.FINEST, "Scheduling UI update to EDT"
                    , new Exception("Exception just for stack trace"));
        }
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                Chart.this.updateModelWithUIHandling();
            }
        });
    }

    /**
     * EDT entry for recomputing the model: it syncs the chart selection from the vertex state,
     * tags the task with a fresh id and posts a two-phase update.
     */
    protected void updateModelWithUIHandling() {
        UIUtilities.checkEDT();
        DFResultSet.VertexState vs = getVertexState();
        if(vs == null) {
            return; // this is not an error situation, when the scoping is ungrouped (sort decomposition)
        }
        if(isQueryRunning) {
            return;
        }
        LOGGER.log(Level.FINEST, "updateModelWithUIHandling vs: {0}", vs);
        // The chart selection is derived from the vertex state first, because updateModel maps it
        // to row ids on the worker thread.
        setChartSelectionAccordingTo(vs.getSelection());
        // Post-increment: the first call stores 0 and leaves the generator at 1; a second call
        // stores 1, so the phase-2 of task 0 later sees 1 != 0 and skips.
        lastModelUpdater = requestIDGenerator++;
        final int me = lastModelUpdater;
        LOGGER.log(Level.FINEST, "enqueuing update requested by: {0}", this);
        postChartTask(new ModelUpdater(getMessage("Chart.reloadingChartData"), INFO_MESSAGE_COLOR) {
            public void phase1InRequestProcessor() {
                LOGGER.log(Level.FINEST, "phase1InRequestProcessor, id: {0}", me);
                updateModel();
            }

            public void phase2InAWT() {
                LOGGER.log(Level.FINEST, "phase2InAWT, id: {0}", me);
                if(isReleased()) {
                    LOGGER.log(Level.FINEST, "phase2InAWT skipped, chart released, id: {0}", me);
                    return;
                }
                if(lastModelUpdater != me) {
                    LOGGER.log(Level.FINEST, "phase2InAWT skipped, another model update queued, id: {0}", me);
                    return;
                }
                // Fresh data are on their way; viewDataRequestFinished will post another update,
                // and until then the reloading banner stays.
                if(dataRequestInProgress) {
                    LOGGER.log(Level.FINEST, "phase2InAWT skipped, data reloading queued, the chart should be showing the reloading banner right now");
                    return;
                }
                
                notifyComputationFinished();
                // No promotion, because this update follows the vertex-state selection rather than
                // a user action in the chart.
                updateChartUI(false);
                updateUIMessage();
            }
        });
    }

    /**
     * Worker-thread part of a model update: counts foreground rows, records limit flags, clears
     * the model when limits are hit or the chart is not bound, and otherwise recomputes series.
     */
    private void updateModel() {
        UIUtilities.checkNotEDT();
        DFResultSet.VertexState vs = getVertexState();
        if(vs == null) {
            return; // this is not an error situation, when the scoping is ungrouped (sort decomposition)
        }
        S settings = getWidgetSettings();
        int nOfFgDataPoints;
        DatasetType fgDatasetType = settings.getForegroundDatasetType();
        switch (fgDatasetType) {
            case SELECTION:
                List<? extends Comparable<?>> selIDs = vs.getSelectedRowsIds();
                nOfFgDataPoints = selIDs.size();
                // Captured here so createSelectionDescription on the EDT nests the chart selection
                // inside the selection that was actually used.
                lastVSSelection = vs.getSelection();
                break;
            case CURRENT_RESULTS:
                nOfFgDataPoints = vs.getIds().size();
                break;
            default:
                throw new AssertionError("Invalid foreground DatasetType: " + fgDatasetType);
        }

        // Example: without a licence, 400 selected rows exceed 350, so the model is cleared and
        // updateUIMessage shows the licence message with 350.
        isForegroundEmptyDueToMissingLicense.set(!checkForegroundLicenseLimit(nOfFgDataPoints));
        isForegroundEmptyDueToRowsLimit.set(nOfFgDataPoints > getMaximumRowsLimit());

        if(isForegroundEmptyDueToMissingLicense.get() || isForegroundEmptyDueToRowsLimit.get()
                || !settings.isProperlyBound()) {
            getModel().clear();
            // After clearing, the series are recomputed with no selected ids so the plot shows
            // nothing.
            getModel().recomputeSeries(Collections.<Comparable<?>>emptyList());
            return;
        }
        boolean isBackgroundVisibilityOn = settings.isBackgroundSetToAllData();
        // Background limits are checked only when all data are shown; otherwise the flags are
        // reset so old background messages do not persist.
        if(isBackgroundVisibilityOn) {
            isBackgroundEmptyDueToMissingLicense.set(!checkBackgroundLicenseLimit());
            isBackgroundEmptyDueToRowsLimit.set(!checkBackgroundRowsLimit());
        } else {
            isBackgroundEmptyDueToMissingLicense.set(false);
            isBackgroundEmptyDueToRowsLimit.set(false);
        }
        boolean isBackgroundShown = isBackgroundVisibilityOn
                && !isBackgroundEmptyDueToMissingLicense.get()
                && !isBackgroundEmptyDueToRowsLimit.get();
        // A background that is switched off or over a limit is dropped from the model while the
        // foreground is kept.
        if(!isBackgroundShown) {
            getModel().clearBackgroundData();
        }
        // The chart-space selection is turned into row ids of the vertex state, and the series are
        // rebuilt marking those rows.
        List<? extends Comparable<?>> newSelectionIds = IJCCoreUtils
                .getAssociatedIDs(getChartSelection(), vs);
        getModel().recomputeSeries(newSelectionIds);
    }

    /**
     * Returns whether the chart is busy computing the model.
     *
     * @return {@code true} if the chart is busy, {@code false} otherwise
     */
    public boolean isComputingModel() {
        UIUtilities.checkEDT();
        // Any state other than NONE counts as busy, including the short phase before the banner
        // appears.
        return computation.get() != Computation.NONE;
    }

    boolean isLongTimeComputingModel() {
        UIUtilities.checkEDT();
        return computation.get() == Computation.LONG_IN_PROGRESS;
    }

    /**
     * Always runs on the EDT: calls from other threads re-post themselves. While a model
     * computation is active, requests are dropped rather than queued.
     */
    private void changeSelectionWithUIHandling(final boolean promote,
                                               final Supplier<SelectionDescription> selectionComputation) {
        if(!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    changeSelectionWithUIHandling(promote, selectionComputation);
                }
            });
            return;
        }
        LOGGER.log(Level.FINEST, "selection change requested by: {0}", this);
        if(isComputingModel()) {
            // one selection at time
            // note, that due to the fact, that the method always runs on EDT,
            // we can be sure, that no concurrent modifications occur
            LOGGER.log(Level.FINEST, " - request was discarded");
            return;
        }
        postChartTask(new ModelUpdater(getMessage("Chart.performingSelection"), SELECTION_MESSAGE_COLOR) {
            // Written in the background phase and read in the EDT phase of the same task.
            private Boolean selectionChanged;

            public void phase1InRequestProcessor() {
                SelectionDescription newChartSelection = selectionComputation.get();
                // Unchanged selections skip both the model recomputation and the UI update.
                selectionChanged = !newChartSelection.equals(getChartSelection());
                if(selectionChanged) {
                    setChartSelection(newChartSelection);
                    updateModel();
                }
            }

            public void phase2InAWT() {
                // A released chart or a pending fetch leaves the UI untouched; the fetch will
                // redraw later.
                if(isReleased() || dataRequestInProgress) {
                    return;
                }
                if(selectionChanged) {
                    updateChartUI(promote);
                }
                notifyComputationFinished();
                updateUIMessage();
            }
        });
    }

    /**
     * Checked in priority order and only the first match is shown: foreground licence, foreground
     * rows, background rows, background licence, then not bound; when none matches, nothing is set
     * here.
     */
    private void updateUIMessage() {
        if(isForegroundEmptyDueToMissingLicense.get()) {
            setUIErrorMessage("Chart.foreground.license.limit", maximumRowsLimitWithoutLicence);
        } else if(isForegroundEmptyDueToRowsLimit.get()) {
            setUIErrorMessage("Chart.foreground.rows.limit", getMaximumRowsLimit());
        } else if(isBackgroundEmptyDueToRowsLimit.get()) {
            // Background messages go through setBackgroundUIMessage, which clears the banner first
            // and shows them only when the background is all data.
            setBackgroundUIMessage(
                    getMessage("Chart.background.rows.limit", getMaximumRowsLimit()));
        } else if(isBackgroundEmptyDueToMissingLicense.get()) {
            setBackgroundUIMessage(
                    getMessage("Chart.background.license.limit", maximumRowsLimitWithoutLicence));
        } else if(!getWidgetSettings().isProperlyBound()) {
            setUIErrorMessage("Chart.not.properly.bound");
        }
    }

    /**
     * Forces a refresh of the chart UI by notifying the browse mode component
     * of a chart change with a {@code null} event.
     */
    protected void refreshChartUI() {
        UIUtilities.checkEDT();
        getBrowseModeComponent().chartChanged(null);
    }

    private void scheduleLongTimeComputationNotification(
            final String message, final Color color) {
        // Marked busy at once; the banner appears only if the work is still in progress after
        // LONG_TIME_COMPUTATION_INFO_DELAY milliseconds.
        computation.set(Computation.IN_PROGRESS);
        Timer timer = new Timer(LONG_TIME_COMPUTATION_INFO_DELAY,
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Compare-and-set means a task that has already reset the state to NONE
                        // (for example after 100 ms) never shows the banner.
                        if (computation.compareAndSet(Computation.IN_PROGRESS, Computation.LONG_IN_PROGRESS)) {
                            notifyLongTimeComputation(message, color);
                            refreshChartUI();
                        }
                    }
                }
        );
        // One-shot timer: each computation schedules its own single check.
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Starts the task.
     *
     * @param chartRunner a task to start
     */
    private void postChartTask(final ModelUpdater chartRunner) {
        // The state becomes busy before the task starts, so isComputingModel reports busy as soon
        // as the task is posted.
        scheduleLongTimeComputationNotification(chartRunner.message, chartRunner.messageColor);
        chartRunner.start();
    }

    /**
     * This convenience abstract {@link BackgroundRunner} subclass carries the
     * message shown during long time computations and runs on the chart's
     * executor.
     */
    private abstract class ModelUpdater extends BackgroundRunner {
        /**
         * Banner text and colour that postChartTask passes to the delayed notification.
         */
        private final String message;
        private final Color messageColor;

        private ModelUpdater(String message, Color messageColor) {
            this.message = message;
            this.messageColor = messageColor;
        }

        /**
         * Supplies the chart's single-thread executor to BackgroundRunner.
         */
        protected ScheduledExecutorService getExecutorService() {
            return executorService;
        }
    }

    private static String getMessage(String key, Object ... params) {
        // Looks up a localized message by key in this package's bundle and formats it with params.
        return NbBundle.getMessage(Chart.class, key, params);
    }

    @Override
    public final boolean isMultipleRow() {
        return true;
    }

    @Override
    public boolean isRebindable() {
        return false;
    }

    @Override
    public void rebind(DesignerHandleDescriptor desc) {
        // Bound fields change only through customize, which rebuilds the vertex states.
        throw new UnsupportedOperationException("Charts use only customizer for rebinding.");
    }

    private static RelationalData filterDataByIds(RelationalData data,
                                                 List<? extends Comparable<?>> ids) {
        // When the id count equals the row count the data are returned as they are: 200 ids over
        // 200 rows are kept unchanged, while 50 ids go through filterByRowIds.
        return ids.size() == data.numberOfRows() ? data : data.filterByRowIds(ids);
    }

    @Override
    public synchronized void startingViewDataRequest() {
        super.startingViewDataRequest();
        // Throws IllegalStateException if a request is still flagged as in progress or a previous
        // response was never consumed.
        Preconditions.checkState(!dataRequestInProgress,
                "Unexpected state - data request already in progress.");
        Preconditions.checkState(multiEntityResponse == null,
                "unprocessed multiEntityResponse");
        // The accumulator covers the same vertices that getVertices reports, master and per-field.
        multiEntityResponse = ViewDataConsumers.startViewDataRequest(getVertices());
    }

    @Override
    public void updateData(EntityDataResponse etyResponse) {
        // Responses that arrive after deactivation are dropped.
        if(!isActivated()) {
            return;
        }
        Preconditions.checkState(getVertexState() != null, "VertexState should not be null");
        // Adds this entity's part of the response to the accumulator for the chart's vertices.
        ViewDataConsumers.updateViewDataRequest(etyResponse, multiEntityResponse, getVertices());
    }

    @Override
    public synchronized void viewDataRequestFinished() {
        if(!isActivated()) {
            return;
        }
        // Cleared first so that EDT phases posted from here are not skipped as if data were still
        // pending.
        dataRequestInProgress = false;
        try {
            // With no entities in the response the model keeps its old data and no update is
            // posted.
            if(multiEntityResponse != null && multiEntityResponse.hasSomeEntities()) {
                RelationalData data = multiEntityResponse.merge();
                S settings = getWidgetSettings();
                boolean isNeedAllData = settings.isBackgroundSetToAllData();
                boolean isNeedCurrentResultsData = settings.isForegroundSetToCurrentResults();
                boolean isNeedSelectionData = settings.isForegroundSetToSelection();
                // The background takes the merged data unchanged; the foreground is filtered to
                // current ids or selected ids.
                if(isNeedAllData) {
                    getModel().setBackgroundData(data);
                } else {
                    getModel().clearBackgroundData();
                }
                if(isNeedCurrentResultsData) {
                    getModel().setForegroundData(filterDataByIds(data, getVertexState().getIds()));
                } else if(isNeedSelectionData) {
                    getModel().setForegroundData(filterDataByIds(data, getVertexState().getSelectedRowsIds()));
                } else {
                    throw new AssertionError("No request for foreground data!");
                }
                // The model changed off the EDT, so the recomputation and redraw are posted to it.
                updateModelWithUIHandlingEDT();
            }
        } finally {
            // Reset even when an AssertionError is thrown, so the next startingViewDataRequest
            // finds no unconsumed response.
            multiEntityResponse = null;
        }
    }

    public void idsChanged(DFResultSet.VertexState vs, List<? extends Comparable<?>> oldList,
            List<? extends Comparable<?>> newList) {
        // Only ids of the master vertex state matter; the flag is raised without notifying the
        // provider.
        if(vs.equals(getVertexState())) {
            newDataNeeded = true;
        }
    }

    public void setQueryIsRunning(boolean queryIsRunning) {
        isQueryRunning = queryIsRunning;
        // When the query ends, data are requested; while it runs, only the banner timer starts,
        // and prepareRequest declines meanwhile.
        if(!isQueryRunning) {
            requestNewData();
        } else {
            scheduleLongTimeComputationNotification(
                    getMessage("Chart.reloadingChartData"),
                    INFO_MESSAGE_COLOR
            );
        }
    }

    @Override
    public final void updateValue() {
        // do nothing, that's what charts do
    }

    @Override
    protected final boolean isBeingEdited() {
        return false;
    }

    private JFreeChart getBuildModeChart() {
        // In build mode the renderer is a ChartPanel, and its chart supplies the plot.
        return ((ChartPanel)getBuildModeRenderer()).getChart();
    }

    protected final IJCJFreeChart getChart() {
        return getBrowseModeComponent().getChart();
    }

    protected final P getPlot() {
        // Unchecked cast to the plot type P that the subclass declares.
        return (P)getChart().getPlot();
    }

    protected final P getBuildModePlot() {
        return (P)getBuildModeChart().getPlot();
    }

    /**
     * Full settings pass used by updateChartUI when updateUIFromSettings is set: axes, then
     * borders.
     */
    public void updateFromSettings() {
        updateAxesFromSettings();
        updateBorders();
    }

    public static final <ST extends ChartSettings<ST, ? extends AbstractWidget>> boolean showCustomizer(
            final CustomizerPanel<ST> panel, String widgetType) {

        // Wraps the panel so validation errors can be shown above it.
        final ErrorMessagePanel errPanel = new ErrorMessagePanel(panel);
        final JButton okButton = new JButton(getMessage("Chart.OK"));

        DialogDescriptor dd = new DialogDescriptor(
            errPanel,
            getMessage("Chart.CustomizerTitle", widgetType),
            true,
            new Object[]{okButton, NotifyDescriptor.CLOSED_OPTION},
            okButton,
            DialogDescriptor.DEFAULT_ALIGN,
            HelpCtx.DEFAULT_HELP,
            null);

        // Whenever the panel fires "valid", the form is checked: a null result means valid, clears
        // the error text and enables OK.
        panel.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if("valid".equals(evt.getPropertyName())) {
                    String errMessage = panel.checkForm();
                    errPanel.setErrorMessage(errMessage == null ? "" : errMessage);
                    okButton.setEnabled(errMessage == null);
                }
            }
        });

        // The dialog is modal, so setVisible returns only after it has been closed.
        Dialog dialog = DialogDisplayer.getDefault().createDialog(dd);

        dialog.setVisible(true);
        // Identity comparison with the OK button; closing the dialog in any other way returns
        // false.
        return dd.getValue() == okButton;
    }

    /**
     * Runs the customizer for this chart; on OK it installs new settings and decides between
     * rebinding with a refetch and a plain model recomputation.
     */
    protected final boolean customize(CustomizerPanel<S> panel) {

        S origSettings = getWidgetSettings();

        // The panel is initialized for the view, then filled with the master entity, the current
        // settings and the last saved state.
        CustomizerPanel.initPanel(panel, getView());

        panel.setEntityCombo(getVertexState().getVertex().getEntity());
        panel.setChartSettings(origSettings);
        panel.restoreState(lastCustomizerState);
        // The master vertex before the dialog, used below to decide whether the vertex state must
        // change.
        DFDataTree.Vertex origVertex = getVertexState().getVertex();

        boolean confirmed = showCustomizer(panel, getWidgetTypeDisplayName());

        if (confirmed) {
            clearUIMessage();
            // The listener is moved from the old settings object to the new one.
            getWidgetSettings().removePropertyChangeListener(this);
            // New settings are derived from the originals and then filled from the panel.
            S settings = panel.createNewSettings(origSettings);
            panel.fillSettings(settings);
            // The model gets the new settings before the widget does.
            getModel().setWidgetSettings(settings);
            setSettings(settings);
            getWidgetSettings().addPropertyChangeListener(this);
            // When bound fields has changed we have to compute new vertex state
            if (settings.differsInDataFields(origSettings)) {
                // The settings' zoom is reused only when axis fields changed too.
                setUseSettingsZoom(settings.differsInAxesFields(origSettings));
                Pair<DFResultSet.VertexState, Map<DFField, DFResultSet.VertexState>> vsPair = computeVertexStates();
                DFResultSet.VertexState masterVS = vsPair.first;
                synchronized (this) {
                    vertexStates = vsPair.second;
                }
                if (masterVS == null) {
                    updateUIMessage();
                } else {
                    // The vertex state is replaced only when the new master vertex differs from
                    // the one before the dialog.
                    if (!Equivalence.equals().equivalent(masterVS.getVertex(), origVertex)) {
                        setVertexState(masterVS);
                    }
                    requestNewData();
                }
            } else {
                // Bound fields are unchanged, so the data are kept and only the model is
                // recomputed with the new settings.
                updateModelWithUIHandling();
            }
            // The next UI update then applies the new settings in full.
            updateUIFromSettings = true;
            fireSettingsChanged();
        }
        // Saved even when the dialog was cancelled.
        lastCustomizerState = panel.getState();
        return confirmed;
    }

    public boolean isUseSettingsZoom() {
        return useSettingsZoom;
    }

    @VisibleForTesting
    public void setUseSettingsZoom(boolean useSettingsZoom) {
        this.useSettingsZoom = useSettingsZoom;
    }

    private int getRowCount() {
        // Total row count of the entity behind the master vertex state; used for both background
        // checks.
        return DFEntityDataProviders.getRowCount(DFEntityDataProviders.find(getVertexState()));
    }

    private boolean checkBackgroundLicenseLimit() {
        // Passes with a visualization licence; otherwise, for example, an entity of 1000 rows
        // fails against 350.
        return IJCLicenses.hasVisualizationLicense()
                || getRowCount() <= maximumRowsLimitWithoutLicence;
    }

    private boolean checkBackgroundRowsLimit() {
        return getRowCount() <= getMaximumRowsLimit();
    }

    private boolean checkForegroundLicenseLimit(int nOfDataPoints) {
        // Same rule as the background check, applied to the number of foreground data points.
        return IJCLicenses.hasVisualizationLicense()
                || nOfDataPoints <= maximumRowsLimitWithoutLicence;
    }

    private void setUIMessage(String message, Color color) {
        getBrowseModeComponent().setUIMessage(message, color);
    }

    private void setUIErrorMessage(String key, Object ... params) {
        setUIMessage(getMessage(key, params), ERROR_MESSAGE_COLOR);
    }

    private void setBackgroundUIMessage(String message) {
        // The banner is cleared even when the message is not shown, that is when the background is
        // not all data.
        clearUIMessage();
        if(getWidgetSettings().isBackgroundSetToAllData()) {
            setUIMessage(message, new Color(255, 90, 90));
        }
    }

    protected final void clearUIMessage() {
        getBrowseModeComponent().clearUIMessage();
    }

    @Override
    public void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition, boolean isCell)
            throws JRException {
        // Printed as a cell, every side gets a border line of width 1; otherwise no border lines
        // are drawn.
        int width = isCell ? 1 : 0;
        getTemplate(builder, printPosition, width, width, width, width);
    }

    @Override
    public void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition, double lineWidthTop, double lineWidthLeft, double lineWidthBottom, double lineWidthRight) throws JRException {
        try {
            // The border is printed first, and the chart image fills the rectangle inside it.
            Rectangle2D innerRectangle = borderSupport.print(builder, printPosition, getTitle());

            String rendererName = builder.createNewParamName();
            String chartName = builder.createNewParamName();

            // At report time the image expression fetches the renderer and this chart from the
            // print context by the two parameter names and wraps them in a WidgetValueRenderer.
            String imageExpr = "new com.im.ijc.jrprinting.renderer.WidgetValueRenderer("
                    + "((com.im.ijc.core.api.renderers.IJCWidgetPrintRenderer)"
                    + "$P{JRPRINTCONTEXT}.getComponent(\"" + rendererName + "\"))"
                    + ","
                    + "$P{JRPRINTCONTEXT}.getComponent(\"" + chartName + "\")"
                    + ")";
            // The image element goes into the report's detail band, found by XPath in the
            // JasperReports namespace.
            XMLBuilder b = builder.getXMLBuilder().xpathFind("/jr:jasperReport/jr:detail/jr:band", new JRNamespaceContext()).e("image");
            b = builder.addReportElement(b, innerRectangle).up();
            b = JRXMLTemplateBuilder.createBoxTemplate(b, lineWidthTop, lineWidthLeft, lineWidthBottom, lineWidthRight);
            b
                .e("graphicElement").a("stretchType", "NoStretch")
                .up()
                .e("imageExpression").a("class", "net.sf.jasperreports.engine.JRRenderable").cdata(imageExpr)
                .up()
                .up();

            // Registered under the same names the image expression uses, so the lookups resolve
            // when the report is filled.
            builder.getPrintContextBuilder().addContextComponents(rendererName, new ChartPrintRenderer());
            builder.getPrintContextBuilder().addContextComponents(chartName, this);
        } catch (XPathExpressionException ex) {
            // XPath failures are rethrown as JRException, the only checked exception this method
            // declares.
            throw new JRException(ex);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("settings", getWidgetSettings())
                .toString();
    }

    @Override
    public final void bind(List<? extends DFField> fields) {
        // chart widget bind differently
    }

    public final void customizeUISettings() {
        customize();
    }

    protected final void fireSettingsChanged() {
        // Fires with a null old value and the current settings as the new value.
        fireSettingsChange(null, getWidgetSettings());
    }

    @Override
    protected boolean showSortDirectiveInBorder() {
        return false;
    }

    protected void setHandCursor() {
        getBrowseModeComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    protected void setDefaultCursor() {
        getBrowseModeComponent().setCursor(Cursor.getDefaultCursor());
    }
}
