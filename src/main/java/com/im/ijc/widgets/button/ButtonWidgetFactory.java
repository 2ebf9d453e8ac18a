/*
 * Registered as an IJCWidgetFactory service, it builds button widgets either new or restored from
 * saved descriptors. New ones get the bundled default Groovy script and a caption asked from the
 * user. The default script is read once from a class-path resource when the class loads.
 */
package com.im.ijc.widgets.button;

import com.chemaxon.ijc.form.api.Border;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.io.Resources;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import com.im.ijc.widgets.common.GenericWidgetFactory;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = IJCWidgetFactory.class)
public class ButtonWidgetFactory extends GenericWidgetFactory<com.chemaxon.ijc.form.api.ButtonWidget> {

    private static final Logger LOG = Logger.getLogger(ButtonWidgetFactory.class.getName());
    private static final String FACTORY_ID = "buttonWidgetFactory";
    /**
     * Left empty when the resource cannot be read; ButtonSettings.setScript compares against it to
     * allow seeding without edit rights.
     */
    private static String DEFAULT_SCRIPT;

    static {
        try {
            DEFAULT_SCRIPT = Resources.toString(ButtonWidgetFactory.class.getResource("/com/im/ijc/widgets/resources/defaultButtonScript.groovy"), Charsets.UTF_8);
        } catch (IOException ex) {
            DEFAULT_SCRIPT = "";
            // The failure is only logged, so widget creation continues with an empty default
            // script.
            LOG.log(Level.INFO, null, ex);
        }
    }

    @Override
    public String getFactoryId() {
        return FACTORY_ID;
    }

    @Override
    public ButtonWidget createWidget(DesignerHandleDescriptor descr) {
        ButtonSettings settings = new ButtonSettings(descr.getView().getDataTree().getSchema());
        settings.setBorderType(Border.BorderType.EMPTY);
        // Accepted regardless of edit rights because it equals the default script.
        settings.setScript(getDefaultScript()); //default script

        ButtonWidget button = new ButtonWidget(descr.derive(settings));
        // Must follow construction so both buttons get text, font and the settings listener.
        button.initialize();

        NotifyDescriptor.InputLine inputLine = new NotifyDescriptor.InputLine(
                NbBundle.getMessage(ButtonWidgetFactory.class, "MSG_CreateButtonTitle"),
                NbBundle.getMessage(ButtonWidgetFactory.class, "MSG_CreateButtonText"));
        inputLine.setInputText(NbBundle.getMessage(ButtonWidgetFactory.class, "MSG_CreateButtonDefault"));
        // Cancelling the dialog returns null instead of a widget, and the one already built is
        // dropped.
        if (DialogDisplayer.getDefault().notify(inputLine) != NotifyDescriptor.OK_OPTION) {
            return null;
        }
        // Set through the settings so the property listener copies the caption to both buttons.
        button.getWidgetSettings().setText(inputLine.getInputText());
        return button;
    }

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(ButtonWidgetFactory.class, "LBL_ButtonWidgetFactory");
    }

    @Override
    public IJCWidget.DesignerHandle restoreWidget(DesignerHandleDescriptor descr) {
        ButtonWidget button = new ButtonWidget(descr);
        button.initialize();
        return button;
    }

    static String getDefaultScript() {
        return DEFAULT_SCRIPT;
    }

    public Optional<DesignerHandleDescriptor> askRebind(DesignerHandleDescriptor descr, List<? extends DFField> formBoundFields) {
        // Always keeps the existing descriptor; the field list is not consulted.
        return Optional.<DesignerHandleDescriptor>of(descr);
    }
}
