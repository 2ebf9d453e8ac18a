/*
 * Extra property for structure fields that holds a default atom size and copies a new value into
 * saved views. createCustomizer records the field being edited, and applyChange later works on
 * that recorded field. So createCustomizer must run first, or applyChange fails its null check.
 * applyChange finds the views of every data tree containing the field's entity and loads each
 * view. It sets atom size and ball radius on the structure renderers bound to the field, then
 * saves the changed views through a UI background runner. tryToSetAtomSizeToStructureRenderer
 * applies the value stored in a field's xAttributes to a renderer.
 */
package com.im.ijc.widgets.extraproperties;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.AbstractSingleFieldWidgetWithRenderer;
import com.chemaxon.ijc.form.api.AbstractWidget;
import com.chemaxon.ijc.form.api.MolMatrixWidget;
import com.chemaxon.ijc.form.api.MolWidget;
import com.chemaxon.ijc.form.api.SheetRow;
import com.chemaxon.ijc.form.api.SheetWidget;
import com.chemaxon.ijc.form.api.TableColumn;
import com.chemaxon.ijc.form.api.TableWidget;
import com.chemaxon.ijc.form.api.View;
import com.chemaxon.ijc.form.api.renderers.Renderer;
import com.chemaxon.ijc.form.api.renderers.StructureRenderer;
import com.chemaxon.ijc.form.api.util.WidgetsCollection;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.commons.Pair;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.ddl.DFViews;
import com.im.df.api.friend.db.DBImplConstants;
import com.im.df.api.friend.extraproperties.AbstractFieldPropertyCustomizer;
import com.im.df.api.friend.extraproperties.AbstractProperty;
import com.im.df.api.util.DIFUtilities;
import com.im.df.api.util.ExtraDFItemProperty;
import com.im.ijc.core.api.renderers.extra.StructureRendererCapability;

import java.awt.Component;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = ExtraDFItemProperty.class)
public class DefaultAtomSizeStructureFieldProperty extends AbstractProperty<DFField, Double> {

    private static final Logger LOG = Logger.getLogger(DefaultAtomSizeStructureFieldProperty.class.getName());
    /**
     * The same name is the property name, the prefix of its bundle keys and the xAttribute key
     * read by tryToSetAtomSizeToStructureRenderer.
     */
    public static final String PROPERTY_NAME = "DefaultAtomSizeStructureFieldProperty";
    /**
     * This is the last field passed to createCustomizer, and applyChange acts on it.
     */
    @GuardedBy("fieldLock")
    private DFField field;
    private final Object fieldLock = new Object();

    /**
     * Only structure fields can carry this property.
     */
    public boolean isCompatible(DFItem value) {
        if (value instanceof DFField) {
            DFField fld = (DFField) value;
            return DFFields.isStructure(fld);
        }
        return false;
    }

    public String getPropertyName() {
        return PROPERTY_NAME;
    }

    public String getDisplayName() {
        return NbBundle.getMessage(DefaultAtomSizeStructureFieldProperty.class, PROPERTY_NAME + ".displayName");
    }

    public String getShortDescription() {
        return NbBundle.getMessage(DefaultAtomSizeStructureFieldProperty.class, PROPERTY_NAME + ".shortDesc");
    }

    @Override
    public ExtraDFItemProperty.Customizer<Double> createCustomizer(DFField value, Double oldValue) {
        synchronized (fieldLock) {
            this.field = value;
        }

        return new StructureDefaultAtomSizeCustomizer(value, oldValue);
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public Double parse(DFField item, String newValue) {
        return parseDouble(newValue);
    }

    /**
     * Blank or null text gives null. Text that does not parse gives NaN, logged at FINEST.
     * Otherwise the parsed value is returned: " 1.5 " gives 1.5, since Double.parseDouble ignores
     * surrounding whitespace, and "abc" gives NaN.
     */
    static Double parseDouble(String value) {
        Double ret;
        try {
            if (isBlank(value)) {
                ret = null;
            } else {
                ret = Double.parseDouble(value);
            }
        } catch (NumberFormatException ex) {
            LOG.log(Level.FINEST, "Could not parse value '" + value + "' as double", ex);
            ret = Double.NaN;
        }
        return ret;
    }

    /**
     * Search, loading and renderer updates all run under fieldLock, and saving is handed to
     * storeUpdatedViews.
     */
    public void applyChange(String oldValue, String newValue, DFEnvironmentRW env) {
        synchronized (fieldLock) {
            Preconditions.checkNotNull(field, "field");
            // A blank or unchanged new value does nothing.
            if (isBlank(newValue) || Objects.equals(oldValue, newValue)) {
                return;
            }

            Set<DFView> dfViews = findEntityViews(field.getEntity());
            // newValue is non-blank at this point, so parseDouble cannot return null and unboxing
            // to double cannot throw.
            List<Pair<DFView, View>> updatedViews = updateStructureRenderers(dfViews, field.getId(), parseDouble(newValue));
            storeUpdatedViews(updatedViews);
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Views come from every data tree in the entity's schema whose vertex tree contains the
     * entity. The set removes views reached through more than one tree.
     */
    private static Set<DFView> findEntityViews(DFEntity entity) {
        Set<DFView> dfViews = Sets.newHashSet();
        final DFSchema schema = entity.getSchema();
        for (DFDataTree dataTree : schema.getDataTrees().getItems()) {
            final DFDataTree.Vertex vertex = DIFUtilities.findEntityInDataTree(dataTree.getRootVertex(), entity);
            if (vertex != null) {
                dfViews.addAll(dataTree.getViews().getItems());
            }
        }
        return dfViews;
    }

    /**
     * A view is added to the result only if at least one widget bound to the field has a structure
     * renderer; views without one are left out and not saved.
     */
    private static List<Pair<DFView, View>> updateStructureRenderers(Set<DFView> dfViews, String fieldId, double newAtomSize) {
        List<Pair<DFView, View>> updatedViews = Lists.newArrayList();
        for (DFView dfView : dfViews) {
            View view = getView(dfView);
            if (view != null) {
                boolean added = false; // need to do only once as there might be many structure fields in one view...
                for (AbstractWidget widget : WidgetsCollection.from(view)) {
                    for (FieldReference widgetField : widget.getFields()) {
                        if (fieldId.equals(widgetField.getFieldId())) {
                            StructureRenderer renderer = findStructureRenderer(widget, fieldId);
                            if (renderer != null) {
                                setAtomSize(renderer, newAtomSize);
                                if (!added) {
                                    updatedViews.add(Pair.of(dfView, view));
                                    added = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return updatedViews;
    }

    /**
     * The view type selects a grid or form loader. On IOException the error is logged and null is
     * returned, and the caller skips that view.
     */
    private static View getView(DFView dfView) {
        Object o = null;
        String viewType = dfView.getType();
        try {
            o = DBImplConstants.isGridView(viewType) ? DFViews.loadGrid(dfView) : DFViews.loadForm(dfView);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Cannot load view", e);
        }
        return (View) o;
    }

    /**
     * Mol and MolMatrix widgets use their single renderer, while sheet and table widgets use the
     * row or column for this field id. Any other widget, or a renderer that is not a
     * StructureRenderer, yields null.
     */
    private static StructureRenderer findStructureRenderer(AbstractWidget widget, String fieldId) {
        Renderer renderer = null;
        if (widget instanceof MolWidget) {
            renderer = ((AbstractSingleFieldWidgetWithRenderer) widget).getRenderer();
        } else if (widget instanceof MolMatrixWidget) {
            renderer = ((MolMatrixWidget) widget).getRenderer();
        } else if (widget instanceof SheetWidget) {
            SheetRow row = ((SheetWidget) widget).getRow(fieldId);
            if (row != null) {
                renderer = row.getRenderer();
            }
        } else if (widget instanceof TableWidget) {
            TableColumn column = ((TableWidget) widget).getColumn(fieldId);
            if (column != null) {
                renderer = column.getRenderer();
            }
        }
        LOG.log(Level.FINE, "Found structure renderer {0} in widget {1} using field id {2}", new Object[]{renderer, widget, fieldId});
        return renderer instanceof StructureRenderer ? (StructureRenderer) renderer : null;
    }

    private static void setAtomSize(Object structureRenderer, Double size) {
        // A null, NaN, zero or negative size leaves the renderer untouched, and the type check
        // below is then never reached.
        if (isAtomSizeValid(size)) {
            // ball radius is derived from the atom size
            final double ballRadius = round(size * 1.4, 6);
            if (structureRenderer instanceof StructureRenderer) {
                StructureRenderer sr = (StructureRenderer) structureRenderer;
                sr.setAtomSize(size);
                sr.setBallRadius(ballRadius);
            } else if (structureRenderer instanceof StructureRendererCapability) {
                StructureRendererCapability sr = (StructureRendererCapability) structureRenderer;
                sr.setAtomSize(size);
                sr.setBallRadius(ballRadius);
            } else {
                throw new IllegalArgumentException("Invalid structure renderer: " + structureRenderer.getClass().getName());
            }
        }
    }

    private static boolean isAtomSizeValid(Double size) {
        return size != null && !Double.isNaN(size) && size > 0.0;
    }

    /**
     * Example: round(0.1234567891, 6) computes 123456.7891, which Math.round makes 123457, and
     * dividing by 10^6 gives 0.123457.
     */
    private static double round(double number, int places) {
        Preconditions.checkArgument(places >= 0, "Cannot round if places are negative");
        final double exp = Math.pow(10.0, places);
        return Math.round(number * exp) / exp;
    }

    /**
     * A missing xAttribute parses to null, and setAtomSize ignores null, so the renderer keeps its
     * own defaults.
     */
    public static void tryToSetAtomSizeToStructureRenderer(Object renderer, DFField field) {
        if (renderer instanceof StructureRendererCapability && DFFields.isStructure(field)) {
            Map<String, String> xAttr = field.getXAttributes();
            String atomSize = xAttr.get(PROPERTY_NAME);
            Double size = parseDouble(atomSize);
            setAtomSize(renderer, size);
        }
    }

    /**
     * All views share the lockable of the first view. The runner stores each view's saved XML as
     * its item configuration; a failure on one view is logged and the rest are still saved.
     */
    private static void storeUpdatedViews(final List<com.im.commons.Pair<DFView, View>> updatedViews) {
        if (updatedViews.isEmpty()) {
            return;
        }

        DFView firstView = updatedViews.get(0).first;
        final DFLockable lockable = DIFUtilities.getLockable(firstView);
        final String taskName = NbBundle.getMessage(DefaultAtomSizeStructureFieldProperty.class, PROPERTY_NAME + ".saveMsg", updatedViews.size());
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(lockable, taskName, false) {
            public void phase1InRequestProcessor() {
                for (com.im.commons.Pair<DFView, View> pair : updatedViews) {
                    DFView dfView = pair.first;
                    View view = pair.second;
                    try {
                        final String xml = view.save();
                        LOG.log(Level.FINE, "Saving state: {0}", xml);
                        dfView.getItemContent().setConfiguration(xml, getEnvironment());
                    } catch (IOException e) {
                        LOG.log(Level.WARNING, "Cannot update view " + dfView.getName(), e);
                    }
                }
            }
        };
        runner.start();
    }

    /**
     * Each getComponent call builds a new editor seeded with the current value. isValueValid
     * accepts null, which clears the property, or a strictly positive number, so zero and negative
     * values are rejected.
     */
    private static final class StructureDefaultAtomSizeCustomizer extends AbstractFieldPropertyCustomizer<Double> {

        private StructureDefaultAtomSizeCustomizer(DFField field, Double value) {
            super(field, value);
        }

        public Component getComponent() {
            return new DefaultAtomSizeStructureFieldComponent(this, getValue());
        }

        public boolean isValueValid() {
            Double value = getValue();
            return value == null || value > 0.0;
        }
    }
}
