/*
 * Shows a modal dialog with a property sheet for a set of beans and, when the field's UI
 * customizer is a DFCustomizer, a second tab holding its editor. display builds the panel. The
 * constructor roots an ExplorerManager at a single MultiBeanNode over the beans and selects that
 * node. The PropertySheetView added to the panel finds this manager through the
 * ExplorerManager.Provider implementation in its parent chain and shows the selected node's
 * properties.
 */
package com.im.ijc.widgets.common;

import com.im.commons.ui.beans.BeanUtils;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.commons.ui.beans.MultiBeanNode;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.ui.DFCustomizerEditor;

import java.awt.BorderLayout;
import java.beans.PropertyVetoException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.propertysheet.PropertySheetView;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Displays bean properties for specified fieldDesc, and optional customizer for the fieldDesc itself.
 */
final class SingleFieldSettingsPanel extends JPanel implements ExplorerManager.Provider {

    /**
     * Blocks until the modal dialog closes and returns true whatever the user did. A null field is
     * titled with the UNBOUND display name.
     */
    public static boolean display(DFField field, Iterable<Object> beans) {
        SingleFieldSettingsPanel panel = new SingleFieldSettingsPanel(field, beans);
        // Close is the only option and also the default one, so pressing Enter closes the dialog.
        JButton closeButton = new JButton(getMessage("LBL_Close"));
        closeButton.setDefaultCapable(true);
        String fieldName = (field == null) ? SpecialWidgetValue.UNBOUND.getDisplayName() : field.getName();
        DialogDescriptor dd = new DialogDescriptor(panel, getMessage("TITLE_CustomizeSettings_Field", fieldName), true,
                new Object[]{closeButton}, closeButton, DialogDescriptor.DEFAULT_ALIGN, HelpCtx.DEFAULT_HELP, null);
        DialogDisplayer.getDefault().notify(dd);
        return true;
    }

    private static final Logger LOG = Logger.getLogger(SingleFieldSettingsPanel.class.getName());

    private final ExplorerManager manager;

    private JPanel fieldCustomizerPanel;
    private JPanel propertySheetPanel;
    private JTabbedPane tabbedPanel;

    /**
     * initComponents creates both tabs with blank titles, which are named here. Index 1 is the
     * customizer tab, which may be removed below.
     */
    private SingleFieldSettingsPanel(DFField field, Iterable<Object> beans) {
        initComponents();

        tabbedPanel.setTitleAt(0, getMessage("LBL_propertySheetPanel"));
        tabbedPanel.setTitleAt(1, getMessage("LBL_fieldCustomizerPanel"));

        String fieldName = (field == null) ? null : field.getName();
        Node node = new MultiBeanNode(fieldName, beans);
        // Returned by getExplorerManager, which is how the property sheet view gets the node to
        // display.
        manager = new ExplorerManager();
        manager.setRootContext(node);
        try {
            // A vetoed selection is only logged, and the dialog still opens.
            manager.setSelectedNodes(new Node[]{node});
        } catch (PropertyVetoException pve) {
            LOG.log(Level.WARNING, null, pve);
        }
        PropertySheetView psv = new PropertySheetView();
        propertySheetPanel.add(psv, BorderLayout.CENTER);

        // Without a field there is no customizer. A customizer that is not a DFCustomizer is also
        // ignored.
        JComponent customizer = (field == null) ? null : BeanUtils.findUICustomizer(field);
        if (customizer instanceof DFCustomizer) {
            DFCustomizerEditor editor = new DFCustomizerEditor((DFCustomizer) customizer);
            fieldCustomizerPanel.add(editor, BorderLayout.CENTER);
        } else {
            // The property sheet is then the only remaining tab.
            tabbedPanel.removeTabAt(1);
        }
    }

    @Override
    public ExplorerManager getExplorerManager() {
        return manager;
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        tabbedPanel = new javax.swing.JTabbedPane();
        propertySheetPanel = new javax.swing.JPanel();
        fieldCustomizerPanel = new javax.swing.JPanel();

        // Preferred dialog content size is 600 by 410 pixels.
        setPreferredSize(new java.awt.Dimension(600, 410));
        setLayout(new java.awt.BorderLayout());

        propertySheetPanel.setLayout(new java.awt.BorderLayout());
        tabbedPanel.addTab("", propertySheetPanel);

        fieldCustomizerPanel.setLayout(new java.awt.BorderLayout());
        tabbedPanel.addTab("", fieldCustomizerPanel);

        add(tabbedPanel, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Looks up a localized message from this class's bundle and fills its placeholders with
     * params.
     */
    private static String getMessage(String key, Object... params) {
        return NbBundle.getMessage(SingleFieldSettingsPanel.class, key, params);
    }
}
