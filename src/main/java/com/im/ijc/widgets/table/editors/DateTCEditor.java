/*
 * Edits date cells with a DatePicker inside a panel. init creates the picker, its UI and the panel
 * lazily, and every entry point calls it first. When the popup closes, the listener re-enters
 * editCellAt on the same cell with commitFromMenu set, so getTableCellEditorComponent keeps the
 * picked text instead of reloading it. The handleBeforeEdit and handleAfterEdit flags are exposed
 * to other code and are switched off while the popup is open or re-entering the edit.
 */
package com.im.ijc.widgets.table.editors;

import com.chemaxon.df.ui.util.MouseClickHandler;
import com.google.common.base.Preconditions;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.df.util.ui.DateFormatProvider;
import com.im.ijc.core.api.renderers.IJCWidgetTableCellRenderer;
import com.michaelbaranov.microba.calendar.DatePicker;
import com.michaelbaranov.microba.calendar.ui.basic.BasicDatePickerUI;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.EventObject;
import java.util.logging.Logger;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellEditor;

/** Table cell editor for date fields.
 *
 */
public class DateTCEditor extends AbstractCellEditor implements TableCellEditor {

    private static final Logger LOG = Logger.getLogger(DateTCEditor.class.getName());
    private final DFField field;

    private CellPickerUI pickerUI;
    private boolean inited = false;
    private DatePicker dp;
    private DateFormat dpFormat;
    private JTable lastTable;
    private long editStartTime;
    private JPanel panel;
    private int lastRow;
    private int lastColumn;
    private boolean commitFromMenu;
    private volatile boolean handleBeforeEdit = true;
    private volatile boolean handleAfterEdit = true;

    /** Constructor which creates new date editor.
     *
     * @param field column field
     */
    public DateTCEditor(DFField field) {
        this.field = Preconditions.checkNotNull(field, "field");
    }

    /** Date picker format.
     *
     * @param renderer renderer
     */
    public void setDatePickerFormat(IJCWidgetTableCellRenderer renderer) {

        // The format can be set before the picker exists; init then applies the stored format
        // instead of the default.
        this.dpFormat = DateFormatProvider.getDateFormat(renderer, field);

        if (dp != null) {

            dp.setDateFormat(this.dpFormat);
        }
    }

    private void init() {
        if (inited) {
            return;
        }

        dp = new DatePicker();

        // If setDatePickerFormat was never called, the default DateFormatProvider format is used.
        if (dpFormat == null) {
            dpFormat = DateFormatProvider.getDateFormat(false);
        }

        dp.setDateFormat(dpFormat);
        pickerUI = new CellPickerUI();
        pickerUI.installUI(dp);

        dp.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Action events within 100 ms of the edit starting do not stop editing; one at 150
                // ms does.
                long diff = System.currentTimeMillis() - editStartTime;
                if (diff > 100) {
                    stopCellEditing();
                }
            }
        });

        panel = new JPanel() {

            @Override
            public void validate() {
                super.validate();
                // Each layout pass focuses the picker's text field so typing goes to it.
                pickerUI.getField().requestFocusInWindow();
            }

            @Override
            public void requestFocus() {
                pickerUI.getField().requestFocusInWindow();
            }
        };
        panel.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
                panel.getParent().requestFocusInWindow();
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
            }
        });
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(dp, gridBagConstraints);

        inited = true;
    }

    @Override
    public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, final int row, final int column) {
        init();

        this.editStartTime = System.currentTimeMillis();
        // The text is reloaded from the cell value on every call except the re-entry on the same
        // table, row and column after the popup closes, where the picked text is kept. The first
        // call always reloads because lastTable starts null.
        if (lastRow != row || lastColumn != column || lastTable != table || !commitFromMenu) {

            pickerUI.getField().setText(DFFieldsUtils.getValueAsText(value, field));
        }
        lastTable = table;
        lastRow = row;
        lastColumn = column;
        // Cleared so the kept text applies to that single re-entry only.
        commitFromMenu = false;
        panel.setBackground(table.getBackground());

        return panel;
    }

    @Override
    public Object getCellEditorValue() {
        init();
        return dp.getDate();
    }

    @Override
    public boolean isCellEditable(EventObject anEvent) {
        init();
        return super.isCellEditable(anEvent) && MouseClickHandler.canStartTableCellEditing(anEvent);
    }

    @Override
    public void cancelCellEditing() {
        init();
        super.cancelCellEditing();
    }

    @Override
    public boolean stopCellEditing() {
        init();
        return super.stopCellEditing();
    }

    private class CellPickerUI extends BasicDatePickerUI {

        /**
         * Inside this class, field names the picker UI's inherited text field, which hides the
         * editor's DFField of the same name.
         */
        public JFormattedTextField getField() {
            return field;
        }

        @Override
        protected void istallListeners() {
            super.istallListeners();
            popup.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                    // While the popup is open, handleAfterEdit reads false.
                    handleAfterEdit = false;
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    // handleBeforeEdit is false only during the nested editCellAt, and
                    // handleAfterEdit returns to true once focus is back on the text field.
                    commitFromMenu = true;
                    handleBeforeEdit = false;
                    lastTable.editCellAt(lastRow, lastColumn);
                    handleBeforeEdit = true;
                    field.requestFocusInWindow();
                    handleAfterEdit = true;
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {
                    // A cancelled popup restores handleAfterEdit without re-entering the edit.
                    handleAfterEdit = true;
                }
            });
        }

        public JButton getButton() {
            return button;
        }

    }

    /**
     * Reads false only while the closing popup re-enters editCellAt.
     */
    public boolean handleBeforeEdit() {
        return handleBeforeEdit;
    }

    /**
     * Reads false from the moment the popup opens until it closes and focus returns, or until it
     * is cancelled.
     */
    public boolean handleAfterEdit() {
        return handleAfterEdit;
    }

}
