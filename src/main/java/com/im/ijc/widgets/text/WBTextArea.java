/*
 * Multi-line text widget whose editing component is a JTextPane, with a disabled placeholder pane
 * shown while the form is in build mode. init wires keys on the text component: plain Enter
 * commits and ends editing through stopEdit(true), while Ctrl+Enter inserts a newline at the
 * caret. In the query editor, Tab and Shift+Tab move focus instead of using the component's
 * default handling. init then refreshes the browse renderer and attaches a popup listener whose
 * menu groups sorting, editing, searching, clipboard, deletion and formatting actions. init begins
 * with UIUtilities.checkEDT, so it is meant to run on the event dispatch thread.
 */
package com.im.ijc.widgets.text;

import com.im.commons.ui.UIUtilities;
import com.im.ijc.core.api.actions.ConditionalFormattingAction;
import com.im.ijc.core.api.actions.DeleteDFFieldAction;
import com.im.ijc.core.api.actions.DeleteRowsAction;
import com.im.ijc.core.api.actions.DeleteSelectedDataAction;
import com.im.ijc.core.api.actions.DetailViewSelectedDataAction;
import com.im.ijc.core.api.actions.IJCWidgetPropertiesAction;
import com.im.ijc.core.api.actions.SearchByValueAction;
import com.im.ijc.core.api.actions.SearchByValueAddAction;
import com.im.ijc.core.api.actions.SortAscAction;
import com.im.ijc.core.api.actions.SortDescAction;
import com.im.ijc.core.api.actions.StartEditSelectedDataAction;
import com.im.ijc.core.api.actions.UnsortAllAction;
import com.im.ijc.core.api.renderers.IJCWidgetRendererViewable;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.widgets.common.CommonWidgetsUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.PasteAction;
import org.openide.util.NbBundle;

public class WBTextArea extends WBTextComponent {

    private static final Logger LOG = Logger.getLogger(WBTextArea.class.getName());

    public WBTextArea(DesignerHandleDescriptor descriptor) {
        super(descriptor, createBuildModeRenderer(), new JTextPane()
                , true);
        init();
    }

    private void init() {
        UIUtilities.checkEDT();
        InputMap im = getTextComponent().getInputMap();
        ActionMap am = getTextComponent().getActionMap();
        // Ctrl+Enter inserts a line break, plain Enter commits
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_DOWN_MASK),
                "insertEnter");
        am.put("insertEnter", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                JTextComponent tc = getTextComponent();
                try {
                    // Inserts at the caret without replacing any selected text; a caret position
                    // outside the document raises BadLocationException, which is only logged, so
                    // the key press then changes nothing.
                    tc.getDocument().insertString(tc.getCaretPosition(), "\n", null);
                } catch (BadLocationException ex) {
                    LOG.log(Level.INFO, null, ex);
                }
            }
        });
        // Plain Enter is rebound here, so the pane's default newline on Enter is replaced by a
        // commit.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "commit");
        am.put("commit", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                stopEdit(true);
            }
        });
        JComponent queryText = getQueryEditComponent();
        // Tab is remapped on the query editor so that it moves focus to the next component instead
        // of going to the component's default binding; Shift+Tab below moves focus back.
        queryText.getInputMap().put(KeyStroke.getKeyStroke("pressed TAB"), "tabKey");
        queryText.getActionMap().put("tabKey", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                queryText.transferFocus();
            }
        });
        queryText.getInputMap().put(KeyStroke.getKeyStroke("shift pressed TAB"), "shiftTabKey");
        queryText.getActionMap().put("shiftTabKey", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                queryText.transferFocusBackward();
            }
        });

        browseModeRendererChanged();
        getTextComponent().addMouseListener(createBrowsePopupListener(getTextComponent()));
    }

    /**
     * The placeholder is sized like a 5-row, 13-column JTextArea: that JTextArea only supplies the
     * preferred size for the disabled label pane and is never added.
     */
    private static JComponent createBuildModeRenderer() {
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        JTextPane paneArea = new JTextPane();
        paneArea.setText(NbBundle.getMessage(WBTextArea.class, "LBL_textArea"));
        JTextArea textArea = new JTextArea(5, 13);
        paneArea.setPreferredSize(textArea.getPreferredSize());
        paneArea.setEditable(false);
        paneArea.setEnabled(false);
        paneArea.setBackground(DEFAULT_BACKGROUND);
        JScrollPane jsp = new JScrollPane(paneArea);
        // Both scroll bars are off, so the placeholder never shows scroll bars, whatever the label
        // length.
        jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        p.add(jsp);
        return p;
    }

    @Override
    public boolean isSelectionEditable() {
        return isEditable();
    }

    @Override
    public boolean isSelectionViewable() {
        // Viewing is offered only when the current browse renderer implements
        // IJCWidgetRendererViewable; any other renderer, null included, gives false.
        Object currentRenderer = getBrowseModeRenderer();
        return (currentRenderer instanceof IJCWidgetRendererViewable);
    }

    @Override
    public JPopupMenu getPopup() {
        // A new menu is built on every call, so no menu instance is shared between calls.
        return createBrowsePopup();
    }




    @Override
    protected JPopupMenu createBrowsePopup() {
        // Actions are added in six groups divided by five separators, and the order here is the
        // order in the menu.
        JPopupMenu menu = new JPopupMenu();
        CommonWidgetsUtils.addActionToMenu(menu, SortAscAction.class);
        CommonWidgetsUtils.addActionToMenu(menu, SortDescAction.class);
        CommonWidgetsUtils.addActionToMenu(menu, UnsortAllAction.class);

        menu.addSeparator();
        CommonWidgetsUtils.addActionToMenu(menu, StartEditSelectedDataAction.class);
        CommonWidgetsUtils.addActionToMenu(menu, DetailViewSelectedDataAction.class);

        menu.addSeparator();
        CommonWidgetsUtils.addActionToMenu(menu, SearchByValueAction.class);
        CommonWidgetsUtils.addActionToMenu(menu, SearchByValueAddAction.class);

        menu.addSeparator();
        CommonWidgetsUtils.addActionToMenu(menu, CutAction.class);
        CommonWidgetsUtils.addActionToMenu(menu, CopyAction.class);
        CommonWidgetsUtils.addActionToMenu(menu, PasteAction.class);

        menu.addSeparator();
        CommonWidgetsUtils.addActionToMenu(menu, DeleteSelectedDataAction.class);
        CommonWidgetsUtils.addActionToMenu(menu, DeleteRowsAction.class);
        CommonWidgetsUtils.addActionToMenu(menu, DeleteDFFieldAction.class);

        menu.addSeparator();
        CommonWidgetsUtils.addActionToMenu(menu, ConditionalFormattingAction.class);
        CommonWidgetsUtils.addActionToMenu(menu, IJCWidgetPropertiesAction.class);
        return menu;
    }

    @Override
    protected boolean preferMultiLineRenderer() {
        // WBTextField returns false here.
        return true;
    }
}
