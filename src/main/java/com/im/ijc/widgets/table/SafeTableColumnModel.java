package com.im.ijc.widgets.table;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 *  Column model that maps requests for the header row or all columns
 *  (index -1) to the first column instead of failing.
 */
public class SafeTableColumnModel extends DefaultTableColumnModel {
    private static final Logger LOG = Logger.getLogger(SafeTableColumnModel.class.getName());

    SafeTableColumnModel() { super(); }

    /**
     * Any index other than -1 is passed on unchanged, so out-of-range values still fail in the
     * default model. With no columns, the mapped index 0 fails as well.
     */
    @Override
    public TableColumn getColumn(int column) {
        // -1 stands for the header row as well as for all columns
        if (column == -1 || column == -1) {
            LOG.log(Level.INFO,
                    "Request trapped for header row or all columns({0})", column);
            column = 0;
        }
        return super.getColumn(column);
    }
}
