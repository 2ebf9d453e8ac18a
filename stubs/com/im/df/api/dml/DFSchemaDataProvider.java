/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFDataTree;

/** The data access of a schema (see DFSchema.getDataProvider). */
public interface DFSchemaDataProvider {

    DFDataTreeDataProvider getDataTreeDataProvider(DFDataTree dataTree);
}
