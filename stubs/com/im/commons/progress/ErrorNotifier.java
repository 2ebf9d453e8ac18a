/* Stand-in for the host application's progress and locking API (not available): written from this project's callers. */
package com.im.commons.progress;

/** Error reporting helpers. */
public final class ErrorNotifier {

    private ErrorNotifier() {
    }

    /** The message of the innermost cause, or its class name when it has no message. */
    public static String getRootCause(Exception exc) {
        Throwable t = exc;
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
    }
}
