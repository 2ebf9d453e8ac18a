package com.im.ijc.widgets.table;

import com.im.commons.ui.beans.BeanUtils;
import com.im.commons.ui.util.CommonImageUtilities;
import com.im.df.api.ddl.DFField;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.core.api.cookie.RendererCookie;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableCellRenderer;

import org.openide.ErrorManager;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.BeanNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.Sheet;
import org.openide.util.NbBundle;

/**
 * Node for the settings of one field; its RendererCookie supplies the field's cell renderer.
 */
public abstract class FieldSettingsNode extends AbstractNode {

    protected static final String COLUMN_PROPERTIES = "columnProperties";
    protected static final String CELL_PROPERTIES = "cellProperties";
    protected final DFField field;
    private final CFClassifier classifier;

    public FieldSettingsNode(DFField field, final CFClassifier classifier) {
        super(Children.LEAF);
        this.field = field;
        // field must not be null.
        setName(field.getName());
        this.classifier = classifier;
        // The cookie calls getRendererImpl on every request, so the subclass's current renderer is
        // returned. No abstract method runs during construction.
        getCookieSet().add(new RendererCookie() {

            @Override
            public Object getRenderer() {
                return getRendererImpl();
            }
        });
    }

    @Override
    public Image getIcon(int type) {
        return CommonImageUtilities.findIcon(field);
    }

    /**
     *
     * @return field of this field settings node
     */
    public DFField getField() {
        return field;
    }

    /**
     * Get the instance of the renderer directly.
     *
     * @return the renderer
     */
    protected abstract TableCellRenderer getRendererImpl();

    /**
     * Replaces the renderer properties in the <code>cellProperties</code> set
     * of the property sheet.
     */
    public abstract void replaceRendererProps();

    protected Sheet.Set createRendererSheetSet(Object renderer) {
        Sheet.Set ps = new Sheet.Set();
        // Named CELL_PROPERTIES, the set replaceRendererProps replaces.
        ps.setName(CELL_PROPERTIES);
        addPropsToSheetSet(ps, renderer, true);
        return ps;
    }

    /**
     * Add properties of the specified bean to the sheet set.
     *
     * @param sheetSet       sheet set to be configured
     * @param bean           bean to be added to sheet set
     * @param setDisplayName whether the display name of the sheet should be set or not
     */
    public static void addPropsToSheetSet(final Sheet.Set sheetSet,
            final Object bean,
            boolean setDisplayName) {
        try {
            BeanInfo bi = BeanUtils.findBeanInfo(bean);
            BeanNode.Descriptor bnd = BeanUtils.computeProperties(bean, bi);
            if (setDisplayName) {
                String beanDisplayName = null;
                if (bi.getBeanDescriptor() != null) {
                    beanDisplayName = bi.getBeanDescriptor().getDisplayName();
                }
                // The plain title is used when the bean has no descriptor or its display name is
                // null.
                sheetSet.setDisplayName(beanDisplayName != null ? NbBundle.
                        getMessage(FieldSettingsNode.class, "NAME_Cell_propertiesWithRenderer", beanDisplayName)
                        : NbBundle.getMessage(FieldSettingsNode.class, "NAME_Cell_properties"));
            }
            sheetSet.put(bnd.property);
        } catch (IntrospectionException exc) {
            // The exception is annotated, not rethrown; the sheet set keeps no new properties.
            ErrorManager.getDefault().annotate(exc, "Can't initialize settings.");
        }
    }

    public CFClassifier getClassifier() {
        return classifier;
    }

    /**
     * Finds the child nodes of {@code rootNode} for the selected fields, one
     * node per selected field.
     *
     * @return found nodes, or <code>null</code> if no field is selected
     */
    public static Node[] findNodeSelection(final FieldSettingsNodeParent rootNode,
                                           final List<? extends DFField> selectedFields) {
        // An empty selection yields null, not an empty array, so callers must check for it.
        // Otherwise there is one node per field, in selection order.
        if (selectedFields.size() > 0) {
            List<Node> foundNodes = new ArrayList<>();
            for (DFField field : selectedFields) {
                foundNodes.add(rootNode.getChildNodeForField(field));
            }
            return foundNodes.toArray(new Node[foundNodes.size()]);
        } else {
            return null;
        }
    }

    public interface FieldSettingsNodeParent {

        Node getChildNodeForField(DFField field);
    }
}
