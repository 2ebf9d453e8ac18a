/*
 * Shows a modal editor in which the user picks nodes in a tree of table settings on the left and
 * edits them on the right: a property sheet, a customizer for the selected field, and any extra
 * tabs. The ExplorerManager holds the root and the selection. A vetoable listener catches each
 * selection change and asks whether to apply unsaved customizer edits, or vetoes the change. After
 * a short delay it swaps in the customizer for the newly selected field on the event thread. With
 * a field chooser, a button toggles between the split editor and the chooser, and leaving chooser
 * mode rebuilds the root from the chosen fields. The Close button clears the cancelled flag and
 * offers to apply pending edits, then hides the dialog so display() returns true.
 */
package com.im.ijc.widgets.table.settings;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.im.commons.ui.beans.BeanUtils;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.ui.DFCustomizerEditor;
import com.im.ijc.core.api.ui.FieldSelectorPanel;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.widgets.table.FieldSettingsNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeSelectionModel;

import org.netbeans.api.javahelp.Help;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.Mnemonics;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.propertysheet.PropertySheetView;
import org.openide.explorer.view.BeanTreeView;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

/**
 * Table settings editor panel.
 */
public final class TableEditorPanel extends JPanel implements ExplorerManager.Provider, Lookup.Provider {

    /**
     * Delay in milliseconds before the customizer is swapped after a selection change. A change
     * arriving within this window cancels the pending task, so a burst of clicks (for example
     * three within 300 ms) leads to a single swap.
     */
    private static final int SYNC_DELAY = 300;
    /**
     * These option buttons are static, so every instance shares them. That is why OPTION_YES has
     * its enabled state set again before each prompt.
     */
    private static final JButton OPTION_YES = new JButton(getMessage("BTN_yes"));    //NOI18N
    private static final JButton OPTION_NO = new JButton(getMessage("BTN_no"));    //NOI18N
    private static final JButton OPTION_CANCEL = new JButton(getMessage("BTN_cancel")); //NOI18N
    private final ExplorerManager manager;
    private final BeanTreeView btv;
    private DFField actField;
    private JComponent currentCustomizerComponent;
    /**
     * Pending delayed customizer swap, or null. It is read and written only under the
     * TableEditorPanel.class lock, and it is cleared when the task runs off the event thread.
     */
    private RequestProcessor.Task syncTask;
    /**
     * Set when the user cancels a selection change in the apply prompt. The next vetoable event is
     * then let through without prompting, and the flag resets itself on that event.
     */
    private boolean ignoreExplorerChanges;
    // optional field list chooser:
    private final FieldSelectorPanel fieldsChooser;
    // to build a Node from field list:
    private final Function<List<? extends DFField>, Node> fieldsToNodes;
    private final Lookup lookup;
    private Dialog dialog;
    private final HelpCtx helpCtx;
    /**
     * True shows the split tree and editor, false shows the field chooser. It only changes when a
     * chooser was supplied.
     */
    private boolean customizerMode = true;
    /**
     * Stays true unless the Close button is pressed, so closing the dialog window any other way
     * makes display() return false.
     */
    private boolean cancelled = true;

    /**
     * Table settings editor builder.
     */
    public static final class Builder {

        /**
         * Root node of the tree.
         */
        private final Node tableNodel;
        private final Node[] nodeSelection;
        private Map<? extends String, ? extends JPanel> panels;
        private FieldSelectorPanel chooser;
        private Function<List<? extends DFField>, Node> fieldsToNodes;
        private String helpId;

        /**
         * panels defaults to an empty map so the constructor can iterate it without a null check.
         * chooser and fieldsToNodes stay null unless chooser() is called, and then the fields
         * button is hidden.
         */
        public Builder(Node tableNodel, Node[] nodeSelection) {
            this.tableNodel = tableNodel;
            this.nodeSelection = nodeSelection;
            panels = Collections.emptyMap();
        }

        /**
         * Both values are required together, because the mode toggle and display() use the
         * chooser's chosen fields and the conversion function at the same time. checkNotNull
         * throws NullPointerException on null.
         */
        public Builder chooser(FieldSelectorPanel _chooser, Function<List<? extends DFField>, Node> _fieldsToNodes) {
            this.chooser = Preconditions.checkNotNull(_chooser);
            this.fieldsToNodes = Preconditions.checkNotNull(_fieldsToNodes);
            return this;
        }

        /**
         * Must not be null, since the constructor iterates its entries. Each key becomes a tab
         * title.
         */
        public Builder panels(Map<? extends String, ? extends JPanel> _panels) {
            this.panels = _panels;
            return this;
        }

        /**
         * A null id leaves the panel with HelpCtx.DEFAULT_HELP.
         */
        public Builder help(String helpId) {
            this.helpId = helpId;
            return this;
        }

        public TableEditorPanel build() {
            return new TableEditorPanel(tableNodel, nodeSelection, panels, chooser, fieldsToNodes, helpId);
        }
    }

    /**
     * initComponents must run first because every generated component field is null until then.
     * The listener is added after the root is set but before the selection, so the initial
     * selection already schedules a customizer swap.
     */
    private TableEditorPanel(Node tableNode, Node[] nodeSelection,
            Map<? extends String, ? extends JPanel> panels,
            FieldSelectorPanel fieldsChooser, Function<List<? extends DFField>, Node> fieldsToNodes, String helpId) {
        this.fieldsChooser = fieldsChooser;
        this.fieldsToNodes = fieldsToNodes;
        helpCtx = helpId != null ? new HelpCtx(helpId) : HelpCtx.DEFAULT_HELP;

        initComponents();
        if (fieldsChooser == null) {
            fieldsButton.setVisible(false);
        } else {
            fieldsChooser.disableForEmptySelection(fieldsButton);
            fieldsChooser.disableForEmptySelection(closeButton);
        }
        // Extra panels are appended after the two generated tabs, so indexes 0 and 1 keep pointing
        // at the property sheet and the field customizer tab.
        for (Map.Entry<? extends String, ? extends JPanel> entry : panels.entrySet()) {
            rightPanel.addTab(entry.getKey(), entry.getValue());
        }

        this.manager = new ExplorerManager();
        // Overwrites the generated titles of tabs 0 and 1 with these bundle labels.
        rightPanel.setTitleAt(0, getMessage("LBL_colProps"));
        rightPanel.setTitleAt(1, getMessage("LBL_fieldCustomizerPanel"));
        this.btv = new BeanTreeView();
        btv.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        btv.setPopupAllowed(true);
        btv.setRootVisible(true);
        btv.setDefaultActionAllowed(false);
        // true means "can drag out", not relevant...
        btv.setDragSource(false);
        explorerPanel.add(btv, BorderLayout.CENTER);

        PropertySheetView psv = new PropertySheetView();
        // setSortingMode declares a checked PropertyVetoException; it is caught and ignored here.
        try {
            psv.setSortingMode(PropertySheetView.UNSORTED);
        } catch (PropertyVetoException e) { /* should not happen */ }
        propertySheetPanel.add(psv, BorderLayout.CENTER);
        // The lookup combines the explorer manager with this panel's action map and is returned by
        // getLookup(). Its actions are switched on and off in addNotify and removeNotify.
        this.lookup = ExplorerUtils.createLookup(manager, getActionMap());
        manager.setRootContext(tableNode);
        manager.addVetoableChangeListener(new VCL());
        try {
            // With a null or empty selection array the root node itself is selected.
            manager.setSelectedNodes(nodeSelection != null && nodeSelection.length > 0
                    ? nodeSelection
                    : new Node[]{tableNode});
        } catch (PropertyVetoException ex) {
            Logger.getLogger(TableEditorPanel.class.getName()).log(Level.WARNING,
                    "Unexpected veto exception", ex);
        }
        // Without a chooser this returns at once. Otherwise it places the split pane, since
        // customizerMode starts true.
        updateMode();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Explorer actions are active only while the panel is in a displayed hierarchy.
        // removeNotify turns them off before the parent teardown.
        ExplorerUtils.activateActions(manager, true);
    }

    @Override
    public void removeNotify() {
        ExplorerUtils.activateActions(manager, false);
        super.removeNotify();
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    /**
     * Shows the panel in a modal dialog.
     * @param title - dialog title
     * @return false if the dialog was cancelled
     */
    public boolean display(String title) {
        // Empty options remove the dialog's default buttons, so the panel's own Close button is
        // the only control that clears cancelled. Because the dialog is modal, setVisible blocks
        // until closeButtonActionPerformed hides it or the window is closed.
        DialogDescriptor dd = new DialogDescriptor(this, title);
        dd.setModal(true);
        dd.setOptions(new Object[0]);
        dialog = DialogDisplayer.getDefault().createDialog(dd);
        dialog.setVisible(true);
        if (cancelled) {
            return false;
        }
        // If the dialog was closed while the chooser was showing, the root is rebuilt from the
        // chosen fields so the caller sees that selection. fieldsToNodes is non-null only when a
        // chooser was also supplied.
        if (!customizerMode && fieldsToNodes != null) {
            // jump to table node. This setter fires a property change...
            Node tableNode = fieldsToNodes.apply(fieldsChooser.getChosenFields());
            manager.setRootContext(tableNode);
        }
        return true;
    }

    /**
     * Runs while the dialog closes. It prompts only when the current customizer holds edits that
     * are modified and valid, and it offers no Cancel because closing goes ahead either way. Any
     * answer other than YES leaves the edits unapplied.
     */
    private void checkPendingChanges() {
        DFCustomizer cust = getCustomizer();
        if (cust != null && cust.isModified() && cust.isDataValid()) {
            OPTION_YES.setEnabled(true);
            Object result = askApplyChanges(new Object[]{OPTION_YES, OPTION_NO});
            if (result.equals(OPTION_YES)) {
                applyChanges();
            }
        }
    }

    private Object askApplyChanges(Object[] options) {
        // With no current field, eName is null and the message key without the name is chosen.
        // With field "mass", key SchemaEditor_ApplyMessage2 is formatted with "mass" as argument
        // {0}.
        String eName = actField == null ? null : actField.getName();
        String messageFormat = NbBundle.getMessage(TableEditorPanel.class,
                eName == null
                ? "SchemaEditor_ApplyMessage" //NOI18N
                : "SchemaEditor_ApplyMessage2"); //NOI18N
        String message = MessageFormat.format(messageFormat, new Object[]{eName});
        String title = getMessage("SchemaEditor_ApplyTitle"); //NOI18N
        NotifyDescriptor desc = new NotifyDescriptor.Confirmation(message, title);
        desc.setOptions(options);
        // Returns whichever option the user picked, compared by callers with equals against the
        // shared buttons.
        return DialogDisplayer.getDefault().notify(desc);
    }

    /**
     * Serves both as the selection guard and as the delayed task that swaps the customizer.
     */
    private class VCL implements VetoableChangeListener, Runnable {

        @Override
        public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
            if (ignoreExplorerChanges) {
                ignoreExplorerChanges = false;
                return;
            }
            // Only selection changes are checked; other vetoable properties pass unchanged.
            if ("selectedNodes".equals(evt.getPropertyName())) { //NOI18N
                // "selectedNodes" property changing
                DFCustomizer cust = getCustomizer();
                boolean canChange = true;
                if (cust != null && cust.isModified()) {
                    // YES is disabled for invalid data, so invalid edits can only be discarded or
                    // the change cancelled.
                    OPTION_YES.setEnabled(cust.isDataValid());
                    Object result = askApplyChanges(new Object[]{OPTION_YES, OPTION_NO, OPTION_CANCEL});
                    if (result.equals(OPTION_YES)) {
                        applyChanges();
                        // alternative ways for potentially updating the same nodes
                        btv.revalidate();
                        btv.repaint();
                    } else if (result.equals(OPTION_NO)) {
                        cust.cancelChanges();
                    } else {
                        canChange = false;
                        ignoreExplorerChanges = true;
                    }
                }
                if (canChange) {
                    synchronized (TableEditorPanel.class) {
                        // A new task is posted only if none is pending or the pending one could
                        // still be cancelled. If cancel fails because the task has already
                        // started, no new task is posted.
                        if (syncTask == null || syncTask.cancel()) {
                            syncTask = RequestProcessor.getDefault().post(this, SYNC_DELAY);
                            return;
                        }
                    }
                } else {
                    throw new PropertyVetoException("No change allowed", evt); //NOI18N
                }
            }
        }

        @Override
        public void run() {
            // The first run happens on the RequestProcessor thread. It clears syncTask so the next
            // selection posts a fresh task, then re-queues itself on the event thread, where the
            // second run swaps the customizer.
            if (SwingUtilities.isEventDispatchThread()) {
                changeCustomizer();
            } else {
                synchronized (TableEditorPanel.class) {
                    syncTask = null;
                }
                SwingUtilities.invokeLater(this);
            }
        }
    }

    private void updateMode() {
        if (fieldsChooser == null) {
            return; // no optional field chooser...
        }
        // Both candidates are removed, then the active one is added at grid cell (0,0), the same
        // cell initComponents uses for the split pane.
        remove(mainSplitPanel);
        remove(fieldsChooser);
        Component component = customizerMode
                ? mainSplitPanel
                : fieldsChooser;
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.1;
        gridBagConstraints.weighty = 0.1;
        add(component, gridBagConstraints);
        // set button text
        String msg = NbBundle.getMessage(TableEditorPanel.class,
                customizerMode
                ? "TableEditorPanel.fieldChooser.title"
                : "TableEditorPanel.fieldsButton.text");
        Mnemonics.setLocalizedText(fieldsButton, msg);
        revalidate();
        repaint();
    }

    private void applyChanges() {
        IJCCoreUtils.applyChangesWithProgress(getCustomizer());
    }

    /**
     * Only the first selected node decides the customizer. A node that is not a FieldSettingsNode
     * clears the panel but leaves actField at the last field seen.
     */
    private void changeCustomizer() {
        Node[] nodes = manager.getSelectedNodes();
        if (nodes.length > 0) {
            Node node = nodes[0];
            JComponent newCustomizer = null;
            if (node instanceof FieldSettingsNode) {
                FieldSettingsNode colNode = (FieldSettingsNode) node;
                actField = colNode.getField();
                newCustomizer = BeanUtils.findUICustomizer(actField);
            }
            setCustomizerComponent(newCustomizer);
        }
    }

    private void setCustomizerComponent(JComponent customizer) {
        // Must be stored before getCustomizer() is called below, because that method reads this
        // field.
        currentCustomizerComponent = customizer;
        customizerPanel.removeAll();
        if (customizer == null) {
            customizerPanel.repaint();
            return;
        }

        DFCustomizer dfc = getCustomizer();
        DFCustomizerEditor editor = new DFCustomizerEditor(dfc);
        customizerPanel.add(editor, BorderLayout.CENTER);
        rightPanel.repaint();
    }

    /**
     * Returns null when there is no component or it is not a DFCustomizer, and every caller checks
     * for null first.
     */
    private DFCustomizer getCustomizer() {
        return currentCustomizerComponent instanceof DFCustomizer
                ? (DFCustomizer) currentCustomizerComponent : null;
    }

    public HelpCtx getHelpCtx() {
        return helpCtx;
    }

    public ExplorerManager getExplorerManager() {
        return this.manager;
    }

    private static String getMessage(String key, Object... params) {
        return NbBundle.getMessage(TableEditorPanel.class, key, params);
    }

    /**
     * Expands all nodes in the tree.
     */
    public void expandAll() {
        expandDescendants(manager.getRootContext());
    }

    /**
     * Depth-first recursion whose depth equals the tree depth. Only nodes that have children are
     * expanded, and every child is visited whether or not it was expanded.
     */
    private void expandDescendants(Node n) {
        Node[] children = n.getChildren().getNodes(true);
        if (children.length > 0) {
            btv.expandNode(n);
        }
        for (int i = 0; i < children.length; i++) {
            expandDescendants(children[i]);
        }
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainSplitPanel = new JSplitPane();
        explorerPanel = new JPanel();
        rightPanel = new JTabbedPane();
        propertySheetPanel = new JPanel();
        fieldDefinitionsPanel = new JPanel();
        customizerPanel = new JPanel();
        jPanel1 = new JPanel();
        fieldsButton = new JButton();
        jPanel2 = new JPanel();
        closeButton = new JButton();
        helpButton = new JButton();

        // The preferred size of 800x610 sets the dialog's initial size.
        setPreferredSize(new Dimension(800, 610));
        setLayout(new GridBagLayout());

        // The left tree gets 30% of any extra width.
        mainSplitPanel.setResizeWeight(0.3);

        explorerPanel.setLayout(new BorderLayout());
        mainSplitPanel.setLeftComponent(explorerPanel);

        propertySheetPanel.setLayout(new BorderLayout());
        // Tab 0 holds the property sheet view added in the constructor.
        rightPanel.addTab(NbBundle.getMessage(TableEditorPanel.class, "TableEditorPanel.propertySheetPanel.TabConstraints.tabTitle"), propertySheetPanel); // NOI18N

        fieldDefinitionsPanel.setLayout(new BorderLayout());

        customizerPanel.setLayout(new BorderLayout());
        fieldDefinitionsPanel.add(customizerPanel, BorderLayout.CENTER);

        // Tab 1 wraps customizerPanel, which receives the customizer editor.
        rightPanel.addTab(NbBundle.getMessage(TableEditorPanel.class, "TableEditorPanel.fieldDefinitionsPanel.TabConstraints.tabTitle"), fieldDefinitionsPanel); // NOI18N

        mainSplitPanel.setRightComponent(rightPanel);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.1;
        gridBagConstraints.weighty = 0.1;
        // The split pane occupies cell (0,0), which updateMode swaps with the chooser.
        add(mainSplitPanel, gridBagConstraints);

        jPanel1.setLayout(new GridBagLayout());

        Mnemonics.setLocalizedText(fieldsButton, NbBundle.getMessage(TableEditorPanel.class, "TableEditorPanel.fieldsButton.text")); // NOI18N
        fieldsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                fieldsButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 0);
        jPanel1.add(fieldsButton, gridBagConstraints);

        jPanel2.setLayout(new FlowLayout(FlowLayout.RIGHT));

        Mnemonics.setLocalizedText(closeButton, NbBundle.getMessage(TableEditorPanel.class, "TableEditorPanel.closeButton.text")); // NOI18N
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });
        jPanel2.add(closeButton);

        Mnemonics.setLocalizedText(helpButton, NbBundle.getMessage(TableEditorPanel.class, "TableEditorPanel.helpButton.text")); // NOI18N
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                helpButtonActionPerformed(evt);
            }
        });
        jPanel2.add(helpButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(0, 0, 0, 10);
        jPanel1.add(jPanel2, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        // The button bar sits in row 1 below the editor and stretches only horizontally.
        add(jPanel1, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

/**
 * Reached only when a chooser exists, since the button is hidden otherwise. When leaving chooser
 * mode, the root is rebuilt from the chosen fields before the flag flips.
 */
private void fieldsButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fieldsButtonActionPerformed
    // switch mode and update UI
    if (!customizerMode) {
        // switching from fields chooser to customizers mode...
        Node tableNode = fieldsToNodes.apply(fieldsChooser.getChosenFields());
        manager.setRootContext(tableNode);
    }
    customizerMode = !customizerMode;
    updateMode();
}//GEN-LAST:event_fieldsButtonActionPerformed

private void helpButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_helpButtonActionPerformed
    // Looks up the Help service in the default lookup and opens this panel's help context.
    Lookup.getDefault().lookup(Help.class).showHelp(getHelpCtx());
}//GEN-LAST:event_helpButtonActionPerformed

/**
 * cancelled is cleared first so display() returns true. Pending edits are offered before the
 * dialog is hidden, and hiding it releases the blocked display() call.
 */
private void closeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
    cancelled = false;
    checkPendingChanges();
    dialog.setVisible(false);
    dialog.dispose();
    dialog = null;
}//GEN-LAST:event_closeButtonActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton closeButton;
    /**
     * Emptied and refilled on every customizer swap.
     */
    private JPanel customizerPanel;
    private JPanel explorerPanel;
    private JPanel fieldDefinitionsPanel;
    private JButton fieldsButton;
    private JButton helpButton;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JSplitPane mainSplitPanel;
    private JPanel propertySheetPanel;
    /**
     * Tabs 0 and 1 come from initComponents; extra panels follow them.
     */
    private JTabbedPane rightPanel;
    // End of variables declaration//GEN-END:variables
}
