/*
 * Holds the saved state of a sheet widget: the wrapped SheetWidget model plus a list of per-row
 * settings. The constructor with arguments builds one WBSheetRowSettings for each row of the
 * widget. setRows keeps the two in step by clearing the widget's rows and re-adding each setting's
 * forms model in list order. The row header width is stored only on the widget itself.
 */
package com.im.ijc.widgets.sheet;

import com.chemaxon.ijc.form.api.SheetRow;
import com.chemaxon.ijc.form.api.SheetWidget;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.widgets.table.settings.TableWidgetSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * A settings object for saving and loading state (parameters and properties) of a sheet
 * widget.
 */
public final class WBSheetSettings extends TableWidgetSettings<SheetWidget> {

    /**
     * Starts empty, so the no-argument constructor yields a settings object with no rows.
     */
    private List<WBSheetRowSettings> rows = new ArrayList<WBSheetRowSettings>();

    public WBSheetSettings() {
        super(new SheetWidget());
    }

    public WBSheetSettings(SheetWidget widget, DFSchema rootEntity, CFClassifier classifier) {
        super(widget, rootEntity);

        List<? extends SheetRow> faRows = widget.getRows();
        for (SheetRow faRow : faRows) {
            rows.add(new WBSheetRowSettings(faRow, rootEntity, classifier));
        }
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<WBSheetRowSettings> getRows() {
        return rows;
    }

    /**
     * Replaces the list and then rebuilds the widget's rows in the same order, so the widget never
     * keeps rows from an earlier list.
     */
    public void setRows(List<WBSheetRowSettings> rows) {
        this.rows = rows;
        getW().clearRows();
        for (WBSheetRowSettings row : rows) {
            getW().addRow(row.toFormsModel());
        }
    }

    public int getRowHeaderWidth() {
        return getW().getRowHeaderWidth();
    }

    public void setRowHeaderWidth(int rowHeaderWidth) {
        getW().setRowHeaderWidth(rowHeaderWidth);
    }

    /**
     * Returns the wrapped widget, which setRows and setRowHeaderWidth already keep up to date, so
     * the columnFields argument is not needed here.
     */
    @Override
    public SheetWidget toFormsModel(List<? extends DFField> columnFields) {
        return getW();
    }
}
