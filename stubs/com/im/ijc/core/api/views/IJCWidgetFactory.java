/* Stand-in for the host application's widget API (not available): written from this project's callers. */
package com.im.ijc.core.api.views;

import com.google.common.base.Optional;
import com.im.df.api.ddl.DFField;

import java.util.List;
import java.util.Map;

/**
 * Makes widgets of one kind. Factories are services in the default Lookup, found by
 * {@link #getFactoryId()} through {@link IJCWidgetFactoriesProvider}.
 *
 * @param <W> the forms model widget the factory's widgets are saved as
 */
public interface IJCWidgetFactory<W> {

    String getFactoryId();

    String getDisplayName();

    /** A new widget, e.g. one the user adds to the form. */
    IJCWidget.DesignerHandle createWidget(DesignerHandleDescriptor descriptor);

    /** A widget of a saved form. */
    IJCWidget.DesignerHandle restoreWidget(DesignerHandleDescriptor descriptor);

    /**
     * Asks the user for new fields (and settings) of the widget.
     *
     * @return the new descriptor, or absent when nothing was chosen
     */
    Optional<DesignerHandleDescriptor> askRebind(DesignerHandleDescriptor descriptor, List<? extends DFField> formBoundFields);

    /** Points the saved widget at the new fields when schema fields are replaced (a null value: removed). */
    void updateWidgetFields(W widget, Map<? extends DFField, ? extends DFField> fieldsMapping);

    /** Finds factories by id. */
    interface Provider {

        /** The factory with the id, or null. */
        IJCWidgetFactory<?> findFactoryById(String factoryId);
    }
}
