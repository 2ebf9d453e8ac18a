/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;
import com.im.df.api.dml.DFOperator;
import java.util.Set;

/** Capability of a field that brings its own query operators. */
public interface DFFieldExtensionCapability extends DFCapability {

    Set<DFOperator> customOperators();
}
