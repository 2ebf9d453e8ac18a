/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

import com.google.common.base.Optional;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.IJCWidgetFactoriesProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the widget to other fields: its factory asks the user for them (with the fields the form's
 * widgets are bound to), then the widget is rebound to the answer; a cancel leaves it as it was.
 */
public final class BindFieldToWidgetAction extends AbstractWidgetAction {

    public BindFieldToWidgetAction() {
        super("Bind Field...");
    }

    @Override
    protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
        return widget instanceof IJCWidget.DesignerHandle && ((IJCWidget.DesignerHandle) widget).isRebindable()
                && ((IJCWidget.DesignerHandle) widget).getFormData().getDescriptor() != null;
    }

    @Override
    protected void perform(IJCWidget widget) {
        IJCWidget.DesignerHandle handle = (IJCWidget.DesignerHandle) widget;
        DesignerHandleDescriptor descriptor = handle.getFormData().getDescriptor()
                .derive(handle.getWidgetSettings()).derive(widget.getBoundFields());
        List<DFField> formBoundFields = new ArrayList<>();
        for (IJCWidget w : widget.getForm().getWidgets()) {
            formBoundFields.addAll(w.getBoundFields());
        }
        Optional<DesignerHandleDescriptor> bound = IJCWidgetFactoriesProvider.getDefault()
                .findFactoryById(descriptor.getFactoryId()).askRebind(descriptor, formBoundFields);
        if (bound.isPresent()) {
            handle.rebind(bound.get());
            handle.getFormData().setDescriptor(bound.get());
        }
    }
}
