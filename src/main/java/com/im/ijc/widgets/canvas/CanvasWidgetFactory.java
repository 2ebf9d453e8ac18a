/*
 * Registers the canvas widget type as a service, builds new widgets from fresh settings seeded
 * with a bundled default Groovy script, and restores saved widgets from their descriptors. Both
 * paths call initialize() right after the constructor so the settings listener is attached. The
 * default script is read once, when the class loads.
 */
package com.im.ijc.widgets.canvas;

import com.chemaxon.ijc.form.api.WidgetTypeId;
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

import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = IJCWidgetFactory.class)
public class CanvasWidgetFactory extends GenericWidgetFactory<com.chemaxon.ijc.form.api.CanvasWidget> {

    private static final Logger LOG = Logger.getLogger(CanvasWidgetFactory.class.getName());

    public static final String DEFAULT_TITLE = "Canvas"; //NOI18N
    /**
     * Stays empty when the resource cannot be read, and new widgets then start with an empty
     * script.
     */
    private static String DEFAULT_SCRIPT;

    static {
        try {
            DEFAULT_SCRIPT = Resources.toString(CanvasWidgetFactory.class.getResource("/com/im/ijc/widgets/resources/defaultCanvasScript.groovy"), Charsets.UTF_8);
        } catch (IOException ex) {
            DEFAULT_SCRIPT = ""; //NOI18N
            // Logged at INFO level only, so a missing script does not stop the factory from
            // working.
            LOG.log(Level.INFO, null, ex);
        }
    }

    @Override
    public String getFactoryId() {
        return WidgetTypeId.CANVAS_WIDGET.getTypeId();
    }

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(CanvasWidgetFactory.class, "LBL_CanvasWidgetFactory");
    }

    @Override
    public CanvasWidget createWidget(DesignerHandleDescriptor descriptor) {
        final CanvasSettings settings = new CanvasSettings(descriptor.getView().getDataTree().getSchema());
        // The script must be set before construction, because the constructor builds its adapter
        // from these settings.
        settings.setScript(getDefaultScript());
        // derive gives a descriptor that carries the new settings, which the widget then reads
        // through getWidgetSettings.
        CanvasWidget canvas = new CanvasWidget(descriptor.derive(settings));
        canvas.initialize();
        return canvas;
    }

    @Override
    public IJCWidget.DesignerHandle restoreWidget(DesignerHandleDescriptor descriptor) {
        // A restored widget uses the settings saved in the descriptor, with no default script
        // applied.
        CanvasWidget canvas = new CanvasWidget(descriptor);
        canvas.initialize();
        return canvas;
    }

    /**
     * Returns the descriptor unchanged; no rebinding is done.
     */
    public Optional<DesignerHandleDescriptor> askRebind(DesignerHandleDescriptor descriptor, List<? extends DFField> formBoundFields) {
        return Optional.of(descriptor);
    }

    static String getDefaultScript() {
        return DEFAULT_SCRIPT;
    }

}
