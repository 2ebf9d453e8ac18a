/*
 * Creates and restores label widgets for the form designer, and registers itself as a widget
 * factory service through the default lookup. A new label starts from default settings and is
 * returned only after the user confirms a modal customizer dialog, which then writes the chosen
 * settings into it. A restored label reuses the stored descriptor and shows no dialog.
 */
package com.im.ijc.widgets.label;

import com.chemaxon.ijc.form.api.LabelWidget;
import com.google.common.base.Optional;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import com.im.ijc.widgets.common.GenericWidgetFactory;

import java.awt.Dialog;
import java.util.List;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = IJCWidgetFactory.class)
public class WBLabelFactory extends GenericWidgetFactory<LabelWidget> {

    private static final String FACTORY_ID = "labelWidgetFactory";

    @Override
    public String getFactoryId() {
        return FACTORY_ID;
    }

    @Override
    public WBLabel createWidget(DesignerHandleDescriptor desc) {
        // create the component
        WBLabel label = new WBLabel(desc.derive(new WBLabelSettings()));
        label.initialize();
        // popup dialog to configure the component at design time
        CustomizeLabelPanel panel = new CustomizeLabelPanel(label.getWidgetSettings());
        panel.setSizeAdjustEnabled(false);
        DialogDescriptor dd = new DialogDescriptor(panel,
                NbBundle.getMessage(WBLabelFactory.class, "MSG_CreateLabelTitle"));
        dd.setModal(true);
        dd.setOptions(new Object[]{panel.getOkButton(), DialogDescriptor.CANCEL_OPTION});
        // Preselects the OK button as the dialog's initial value; once the modal dialog closes,
        // the value holds the option actually chosen.
        dd.setValue(panel.getOkButton());
        Dialog dialog = DialogDisplayer.getDefault().createDialog(dd);
        dialog.setMinimumSize(panel.getSize());
        dialog.setVisible(true);

        // Cancel or closing the window leaves a value other than the OK button, and returning null
        // means no widget is created.
        if (dd.getValue() != panel.getOkButton()) {
            return null;
        }
        panel.writeSettings(label.getWidgetSettings());

        return label;
    }

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(WBLabelFactory.class, "LBL_WBLabelFactory");
    }

    @Override
    public IJCWidget.DesignerHandle restoreWidget(DesignerHandleDescriptor desc) {
        WBLabel label = new WBLabel(desc);
        label.initialize();
        return label;
    }

    /**
     * Returns the descriptor unchanged whatever fields the form is bound to, so a label never asks
     * to be rebound.
     */
    public Optional<DesignerHandleDescriptor> askRebind(DesignerHandleDescriptor desc, List<? extends DFField> formBoundFields) {
        return Optional.of(desc);
    }
}
