/* Stand-in for the host application's query builder SPI (not available): written from this project's callers. */
package com.chemaxon.dif.query.spi;

import com.im.df.api.ddl.DFCapability;

import java.util.List;

/** A service naming the field capabilities that the query table can query; found in the default Lookup. */
public interface QueryableFieldTypeProvider {

    List<Class<? extends DFCapability>> getQueryableFieldTypes();
}
