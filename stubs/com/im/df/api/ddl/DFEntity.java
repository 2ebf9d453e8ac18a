/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.ddl;

/** An entity (a table): fields and rows. */
public interface DFEntity extends DFItem {

    DFSchema getSchema();

    DFContainer<DFField> getFields();

    DFField getIdField();
}
