/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.support;

/** The outcome of one update: success, or the exception that stopped it. */
public final class DFUpdateResult {

    private final Exception exception;

    private DFUpdateResult(Exception exception) {
        this.exception = exception;
    }

    public static DFUpdateResult success() {
        return new DFUpdateResult(null);
    }

    public static DFUpdateResult failure(Exception exception) {
        return new DFUpdateResult(exception);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /** Null on success. */
    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        return exception == null ? "DFUpdateResult[ok]" : "DFUpdateResult[" + exception + "]";
    }
}
