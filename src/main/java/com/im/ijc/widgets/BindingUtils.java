/*
 * Static helpers that show field-binding dialogs for form widgets and turn the user's choice into
 * a derived DesignerHandleDescriptor. Both public methods build a BindFieldPanel over the view's
 * data tree from its root vertex. When the panel returns a non-null single-option list, they
 * derive from it without showing the dialog. Otherwise they show an OK/Cancel dialog, decide
 * approval by comparing the returned value with the approve button by identity, call
 * IJCCoreUtils.fixSharing when the panel asks to share private fields, and then derive. The
 * general path also checks, through the open form's widgets, whether a field from a one-to-many or
 * many-to-many entity may go into a single-row widget.
 */
package com.im.ijc.widgets;

import com.google.common.base.Optional;
import com.im.commons.ui.Dialogs;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFView;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.options.ConfirmationsSettings;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.widgets.abstractwidget.AbstractBindingWidget;
import com.im.ijc.widgets.abstractwidget.BindFieldAcceptor;
import com.im.ijc.widgets.abstractwidget.BindFieldPanel;
import com.im.ijc.widgets.abstractwidget.ConfirmAutoBindPanel;
import com.im.ijc.widgets.abstractwidget.DFFieldsJTree;
import com.im.ijc.widgets.abstractwidget.TableBindFieldAcceptor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Holds only static methods; the private constructor blocks instantiation.
 */
public final class BindingUtils {

    /** Field relationships inappropriate for non-table widgets. */
    private static final Set<DFRelationship.Type>
            INAPPROPRIATE_RELS_FOR_SINGLE_ROW_WIDGETS =
            EnumSet.of(DFRelationship.Type.ONE_TO_MANY,
                    DFRelationship.Type.MANY_TO_MANY);

    /** Name of dialog dimension preference key. */
    private static final String BOUND_DIALOG_DIMENSION_KEY =
            "bound-fields-dialog-bounds"; // NOI18N

    /**
     * Opens a dialog box asking the user to bind one or more new {@link
     * DFField}s to an existing {@link DesignerHandleDescriptor}.
     *
     * @return new {@code DesignerHandleDescriptor} for the widget being bound
     *   or {@link Optional#absent()} if no new descriptor was created (e.g.,
     *   if the user canceled the request).
     */
    public static Optional<DesignerHandleDescriptor> askRebindTable(
            DesignerHandleDescriptor descriptor,
            List<? extends DFField> alreadyBoundFields) {
        // The same button instance goes to the panel and to the dialog, so the identity check
        // after the dialog detects approval.
        JButton approveButton = new JButton(
                NbBundle.getMessage(BindingUtils.class, "LBL_Bind")); // NOI18N
        String hint = NbBundle.getMessage(
                BindingUtils.class,
                "HINT_SelectWholeEntityOrSetOfFields"); // NOI18N
        List<? extends DFField> oldBoundFields = descriptor.getFields();
        DFDataTree.Vertex rootVertex =
                descriptor.getView().getDataTree().getRootVertex();
        // Preselection for the table variant: a descriptor with no fields preselects the whole
        // root entity, and one bound to two fields preselects exactly those two.
        List<DFItem> itemsToSelect = new ArrayList<DFItem>(20);
        if (oldBoundFields.isEmpty()) {
            itemsToSelect.add(rootVertex.getEntity());
        } else {
            itemsToSelect.addAll(oldBoundFields);
        }
        // Uses the table acceptor rather than a caller-supplied one, so the selection rules are
        // fixed for table widgets.
        TableBindFieldAcceptor acceptor = new TableBindFieldAcceptor();
        BindFieldPanel bfPanel = new BindFieldPanel(
                alreadyBoundFields, rootVertex, acceptor, approveButton, hint,
                itemsToSelect, descriptor.getView());
        List<DFField> onlyOneOption = bfPanel.hasOnlyOneOption();
        // With only one possible choice, the descriptor is derived at once, with no dialog and,
        // unlike askRebind, no auto-bind notice or sharing fix.
        if (onlyOneOption != null) {
            return Optional.of(descriptor.derive(onlyOneOption));
        }
        Object retValue = Dialogs.displayOkCancel(
                bfPanel,
                NbBundle.getMessage(BindingUtils.class, "TITLE_BindFields"),
                approveButton,
                JOptionPane.PLAIN_MESSAGE,
                new HelpCtx("form_view_design_binding")); // NOI18N
        // The selection is read before the result is checked, but it is used only when the dialog
        // was approved.
        List<DFField> newFields = bfPanel.getSelectedFields();
        if (retValue == approveButton) {
            // Sharing is fixed before deriving, so the new descriptor refers to fields already
            // shared in the view.
            if (bfPanel.sharePrivateField()) {
                IJCCoreUtils.fixSharing(descriptor.getView(), newFields);
            }
            return Optional.of(descriptor.derive(newFields));
        }
        return Optional.absent();
    }

    private BindingUtils() {
        super();
    }

    /**
     * Returns true unless the field's entity is reached through a ONE_TO_MANY or MANY_TO_MANY
     * incoming edge and no multi-row widget on the open form already shows a field of that entity.
     * In that case it returns whatever insistOnSingleValueWidgetUsage answers.
     */
    private static boolean confirmSuitableWidgetUsed(DFView view,
                                                     DFField field,
                                                     String widgetTypeDisplayName) {
        DFDataTree.Vertex rootVertex = view.getDataTree().getRootVertex();
        DFDataTree.Vertex vertex =
                DIFUtilities.findEntityInDataTree(
                        rootVertex,
                        field.getEntity());
        // An entity not found in the tree, or a vertex with no incoming edge, skips the check and
        // yields true.
        if (vertex != null) {
            DFDataTree.Edge edge = vertex.getIncomingEdge();
            if (edge != null) {
                DFRelationship.Type relType =
                        edge.getRelationshipDir().getType();
                if (INAPPROPRIATE_RELS_FOR_SINGLE_ROW_WIDGETS
                            .contains(relType)) {
                    if (!fieldEntityAlreadyBoundToSuitableWidget(field,
                                                                 view)) {
                        return AbstractBindingWidget
                                .insistOnSingleValueWidgetUsage(
                                        widgetTypeDisplayName);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Looks only at a form that is currently open for the view, so a closed view gives false. Any
     * field of f's entity counts as a sibling, f itself included.
     */
    private static boolean fieldEntityAlreadyBoundToSuitableWidget(DFField f,
                                                                   DFView view) {
        AbstractViewTopComponent form = AbstractViewTopComponent
                .getViewRegistry().getIfOpened(view);
        if (form != null) {
            for (IJCWidget w : form.getWidgets()) {
                // Single-row widgets are ignored, because only a multi-row widget makes a to-many
                // entity suitable.
                if (w.isMultipleRow()) {
                    List<DFField> fSiblings =
                            f.getEntity().getFields().getItems();
                    for (DFField widgetField : w.getBoundFields()) {
                        if (fSiblings.contains(widgetField)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Opens a dialog box asking the user to rebind one or more new {@link
     * DFField}s to an existing {@link DesignerHandleDescriptor}.
     *
     * @return new {@code DesignerHandleDescriptor} for the widget being bound
     *   or {@link Optional#absent()} if no new descriptor was created (e.g.,
     *   if the user canceled the request or no field is available for
     *   binding).
     */
    public static Optional<DesignerHandleDescriptor> askRebind(
            DesignerHandleDescriptor descriptor,
            List<? extends DFField> formBoundFields,
            BindFieldAcceptor bindAcceptor,
            DFFieldsJTree.BackgroundCheck backgroundCheck,
            String widgetTypeDisplayName) {
        JButton approveButton = new JButton(getMessage("LBL_Bind"));
        approveButton.setName("bindDialog.approve");
        // No hint is passed, and the descriptor's current fields are preselected.
        BindFieldPanel bfPanel = new BindFieldPanel(formBoundFields,
                descriptor.getView().getDataTree().getRootVertex(),
                bindAcceptor, approveButton, null, descriptor.getFields(),
                descriptor.getView());
        // The background check is optional, and a null one leaves the panel's default behaviour in
        // place.
        if (backgroundCheck != null) {
            bfPanel.setBackgroundCheck(backgroundCheck);
        }
        // When nothing can be bound, the user sees an error naming the widget type, and absent is
        // returned.
        if (!bfPanel.hasOption()) {
            Dialogs.showError(getMessage("MSG_NoFields",
                    widgetTypeDisplayName));
            return Optional.absent();
        }
        List<DFField> onlyOneOption = bfPanel.hasOnlyOneOption();
        if (onlyOneOption != null) {
            // The auto-bind notice appears unless the user turned it off. Ticking its checkbox
            // stores that choice, so later single-option binds skip the notice.
            if (!ConfirmationsSettings.getNeverWarnOnWidgetAutoBind()) {
                // The notice names only the first field of the single option.
                String fieldName = onlyOneOption.get(0).getName();
                ConfirmAutoBindPanel p = new ConfirmAutoBindPanel(
                        widgetTypeDisplayName, fieldName);
                DialogDisplayer.getDefault().notify(
                        new NotifyDescriptor.Message(
                            p, NotifyDescriptor.INFORMATION_MESSAGE));
                if (p.isNeverWarnCheckboxChecked()) {
                    ConfirmationsSettings.setNeverWarnOnWidgetAutoBind(true);
                }
            }
            return Optional.of(descriptor.derive(onlyOneOption));
        }
        Object retValue = Dialogs.displayOkCancel(bfPanel,
                getMessage("TITLE_BindFields"),
                approveButton,
                JOptionPane.PLAIN_MESSAGE,
                new HelpCtx("form_view_design_binding")); // NOI18N
        List<DFField> selectedFields = bfPanel.getSelectedFields();
        // The && means the suitability check runs only after approval. It looks only at the first
        // selected field, and a false answer returns absent just as a cancel does.
        if (retValue == approveButton &&
                confirmSuitableWidgetUsed(
                        descriptor.getView(),
                        selectedFields.iterator().next(),
                        widgetTypeDisplayName)) {
            if (bfPanel.sharePrivateField()) {
                IJCCoreUtils.fixSharing(descriptor.getView(), selectedFields);
            }
            return Optional.of(descriptor.derive(selectedFields));
        }
        return Optional.absent();
    }

    /**
     * Resolves the key from this class's bundle and fills in any parameters, as for the widget
     * type name in MSG_NoFields.
     */
    private static String getMessage(String key, Object... params) {
        return NbBundle.getMessage(BindingUtils.class, key, params);
    }
}
