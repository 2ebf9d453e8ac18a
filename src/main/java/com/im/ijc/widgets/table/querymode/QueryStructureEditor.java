/*
 * Structure cell editor for query mode: editing starts on a double click, and the sketcher runs
 * with implicit hydrogens off in the query view mode. A query expression is reduced to its
 * structure operand before the superclass shows it, and the finished sketch is stored straight
 * into the table cell.
 */
package com.im.ijc.widgets.table.querymode;

import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.dml.DFTermExpression;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.sketchreg.Sketch;
import com.im.ijc.widgets.table.editors.StructureTCEditor;

import java.awt.Component;

import javax.swing.JTable;

class QueryStructureEditor extends StructureTCEditor {

    public QueryStructureEditor() {
        setClickCountToStart(2);
        getSketcher().setImplicitH(Sketch.ImplicitHType.IMPLICITH_OFF_S);
        setViewMode(ViewMode.QUERY);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
        int row, int column) {
        // Any value that is not an expression, including null, opens the sketcher with a null
        // value.
        Object realValue = null;
        if (value instanceof DFTermExpression) {
            realValue = IJCCoreUtils.tryToGetStructureOperand((DFTermExpression) value, false);
        }
        return super.getTableCellEditorComponent(table, realValue, isSelected, row, column);
    }

    @Override
    protected void storeQuery(JTable table, MarvinStructure currentStructureFromSketcher, int row, int column) {
        table.setValueAt(currentStructureFromSketcher, row, column);
    }
}
