/*
 * Supplies a molecule pane widget to the widget framework. createWidget starts a pane with fresh
 * settings, and restoreWidget rebuilds one from stored renderer settings. askRebind first tries to
 * bind automatically to the first unbound structure field, found by a depth-first search from the
 * data tree's root. Failing that, it hands over to BindingUtils, with MoleculeFieldAcceptor
 * deciding which fields may be chosen and MoleculeBackgroundCheck grading fields by a sample
 * value.
 */
package com.im.ijc.widgets.molpane;

import com.chemaxon.ijc.form.api.MolWidget;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.util.DIFUtilities;
import com.im.df.api.util.ExtraDFItemProperties;
import com.im.ijc.core.api.options.ConfirmationsSettings;
import com.im.ijc.core.api.renderers.IJCWidgetRenderer;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import com.im.ijc.df.api.friend.extraproperties.FieldMimeTypeProperty;
import com.im.ijc.widgets.BindingUtils;
import com.im.ijc.widgets.abstractwidget.BindFieldAcceptor;
import com.im.ijc.widgets.abstractwidget.ConfirmAutoBindPanel;
import com.im.ijc.widgets.abstractwidget.DFFieldsJTree;
import com.im.ijc.widgets.abstractwidget.WidgetSettingsWithRenderer;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.GenericWidgetFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = IJCWidgetFactory.class)
public class WBMoleculePaneFactory extends GenericWidgetFactory<MolWidget> {

    /**
     * Identifier returned by getFactoryId for this factory.
     */
    private static final String FACTORY_ID = "moleculePaneWidgetFactory";
    @Override
    public String getFactoryId() {
        return FACTORY_ID;
    }


    @Override
    public IJCWidget.DesignerHandle createWidget(DesignerHandleDescriptor descriptor) {
        WidgetSettingsWithRenderer<Object> settings =
                CommonWidgetsUtils.createWidgetSettingsWithRenderer(descriptor.getFactoryId());
        // Passes true, where restoreWidget passes false for the same constructor argument.
        return new WBMoleculePane(descriptor.derive(settings), true);
    }

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(WBMoleculePaneFactory.class, "LBL_WBMoleculePaneFactory");
    }


    @Override
    public IJCWidget.DesignerHandle restoreWidget(DesignerHandleDescriptor descriptor) {
        // Reads the stored settings from the descriptor, typed to IJCWidgetRenderer.
        WidgetSettingsWithRenderer<IJCWidgetRenderer> settings = getWidgetSettingsWithRenderer(
                IJCWidgetRenderer.class, descriptor);
        return new WBMoleculePane(descriptor.derive(settings), false);
    }

    /**
     * Returns a descriptor bound to the chosen field, either picked automatically or through the
     * BindingUtils chooser.
     */
    public Optional<DesignerHandleDescriptor> askRebind(DesignerHandleDescriptor descriptor, List<? extends DFField> boundFields) {
        DFField field = getStructureField(descriptor.getView().getDataTree().getRootVertex(), boundFields);
        if (field != null) {

            // The dialog only informs: binding goes ahead either way, and ticking the checkbox
            // turns the notice off globally.
            if (!ConfirmationsSettings.getNeverWarnOnWidgetAutoBind()) {
                String fieldName = field.getName();
                ConfirmAutoBindPanel p = new ConfirmAutoBindPanel(getDisplayName(), fieldName);
                DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(p, NotifyDescriptor.INFORMATION_MESSAGE));
                if (p.isNeverWarnCheckboxChecked()) {
                    ConfirmationsSettings.setNeverWarnOnWidgetAutoBind(true);
                }
            }
            // The derived descriptor is bound to this single field.
            return Optional.of(descriptor.derive(ImmutableList.of(field)));
        }
        // Reached only when no unbound structure field exists anywhere in the data tree.
        return BindingUtils.askRebind(descriptor, boundFields, new MoleculeFieldAcceptor(),
                new MoleculeBackgroundCheck(descriptor.getView().getDataTree()), getDisplayName());
    }

    /**
     * Checks the vertex's own fields first, then recurses into each edge destination in order, and
     * returns the first structure-capable field not already bound, or null; this assumes the edges
     * form a tree.
     */
    private static DFField getStructureField(final DFDataTree.Vertex vertex, final List<? extends DFField> boundFields) {
        for (DFField field : DFFields.forVertex(vertex)) {
            DFFieldStructureCapability cap = DIFUtilities.findCapability(field, DFFieldStructureCapability.class);
            if (cap != null && !boundFields.contains(field)) {
                return field;
            }
        }
        for (DFDataTree.Edge edge : vertex.getEdges()) {
            DFField structureField = getStructureField(edge.getDestination(), boundFields);
            if (structureField != null) {
                return structureField;
            }
        }
        return null;
    }

    @VisibleForTesting
    static final class MoleculeFieldAcceptor extends BindFieldAcceptor   {
        @Override
        protected boolean isAcceptable(DFField field) {
            if (DFFields.isStructure(field)) {
                return true;
            }
            if (DIFUtilities.findCapability(field, DFFieldTextCapability.class) != null) {
                return DIFUtilities.findCapability(field, DFFieldDateCapability.class) == null
                        && DIFUtilities.findCapability(field, DFFieldIntegerCapability.class) == null
                        && DIFUtilities.findCapability(field, DFFieldFloatCapability.class) == null;
            }
            return false;
        }
    }

    @VisibleForTesting
    static final class MoleculeBackgroundCheck extends DFFieldsJTree.BackgroundCheck {

        private final DFDataTree dataTree;

        MoleculeBackgroundCheck(DFDataTree dataTree) {
            this.dataTree = dataTree;
        }

        @Override
        public void run() {
            for (DFField field : getDFFieldsJTree().getAllFields()) {
                final String mimetype = ExtraDFItemProperties.getExtraProperty(field, FieldMimeTypeProperty.class);
                // Structure fields and fields with a supported structure mime type are marked
                // valid without reading any data.
                boolean willBeAccepted = DFFields.isStructure(field)
                        || FieldMimeTypeProperty.getSupportedStructureMimeTypes().contains(mimetype);
                if (willBeAccepted) {
                    getDFFieldsJTree().addValidValueField(field);
                } else {
                    // Other fields are judged by their value in the first selected row; with no
                    // data they count as valid.
                    Map<String, Object> data = DFDataTrees.getDataForFirstSelectedRow(dataTree, Collections.singletonList(field));
                    if (data != null) {
                        Object value = data.get(field.getId());
                        if (value instanceof String) {
                            // A string value counts as valid only if it parses as a structure; the
                            // result of getNative is discarded, and the parse error is read
                            // afterwards.
                            MarvinStructure structure = new MarvinStructure((String) value);
                            structure.getNative();
                            if (structure.parseExceptionException() != null) {
                                getDFFieldsJTree().addInvalidValueField(field);
                            } else {
                                getDFFieldsJTree().addValidValueField(field);
                            }
                        } else {
                            // A non-string value cannot be a structure string, so the field is
                            // marked invalid.
                            getDFFieldsJTree().addInvalidValueField(field);
                        }
                    } else {
                        getDFFieldsJTree().addValidValueField(field);
                    }
                    // For each field that needed a data check, the tree refresh is posted to the
                    // Swing event thread and runs only if the tree is visible.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            if (getDFFieldsJTree().isVisible()) {
                                getDFFieldsJTree().bacgroundCheckUpdated();
                            }
                        }
                    });
                }
            }
        }
    }
}
