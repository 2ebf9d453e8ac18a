/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.support;

/** The user may not see or change scripts of the schema. */
public class CannotEditScriptException extends Exception {

    public CannotEditScriptException() {
        super("You do not have the rights to see or edit scripts.");
    }
}
