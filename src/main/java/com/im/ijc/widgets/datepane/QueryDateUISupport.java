/*
 * Builds the query-mode editor for a date widget: a text field for an operator expression, with a
 * button-only date picker beside it, placed at the top of the given panel. When a date is picked
 * in the popup, the custom picker UI calls updateQueryFromPickerPopup to rewrite the text. The
 * rewrite keeps the operator already typed, or fills the first or second operand of a "between ...
 * and ..." expression depending on where the caret is. Pressing Enter in the text field runs the
 * query for the view. isUpdateFromPopup is true only while the picker is writing the text, so
 * listeners on the field can tell those edits from typing.
 */
package com.im.ijc.widgets.datepane;

import com.im.df.api.ddl.DFView;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.michaelbaranov.microba.calendar.DatePicker;
import com.michaelbaranov.microba.calendar.ui.basic.BasicDatePickerUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

public class QueryDateUISupport {
    private JTextComponent queryComponent;
    private final DatePicker queryDatePicker;
    private final QueryDatePickerUI queryUI;
    private static final String BETWEEN = "between";
    private static final String AND = "and";
    /**
     * Prefix matching takes the first hit, so the two-character operators must stay ahead of the
     * one-character ones they start with: "<>" and "<=" before "<", ">=" before ">".
     */
    private static final String[] BASIC_OPERATORS = {"=", "<>", ">=", "<=", "<", ">", BETWEEN};
    /**
     * Set when the pointer enters the editor row and cleared on mouse release; while it is set,
     * gaining focus does not move the caret, so a click can place it.
     */
    private boolean mouseEntered = false;
    /**
     * True only for the duration of the setText calls in updateQueryFromPickerPopup.
     */
    private boolean isQueryUpdateFromPickerPopup = false;

    public QueryDateUISupport(JPanel queryModePanel, final DFView view, DateFormat dateFormat) {
        JPanel toUpdate = new JPanel();
        queryComponent = new JTextField();
        queryComponent.setBackground(WBDatePane.DEFAULT_BACKGROUND);
        toUpdate.setBackground(WBDatePane.DEFAULT_BACKGROUND);
        toUpdate.setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // The text field takes all spare width, and the picker button at gridx 1 keeps its own
        // size.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        toUpdate.add(queryComponent, gridBagConstraints);
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridx = 1;
        queryDatePicker = new DatePicker();
        queryDatePicker.showButtonOnly(true);
        queryDatePicker.setDateFormat(dateFormat);
        queryUI = new QueryDatePickerUI();
        // Installing the custom UI is what routes picker date changes into the query text.
        queryUI.installUI(queryDatePicker);
        toUpdate.add(queryDatePicker, gridBagConstraints);

        // The width follows the row's preferred width, and the height is fixed at 100.
        queryModePanel.setPreferredSize(new Dimension(toUpdate.getPreferredSize().width, 100));
        queryModePanel.setLayout(new BorderLayout());
        queryModePanel.add(toUpdate, BorderLayout.NORTH);

        queryComponent.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Focus gained from the keyboard puts the caret at the end, so typing appends to
                // the existing expression.
                if (!mouseEntered) {
                    queryComponent.setCaretPosition(queryComponent.getText().length());
                }
            }
        });

        toUpdate.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                mouseEntered = true;
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                mouseEntered = false;
            }
        });
        InputMap inputMap = queryComponent.getInputMap();
        // Enter is mapped in the field's input map to an action that runs the query for the view.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
        ActionMap actionMap = queryComponent.getActionMap();
        final AbstractAction listener = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                CommonWidgetsUtils.executeQuery(view);
            }
        };
        actionMap.put("enter", listener);
    }

    public JTextComponent getQueryComponent() {
        return queryComponent;
    }

    public void setToolTipText(String dateToolTip, String pickerToolTip) {
        queryComponent.setToolTipText(dateToolTip);
        queryDatePicker.setToolTipText(pickerToolTip);
    }

    public boolean isUpdateFromPopup() {
        return isQueryUpdateFromPickerPopup;
    }

    /**
     * Without a leading "between", the text becomes the matched operator plus the formatted date:
     * "<> X" gives "<> D", and text with no known operator gives "= D". A null date leaves the
     * operand empty, as in "= ".
     */
    private void updateQueryFromPickerPopup(Date date) {
        String oldText = queryComponent.getText();
        String usedOp = "=";
        String newDate = date == null ? "" : queryDatePicker.getDateFormat().format(date);
        if (!oldText.startsWith(BETWEEN)) {
            for (String op : BASIC_OPERATORS) {
                if (oldText.startsWith(op)) {
                    usedOp = op;
                    break;
                }
            }
            isQueryUpdateFromPickerPopup = true;
            queryComponent.setText(usedOp + " " + newDate);
            isQueryUpdateFromPickerPopup = false;
            return;
        }
        // andIdx is the first "and", and split removes trailing empty parts. So "between A and"
        // yields one part and falls to the else branch, where it becomes "between A and D". A bare
        // "between" becomes "between D and ".
        int andIdx = oldText.indexOf(AND);
        String[] args = oldText.split(AND);
        int pos = queryComponent.getCaretPosition();
        String newText;
        if (andIdx > 0 && args.length == 2) {
            // The caret decides which operand is replaced: with "between A and B", a caret after
            // "and" gives "between A and D", and otherwise the result is "between D and B".
            if (pos > andIdx) {
                newText = args[0].trim() + " " + AND + " " + newDate;
            } else {
                newText = BETWEEN + " " + newDate + " " + AND + " " + args[1].trim();
            }
        } else {
            newText = oldText.trim();
            if (newText.endsWith(AND)) {
                newText = newText + " " + newDate;
            } else {
                newText = BETWEEN + " " + newDate + " " + AND + " ";
            }
        }
        isQueryUpdateFromPickerPopup = true;
        queryComponent.setText(newText);
        isQueryUpdateFromPickerPopup = false;
    }

    /**
     * Only "date" changes are forwarded, and the text is filled from the calendar pane's date
     * rather than the event value. When the new date is at 00:00:00 and the old date, once its own
     * time is zeroed, prints the same, the change is ignored. For example, an old value at
     * 14:30:00 on the same day matches. The event's old Date object is modified in place, and
     * super.propertyChange runs in every case.
     */
    private class QueryDatePickerUI extends BasicDatePickerUI {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("date")) {
                boolean ignore = false;
                Date oldDate = (Date) evt.getOldValue();
                Date newDate = (Date) evt.getNewValue();
                if (oldDate != null && newDate != null
                        && newDate.getHours() + newDate.getMinutes() + newDate.getSeconds() == 0) {
                    oldDate.setHours(0);
                    oldDate.setMinutes(0);
                    oldDate.setSeconds(0);
                    if (oldDate.toString().equals(newDate.toString())) {
                        ignore = true;
                    }
                }
                if (!ignore) {
                    updateQueryFromPickerPopup(this.calendarPane.getDate());
                }
            }
            super.propertyChange(evt);
        }
    }
}
