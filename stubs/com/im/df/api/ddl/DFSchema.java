/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.ddl;

/** The schema: entities, relationships, data trees. */
public interface DFSchema extends DFItem {

    DFContainer<DFEntity> getEntities();

    DFContainer<DFRelationship> getRelationships();

    DFContainer<DFDataTree> getDataTrees();
}
