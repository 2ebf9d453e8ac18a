/*
 * Base class for form widgets that show and edit the value of one bound field in the selected row.
 * Binding a field attaches a listener and finds its vertex state; a data request goes out through
 * the view data provider and is answered in updateData on a worker thread. updateData saves the
 * value under this object's lock and displays it later on the EDT through the subclass's
 * displayValue. Selection changes can ask the user to save a pending edit against the previous
 * selection before moving on. The class also builds the context menu, a value viewer dialog and a
 * JasperReports print template, while subclasses supply the query editor, the display logic and
 * the customizable beans.
 */
package com.im.ijc.widgets.abstractwidget;

import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.chemaxon.ijc.form.api.Border;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.beans.MultiBeanNode;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.VertexStates;
import com.im.df.api.friend.data.ViewDataProvider;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.core.api.actions.BindFieldToWidgetAction;
import com.im.ijc.core.api.actions.ConditionalFormattingAction;
import com.im.ijc.core.api.actions.DeleteDFFieldAction;
import com.im.ijc.core.api.actions.DeleteRowsAction;
import com.im.ijc.core.api.actions.DeleteSelectedDataAction;
import com.im.ijc.core.api.actions.IJCWidgetPropertiesAction;
import com.im.ijc.core.api.actions.ReloadWidgetURLAction;
import com.im.ijc.core.api.actions.SearchByValueAction;
import com.im.ijc.core.api.actions.SearchByValueAddAction;
import com.im.ijc.core.api.actions.SortAscAction;
import com.im.ijc.core.api.actions.SortDescAction;
import com.im.ijc.core.api.actions.StartEditSelectedDataAction;
import com.im.ijc.core.api.actions.UnsortAllAction;
import com.im.ijc.core.api.renderers.IJCWidgetRendererViewable;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.jrprinting.JRPrintable;
import com.im.ijc.jrprinting.JRXMLTemplateBuilder;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.SpecialWidgetValue;
import com.im.ijc.widgets.common.StoreHelper;
import com.im.ijc.widgets.common.TooltipMessageProviders;
import com.im.ijc.widgets.common.WidgetToolTipProvider;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import net.jcip.annotations.GuardedBy;
import net.sf.jasperreports.engine.JRException;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.PasteAction;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Abstract widget class for widgets handling only one data field (value type widgets).
 *
 */
public abstract class AbstractSingleFieldWidget<CS extends CommonWidgetSettings<? extends com.chemaxon.ijc.form.api.AbstractWidget>> extends
        AbstractBindingWidget<CS> implements IJCWidget, IJCWidget.Popupable, JRPrintable, IJCWidget.Viewable {

    private static final Logger LOG = Logger.getLogger(AbstractSingleFieldWidget.class.getName());

    /**
     * Made non-opaque in the constructor and cleared on release.
     */
    private JComponent buildModeRenderer;

    /**
     * Transparent BorderLayout panel handed out through the queryable's getQueryModeComponent.
     */
    private JPanel queryModePanel;

    /**
     * Kept in the lookup only while a queryable field is bound; see bind.
     */
    private final IJCWidget.Queryable queryable;

    /**
     * Volatile so that a write on one thread is seen by readers on any other thread; it is changed
     * only through setBeingEdited, which also redraws the borders.
     */
    private volatile boolean editStarted;

    /**
     * Set to true while the save-changes dialog is open, because the modal dialog can cause extra
     * focus-lost events; subclasses read it.
     */
    protected boolean suppressFocusLostCommit;

    /**
     * FieldListener compares itself with this reference to find out whether it still belongs to
     * the current binding.
     */
    private PropertyChangeListener fieldListener;

    /**
     * Rebuilt after each data update, and detached and disposed whenever it is replaced or the
     * widget is released.
     */
    private WidgetToolTipProvider toolTipProvider;

    /**
     * Reset when a view data request starts and set when updateData stores a value; if it is still
     * false when the request finishes, the widget shows EMPTY_SELECTION.
     */
    private boolean dataProvided = false;

    /**
     * Written from the worker thread in updateData and read on the EDT in refreshDisplayedValue.
     * It may hold a SpecialWidgetValue marker (UNBOUND, NO_DATA, EMPTY_SELECTION) instead of real
     * data, and it holds null after release.
     */
    @GuardedBy("this")
    private Object storedValue;

    /**
     * Wires up the renderer, the query panel, key bindings, the queryable adapter and the group
     * customizer.
     */
    public AbstractSingleFieldWidget(DesignerHandleDescriptor descriptor, JComponent buildModeRenderer) {
        super(descriptor);
        this.buildModeRenderer = buildModeRenderer;
        this.buildModeRenderer.setOpaque(false);
        queryModePanel = new JPanel();
        queryModePanel.setLayout(new BorderLayout());
        queryModePanel.setOpaque(false);
        // The build renderer's preferred size is adjusted only when internal spacing is off and
        // the border type is TITLE_WITH_SORT.
        if (!getWidgetSettings().isInternalBorderSpacingOn() && Border.BorderType.TITLE_WITH_SORT.equals(getBorder().getBorderType())) {
            adjustPreferredSizeForTitledBorder(buildModeRenderer, true);
        }
        editStarted = false;
        registerBrowsePanelKeys();
        // The adapter delegates to the subclass's query editor and to the query panel; it is added
        // to the lookup later, by bind, and not here.
        queryable = new Queryable() {
            @Override
            public JComponent getEditQueryComponent() {
                return AbstractSingleFieldWidget.this.getQueryEditComponent();
            }

            @Override
            public JComponent getQueryModeComponent() {
                return AbstractSingleFieldWidget.this.getQueryModePanel();
            }
        };
        // The settings node is named after the bound field, or has a null name when unbound, and
        // it wraps every customizable bean except DFField instances.
        getLookup().add(new GroupCustomizable<MultiBeanNode<?>>() {
            @SuppressWarnings("unchecked")
            @Override
            public MultiBeanNode<?> getWidgetSettingsNode() {
                String fieldName = AbstractSingleFieldWidget.this.getField() == null ? null : AbstractSingleFieldWidget.this.getField().getName();
                return new MultiBeanNode(fieldName, Iterables.filter(AbstractSingleFieldWidget.this.customizableBeans(),
                        Predicates.not(Predicates.instanceOf(DFField.class))));
            }

            @Override
            public void applyWidgetSettings(MultiBeanNode<?> node) {
                // Fires the change with the node as the new value, then requests fresh data only
                // when a field is bound.
                fireSettingsChange(null, node);
                if (AbstractSingleFieldWidget.this.getField() != null) {
                    updateValue();
                }
            }
        });
    }

    @Override
    public void activate(ViewDataProvider vdp) {
        // Activates the widget with its current bound fields, which are zero or one.
        activate(getBoundFields(), vdp);
    }

    private static String getMsg(String key, Object... param) {
        return NbBundle.getMessage(AbstractSingleFieldWidget.class, key, param);
    }

    /**
     * Passes this widget as the Editable only when a subclass implements that interface, and
     * passes null otherwise.
     */
    private void registerBrowsePanelKeys() {
        Editable editable = null;
        if (this instanceof Editable) {
            editable = (Editable) this;
        }
        CommonWidgetsUtils.registerStandardKeys(getBrowseModeComponent(), editable);
    }

    @Override
    protected JPanel getQueryModePanel() {
        return queryModePanel;
    }

    protected abstract JComponent getQueryEditComponent();

    @Override
    public JComponent getBuildModeRenderer() {
        return buildModeRenderer;
    }

    /**
     * Rebinds the browse renderer to the current context. Missing parts are passed as null, and
     * the row count is -1 when there is no vertex state.
     */
    protected void browseModeRendererChanged() {
        DFResultSet.VertexState vs = getVertexState();
        DFResultSet rs = (vs == null ? null : vs.getResultSet());
        DFField fld = getField();
        DFEntity entity = fld == null ? null : fld.getEntity();
        CFClassifier classifier = getForm() == null ? null : getForm().getClassifier();
        Object browseRenderer = getBrowseModeRenderer();
        int rowCount = (vs == null ? -1 : vs.getSize());
        RenderersRegistry.bindRenderer(browseRenderer, fld, entity, rs, classifier, rowCount);
        updateBorders();
    }

    protected final void setBeingEdited(boolean _editStarted) {
        editStarted = _editStarted;
        updateBorders();
    }

    @Override
    public void bind(List<? extends DFField> newFields) {
        // Only the first element is used: a null or empty list unbinds, and extra elements are
        // ignored.
        bind(newFields == null ? null : Iterables.getFirst(newFields, null));
    }

    /**
     * The order matters. The old field's listener is removed before the new field is set, so
     * events from a previous field never reach this widget. Then either the unbound state is set
     * up or a new listener and vertex state are attached.
     */
    private void bind(DFField newField) {
        UIUtilities.checkEDT();
        DFField oldField = Iterables.getFirst(getBoundFields(), null);
        if (oldField != null) {
            oldField.removePropertyChangeListener(fieldListener);
        }
        setField(newField);
        // Unbinding clears the registration, shows the UNBOUND marker and drops the vertex state.
        if (newField == null) {
            unregister();
            setStoredValue(SpecialWidgetValue.UNBOUND);
            refreshDisplayedValue();
            setVertexState((DFResultSet.VertexState) null);
        } else {
            fieldListener = new FieldListener();
            newField.addPropertyChangeListener(fieldListener);
            // Data is requested explicitly only when the vertex state did not change, a field was
            // bound before and the widget is activated.
            boolean vsChanged = setVertexState(VertexStates.findVertexState(getResultSet().getRootVertexState(), newField));
            if (!vsChanged && oldField != null && isActivated()) {
                updateValue();
            }
        }
        updateBorders();
        // The queryable adapter stays in the lookup only for a bound field that supportQueryable
        // accepts.
        if ((newField == null) || !supportQueryable()) {
            getLookup().remove(queryable);
        } else {
            getLookup().add(queryable);
        }
        // The old value is a singleton list, which holds null when nothing was bound before.
        firePropertyChange("boundFields", Collections.singletonList(oldField), getBoundFields());
    }

    /**
     * Wraps the field in an immutable list of zero or one element.
     */
    private void setField(DFField field) {
        UIUtilities.checkEDT();
        List<? extends DFField> list = field == null ? ImmutableList.<DFField>of() : ImmutableList.of(field);
        setBoundFields(list);
    }

    @Override
    protected final void setBoundFields(List<? extends DFField> fields) {
        // Passing two or more fields throws IllegalArgumentException.
        Preconditions.checkArgument(fields.size() <= 1, "%s can be bound only to one field", this);
        super.setBoundFields(fields);
    }

    /**
     * Returns null while the widget is unbound.
     */
    protected final DFField getField() {
        return Iterables.getFirst(getBoundFields(), null);
    }

    /**
     * Returns true only for a bound field whose data are editable, and only with exactly one row
     * selected; selecting three rows, for example, makes it return false.
     */
    protected boolean isEditable() {
        DFField f = getField();
        if (f != null && CommonWidgetsUtils.areDataEditable(getResultSet(), f)) {
            SelectionDescription selection = getVertexState().getSelection();
            if (!selection.isSingleRow()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Stores the value for the current selection of the vertex state, using the view's undo
     * manager.
     */
    protected void storeValue(Object newValue) {
        StoreHelper.storeValue(getField(), newValue, getVertexState(), getVertexState().getSelection(), getView().getUndoManager());
    }

    /**
     * A non-EDT variant that stores against an explicit selection and reports whether the store
     * succeeded; selectionChanged uses it with the previous selection.
     */
    protected boolean storeValue(Object newValue, SelectionDescription selection) {
        return StoreHelper.storeValueNonEdt(getField(), newValue, getVertexState(), selection, getView().getUndoManager());
    }

    /**
     * Runs off the EDT. It ignores the response unless the widget is activated and both the bound
     * field's entity and the vertex's entity match the response's entity.
     */
    @Override
    public void updateData(EntityDataResponse etyResponse) {
        UIUtilities.checkNotEDT();
        if (!isActivated()) {
            return;
        }
        if (!etyResponse.getEntity().getId().equals(getField().getEntity().getId())) {
            return;
        }
        super.updateData(etyResponse);
        Preconditions.checkState(getVertexState() != null, "VertexState should not be null");
        final DFField _field = getField();
        Preconditions.checkState(_field != null, "attempt to update data for unbound  widget");
        if (!getVertexState().getVertex().getEntity().getId().equals(etyResponse.getEntity().getId())) {
            return;
        }
        Optional<Comparable<?>> id = VertexStates.getIDForFirstSelectedRow(getVertexState(), true);
        RelationalData data = etyResponse.getData();
        // If the first selected row has id 42 and the response holds row 42, the field's value in
        // that row is stored; with no selection, or with row 42 absent, NO_DATA is stored.
        setStoredValue(id.isPresent() && data.containsRow(id.get()) ? data.value(id.get(), _field.getId()) : SpecialWidgetValue.NO_DATA);
        dataProvided = true;
        // Display and tooltip work is moved to the EDT and skipped when there is no browse
        // component.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (getBrowseModeComponent() != null) {
                    refreshDisplayedValue();
                    updateToolTipProvider(); //must run in EDT, updateData is called from a non EDT thread
                }
            }
        });
    }

    /**
     * Synchronized, because updateData writes from a worker thread while the EDT reads.
     */
    protected synchronized void setStoredValue(Object storedValue) {
        this.storedValue = storedValue;
    }

    protected synchronized Object getStoredValue() {
        return storedValue;
    }

    /**
     * The stored value is read inside the runnable and not at call time, so the display shows
     * whatever value is current when the runnable runs.
     */
    protected final void refreshDisplayedValue() {
        UIUtilities.invokeInAwtOrLater(new Runnable() {
            @Override
            public void run() {
                displayValue(getStoredValue());
            }
        });
    }

    /**
     * The result arrives through startingViewDataRequest, updateData and viewDataRequestFinished.
     * A request on a deactivated widget is logged as a warning plus an INFO entry with a stack
     * trace, and nothing is thrown.
     */
    @Override
    public final void updateValue() {
        if (isActivated()) {
            getViewDataProvider().newDataNeeded(this);
        } else {
            String msg = "Requested data for de-activated widget: " + this;
            LOG.warning(msg);
            LOG.log(Level.INFO, null, new IllegalStateException(msg));
        }
    }

    @Override
    public void startingViewDataRequest() {
        super.startingViewDataRequest();
        dataProvided = false;
    }

    /**
     * If no response matched this widget during the request, the empty-selection marker is
     * displayed.
     */
    @Override
    public void viewDataRequestFinished() {
        if (!isActivated()) {
            return;
        }
        if (!dataProvided) {
            setStoredValue(SpecialWidgetValue.EMPTY_SELECTION);
            refreshDisplayedValue();
        }
    }

    @Override
    public void resume() {
        // Fresh data are requested after resuming, so the value reflects any changes made
        // meanwhile.
        super.resume();
        updateValue();
    }

    /**
     * Returns false for other vertex states. During an edit with a known previous selection, a YES
     * answer saves the edited value against that old selection; a failed save returns false and
     * leaves the edit running. Otherwise the edit is stopped with false passed to stopEdit.
     */
    @Override
    public boolean selectionChanged(DFResultSet.VertexState vs, SelectionDescription from, SelectionDescription to) {
        if (!getVertexState().equals(vs)) {
            return false;
        }
        if (editStarted && from != null) {
            Object displayedValue = getValueDuringEditCancellation();
            if (NotifyDescriptor.YES_OPTION.equals(askSaveChanges())) {
                if (!storeValue(displayedValue, from)) {
                    return false;
                }
            }
            // Cleared again here so that later focus-lost events can commit once more.
            suppressFocusLostCommit = false;
            Editable editable = getLookup().lookup(Editable.class);
            if (editable != null) {
                editable.stopEdit(false);
            }
        }
        // An empty new selection shows EMPTY_SELECTION at once, because no data request will
        // deliver a value for it.
        if (to.isEmpty()) {
            setStoredValue(SpecialWidgetValue.EMPTY_SELECTION);
            refreshDisplayedValue();
        }
        // Returns true only when the new selection is not empty.
        return !to.isEmpty();
    }

    @Override
    public void sortDirectiveChanged(DFResultSet.VertexState vs, SortDirective oldSort, SortDirective newSort) {
        // Borders are redrawn only for this widget's own vertex state.
        if (getVertexState().equals(vs)) {
            updateBorders();
        }
    }

    /**
     * Id list changes need no action in a single-value widget.
     */
    @Override
    public void idsChanged(DFResultSet.VertexState vs, List<? extends Comparable<?>> oldList, List<? extends Comparable<?>> newList) {
    }

    /**
     * This widget does not react to whether a query is running.
     */
    @Override
    public void setQueryIsRunning(boolean queryIsRunning) {
    }

    /**
     * Called on the EDT with the stored value, which may be null or a SpecialWidgetValue marker.
     */
    protected abstract void displayValue(Object value);

    /**
     * This value is what gets saved when the user answers YES during a selection change; the
     * default of null means nothing has been edited.
     */
    protected Object getValueDuringEditCancellation() {
        return null;
    }

    /**
     * When the property sheet is confirmed, fresh data are requested for a bound field and then
     * the settings change is fired.
     */
    public final void customizeUISettings() {
        Iterable<Object> beans = customizableBeans();
        if (CommonWidgetsUtils.openPropertySheetFor(beans)) {
            if (getField() != null) {
                updateValue();
            }
            fireSettingsChange(null, beans);
        }
    }

    protected abstract Iterable<Object> customizableBeans();

    /**
     * Shows a modal yes/no confirmation that names the bound field and returns the option the user
     * chose; a bound field is required.
     */
    protected Object askSaveChanges() {
        suppressFocusLostCommit = true; //because invoking modal dialog can cause additional focus lost events
        String msg = getMsg("MSG_AskSaveChanges", getField().getName());
        NotifyDescriptor desc = new NotifyDescriptor.Confirmation(msg, NotifyDescriptor.YES_NO_OPTION);
        Object res = DialogDisplayer.getDefault().notify(desc);
        suppressFocusLostCommit = false;
        return res;
    }

    /**
     * The field listener is removed before super.release runs, and then every reference held by
     * this widget is cleared.
     */
    @Override
    public void release() {
        UIUtilities.checkEDT();
        if (getField() != null) {
            getField().removePropertyChangeListener(fieldListener);
        }
        super.release();
        setStoredValue(null);
        buildModeRenderer = null;
        queryModePanel = null;
        fieldListener = null;
        if (toolTipProvider != null) {
            toolTipProvider.detach();
            toolTipProvider.dispose();
            toolTipProvider = null;
        }
    }

    /**
     * Swing reports the popup trigger on press on some platforms and on release on others, so both
     * events are checked; the menu is shown only when it has items.
     */
    protected MouseListener createBrowsePopupListener(final javax.swing.JComponent component) {
        return new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    Point p = new Point(e.getX(), e.getY());
                    JPopupMenu contextMenu = createBrowsePopup();
                    if (contextMenu != null && contextMenu.getComponentCount() > 0) {
                        contextMenu.show(component, p.x, p.y);
                    }
                }
            }
        };
    }

    @Override
    public JPopupMenu getPopup() {
        return createBrowsePopup();
    }

    /**
     * An unbound widget offers only binding and properties. A bound widget gets grouped sort,
     * edit, search, clipboard, delete, formatting and properties actions, plus reload only for
     * Cacheable widgets.
     */
    protected JPopupMenu createBrowsePopup() {
        JPopupMenu menu = new JPopupMenu();
        if (getField() == null) {
            CommonWidgetsUtils.addActionToMenu(menu, BindFieldToWidgetAction.class);
            CommonWidgetsUtils.addActionToMenu(menu, IJCWidgetPropertiesAction.class);
        } else {
            CommonWidgetsUtils.addActionToMenu(menu, SortAscAction.class);
            CommonWidgetsUtils.addActionToMenu(menu, SortDescAction.class);
            CommonWidgetsUtils.addActionToMenu(menu, UnsortAllAction.class);
            menu.addSeparator();
            CommonWidgetsUtils.addActionToMenu(menu, StartEditSelectedDataAction.class);
            menu.addSeparator();
            if (this instanceof IJCWidget.Cacheable) {
                CommonWidgetsUtils.addActionToMenu(menu, ReloadWidgetURLAction.class);
                menu.addSeparator();
            }
            CommonWidgetsUtils.addActionToMenu(menu, SearchByValueAction.class);
            CommonWidgetsUtils.addActionToMenu(menu, SearchByValueAddAction.class);
            menu.addSeparator();
            CommonWidgetsUtils.addActionToMenu(menu, CutAction.class);
            CommonWidgetsUtils.addActionToMenu(menu, CopyAction.class);
            CommonWidgetsUtils.addActionToMenu(menu, PasteAction.class);
            menu.addSeparator();
            CommonWidgetsUtils.addActionToMenu(menu, DeleteSelectedDataAction.class);
            CommonWidgetsUtils.addActionToMenu(menu, DeleteRowsAction.class);
            CommonWidgetsUtils.addActionToMenu(menu, DeleteDFFieldAction.class);
            menu.addSeparator();
            CommonWidgetsUtils.addActionToMenu(menu, ConditionalFormattingAction.class);
            CommonWidgetsUtils.addActionToMenu(menu, IJCWidgetPropertiesAction.class);
        }
        return menu;
    }

    @Override
    public boolean isSelectionViewable() {
        return false;
    }

    /**
     * Shows the stored value in a non-modal dialog with a close button. A viewable renderer
     * supplies its own viewer and size, a table cell renderer is placed into a disabled one-cell
     * table, and any other renderer type shows nothing.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void showViewer() {
        JComponent viewerComp;
        Object currentRenderer = getBrowseModeRenderer();
        Dimension preferredSize = null;
        Object _storedValue = getStoredValue();

        if (currentRenderer instanceof IJCWidgetRendererViewable) {
            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            IJCWidgetRendererViewable viewable = (IJCWidgetRendererViewable) currentRenderer;
            panel.add(viewable.createViewer(_storedValue), BorderLayout.CENTER);
            viewerComp = panel;
            preferredSize = viewable.getPreferredViewerSize(_storedValue);
        } else if (currentRenderer instanceof TableCellRenderer) {
            DefaultTableModel tm = new DefaultTableModel(new Object[][]{{_storedValue}}, new Object[]{""});
            final JTable t = new JTable(tm);
            t.setEnabled(false);
            t.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // Keeps the single row as tall as the table, so the cell fills the dialog.
                    t.setRowHeight(t.getSize().height);
                }
            });
            t.getColumnModel().getColumn(0).setCellRenderer((TableCellRenderer) currentRenderer);
            viewerComp = t;
        } else {
            return;
        }
        // The table path always uses this 300 by 300 size, and the viewable path uses it when the
        // renderer returns no size.
        if (preferredSize == null) {
            preferredSize = new Dimension(300, 300);
        }
        final JButton closeButton = new JButton(getMsg("LBL_Close"));
        DialogDescriptor dd = new DialogDescriptor(viewerComp, getMsg("TITLE_ViewValue"), false, new Object[]{closeButton}, closeButton,
                DialogDescriptor.DEFAULT_ALIGN, HelpCtx.DEFAULT_HELP, null, true);
        Dialog dialog = DialogDisplayer.getDefault().createDialog(dd);
        dialog.setSize(preferredSize);
        UIUtilities.centerDialog(dialog);
        dialog.setVisible(true);
    }

    @Override
    public void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition, double lineWidthTop, double lineWidthLeft,
            double lineWidthBottom, double lineWidthRight) throws JRException {
        // The border line widths are ignored, and the widget is printed as a cell.
        getTemplate(builder, printPosition, true);
    }

    /**
     * Generates the template for printing inside the specified box.
     *
     * @param builder The JasperReports XML template builder object. Used to store the global styles and
     * data description from the filed descriptions.
     * @param printPosition the coordinates (in 72nd-of-an-inch units) and size of the "normal" drawing
     * size on a 72 DPI device.
     * @param isCell a cell can drop its border, while a board cannot.
     */
    @Override
    public void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition, boolean isCell) throws JRException {
        // Prints the border and title, then returns the remaining area that the renderer fills.
        Rectangle2D innerRectangle = borderSupport.print(builder, printPosition, getTitle());

        if (getBrowseModeRenderer() != null) {
            // The renderer is always printed with isCell false; a renderer without JRPrintable in
            // its lookup only produces an INFO log entry.
            JRPrintable rendererPrinter = getBrowseModeRenderer().getLookup().lookup(JRPrintable.class);
            if (rendererPrinter != null) {
                rendererPrinter.getTemplate(builder, innerRectangle, false);
            } else {
                LOG.log(Level.INFO, "Renderer {0} does not support printing. Cannot print widget {1}."
                            , new Object[] {getBuildModeRenderer(), this});
            }
        }
    }

    @Override
    public boolean isMultipleRow() {
        return false;
    }

    @Override
    protected final boolean isBeingEdited() {
        return editStarted;
    }

    /**
     * Returns false when unbound; otherwise it returns whether the field is queryable.
     */
    protected boolean supportQueryable() {
        DFField f = getField();
        return f == null ? false : f.isQueryable();
    }

    /**
     * Runs on the EDT after each data update. Any previous provider is disposed first, and a
     * message derived from the bound fields takes precedence over the tooltip field set in the
     * widget settings.
     */
    private void updateToolTipProvider() {
        if (toolTipProvider != null) {
            toolTipProvider.detach();
            toolTipProvider.dispose();
            toolTipProvider = null;
        }

        DFResultSet.VertexState vs = getVertexState();

        if (vs == null) {
            return;
        }

        CS settings = getWidgetSettings();
        String msg = TooltipMessageProviders.getTooltipMessage(getBoundFields());

        if (msg != null) {
            toolTipProvider = new WidgetToolTipProvider(getBrowseModeComponent(), msg);
            toolTipProvider.attach();
        } else if (settings.hasToolTip()) {
            toolTipProvider = new WidgetToolTipProvider(getBrowseModeComponent(), getVertexState(), settings.getToolTipField());
            toolTipProvider.attach();
        }
    }

    /**
     * A name change only redraws the borders. An invalidation unbinds the widget on the EDT, but
     * only when this listener is still the current one, so that a listener from an earlier binding
     * cannot unbind a newly bound field.
     */
    private class FieldListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("name".equals(evt.getPropertyName())) {
                updateBorders();
            } else if ("valid".equals(evt.getPropertyName())) {
                final DFField field = getField();
                // The Throwable is created only to record the stack trace in the FINE-level log.
                if (LOG.isLoggable(Level.FINE)) {
                    Throwable trace = new Throwable("Field invalidated, trying to unbind widget: field = " + field + ", widget = "
                            + AbstractSingleFieldWidget.this);
                    LOG.log(Level.FINE, null, trace);
                }
                UIUtilities.invokeInAwtOrLater(new Runnable() {
                    @Override
                    public void run() {
                        //Unbind only if the widget is still bound through this listener
                        if (fieldListener == FieldListener.this) {
                            if (LOG.isLoggable(Level.FINE)) {
                                Throwable trace = new Throwable("Unbinding widget: original field = " + field + ", widget = "
                                        + AbstractSingleFieldWidget.this);
                                LOG.log(Level.FINE, null, trace);
                            }
                            bind((DFField) null);
                        }
                    }
                });
            }
        }

    }
}
