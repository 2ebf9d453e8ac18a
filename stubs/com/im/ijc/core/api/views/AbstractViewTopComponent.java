/* Stand-in for the host application's widget API (not available): written from this project's callers. */
package com.im.ijc.core.api.views;

import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.data.ViewDataProvider;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.core.api.actions.BindFieldToWidgetAction;
import com.im.ijc.core.api.actions.IJCWidgetPropertiesAction;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.datatransfer.IJCDataTransferFlavors;
import com.im.ijc.core.api.datatransfer.TableDataTransferObject;
import com.im.ijc.core.api.datatransfer.TableDataTransferSupport;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.ContextAwareAction;
import org.openide.util.RequestProcessor;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;
import org.openide.windows.TopComponent;

/**
 * The window of a form: it shows one view, holds the view's widgets and gets their data from
 * the view data provider. It lays the widgets out at the bounds of their {@link FormItemData}
 * (a widget without bounds goes below the others, at its preferred size) and shows each one's
 * component for the form's mode: the build mode renderer in design mode, the query mode
 * component of a {@link IJCWidget.Queryable} in query mode (else the build mode renderer), the
 * browse mode component in browse mode. When the keyboard focus goes into a widget or a mouse
 * button is pressed on it, the form activates the widget's node and becomes the active window, so
 * the host's actions act on that widget and the form's action map serves Copy. In design mode a
 * layer over the widgets takes the mouse, and a right-click on a widget shows the designer's menu
 * with the widget's own actions.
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
    private FormViewSingleWidgetPrintLayout singleWidgetPrintLayout;
    private final PropertyChangeListener layoutListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            FormItemData data = (FormItemData) evt.getSource();
            if (FormItemData.PROP_PREFERRED_SIZE.equals(evt.getPropertyName()) && data.getBounds() != null
                    && data.getPreferredSize() != null) {
                Rectangle b = data.getBounds();
                data.setBounds(new Rectangle(b.getLocation(), data.getPreferredSize()));
            } else if (FormItemData.PROP_BOUNDS.equals(evt.getPropertyName())) {
                SwingUtilities.invokeLater(AbstractViewTopComponent.this::layoutWidgets);
            }
        }
    };
    private IJCWidget activeWidget;
    private final AWTEventListener activation = new AWTEventListener() {
        @Override
        public void eventDispatched(AWTEvent e) {
            Component c = (Component) e.getSource();
            // not the focus given back on the window's activation: it may come after a click on another widget
            boolean focusGained = e.getID() == FocusEvent.FOCUS_GAINED
                    && ((FocusEvent) e).getCause() != FocusEvent.Cause.ACTIVATION;
            IJCWidget widget = focusGained ? getWidget(c) : e.getID() == MouseEvent.MOUSE_PRESSED
                    || e.getID() == MouseEvent.MOUSE_RELEASED ? getWidgetAt((MouseEvent) e) : null;
            if (widget == null) {
                return;
            }
            if (widget != activeWidget) {
                activeWidget = widget;
                setActivatedNodes(new Node[]{new AbstractNode(Children.LEAF, Lookups.fixed(
                        (IJCWidgetCookie) () -> widget, SchemaProviderCookie.of(view.getDataTree().getSchema())))});
            }
            if (getRegistry().getActivated() != AbstractViewTopComponent.this) {
                requestActive();
            }
            if (viewMode == ViewMode.DESIGN && e instanceof MouseEvent && ((MouseEvent) e).isPopupTrigger()) {
                JPopupMenu menu = new JPopupMenu();
                menu.add(SystemAction.get(BindFieldToWidgetAction.class).getPopupPresenter());
                menu.add(SystemAction.get(IJCWidgetPropertiesAction.class).getPopupPresenter());
                if (widget instanceof IJCWidget.ActionsProvider) {
                    for (ContextAwareAction a : ((IJCWidget.ActionsProvider) widget).getActions()) {
                        menu.add(a.createContextAwareInstance(getLookup()));
                    }
                }
                menu.show(c, ((MouseEvent) e).getX(), ((MouseEvent) e).getY());
            }
        }
    };

    /** Lies over the widgets in design mode and takes the mouse, as the designer does: the widgets' own views get none. */
    private final JComponent designLayer = new JComponent() {
    };

    protected AbstractViewTopComponent(DFView view, ViewDataProvider viewDataProvider) {
        this.view = view;
        this.viewDataProvider = viewDataProvider;
        setName(view.getName());
        setLayout(null);
        // a listener, so that Swing hands the layer the mouse events
        designLayer.addMouseListener(new MouseAdapter() {
        });
        // the target of NetBeans' Copy action (Ctrl+C) in the form
        getActionMap().put("copy-to-clipboard", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                IJCWidget widget = getFocusedWidget();
                if (widget != null) {
                    RequestProcessor.getDefault().post(() -> copyToClipboard(widget));
                }
            }
        });
    }

    /**
     * Puts the selected rows of the widget, with its selected fields, on the clipboard as text: a
     * line per row, the values parted by tabs. Reads the data, so not on the event thread.
     */
    private static void copyToClipboard(IJCWidget widget) {
        try {
            TableDataTransferObject data = (TableDataTransferObject) TableDataTransferSupport.createTableData(() -> widget)
                    .getTransferData(IJCDataTransferFlavors.FLAVOR_TABLE_DATA);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < data.getRowsCount(); i++) {
                List<String> values = new ArrayList<>();
                for (DFField f : data.getFields()) {
                    Object v = data.getRowAt(i).value(f.getId());
                    values.add(v == null ? "" : v instanceof Object[]
                            ? Arrays.stream((Object[]) v).map(String::valueOf).collect(Collectors.joining(", ")) : String.valueOf(v));
                }
                text.append(i > 0 ? "\n" : "").append(String.join("\t", values));
            }
            StringSelection selection = new StringSelection(text.toString());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
        } catch (UnsupportedFlavorException | IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The forms now open. */
    public static ViewRegistry getViewRegistry() {
        return REGISTRY;
    }

    public DFView getView() {
        return view;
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
        FormItemData data = widget.getFormData();
        if (data.getBounds() == null) {
            int y = 0;
            for (IJCWidget.DesignerHandle w : widgets) {
                Rectangle b = w.getFormData().getBounds();
                y = b == null ? y : Math.max(y, b.y + b.height);
            }
            JComponent c = getComponent(widget, ViewMode.DESIGN);
            if (c != null) {
                // measured on the form, whose font it inherits (layoutWidgets places it again)
                add(c);
            }
            Dimension size = data.getPreferredSize() != null ? data.getPreferredSize()
                    : c != null ? c.getPreferredSize() : new Dimension();
            data.setBounds(new Rectangle(10, y + 10, Math.max(size.width, 200), Math.max(size.height, 30)));
        }
        data.addPropertyChangeListener(layoutListener);
        layoutWidgets();
        // as the host does once the form has data: the widget starts (e.g. its script's INIT runs)
        if (getResultSet() != null) {
            widget.resume();
        }
    }

    /** Takes the widget off the form and releases it. */
    public void removeWidget(IJCWidget.DesignerHandle widget) {
        if (widgets.remove(widget)) {
            widget.getFormData().removePropertyChangeListener(layoutListener);
            widget.release();
            widget.getFormData().setForm(null);
            layoutWidgets();
        }
    }

    /** The component the widget shows in the mode. */
    public static JComponent getComponent(IJCWidget widget, ViewMode mode) {
        if (mode == ViewMode.BROWSE) {
            return widget.getBrowseModeComponent();
        }
        if (mode == ViewMode.QUERY) {
            IJCWidget.Queryable q = widget instanceof IJCWidget.Queryable ? (IJCWidget.Queryable) widget
                    : widget.getLookup().lookup(IJCWidget.Queryable.class);
            if (q != null && q.getQueryModeComponent() != null) {
                return q.getQueryModeComponent();
            }
        }
        return widget.getBuildModeRenderer();
    }

    /** Shows each widget's component for the form's mode at the widget's bounds. */
    private void layoutWidgets() {
        removeAll();
        if (viewMode == ViewMode.DESIGN) {
            designLayer.setBounds(new Rectangle(getPreferredSize()));
            add(designLayer);
        }
        for (IJCWidget.DesignerHandle w : widgets) {
            JComponent c = getComponent(w, viewMode);
            Rectangle b = w.getFormData().getBounds();
            if (c != null && b != null) {
                c.setBounds(b);
                add(c);
            }
        }
        revalidate();
        repaint();
    }

    /** Large enough for all widgets, so the form can sit in a scroll pane. */
    @Override
    public Dimension getPreferredSize() {
        Rectangle all = new Rectangle();
        for (IJCWidget.DesignerHandle w : widgets) {
            Rectangle b = w.getFormData().getBounds();
            if (b != null) {
                all = all.union(b);
            }
        }
        return new Dimension(all.x + all.width + 10, all.y + all.height + 10);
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
        layoutWidgets();
    }

    /** The widget whose component has the keyboard focus, or null. */
    public IJCWidget getFocusedWidget() {
        return getWidget(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
    }

    /** The widget that shows the component (or one it lies in), or null. */
    private IJCWidget getWidget(Component component) {
        if (component == null) {
            return null;
        }
        for (IJCWidget w : widgets) {
            JComponent c = getComponent(w, viewMode);
            if (c != null && (c == component || SwingUtilities.isDescendingFrom(component, c))) {
                return w;
            }
        }
        return null;
    }

    /**
     * The widget under the mouse, or null. Swing gives a press to the deepest component that takes
     * the mouse, which may lie outside the widget (the form's scroll pane) or over it (the design layer).
     */
    private IJCWidget getWidgetAt(MouseEvent e) {
        Component c = e.getComponent();
        Point p = SwingUtilities.convertPoint(c, e.getPoint(), this);
        if (!SwingUtilities.isDescendingFrom(c, this) && !SwingUtilities.isDescendingFrom(this, c) || !getVisibleRect().contains(p)) {
            return null;
        }
        for (IJCWidget w : widgets) {
            JComponent wc = getComponent(w, viewMode);
            if (wc != null && wc.getParent() == this && wc.getBounds().contains(p)) {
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

    /** True when the form holds exactly one widget, which then prints alone over the page. */
    public boolean isSingleWidgetPrintForm() {
        return widgets.size() == 1;
    }

    /** The print layout the single widget set, or null. */
    public FormViewSingleWidgetPrintLayout getSingleWidgetPrintLayout() {
        return singleWidgetPrintLayout;
    }

    public void setSingleWidgetPrintLayout(FormViewSingleWidgetPrintLayout layout) {
        this.singleWidgetPrintLayout = layout;
    }

    @Override
    protected void componentOpened() {
        REGISTRY.forms.put(view, this);
    }

    @Override
    protected void componentClosed() {
        REGISTRY.forms.remove(view, this);
    }

    @Override
    public int getPersistenceType() {
        return PERSISTENCE_NEVER;
    }

    /** A form shown in a window outside the window system (as in the example) counts as opened too. */
    @Override
    public void addNotify() {
        super.addNotify();
        REGISTRY.forms.put(view, this);
        Toolkit.getDefaultToolkit().addAWTEventListener(activation,
                AWTEvent.FOCUS_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        REGISTRY.forms.remove(view, this);
        Toolkit.getDefaultToolkit().removeAWTEventListener(activation);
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
