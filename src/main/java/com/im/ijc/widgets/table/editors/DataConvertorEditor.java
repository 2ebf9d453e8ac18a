/*
 * Text-field editor for fields with a data convertor. The cell value is shown in the field's text
 * form; on stop, the typed text is checked and converted, and getCellEditorValue returns the
 * converted object.
 */
package com.im.ijc.widgets.table.editors;

import com.google.common.base.Preconditions;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.df.api.support.DFDataConvertor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

/** Default data convertor editor, supports field data convertor data validation.
 */
public final class DataConvertorEditor extends DefaultCellEditor {

    private final DFField field;
    private final DFDataConvertor convertor;
    /**
     * Holds the converted result of the last successful stop; it is null until then.
     */
    private Object value;

    /** Constructor which creates new default data convertor.
     *
     * @param field column field
     */
    public DataConvertorEditor(DFField field) {
        super(new JTextField());
        this.field = Preconditions.checkNotNull(field, "field");
        this.convertor = Preconditions.checkNotNull(field.getConvertor(), "convertor");
    }

    @Override
    public boolean stopCellEditing() {
        String text = (String) super.getCellEditorValue();
        JComponent comp = (JComponent) getComponent();
        // Rejected text turns the border red and keeps the editor open.
        if (!convertor.checkDataAcceptance(text, null)) {
            comp.setBorder(new LineBorder(Color.RED));
            return false;
        }
        // Accepted text resets the border and is converted before the superclass ends editing, so
        // listeners notified by the stop read the new value.
        comp.setBorder(new LineBorder(Color.BLACK));
        value = this.convertor.convert(text, this);
        return super.stopCellEditing();
    }

    @Override
    public Object getCellEditorValue() {

        return value;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        JTextField component = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);

        // The text comes from the field's formatting, not from the value's toString.
        component.setText(DFFieldsUtils.getValueAsText(value, field));
        return component;
    }
}
