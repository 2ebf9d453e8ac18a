/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.friend.db;

import com.im.df.mem.FieldType;

/** Display names of field types. */
public final class DBImplPrivateConstants {

    private DBImplPrivateConstants() {
    }

    /** The name shown to users for the field type (see DFField.getType()); null for an unknown type. */
    public static String getFieldTypeDisplayName(Object type) {
        if (!(type instanceof FieldType)) {
            return null;
        }
        switch ((FieldType) type) {
            case TEXT:
                return "Text";
            case INTEGER:
                return "Integer";
            case FLOAT:
                return "Decimal number";
            case BOOLEAN:
                return "Boolean";
            case DATE:
                return "Date";
            case STRUCTURE:
                return "Structure";
            case URL:
                return "URL";
            case TEXT_ARRAY:
                return "Text list";
            case BINARY:
                return "Binary";
            case MIME_TYPE:
                return "MIME type";
            case PICK_LIST:
                return "Pick list";
            case CALCULATED:
                return "Calculated";
            default:
                return null;
        }
    }
}
