/* Stand-in for the host application's data framework (not available): in-memory implementation, written from this project's callers. */
package com.im.df.mem;

import com.im.df.api.capabilities.DFFieldBinaryCapability;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldCalculatedCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldMimeTypeCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.DFFieldTextArrayCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.capabilities.DFFieldURLCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.chem.Structure;
import com.im.df.api.ddl.DFCapability;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The type of a field, given by its capability, with the class of its values and the conversion
 * of typed text or other values to such a value.
 */
public enum FieldType {

    TEXT(String.class, new DFFieldTextCapability() { }),
    INTEGER(Integer.class, new DFFieldIntegerCapability() { }),
    FLOAT(Double.class, new DFFieldFloatCapability() { }),
    BOOLEAN(Boolean.class, new DFFieldBooleanCapability() { }),
    DATE(Date.class, new DFFieldDateCapability() { }),
    STRUCTURE(Structure.class, new DFFieldStructureCapability() { }),
    URL(String.class, new DFFieldURLCapability() { }),
    TEXT_ARRAY(String[].class, new DFFieldTextArrayCapability() { }),
    BINARY(byte[].class, new DFFieldBinaryCapability() { }),
    /** Text in a MIME type (e.g. an HTML page), see FieldMimeTypeProperty. */
    MIME_TYPE(String.class, new MimeTypeText() { }),
    /** Text picked from a list of values (see MemoryEntity.addPickListField). */
    PICK_LIST(String.class, new DFFieldTextCapability() { }),
    /** Calculated from the other values of the row. */
    CALCULATED(Object.class, new DFFieldCalculatedCapability() { });

    private final Class<?> valueClass;
    private final DFCapability capability;

    FieldType(Class<?> valueClass, DFCapability capability) {
        this.valueClass = valueClass;
        this.capability = capability;
    }

    public Class<?> getValueClass() {
        return valueClass;
    }

    public DFCapability getCapability() {
        return capability;
    }

    private static boolean isAbsoluteUri(String text) {
        try {
            return new java.net.URI(text).isAbsolute();
        } catch (java.net.URISyntaxException e) {
            return false;
        }
    }

    /** The value for this type; null stays null. */
    public Object convert(Object value) throws IllegalArgumentException {
        if (value == null) {
            return null;
        }
        String text = value instanceof String ? ((String) value).trim() : null;
        switch (this) {
            case URL:
                if (text != null && !text.isEmpty() && !isAbsoluteUri(text)) {
                    throw new IllegalArgumentException("Not a URL: " + value);
                }
                return value instanceof String ? value : value.toString();
            case TEXT:
            case PICK_LIST:
            case MIME_TYPE:
                return value instanceof String ? value : value.toString();
            case INTEGER:
                if (value instanceof Number) {
                    double d = ((Number) value).doubleValue();
                    if (d != Math.rint(d)) {
                        throw new IllegalArgumentException("Not an integer: " + value);
                    }
                    return toInteger(((Number) value).longValue());
                }
                try {
                    return toInteger(Long.parseLong(text(value, text)));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Not an integer: " + value, e);
                }
            case FLOAT:
                if (value instanceof Number) {
                    return ((Number) value).doubleValue();
                }
                try {
                    return Double.parseDouble(text(value, text));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Not a number: " + value, e);
                }
            case BOOLEAN:
                if (value instanceof Boolean) {
                    return value;
                }
                String b = text(value, text).toLowerCase(Locale.ROOT);
                if (b.equals("true") || b.equals("yes") || b.equals("1")) {
                    return Boolean.TRUE;
                } else if (b.equals("false") || b.equals("no") || b.equals("0")) {
                    return Boolean.FALSE;
                }
                throw new IllegalArgumentException("Not a boolean: " + value);
            case DATE:
                if (value instanceof Date) {
                    return value;
                }
                String d = text(value, text);
                return d.isEmpty() ? null : parseDate(d);
            case STRUCTURE:
                return MarvinStructure.valueOf(value);
            case TEXT_ARRAY:
                if (value instanceof String[]) {
                    return value;
                } else if (value instanceof Object[]) {
                    Object[] a = (Object[]) value;
                    String[] s = new String[a.length];
                    for (int i = 0; i < a.length; i++) {
                        s[i] = String.valueOf(a[i]);
                    }
                    return s;
                }
                return text(value, text).isEmpty() ? new String[0] : text(value, text).split("\\s*(\\r?\\n)\\s*");
            case BINARY:
                if (value instanceof byte[]) {
                    return value;
                }
                return value.toString().getBytes(StandardCharsets.UTF_8);
            default:
                throw new IllegalArgumentException("Calculated values cannot be set");
        }
    }

    /** The capability of MIME-type fields: text with a MIME type. */
    private interface MimeTypeText extends DFFieldTextCapability, DFFieldMimeTypeCapability {
    }

    private static String text(Object value, String text) {
        return text != null ? text : value.toString();
    }

    private static Object toInteger(long l) {
        return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
    }

    private static Date parseDate(String text) {
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            try {
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                Date d = f.parse(text, pos);
                if (d != null && pos.getIndex() == text.length()) {
                    return d;
                }
            } catch (RuntimeException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("Not a date (yyyy-MM-dd): " + text, new ParseException(text, 0));
    }
}
