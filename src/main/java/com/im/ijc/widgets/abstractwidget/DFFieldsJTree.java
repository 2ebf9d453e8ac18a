package com.im.ijc.widgets.abstractwidget;

import com.chemaxon.df.ui.util.DFObjectTreeCellRenderer;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFView;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.JTrees;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

/**
 * Tree of entities with their acceptable fields under a hidden root, used to pick fields to bind.
 * Fields already bound in the form are dimmed, and fields get status icons while a background
 * check runs.
 */
public final class DFFieldsJTree extends JTree
{

    /**
     * Computed once per class load from the default JList colors, so later look-and-feel changes
     * do not affect it.
     */
    private static final Color FORM_BOUND_FIELD_COLOR;

    /**
     * The linked multimap keeps entities and fields in the order acceptItemsAsTree produced them.
     * It is filled once in the constructor, and every search rebuilds the tree from it.
     */
    private final Multimap<DFEntity, DFField>   entityToFields;
    private final TCR                           renderer;
    private final Feedback                      feedback;
    private final BindFieldAcceptor             acceptor;
    private BackgroundCheck                     backgroundCheck;
    private RequestProcessor.Task               checkTask;
    private final DFView                        view;

    /**
     * Each createItemNode call overwrites the entry, so after updateTreeModel it points at nodes
     * of the current model. Nodes removed from the tree stay in the map, which is how addFields
     * can reinsert them.
     */
    private final Map<DFItem, DFItemNode> itemToNode = Maps.newHashMap();

    /*
     * The following two lists contain the fields that have valid and invalid values. They are
     * filled by the background check.
     */
    private final List<DFField> validValuesFields   = Lists.newArrayList();
    /**
     * Each list is guarded by its own monitor, not by lock, because the background check fills
     * them from another thread.
     */
    private final List<DFField> invalidValueFields  = Lists.newArrayList();

    /**
     * Fields already bound in the form; they are rendered in a dimmed color
     */
    private final List<? extends DFField> formBoundFields;
    /**
     * lock to avoid concurrent changing of treemodel
     */
    private final Object lock = new Object();

    /**
     * Receives selection events and error or warning messages from the tree
     */
    public static interface Feedback
    {

        void setErrorMessage(String message);

        void setWarningMessage(String message);

        void itemSelected(MouseEvent evt);
    }

    /**
     * Task run in the background after it is set by setBackgroundCheck. It has access to the tree
     * and can fill the valid and invalid value fields.
     */
    public static abstract class BackgroundCheck implements Runnable
    {

        private DFFieldsJTree tree;

        public final void setDFFieldsJTree(DFFieldsJTree _tree)
        {
            this.tree = _tree;
        }

        public final DFFieldsJTree getDFFieldsJTree()
        {
            return this.tree;
        }
    }

    static
    {
        // A throwaway list is created only to read the default background and foreground colors.
        final JList<Object> list = new JList<>();
        // A weight of 0.5F gives a color between background and foreground, so bound fields look
        // greyed out.
        FORM_BOUND_FIELD_COLOR = UIUtilities.mixColors(
                list.getBackground(),
                list.getForeground(),
                0.5F);
    }

    /**
     * Constructs a fields or entities tree view showing the fields accepted by the acceptor.
     * @param formBoundFields The list of all already bound fields
     * @param acceptor        A translator to verify the selection of fields and to decide if a field
     *                        can be shown
     * @param selection       Fields to be selected initially
     * @param vertex          The vertex whose fields are offered
     * @param feedback        A feedback used to call when fields selected or to show information
     * @param view            The view used to check whether fields are sharable
     */
    public DFFieldsJTree(List<? extends DFField> formBoundFields, final BindFieldAcceptor acceptor,
            List<? extends DFItem> selection, DFDataTree.Vertex vertex, final Feedback feedback, DFView view)
    {
        this.feedback = feedback;
        this.view = view;
        this.acceptor = acceptor;
        this.formBoundFields = formBoundFields;

        renderer = new TCR();
        setCellRenderer(renderer);
        setRootVisible(false);
        setShowsRootHandles(true);

        addMouseListener(new MouseAdapter()
        {

            @Override
            public void mousePressed(MouseEvent evt)
            {
                itemsTreeMousePressed(evt);
            }
        });

        addFocusListener(new FocusAdapter()
        {

            @Override
            public void focusGained(FocusEvent evt)
            {
                itemsTreeFocusGained(evt);
            }
        });

        // The multimap must be filled before updateTreeModel runs, because the tree is built only
        // from it.
        entityToFields = LinkedHashMultimap.create();
        // The tree offers only the entities and fields that the acceptor admits for this vertex.
        CommonWidgetsUtils.acceptItemsAsTree(
                entityToFields,
                vertex,
                acceptor,
                false);

        // Setup the UI

        addTreeSelectionListener(new TreeSelectionListener()
        {

            @Override
            public void valueChanged(TreeSelectionEvent e)
            {
                selectionUpdated();
            }
        });
        // This runs after the selection listener is added, so the initial selection is validated
        // at once and feedback receives any error.
        updateTreeModel(null, selection);
    }

    @Override
    public DefaultTreeModel getModel()
    {
        return (DefaultTreeModel) super.getModel();
    }

    /**
     * Rebuilds the whole model. If an entity name contains the search text, all its fields are
     * kept; otherwise only fields whose names contain it are kept. For example, "mol" keeps every
     * field of an entity named "Molecules". An entity with no matching fields still appears, but
     * empty.
     */
    public void updateTreeModel(String searchFor, List<? extends DFItem> selection)
    {
        // Matching is case-insensitive. An empty search string is treated like null and shows
        // everything.
        searchFor = searchFor == null || searchFor.length() <= 0 ? null
                : searchFor.toLowerCase();

        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(null);
        List<TreePath> initialSelectionTreePaths = Lists.newArrayList();

        synchronized (lock)
        {
            if (selection == null)
            {
                // The current selection must be read before setModel replaces the model, or it
                // would be lost.
                selection = getSelectionFromTreeModel();
            }
            for (final DFEntity entity : entityToFields.keySet())
            {
                DFItemNode entityNode = createItemNode(entity, null);
                rootNode.add(entityNode);
                boolean keepAllFields = searchFor == null
                        || renderer.resolveObjectDisplayName(entity).toLowerCase().contains(
                        searchFor);
                for (final DFField field : entityToFields.get(entity))
                {
                    // This is true only while a search is active and the entity name did not
                    // match.
                    if (!(keepAllFields || searchFor == null))
                    {
                        String displayName = renderer.resolveObjectDisplayName(field);
                        if (!displayName.toLowerCase().contains(searchFor))
                        {
                            continue;
                        }
                    }
                    DFItemNode fieldNode = createItemNode(field, entityNode);
                    entityNode.add(fieldNode);
                    // Only fields are reselected. An entity in the selection list never gets its
                    // path restored.
                    if (selection.contains(field))
                    {
                        initialSelectionTreePaths.add(JTrees.pathFor(rootNode, entityNode, fieldNode));
                    }
                }
            }
        }
        setModel(new DefaultTreeModel(rootNode));

        // Entities are expanded when searching, so matches are visible, or when there is just one
        // entity.
        if (searchFor != null || rootNode.getChildCount() == 1)
        {
            for (int i = 0; i < rootNode.getChildCount(); ++i)
            {
                expandPath(JTrees.pathFor(rootNode, rootNode.getChildAt(i)));
            }
        }
        // The selected fields are made visible first: the selection listener reads them by row.
        for (TreePath path : initialSelectionTreePaths)
        {
            makeVisible(path);
        }
        // Setting the paths fires the selection listener, so selectionUpdated re-validates the new
        // selection.
        setSelectionPaths(initialSelectionTreePaths.toArray(
                new TreePath[initialSelectionTreePaths.size()]));
    }

    /**
     * Rows are sorted, so the result follows display order rather than click order. A selected
     * entity contributes all fields from getFields(), including ones hidden by a search. Selecting
     * an entity and one of its fields therefore yields that field twice.
     */
    public List<DFField> getSelectedFields()
    {
        final List<DFField> ret = new ArrayList<>();
        int[] selectionRows = getSelectionRows();
        if (selectionRows != null)
        {
            Arrays.sort(selectionRows);
            for (final int selectionRow : selectionRows)
            {
                TreePath path = getPathForRow(selectionRow);
                DFItem item = getItem(path);
                if (item instanceof DFField)
                {
                    ret.add((DFField) item);
                }
                else if (item instanceof DFEntity)
                {
                    ret.addAll(((DFEntity) item).getFields().getItems());
                }
            }
        }
        return ret;
    }

    //<editor-fold defaultstate="collapsed" desc="Event management">
    void selectionUpdated()
    {
        final List<DFField> selected = getSelectedFields();
        String errMsg = null;

        // Invalid check results block the selection once a check was posted; unchecked fields
        // block it only while the check task is still running.
        // The loop stops at the first field that is invalid or not yet checked.
        validation:
        {
            if (checkTask != null)
            {
                for (final DFField field : selected)
                {
                    if (hasInvalidValues(field))
                    {
                        errMsg = NbBundle.getMessage(
                                BindFieldPanel.class,
                                "BindFieldPanel.msg.validData");
                        break validation;
                    }
                    else if (!checkTask.isFinished() && !validValuesFields.contains(field))
                    {
                        errMsg = NbBundle.getMessage(
                                BindFieldPanel.class,
                                "BindField.msg.waitingForValidation");
                        break validation;
                    }
                }
            }
        }
        // An acceptor message counts as an error only when the background check has not already
        // produced one.
        if (acceptor != null && errMsg == null)
        {
            errMsg = acceptor.acceptBindItems(selected);
        }
        // Passing null clears any earlier error.
        feedback.setErrorMessage(errMsg);
        if (errMsg != null)
        {
            // The sharing warning is only evaluated when there is no error.
            return;
        }
        for (DFField dFField : selected)
        {
            if (!IJCCoreUtils.isItemSharable(view, dFField))
            {
                errMsg = NbBundle.getMessage(
                        BindFieldPanel.class,
                        "MSG_Share_private_field");
                break;
            }
        }
        // Only the first non-sharable field matters. Null clears the warning.
        feedback.setWarningMessage(errMsg);
    }

    /**
     * Selected entities are included as DFEntity items, alongside fields.
     */
    private List<DFItem> getSelectionFromTreeModel()
    {
        List<DFItem> selection = new ArrayList<>();
        TreePath[] paths = getSelectionPaths();
        if (paths != null)
        {
            for (TreePath path : paths)
            {
                selection.add(getItem(path));
            }
        }
        return selection;
    }

    private void itemsTreeFocusGained(FocusEvent evt)
    {
        // When the tree gains focus with nothing selected, the first entity is selected, which
        // triggers selection validation.
        if (getSelectionCount() == 0)
        {
            TreeNode root = (TreeNode) getModel().getRoot();
            if (root != null && root.getChildCount() > 0)
            {
                setSelectionPath(new TreePath(new Object[]
                {
                    root, root.getChildAt(0)
                }));
            }
        }
    }

    private void itemsTreeMousePressed(MouseEvent evt)
    {
        // Only a double click on exactly one selected field reports a choice. Entities are
        // ignored.
        if (evt.getClickCount() == 2
                && getSelectionCount() == 1
                && getItem(getSelectionPath()) instanceof DFField)
        {
            feedback.itemSelected(evt);
        }
    }

    /**
     * Called from the background check thread, hence the lock on the list itself.
     */
    public void addInvalidValueField(DFField field)
    {
        synchronized (invalidValueFields)
        {
            invalidValueFields.add(field);
        }
    }

    public void addValidValueField(DFField field)
    {
        synchronized (validValuesFields)
        {
            validValuesFields.add(field);
        }
    }

    /**
     * Gets all field items of the tree
     */
    @SuppressWarnings("unchecked")
    public Iterable<DFItem> getAllItems()
    {
        // Only DFField user objects are collected, in depth-first order, and without taking lock.
        final List<DFItem> fields = Lists.newArrayList();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel().getRoot();
        for (final Object object : Collections.list(root.depthFirstEnumeration()))
        {
            final Object item = ((DefaultMutableTreeNode) object).getUserObject();
            if (item instanceof DFField)
            {
                fields.add((DFField) item);
            }
        }
        return fields;

    }

    /**
     * @return list of all visible fields
     */
    public List<DFField> getAllFields()
    {
        final List<DFField> fields = new ArrayList<>();
        // Monitors are reentrant, so hasOnlyOneOption can call this while already holding lock.
        synchronized (lock)
        {
            for (final DFItem item : getAllItems())
            {
                if (item instanceof DFField)
                {
                    fields.add((DFField) item);
                }
            }
        }
        return fields;
    }

    /**
     * Returns the fields of the only field in the tree the acceptor accepts, or null when none or
     * more than one field is acceptable
     */
    public List<DFField> hasOnlyOneOption()
    {
        // Each visible field is tested on its own as a one-element list. If one field of three is
        // accepted, that singleton is returned; if two are accepted, the method returns null.
        List<DFField> onlyOption = null;
        synchronized (lock)
        {
            for (final DFField item : getAllFields())
            {
                final List<DFField> fields = getFieldsFor(item);
                String checkString = acceptor.acceptBindItems(fields);
                if (checkString != null)
                {
                    continue;
                }
                if (onlyOption == null)
                {
                    onlyOption = fields;
                }
                else
                {
                    return null;
                }
            }
            return onlyOption;
        }
    }

    /**
     * Check if one of items is acceptable by acceptor
     */
    public boolean hasOption()
    {
        synchronized (lock)
        {
            for (final DFItem item : getAllItems())
            {
                String checkString = acceptor.acceptBindItems(getFieldsFor(item));
                if (checkString == null)
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Get the field list for item
     *
     * @param item the item for which field list have to create
     * @return list of fields provided by DFEntity.getFields() or list containing only the passed
     *         item
     */
    private static List<DFField> getFieldsFor(DFItem item)
    {
        // Any item that is not an entity is cast to DFField; another DFItem type would throw
        // ClassCastException.
        return item instanceof DFEntity
                ? ((DFEntity) item).getFields().getItems()
                : Collections.singletonList((DFField) item);
    }
    //</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Modify tree">
    /**
     * Set the background checker and post the task immediately.
     *
     * @param backgroundCheck A task that is run on the background and fills the valid and invalid
     *                        value fields
     */
    void setBackgroundCheck(BackgroundCheck backgroundCheck)
    {
        this.backgroundCheck = backgroundCheck;
        // The tree is attached before posting, so run() can reach it. The task runs on a
        // RequestProcessor thread, not the event thread.
        backgroundCheck.setDFFieldsJTree(this);
        checkTask = RequestProcessor.getDefault().post(backgroundCheck);
    }

    /**
     * When the background fields check finished the invalid value fields could be changed. This
     * method should be called to update the view
     */
    public void bacgroundCheckUpdated()
    {
        // Re-validation is needed only when something is selected. Repaint refreshes the status
        // icons.
        if (getSelectedFields().size() > 0)
        {
            selectionUpdated();
        }
        repaint();
    }

    /**
     * Tests whether invalidValueFields contains the given field or not
     *
     * @param field the field which have to test
     * @return true if invalidValueFields contains field otherwise false
     */
    private boolean hasInvalidValues(DFField field)
    {
        synchronized (invalidValueFields)
        {
            return invalidValueFields.contains(field);
        }
    }

    /**
     * Tests whether validValuesField fields contains field or not
     *
     * @param field
     * @return true if validValuesField contains field otherwise false
     */
    private boolean hasValidValues(DFField field)
    {
        synchronized (validValuesFields)
        {
            return validValuesFields.contains(field);
        }
    }

    /**
     * Adds the nodes of the given fields back into the tree under their entity nodes
     *
     * @param fields List of fields which have to added into the view
     */
    public void addFields(List<? extends DFField> fields)
    {
        for (final DFField field : fields)
        {
            // The field must have a node from the latest updateTreeModel, otherwise node is null.
            // The node is appended as the last child, so its original position is not restored.
            DFItemNode node = itemToNode.get(field);
            DFItemNode parentNode = node.parentNode;
            getModel().insertNodeInto(node, parentNode, parentNode.getChildCount());
        }
    }

    /**
     * Remove fields from component. This only removes fields from the treeview but the schema
     * contains them
     *
     * @param fields List of fields which have to removed from the treeview
     */
    public void removeFields(List<? extends DFField> fields)
    {
        for (final DFField field : fields)
        {
            // The node must currently have a parent. DefaultTreeModel rejects a node that has
            // none.
            getModel().removeNodeFromParent(itemToNode.get(field));
        }
    }

    /**
     * Removes the selected nodes from the treeview. For a selected entity its field nodes are
     * removed while the entity node remains
     */
    public void removeSelected()
    {
        TreePath[] paths = getSelectionPaths();
        if (paths == null)
        {
            return;
        }
        for (final TreePath path : paths)
        {
            DFItem item = getItem(path);
            if (item instanceof DFEntity)
            {
                DFItemNode node = getItemNode(path);
                // Children are copied into a list first, because removing them while enumerating
                // would skip nodes. The entity node itself stays.
                for (final Object e : Collections.list(node.children()))
                {
                    getModel().removeNodeFromParent((DFItemNode) e);
                }
            }
            else
            {
                getModel().removeNodeFromParent(getItemNode(path));
            }
        }
    }

    private DFItem getItem(TreePath path)
    {
        return (DFItem) getItemNode(path).getUserObject();
    }

    private DFItemNode getItemNode(TreePath path)
    {
        // Assumes every selected path ends in a DFItemNode, which holds because only the hidden
        // root is a plain node.
        return (DFItemNode) path.getLastPathComponent();
    }
//</editor-fold>

    private DFItemNode createItemNode(DFItem item, DFItemNode parentNode)
    {
        DFItemNode itemNode = new DFItemNode(item, parentNode);
        itemToNode.put(item, itemNode);
        return itemNode;
    }

    /**
     * This extension of default mutable tree node class is introduced to get its parent when we
     * want to remove from or add an item to the tree dynamically
     *
     */
    private static final class DFItemNode extends DefaultMutableTreeNode
    {

        /**
         * This is null for entity nodes. It is kept separately because removeNodeFromParent clears
         * getParent(), and addFields still needs the entity node afterwards.
         */
        private final DFItemNode parentNode;

        private DFItemNode(DFItem item, DFItemNode parentNode)
        {
            // Only entities allow children, so an entity shows as a folder even when it is empty,
            // and fields are always leaves.
            super(item, item instanceof DFEntity);
            this.parentNode = parentNode;
        }
    }

    private final class TCR extends DFObjectTreeCellRenderer
    {

        private final Border border = BorderFactory.createEmptyBorder(2, 2, 2, 2);
        private Image errorImage = ImageUtilities.loadImage("com/im/ijc/widgets/resources/error-glyph.gif");
        private Image needsToCheckImage = ImageUtilities.loadImage("com/im/ijc/widgets/resources/wait.gif");

        @Override
        public Component getTreeCellRendererComponent(
                JTree tree,
                Object value,
                boolean isSelected,
                boolean expanded,
                boolean leaf,
                int row,
                boolean hasFocus)
        {
            JLabel lab = (JLabel) super.getTreeCellRendererComponent(
                    tree,
                    value,
                    isSelected,
                    expanded,
                    leaf,
                    row,
                    hasFocus);
            Object object = resolveTreeNodeObject(value);

            // add padding around the cell
            lab.setBorder(border);

            // set color of fields which are already in this binding
            final boolean isField = object instanceof DFField;
            if (isField)
            {
                // Selected rows keep the selection foreground so they stay readable.
                if (formBoundFields.contains((DFField) object) && !isSelected)
                {
                    lab.setForeground(FORM_BOUND_FIELD_COLOR);
                }
            }

            // overlay an error icon for fields with invalid values or a wait icon for unchecked fields
            if (backgroundCheck != null && isField)
            {
                final DFField field = (DFField) object;
                final DFFieldStructureCapability struct = DIFUtilities.findCapability(
                        field,
                        DFFieldStructureCapability.class);
                // Fields with a structure capability never get a status overlay.
                if (struct == null)
                {
                    Image secondImage = null;
                    // An invalid result takes precedence over "not yet checked". Fields known to
                    // be valid get no overlay.
                    if (hasInvalidValues(field))
                    {
                        secondImage = errorImage;
                    }
                    else if (!hasValidValues(field))
                    {
                        secondImage = needsToCheckImage;
                    }
                    if (secondImage != null)
                    {
                        Image origImage = lab.getIcon() == null
                                ? null
                                : ImageUtilities.icon2Image(lab.getIcon());
                        if (origImage != null)
                        {
                            // The status image is drawn over the field icon at x=8, y=0.
                            Image mergedImages = ImageUtilities.mergeImages(
                                    origImage,
                                    secondImage,
                                    8,
                                    0);
                            lab.setIcon(ImageUtilities.image2Icon(mergedImages));
                        }
                        else
                        {
                            // Without a field icon, the status image is shown alone.
                            lab.setIcon(ImageUtilities.image2Icon(secondImage));
                        }
                    }
                }
            }
            return lab;
        }
    }
}
