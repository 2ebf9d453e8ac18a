/*
 * Base for the specialized chart factories. Creating a widget restores it straight from the
 * descriptor. askRebind uses a subclass-supplied customizer panel to build fresh chart settings
 * and wraps them in a new descriptor.
 */
package com.im.ijc.widgets.chart;

import com.chemaxon.ijc.form.api.AbstractChartWidget;
import com.google.common.base.Optional;
import com.im.commons.ui.Dialogs;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.widgets.BindingUtils;
import com.im.ijc.widgets.common.GenericWidgetFactory;

import java.util.List;

import org.openide.util.NbBundle;

/**
 * @param <S> Type of the {@link ChartSettings}
 * @param <W> Type of the {@link AbstractChartWidget}
 */
public abstract class AbstractChartFactory<S extends ChartSettings<S, W>, W extends AbstractChartWidget>
        extends GenericWidgetFactory<W> {

    @Override
    public IJCWidget.DesignerHandle createWidget(DesignerHandleDescriptor descriptor) {
        return restoreWidget(descriptor);
    }

    /**
     * Returns absent when the panel finds no usable fields in the view (an error dialog is shown)
     * or when the user cancels the customizer. On confirm it returns a descriptor that keeps the
     * original id, view and fields but carries the new settings.
     */
    public Optional<DesignerHandleDescriptor> askRebind(DesignerHandleDescriptor data,
            List<? extends DFField> formBoundFields) {

        S chartSettings = null;
        CustomizerPanel<S> component = createCustomizer();

        if (!CustomizerPanel.initPanel(component, data.getView())) {
            Dialogs.showError(NbBundle.getMessage(BindingUtils.class, "MSG_NoFields", getDisplayName()));
            return Optional.absent();
        } else {
            // Settings are created and attached to the panel before the dialog opens, and the same
            // object is filled after confirmation.
            chartSettings = component.createNewSettings();
            component.setChartSettings(chartSettings);
        }

        boolean result = Chart.showCustomizer(component, getDisplayName());
        if (result) {
            component.fillSettings(chartSettings);

            // The factory id matches ChartFactory.FACTORY_ID, so a restored chart goes through
            // ChartFactory, which picks the specialized factory from the settings type.
            DesignerHandleDescriptor newData = DesignerHandleDescriptor.of(data.getID(), "chartWidgetFactory",
                    data.getView(), chartSettings, data.getFields());

            return Optional.of(newData);
        } else {
            return Optional.absent();
        }
    }

    protected abstract CustomizerPanel<S> createCustomizer();
}
