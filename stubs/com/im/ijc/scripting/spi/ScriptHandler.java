/* Stand-in for the host application's scripting SPI (not available): written from this project's callers. */
package com.im.ijc.scripting.spi;

import com.google.common.base.Optional;
import com.im.ijc.scripting.api.Script;

/**
 * Runs one script in its language; see {@link Script} for the meaning of the methods.
 */
public interface ScriptHandler {

    Optional<String> validate();

    Script.Result callClosureByName(String name, boolean reportErrors, Object... args);
}
