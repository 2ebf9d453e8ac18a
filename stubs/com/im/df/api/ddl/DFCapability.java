/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.ddl;

/** Marker of a capability of an item, found with DIFUtilities.findCapability. */
public interface DFCapability {
}
