/*
 * Edits a boolean search criterion by swapping itself into a parent panel in place of a checkbox
 * label while the user picks an operator. The chosen operator is held as an index into
 * OperatorVal.values(): arrow buttons step it with wraparound, a right-click popup sets it
 * directly, and each user change calls widget.queryUpdateRSFromWidget. setQueryText and
 * getQueryText convert between that index and the operator's expression text. When focus leaves
 * both arrow buttons, the checkbox returns, with an icon drawn from the selected operator.
 */
package com.im.ijc.widgets.checkbox;

import com.chemaxon.df.ui.util.MouseClickHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import org.openide.util.NbBundle;

/**
 * Boolean search value editor that wraps checkbox and displays operator for
 * choosing comparison value with database.
 *
 */
public class QueryBooleanEditor extends JPanel {

    private JPanel parentPanel;
    private JLabel checkBox;
    /**
     * The right button is shown only if the parent is wider than this at click time; the value
     * text gets a tooltip while the parent is narrower than this plus 10.
     */
    private static final int MAX_WIDTH = 85;
    /**
     * Indexes OperatorVal.values(), so enum order matters: 0 is FALSE, 1 TRUE, 4 IGNORE.
     */
    private int selectedValueIndex = 0;
    private WBCheckbox widget;

    public QueryBooleanEditor(JPanel parentPanel, final JLabel queryCheckBox, WBCheckbox widget) {
        this.checkBox = queryCheckBox;
        this.widget = widget;
        this.parentPanel = parentPanel;
        initComponents();
        // The button layout is recomputed on each click from the current parent width; a right
        // click opens the popup instead of expanding the editor.
        checkBox.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                int width = QueryBooleanEditor.this.parentPanel.getSize().width;
                showRightButton(width > MAX_WIDTH);
                if (MouseClickHandler.isRightClick(e)) {
                    showPopupWithAvailableValues(e);
                } else {
                    setQueryFocus(true);
                }
            }
        });
        // Starts collapsed, with the checkbox in the parent.
        setQueryFocus(false);
        // Moving focus to the other arrow keeps the editor open; focus going anywhere else
        // collapses it.
        rightButton.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                if (e.getOppositeComponent() != leftButton) {
                    setQueryFocus(false);
                }
            }
        });
        // Mirror of the right button's listener.
        leftButton.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                if (e.getOppositeComponent() != rightButton) {
                    setQueryFocus(false);
                }
            }
        });
        valueText.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                setQueryFocus(false);
            }
        });
        checkBox.setToolTipText(NbBundle.getMessage(QueryBooleanEditor.class, "MSG_ClickToSelectValueOrRightClick")); // NOI18N
        valueText.setToolTipText(NbBundle.getMessage(QueryBooleanEditor.class, "MSG_ClickToSelectValueOrRightClick")); // NOI18N
        parentPanel.setToolTipText(NbBundle.getMessage(QueryBooleanEditor.class, "MSG_ClickToSelectValueOrRightClick")); // NOI18N

    }

    @Override
    public void requestFocus() {
        super.requestFocus();
        // Hands focus on to the right arrow after the panel takes it.
        rightButton.requestFocus();
    }

    /** Query text can be only search value. setQueryText method will
     * parse operator and look for appropriate operator set value. */
    void setQueryText(String text) {
        // Matching is case-insensitive on the trimmed text, e.g. " = TRUE " selects index 1; text
        // matching no operator keeps the previous index. Step 0 refreshes the label without
        // notifying the widget.
        text = text.trim();
        for (int i = 0; i < OperatorVal.values().length; i++) {
            if (OperatorVal.values()[i].getExpr().equalsIgnoreCase(text)) {
                selectedValueIndex = i;
                addToSelectedValue(0);
            }
        }
        updateCheckBox();
    }

    /** Returns search query */
    String getQueryText() {
        // Index 1, for example, gives "= true".
        return OperatorVal.values()[selectedValueIndex].getExpr();
    }

    /**
     * Adding or removing a child after layout needs revalidate and repaint before the parent shows
     * the change.
     */
    private void setQueryFocus(boolean val) {
        if (val) {
            parentPanel.remove(checkBox);
            parentPanel.add(this, BorderLayout.CENTER);
            updateText();
            parentPanel.revalidate();
            parentPanel.repaint();
            leftButton.requestFocusInWindow();
        } else {
            parentPanel.remove(this);
            parentPanel.add(checkBox, BorderLayout.CENTER);
            updateCheckBox();
            parentPanel.revalidate();
            parentPanel.repaint();
            checkBox.requestFocusInWindow();
        }
    }

    private void updateCheckBox() {
        // NULL, NOT_NULL and IGNORE all fall through to the grey icon.
        BrowseCheckBox.State state = BrowseCheckBox.State.NULL;
        if (selectedValueIndex == OperatorVal.TRUE.ordinal()) {
            state = BrowseCheckBox.State.TRUE;
        } else if (selectedValueIndex == OperatorVal.FALSE.ordinal()) {
            state = BrowseCheckBox.State.FALSE;
        }
        checkBox.setIcon(state.getIcon());
    }

    /**
     * Creates the buttons and label; the constructor must call it before attaching listeners to
     * them.
     */
    private void initComponents() {

        leftButton = new JButton();
        valueText = new JLabel();
        rightButton = new JButton();

        setBorder(BorderFactory.createLineBorder(new Color(189, 207, 231)));
        setToolTipText(NbBundle.getMessage(QueryBooleanEditor.class, "MSG_ClickToSelectValueOrRightClick")); // NOI18N
        setLayout(new GridBagLayout());

        leftButton.setIcon(new ImageIcon(getClass().getResource("/com/im/ijc/widgets/checkbox/lefticon.png"))); // NOI18N
        leftButton.setToolTipText(NbBundle.getMessage(QueryBooleanEditor.class, "MSG_ClickToSelectValue")); // NOI18N
        leftButton.setMaximumSize(new Dimension(10, 10));
        leftButton.setMinimumSize(new Dimension(10, 10));
        leftButton.setPreferredSize(new Dimension(16, 16));
        leftButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                leftButtonActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 2, 0, 2);
        add(leftButton, gridBagConstraints);

        valueText.setHorizontalAlignment(SwingConstants.CENTER);
        valueText.setToolTipText(NbBundle.getMessage(QueryBooleanEditor.class, "MSG_ClickToSelectValue")); // NOI18N
        valueText.setMinimumSize(new Dimension(10, 14));
        valueText.setPreferredSize(new Dimension(30, 14));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 0.1;
        add(valueText, gridBagConstraints);

        rightButton.setIcon(new ImageIcon(getClass().getResource("/com/im/ijc/widgets/checkbox/rightbutton.png"))); // NOI18N
        rightButton.setToolTipText(NbBundle.getMessage(QueryBooleanEditor.class, "MSG_ClickToSelectValue")); // NOI18N
        rightButton.setPreferredSize(new Dimension(16, 16));
        rightButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                rightButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 2, 0, 2);
        add(rightButton, gridBagConstraints);
    }

    private void leftButtonActionPerformed(ActionEvent evt) {
        addToSelectedValue(-1);
    }

    private void rightButtonActionPerformed(ActionEvent evt) {
        addToSelectedValue(1);
    }

    /**
     * Lists every operator by label, anchored at the checkbox's top-left corner.
     */
    private void showPopupWithAvailableValues(MouseEvent event) {
        JPopupMenu popup = new JPopupMenu();
        for (OperatorVal operatorVal : OperatorVal.values()) {
            JMenuItem menu = new JMenuItem(operatorVal.getLabel());
            menu.addActionListener(new OperatorMenuListener(operatorVal));
            popup.add(menu);
        }
        popup.show(checkBox, 0, 0);
    }

    private void showRightButton(boolean show) {
        // Removing first keeps the button from being added twice; re-adding with relative grid
        // position puts it back after the value text.
        remove(rightButton);
        if (show) {
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.anchor = GridBagConstraints.EAST;
            gridBagConstraints.insets = new Insets(0, 2, 0, 2);
            add(rightButton, gridBagConstraints);
        }
    }

    /**
     * Wraps at both ends: index 4 plus 1 gives 0, and 0 minus 1 gives 4.
     */
    private void addToSelectedValue(int step) {
        selectedValueIndex += step;
        if (selectedValueIndex < 0) {
            selectedValueIndex = OperatorVal.values().length - 1;
        } else if (selectedValueIndex >= OperatorVal.values().length) {
            selectedValueIndex = 0;
        }
        updateText();
        if (step != 0) {
            widget.queryUpdateRSFromWidget();
        }
    }

    private void updateText() {
        String text = OperatorVal.values()[selectedValueIndex].getLabel();
        valueText.setText(text);
        // A narrow parent may cut the label off, so the full text goes into the tooltip.
        if (parentPanel.getSize().width < MAX_WIDTH + 10) {
            valueText.setToolTipText(text);
        } else {
            valueText.setToolTipText(null);
        }
    }

    /**
     * Sets the index straight from the chosen operator, then updates the text, notifies the widget
     * and redraws the checkbox icon.
     */
    class OperatorMenuListener implements ActionListener {

        private OperatorVal operator;

        public OperatorMenuListener(OperatorVal operator) {
            this.operator = operator;
        }

        public void actionPerformed(ActionEvent e) {
            valueText.setText(operator.getLabel());
            selectedValueIndex = operator.ordinal();
            widget.queryUpdateRSFromWidget();
            updateCheckBox();
        }
    }
    // Variables declaration - do not modify
    private JButton leftButton;
    private JButton rightButton;
    private JLabel valueText;
}
