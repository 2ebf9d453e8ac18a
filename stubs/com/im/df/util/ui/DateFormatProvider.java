/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.util.ui;

import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/** The date format of a date field. */
public final class DateFormatProvider {

    public static final String DATE_PATTERN = "yyyy-MM-dd";
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm";

    private DateFormatProvider() {
    }

    /** The format for the field; the renderer's own format is not known here. */
    public static DateFormat getDateFormat(Object renderer, DFField field) {
        return getDateFormat(field);
    }

    /** The date format, with the time or without. */
    public static DateFormat getDateFormat(boolean withTime) {
        SimpleDateFormat f = new SimpleDateFormat(withTime ? DATE_TIME_PATTERN : DATE_PATTERN);
        f.setLenient(false);
        return f;
    }

    public static DateFormat getDateFormat(DFField field) {
        SimpleDateFormat f = new SimpleDateFormat(field != null && DFFields.isDateTime(field) ? DATE_TIME_PATTERN : DATE_PATTERN);
        f.setLenient(false);
        return f;
    }
}
