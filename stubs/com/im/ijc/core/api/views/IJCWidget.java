/* Stand-in for the host application's widget API (not available): written from this project's callers. */
package com.im.ijc.core.api.views;

import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.data.ViewDataProvider;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;

/**
 * A widget of a form. Its lookup holds the widget itself and its optional facets (the nested
 * interfaces below), which a widget may also implement directly.
 */
public interface IJCWidget extends Lookup.Provider {

    /** The fields the widget is bound to; empty when unbound. */
    List<? extends DFField> getBoundFields();

    /** The bound fields the user has selected in the widget. */
    List<? extends DFField> getSelectedFields();

    /** The vertex state the widget shows, or null. */
    DFResultSet.VertexState getVertexState();

    /** True when the widget shows several rows at once (table, sheet, charts...). */
    boolean isMultipleRow();

    boolean isFocusable();

    /** The component shown in browse mode. */
    JComponent getBrowseModeComponent();

    /** The component shown in design mode. */
    JComponent getBuildModeRenderer();

    /** The form that holds the widget, or null. */
    AbstractViewTopComponent getForm();

    ViewMode getViewMode();

    /** Opens the settings of the widget. */
    void customizeUISettings();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    /** The widget as the form handles it: activation, mode, place on the form, rebinding. */
    interface DesignerHandle extends IJCWidget {

        /** Property fired when the widget's settings changed, so the form must save them. */
        String PROP_SETTINGS = "customization";

        /** Starts getting data from the provider. */
        void activate(ViewDataProvider vdp);

        boolean isActivated();

        /** Stops getting data and frees the widget. */
        void release();

        /** Pauses data updates, e.g. while the widget is hidden. */
        void suspend();

        void resume();

        boolean isSuspended();

        /** Switches the widget to the mode of the form. */
        void setViewMode(ViewMode mode);

        /** The widget's place on the form. */
        FormItemData getFormData();

        /** The widget's current settings, which the form saves. */
        Object getWidgetSettings();

        boolean isRebindable();

        void rebind(DesignerHandleDescriptor descriptor);
    }

    /** A widget whose shown value can be reloaded. */
    interface Updateable {
        void updateValue();
    }

    interface Popupable {
        JPopupMenu getPopup();
    }

    /** A widget that can show the selected value in a viewer. */
    interface Viewable {
        boolean isSelectionViewable();

        void showViewer();
    }

    /** A widget that can be used in query mode. */
    interface Queryable {
        /** The component that takes the query input. */
        JComponent getEditQueryComponent();

        /** The component shown in query mode. */
        JComponent getQueryModeComponent();
    }

    /** A widget whose selected value can be edited. */
    interface Editable {
        boolean isSelectionEditable();

        void startEdit();

        /** @param store true to store the edited value, false to drop it */
        void stopEdit(boolean store);
    }

    /**
     * A widget whose settings can be edited together with those of other widgets.
     *
     * @param <N> the node that carries the settings
     */
    interface GroupCustomizable<N> {
        N getWidgetSettingsNode();

        void applyWidgetSettings(N node);
    }

    /** Something that caches rendered values (a widget or a renderer). */
    interface Cacheable {
        /** @param all true to drop everything, false only the current value */
        void resetCache(boolean all);
    }

    /** A widget that tells the renderer of a field. */
    interface RendererProvider {
        Object getRendererForField(DFField field);
    }

    /** A widget with its own actions. */
    interface ActionsProvider {
        Set<? extends ContextAwareAction> getActions();
    }

    /** A widget whose selected value is a file that can be downloaded. */
    interface Downloadable {
        boolean isSelectionDownloadable();

        byte[] getDataFile();
    }

    /** A widget whose customized settings can be saved. */
    interface Configurable {
        void saveCustomizableSettings();
    }

    /** A widget that can follow a hyperlink. */
    interface HyperlinkAble {
        void followHyperlink(String url);
    }

    /** A renderer that calls back the widget that shows it. */
    interface RendererCallback {
        void setCallbackWidget(IJCWidget widget, Object value);

        void releaseCallbackWidget();
    }
}
