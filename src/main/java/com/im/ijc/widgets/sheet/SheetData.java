/*
 * Holds one record's field values keyed by field id, plus an optional id. Equality and hash code
 * use the id alone, so two instances with different values but the same id are equal, and any two
 * instances whose id is absent are equal too.
 */
package com.im.ijc.widgets.sheet;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

final class SheetData {
    private Optional<Comparable<?>> vsId = Optional.absent();
    private final Map<String, Object> data = Maps.newHashMap();

    Object getValue( String fieldId ) {
        return data.get( fieldId );
    }

    void updateValue( String fieldId, Object value ) {
        data.put( fieldId, value );
    }

    Optional<Comparable<?>> getId() {
        return vsId;
    }

    Map<String, Object> getData() {
        // Returns a read-only view, so callers cannot change the values, but later updates to this
        // record still show through it.
        return Collections.unmodifiableMap( data );
    }

    /**
     * Resetting the id to absent makes a cleared record equal to every other record without an id.
     */
    void clear() {
        vsId = Optional.absent();
        data.clear();
    }

    void put( String fieldId, Object value ) {
        data.put( fieldId, value );
    }

    void putAll( Map<String, Object> values ) {
        data.putAll( values );
    }

    void setId( Optional<Comparable<?>> id ) {
        this.vsId = id;
    }

    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof SheetData) ) {
            return false;
        }
        SheetData sd = (SheetData) obj;
        return sd.vsId.equals( vsId );
    }

    @Override
    public int hashCode() {
        return vsId.hashCode();
    }
}
