/*
 * Assembles the bind dialog body around a DFFieldsJTree and turns the tree's Feedback callbacks
 * into UI state. Error messages drive the approve button's enabled flag, warning messages set the
 * private-field flag, and a double click presses the approve button when it is enabled. The
 * constructor builds the message labels first, creates the tree, selects any initial entities and
 * validates the starting selection, then lays out the hint, search field, tree and messages. Each
 * edit of the search text rebuilds the tree model with that text as the filter.
 */
package com.im.ijc.widgets.abstractwidget;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFView;
import com.im.ijc.widgets.common.JLabels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * The body of the bind dialog: a search field, the tree of the fields that may be bound and a
 * line for error and warning messages. The approve button is enabled only while the selection
 * may be bound; a double click on a field approves.
 */
public class BindFieldPanel extends JPanel
{

    /**
     * Owned by the surrounding dialog; this panel only enables, disables and clicks it.
     */
    private final JButton approveButton;
    private final JTextField searchField = new JTextField();
    /**
     * A single space keeps the label's height reserved while there is no message, so the layout
     * does not jump when one appears.
     */
    private final JLabel errorLabel = new JLabel(" ");
    private final JLabel warningLabel = new JLabel(" ");
    /**
     * Assigned in the constructor after the labels exist, since the tree can report its initial
     * selection through Feedback while it is being built.
     */
    private final DFFieldsJTree tree;

    /**
     * True while the selection holds a private field that binding will share.
     */
    private boolean privateFieldSelected;

    /**
     * @param formBoundFields  the fields already bound in the form, shown dimmed
     * @param rootVertex       the vertex whose fields (and those of its children) are offered
     * @param acceptor         decides which fields are offered and which selections may be bound
     * @param approveButton    the button that approves the dialog
     * @param hint             a text shown above the tree, or null
     * @param initialSelection the fields (or entities) selected at first
     * @param view             the view the widget belongs to
     */
    public BindFieldPanel(List<? extends DFField> formBoundFields, DFDataTree.Vertex rootVertex, BindFieldAcceptor acceptor,
            JButton approveButton, String hint, List<? extends DFItem> initialSelection, DFView view)
    {
        super(new BorderLayout(0, 6));
        this.approveButton = approveButton;
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        // the labels must exist before the tree reports the initial selection
        tree = new DFFieldsJTree(formBoundFields, acceptor,
                initialSelection == null ? new ArrayList<DFItem>() : initialSelection,
                rootVertex, new Feedback(), view);
        // Runs after the tree exists because it walks the tree's model. A null selection returns
        // at once.
        selectEntities(initialSelection);
        // an empty initial selection fires no selection event; validate it anyway
        tree.selectionUpdated();

        JPanel top = new JPanel(new BorderLayout(0, 4));
        if (hint != null)
        {
            top.add(new JLabel(hint), BorderLayout.NORTH);
        }
        JLabel searchLabel = new JLabel();
        Mnemonics.setLocalizedText(searchLabel, NbBundle.getMessage(BindFieldPanel.class, "BindFieldPanel.searchLabel.text"));
        searchLabel.setLabelFor(searchField);
        JPanel search = new JPanel(new BorderLayout(6, 0));
        search.add(searchLabel, BorderLayout.WEST);
        search.add(searchField, BorderLayout.CENTER);
        top.add(search, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);

        JScrollPane scrollPane = new JScrollPane(tree);
        scrollPane.setPreferredSize(new Dimension(350, 300));
        add(scrollPane, BorderLayout.CENTER);

        JPanel messages = new JPanel(new BorderLayout());
        messages.add(errorLabel, BorderLayout.NORTH);
        messages.add(warningLabel, BorderLayout.SOUTH);
        add(messages, BorderLayout.SOUTH);

        // Every insert, remove or attribute change rebuilds the model, so typing one character
        // filters at once.
        searchField.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                search();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                search();
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                search();
            }
        });
    }

    /**
     * The tree restores only selected fields; selected entities are selected here.
     */
    private void selectEntities(List<? extends DFItem> initialSelection)
    {
        if (initialSelection == null)
        {
            return;
        }
        List<TreePath> paths = new ArrayList<>();
        // Only the root's direct children are checked, so an entity nested deeper in the tree is
        // not selected by this method.
        TreeNode root = (TreeNode) tree.getModel().getRoot();
        for (int i = 0; i < root.getChildCount(); i++)
        {
            DefaultMutableTreeNode entityNode = (DefaultMutableTreeNode) root.getChildAt(i);
            Object entity = entityNode.getUserObject();
            // Matched with the list's contains, which uses equals on the entity objects.
            if (entity instanceof DFEntity && initialSelection.contains(entity))
            {
                paths.add(new TreePath(new Object[] {root, entityNode}));
            }
        }
        if (!paths.isEmpty())
        {
            // Adds to whatever the tree already selected for the initial fields, rather than
            // replacing it.
            tree.addSelectionPaths(paths.toArray(new TreePath[paths.size()]));
        }
    }

    private void search()
    {
        tree.updateTreeModel(searchField.getText(), null);
    }

    /**
     * @return the only binding possible, or null when there is none or more than one
     */
    public List<DFField> hasOnlyOneOption()
    {
        // Delegates to the tree, which holds the filtered model.
        return tree.hasOnlyOneOption();
    }

    /**
     * @return true when at least one binding is possible
     */
    public boolean hasOption()
    {
        return tree.hasOption();
    }

    public void setBackgroundCheck(DFFieldsJTree.BackgroundCheck backgroundCheck)
    {
        tree.setBackgroundCheck(backgroundCheck);
    }

    public List<DFField> getSelectedFields()
    {
        return tree.getSelectedFields();
    }

    /**
     * @return true when the selection holds a private field: approving the dialog agrees to share
     *         it
     */
    public boolean sharePrivateField()
    {
        // Reflects the last warning set by the tree. Any non-null warning counts as a private
        // field selected.
        return privateFieldSelected;
    }

    private final class Feedback implements DFFieldsJTree.Feedback
    {

        @Override
        public void setErrorMessage(String message)
        {
            JLabels.applyErrorMessage(errorLabel, message);
            // The approve button is enabled exactly when there is no error, so the dialog cannot
            // be approved with a selection the acceptor rejects.
            approveButton.setEnabled(message == null);
        }

        @Override
        public void setWarningMessage(String message)
        {
            JLabels.applyWarningMessage(warningLabel, message);
            privateFieldSelected = message != null;
        }

        @Override
        public void itemSelected(MouseEvent evt)
        {
            // A double click on a field whose selection is invalid does nothing. When the button
            // is enabled, doClick fires its action listeners just as a user click would.
            if (approveButton.isEnabled())
            {
                approveButton.doClick();
            }
        }
    }
}
