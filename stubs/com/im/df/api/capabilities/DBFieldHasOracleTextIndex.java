/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/** Capability of a text field with a database text index (none in memory). */
public interface DBFieldHasOracleTextIndex extends DFCapability {
}
