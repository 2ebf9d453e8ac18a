/* Stand-in for the host application's widget API (not available): written from this project's callers. */
package com.im.ijc.core.api.views;

import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.data.ViewDataProvider;
import com.im.ijc.cf.api.CFClassifier;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.openide.windows.TopComponent;

/**
 * The window of a form: it shows one view, holds the view's widgets and gets their data from
 * the view data provider.
 */
public abstract class AbstractViewTopComponent extends TopComponent {

    private static final ViewRegistry REGISTRY = new ViewRegistry();

    private final DFView view;
    private final ViewDataProvider viewDataProvider;
    private final CFClassifier classifier = new CFClassifier() {
    };
    private final List<IJCWidget.DesignerHandle> widgets = new CopyOnWriteArrayList<>();
    private ViewMode viewMode = ViewMode.DESIGN;
    private boolean modified;

    protected AbstractViewTopComponent(DFView view, ViewDataProvider viewDataProvider) {
        this.view = view;
        this.viewDataProvider = viewDataProvider;
        setName(view.getName());
    }

    /** The forms now open. */
    public static ViewRegistry getViewRegistry() {
        return REGISTRY;
    }

    public DFView getView() {
        return view;
    }

    public ViewDataProvider getViewDataProvider() {
        return viewDataProvider;
    }

    public DFResultSet getResultSet() {
        return viewDataProvider.getResultSet();
    }

    /** The conditional formatting of the form. */
    public CFClassifier getClassifier() {
        return classifier;
    }

    public Iterable<IJCWidget> getWidgets() {
        return Collections.<IJCWidget>unmodifiableList(widgets);
    }

    /**
     * Places the widget on the form, activates it with the form's view data provider and switches
     * it to the form's mode. Call on the event thread.
     */
    public void addWidget(IJCWidget.DesignerHandle widget) {
        widgets.add(widget);
        widget.getFormData().setForm(this);
        widget.activate(viewDataProvider);
        widget.setViewMode(viewMode);
    }

    /** Takes the widget off the form and releases it. */
    public void removeWidget(IJCWidget.DesignerHandle widget) {
        if (widgets.remove(widget)) {
            widget.release();
            widget.getFormData().setForm(null);
        }
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    /** Switches the form and all its widgets to the mode. */
    public void setViewMode(ViewMode mode) {
        viewMode = mode;
        for (IJCWidget.DesignerHandle w : widgets) {
            w.setViewMode(mode);
        }
    }

    /** The widget whose component has the keyboard focus, or null. */
    public IJCWidget getFocusedWidget() {
        Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (focusOwner == null) {
            return null;
        }
        for (IJCWidget w : widgets) {
            JComponent c = viewMode == ViewMode.DESIGN ? w.getBuildModeRenderer() : w.getBrowseModeComponent();
            if (c != null && (c == focusOwner || SwingUtilities.isDescendingFrom(focusOwner, c))) {
                return w;
            }
        }
        return null;
    }

    /** Notes that the form has unsaved changes. */
    public void markAsModified() {
        boolean old = modified;
        modified = true;
        firePropertyChange("modified", old, true);
    }

    public boolean isModified() {
        return modified;
    }

    @Override
    protected void componentOpened() {
        REGISTRY.forms.put(view, this);
    }

    @Override
    protected void componentClosed() {
        REGISTRY.forms.remove(view, this);
    }

    /** The open forms by view. */
    public static final class ViewRegistry {

        private final Map<DFView, AbstractViewTopComponent> forms = new ConcurrentHashMap<>();

        private ViewRegistry() {
        }

        /** The open form of the view, or null. */
        public AbstractViewTopComponent getIfOpened(DFView view) {
            return forms.get(view);
        }
    }
}
