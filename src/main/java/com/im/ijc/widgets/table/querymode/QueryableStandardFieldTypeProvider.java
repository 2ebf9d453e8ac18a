/*
 * Registers the built-in queryable capability classes as a lookup service, so
 * QueryTableUISupport.getQueriableTypes includes them.
 */
package com.im.ijc.widgets.table.querymode;

import com.chemaxon.dif.query.spi.QueryableFieldTypeProvider;
import com.google.common.collect.Lists;
import com.im.df.api.capabilities.DBFieldHasOracleTextIndex;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.ddl.DFCapability;

import java.util.Collections;
import java.util.List;

import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = QueryableFieldTypeProvider.class)
public final class QueryableStandardFieldTypeProvider implements QueryableFieldTypeProvider {
    /**
     * Built once and wrapped as unmodifiable, so every caller shares one list and none can change
     * it.
     */
    private static final List<Class<? extends DFCapability>> QUERYABLE_TYPES;

    static {
        List<Class<? extends DFCapability>> types = Lists.newArrayList();
        // Order matters: a field's column class is the first listed class it supports, so among
        // these a field with both float and text capabilities is treated as float.
        types.add(DFFieldFloatCapability.class);
        types.add(DFFieldIntegerCapability.class);
        types.add(DFFieldTextCapability.class);
        types.add(DFFieldStructureCapability.class);
        types.add(DFFieldBooleanCapability.class);
        types.add(DFFieldDateCapability.class);
        types.add(DBFieldHasOracleTextIndex.class);
        QUERYABLE_TYPES = Collections.unmodifiableList(types);
    }

    @Override
    public List<Class<? extends DFCapability>> getQueryableFieldTypes() {
        return QUERYABLE_TYPES;
    }
}
