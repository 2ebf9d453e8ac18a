/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.ddl;

import com.im.df.api.dml.DFSchemaDataProvider;

/** The schema: entities, relationships, data trees. */
public interface DFSchema extends DFItem {

    DFContainer<DFEntity> getEntities();

    DFContainer<DFRelationship> getRelationships();

    DFContainer<DFDataTree> getDataTrees();

    /** The data access of the schema (path updates of data trees). */
    DFSchemaDataProvider getDataProvider();
}
