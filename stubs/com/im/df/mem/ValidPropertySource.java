/* Stand-in for the host application's data framework (not available): in-memory implementation, written from this project's callers. */
package com.im.df.mem;

/** Base of the in-memory objects that can become invalid (schema items, data tree vertices). */
abstract class ValidPropertySource extends PropertySource {

    private volatile boolean valid = true;

    public boolean isValid() {
        return valid;
    }
}
