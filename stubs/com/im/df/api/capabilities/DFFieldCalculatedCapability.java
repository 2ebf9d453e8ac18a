/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.capabilities;

/** Capability of a calculated field whose values may arrive wrapped (see DFWrappedValue). */
public interface DFFieldCalculatedCapability extends DFFieldCalcCapability {
}
