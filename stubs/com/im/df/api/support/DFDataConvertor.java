/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.support;

/** Turns text typed by the user into a value of a field. */
public interface DFDataConvertor {

    /** True when the value (or typed text) converts to a value of the field. */
    boolean checkDataAcceptance(Object value, Object context);

    /** The value for the text (or the value itself when it has the field's class). */
    Object convert(Object value, Object context) throws IllegalArgumentException;
}
