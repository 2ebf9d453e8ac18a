/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.support;

/** Thrown when data may not be exported. */
public class CannotExportDataException extends RuntimeException {

    public CannotExportDataException() {
        super("Data cannot be exported");
    }
}
