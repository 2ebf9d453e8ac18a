/*
 * Base of the widgets: it keeps the descriptor a widget was built from, casts the descriptor's
 * settings to the widget's settings type and takes an unmodifiable copy of its fields. It tracks
 * view mode, activation and suspension in volatile fields, so a write on one thread is seen by
 * reads on others. Subclasses supply the border, the two components and the reaction to a mode
 * change, which setViewMode calls only on a real change. The provider handed to activate is the
 * first source of result sets, and the form is the fallback. The script hooks find a Scriptable in
 * the widget's own lookup and a runner in the global lookup, and count only a Boolean true result
 * as handled.
 */
package com.im.ijc.widgets.abstractwidget;

import com.google.common.base.Preconditions;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.data.ViewDataProvider;
import com.im.df.api.support.ViewDataConsumer;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.FormItemData;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.IJCWidgetFactoriesProvider;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.scripting.api.Scriptable;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import org.openide.util.Lookup;

/**
 * Root of all widgets: keeps the descriptor the widget was made from, its settings and bound
 * fields, its lookup, its place on the form, the view mode and the activation state, and runs the
 * widget's script for the double-click and edit events.
 *
 * @param <S> the settings of the widget
 */
public abstract class AbstractWidget<S extends CommonWidgetSettings<? extends com.chemaxon.ijc.form.api.AbstractWidget>>
        implements IJCWidget.DesignerHandle, ViewDataConsumer {

    /** Script events fired by the hooks. */
    public static final String EVENT_ON_DOUBLE_CLICK = "onDoubleClick";
    public static final String EVENT_BEFORE_EDIT = "beforeEdit";
    public static final String EVENT_AFTER_EDIT = "afterEdit";

    private final DesignerHandleDescriptor descriptor;
    /**
     * Built in the constructor with this widget, after settings and fields are set.
     */
    private final WidgetLookup lookup;
    private final FormItemData formData = new FormItemData();
    /**
     * Listeners receive events whose source is this widget.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    private S settings;
    /**
     * Never null: copy turns a null list into an empty one, so isBound and callers can iterate
     * without a null check.
     */
    private volatile List<? extends DFField> boundFields;
    private volatile ViewDataProvider viewDataProvider;
    private volatile boolean activated;
    private volatile boolean suspended;
    private volatile ViewMode viewMode = ViewMode.DESIGN;

    @SuppressWarnings("unchecked")
    public AbstractWidget(DesignerHandleDescriptor descriptor) {
        this.descriptor = Preconditions.checkNotNull(descriptor, "descriptor");
        // Unchecked cast: a descriptor whose settings are not of type S fails only later, where a
        // subclass uses them as S.
        this.settings = (S) descriptor.getSettings();
        this.boundFields = copy(descriptor.getFields());
        this.lookup = new WidgetLookup(this);
    }

    /**
     * Snapshot, not a view: changes the caller later makes to its own list do not reach the
     * widget. Any attempt to modify the returned list throws UnsupportedOperationException.
     */
    private static List<? extends DFField> copy(List<? extends DFField> fields) {
        return fields == null ? Collections.<DFField>emptyList()
                : Collections.unmodifiableList(new ArrayList<DFField>(fields));
    }

    /**
     * The descriptor the widget was made from.
     */
    protected DesignerHandleDescriptor getDescriptor() {
        return descriptor;
    }

    public DFView getView() {
        return descriptor.getView();
    }

    //<editor-fold defaultstate="collapsed" desc="Settings">
    /**
     * The current settings; may be null while the widget is being built.
     */
    public S getWidgetSettings() {
        return settings;
    }

    protected void setSettings(S settings) {
        // Does not notify listeners; a caller that wants the form to save the change must also
        // call fireSettingsChange.
        this.settings = settings;
    }

    /**
     * Tells the form that the settings changed, so it saves them.
     */
    protected void fireSettingsChange(Object oldValue, Object newValue) {
        // PropertyChangeSupport sends nothing when the old and new values are equal and non-null,
        // so passing the same object twice saves nothing.
        firePropertyChange(PROP_SETTINGS, oldValue, newValue);
    }

    protected abstract WidgetBorder getBorder();

    /**
     * The name of the widget type, e.g. for dialog titles: the display name of the widget's
     * factory.
     */
    protected String getWidgetTypeDisplayName() {
        // The factory is looked up by the descriptor's factory id each time. When none is
        // registered, the class's simple name is used instead.
        IJCWidgetFactory<?> factory = IJCWidgetFactoriesProvider.getDefault().findFactoryById(descriptor.getFactoryId());
        return factory != null ? factory.getDisplayName() : getClass().getSimpleName();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Fields">
    @Override
    public List<? extends DFField> getBoundFields() {
        return boundFields;
    }

    protected void setBoundFields(List<? extends DFField> fields) {
        this.boundFields = copy(fields);
    }

    public boolean isBound() {
        // Relies on getBoundFields never returning null; a subclass that overrides it must keep
        // that.
        return !getBoundFields().isEmpty();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Form, mode and life cycle">
    @Override
    public WidgetLookup getLookup() {
        return lookup;
    }

    @Override
    public FormItemData getFormData() {
        return formData;
    }

    @Override
    public AbstractViewTopComponent getForm() {
        // Null until something sets the form on formData; getResultSet handles that case.
        return formData.getForm();
    }

    @Override
    public ViewMode getViewMode() {
        return viewMode;
    }

    /**
     * Calls {@link #modeChanged} when the mode differs from the current one.
     */
    @Override
    public void setViewMode(ViewMode mode) {
        Preconditions.checkNotNull(mode, "mode");
        // The old mode is read once, so modeChanged receives the mode that was really replaced.
        ViewMode oldMode = viewMode;
        if (oldMode != mode) {
            // Assigned before the callback, so getViewMode called inside modeChanged already
            // returns the new mode.
            viewMode = mode;
            modeChanged(oldMode, mode);
        }
    }

    protected abstract void modeChanged(ViewMode oldMode, ViewMode newMode);

    @Override
    public void activate(ViewDataProvider vdp) {
        // A null provider throws NullPointerException before the activated flag is set, so the
        // widget is never marked active without a provider.
        this.viewDataProvider = Preconditions.checkNotNull(vdp, "vdp");
        activated = true;
    }

    @Override
    public boolean isActivated() {
        return activated;
    }

    /**
     * The provider given at activation; null before it and after release.
     */
    public ViewDataProvider getViewDataProvider() {
        return viewDataProvider;
    }

    /**
     * The result set of the view data provider, or of the form before activation.
     */
    public DFResultSet getResultSet() {
        // Read once into a local, because release may clear the volatile field between the null
        // check and the call.
        ViewDataProvider vdp = getViewDataProvider();
        if (vdp != null) {
            return vdp.getResultSet();
        }
        AbstractViewTopComponent form = getForm();
        // Null when the widget is neither activated nor placed on a form.
        return form != null ? form.getResultSet() : null;
    }

    @Override
    public void release() {
        // Clearing the provider makes getResultSet fall back to the form again.
        activated = false;
        viewDataProvider = null;
    }

    @Override
    public void suspend() {
        // Only sets the flag; activation and the provider stay as they were, and resume simply
        // clears the flag again.
        suspended = true;
    }

    @Override
    public void resume() {
        suspended = false;
    }

    @Override
    public boolean isSuspended() {
        return suspended;
    }

    public boolean isSelectionViewable() {
        return false;
    }

    /**
     * Reloads the shown value; a widget without data has nothing to reload.
     */
    public void updateValue() {
    }

    /**
     * Whether the selection of the vertex state is a single row, whose file can be downloaded.
     */
    protected boolean isSelectionDownloadable(DFResultSet.VertexState vs) {
        // A null vertex state is treated as not downloadable rather than failing.
        return vs != null && vs.getSelection().isSingleRow();
    }

    @Override
    public abstract JComponent getBuildModeRenderer();

    @Override
    public abstract JComponent getBrowseModeComponent();
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Property changes">
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        pcs.firePropertyChange(propertyName, oldValue, newValue);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Script hooks">
    /**
     * @return true when the widget's script handled the double click, so editing must not start
     */
    public boolean handleOnDoubleClick() {
        // Only a Boolean true counts: no script, no runner, a null result or a non-Boolean result
        // such as the string "true" all give false.
        return Boolean.TRUE.equals(runScript(EVENT_ON_DOUBLE_CLICK));
    }

    /**
     * @return true when the widget's script vetoes the edit
     */
    public boolean handleBeforeEdit() {
        return Boolean.TRUE.equals(runScript(EVENT_BEFORE_EDIT));
    }

    public void handleAfterEdit() {
        // The result is ignored; this event can neither veto nor report handling.
        runScript(EVENT_AFTER_EDIT);
    }

    /**
     * Runs the script of the Scriptable in the widget's lookup. Null when the widget has none or
     * no script runner is registered.
     */
    private Object runScript(String eventType) {
        // The Scriptable comes from this widget's own lookup, so only widgets that put one there
        // run scripts.
        Scriptable scriptable = getLookup().lookup(Scriptable.class);
        if (scriptable == null) {
            return null;
        }
        // The runner comes from the global lookup; with no runner registered, every hook quietly
        // does nothing.
        Scriptable.Runner runner = Lookup.getDefault().lookup(Scriptable.Runner.class);
        if (runner == null) {
            return null;
        }
        return runner.run(scriptable, eventType);
    }

    /**
     * The Scriptable a widget puts into its lookup: its script runs on the widget's events with the
     * properties the widget collects.
     */
    public static abstract class AbstractWidgetScriptable implements Scriptable {

        private final String defaultScriptName;

        /**
         * @param widget the scripted widget
         * @param defaultScriptName the script run on the widget's events
         */
        public AbstractWidgetScriptable(AbstractWidget<?> widget, String defaultScriptName) {
            // A null script name throws NullPointerException, so getScriptName never returns null.
            this.defaultScriptName = Preconditions.checkNotNull(defaultScriptName, "defaultScriptName");
        }

        @Override
        public String getScriptName() {
            return defaultScriptName;
        }

        /**
         * The title of the widget.
         */
        protected abstract String getTitle();
    }
    //</editor-fold>
}
