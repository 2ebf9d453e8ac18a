/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/** Capability of an item that can be switched off; an item without it counts as enabled. */
public interface DFItemStatusCapability extends DFCapability {

    boolean isEnabled();
}
