/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.datatransfer;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.im.df.api.ddl.DFField;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Rows of table data on the clipboard: the fields, the rows and, optionally, cell formats. */
public class TableDataTransferObject {

    private final List<DFField> fields;
    private final List<RelationalData.Row> rows;
    /** Per row: the format of each cell by field id; null when no formats are known. */
    private final List<Map<String, Format>> formats;

    public TableDataTransferObject(List<? extends DFField> fields, List<? extends RelationalData.Row> rows,
            List<Map<String, Format>> formats) {
        this.fields = Collections.unmodifiableList(new ArrayList<>(fields));
        this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
        this.formats = formats == null ? null : Collections.unmodifiableList(new ArrayList<>(formats));
    }

    public int getRowsCount() {
        return rows.size();
    }

    public int getFieldsCount() {
        return fields.size();
    }

    public List<DFField> getFields() {
        return fields;
    }

    public RelationalData.Row getRowAt(int index) {
        return rows.get(index);
    }

    public boolean isFormatAvailable() {
        return formats != null;
    }

    public Map<String, Format> getFormatAt(int rowIndex) {
        return formats.get(rowIndex);
    }

    /** How one cell is shown; each part may be null. */
    public static final class Format {

        private final Font font;
        private final Color foreground;
        private final Color background;

        public Format(Font font, Color foreground, Color background) {
            this.font = font;
            this.foreground = foreground;
            this.background = background;
        }

        public Font getFont() {
            return font;
        }

        public Color getForeground() {
            return foreground;
        }

        public Color getBackground() {
            return background;
        }
    }
}
