/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.datatransfer;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.views.IJCWidget;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TableDataTransferSupport {

    private TableDataTransferSupport() {
    }

    /**
     * The selected rows of the widget, with the widget's selected fields, as a transferable of
     * {@link IJCDataTransferFlavors#FLAVOR_TABLE_DATA}. Reads the data from the data framework, so
     * it should not run on the event dispatch thread.
     */
    public static Transferable createTableData(IJCWidgetCookie cookie) {
        IJCWidget widget = cookie.getWidget();
        DFResultSet.VertexState vs = widget.getVertexState();
        List<DFField> fields = new ArrayList<>(widget.getSelectedFields());
        List<Comparable<?>> ids = new ArrayList<>();
        for (Integer index : vs.getSelection()) {
            ids.add(vs.getIdAt(index));
        }
        Map<Comparable<?>, Map<String, Object>> data = vs.getData(ids, new HashSet<>(fields), DFEnvironmentRO.DEV_NULL);
        List<RelationalData.Row> rows = new ArrayList<>();
        for (Comparable<?> id : ids) {
            Map<String, Object> values = data.get(id);
            rows.add(new RelationalData.Row(id, values == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<>(values)));
        }
        final TableDataTransferObject tdo = new TableDataTransferObject(fields, rows, null);
        return new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{IJCDataTransferFlavors.FLAVOR_TABLE_DATA};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return IJCDataTransferFlavors.FLAVOR_TABLE_DATA.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return tdo;
            }
        };
    }
}
