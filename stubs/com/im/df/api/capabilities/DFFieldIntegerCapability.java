/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/** Capability of a field holding integer values (Integer or Long). */
public interface DFFieldIntegerCapability extends DFCapability {
}
