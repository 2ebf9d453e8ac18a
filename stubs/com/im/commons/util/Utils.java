/* Stand-in for the host application's common library (not available): written from this project's callers. */
package com.im.commons.util;

import java.util.UUID;

public final class Utils {

    private Utils() {
    }

    /** A new globally unique id as text. */
    public static String createGuid() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
