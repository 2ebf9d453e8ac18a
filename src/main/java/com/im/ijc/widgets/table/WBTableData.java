/*
 * A row cache for the table widget that maps master ids to Row objects in a Guava Cache bounded by
 * maxSize. The cache reference and its bound are guarded by cacheLock. update merges an incoming
 * row into any cached row for the same id, and getRow, hasRow and getValue read from the cache.
 * Rows can be dropped by master id, by a value in an id field, or all at once. setMaxSize rebuilds
 * the cache with the new bound and copies the entries across.
 */
package com.im.ijc.widgets.table;

import com.chemaxon.ijc.commons.datarequest.api.ImmutableRelationalData.ImmutableRow;
import com.chemaxon.ijc.commons.datarequest.api.RelationalData.Row;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.im.df.api.ddl.DFField;
import com.im.ijc.widgets.common.SpecialWidgetValue;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import net.jcip.annotations.GuardedBy;

public final class WBTableData {
    
    /**
     * A private lock object, so outside code cannot hold the monitor that guards the cache.
     */
    private final Object cacheLock = new Object();
    @GuardedBy("cacheLock")
    private Cache<Comparable<?>, Row> cache;
    @GuardedBy("cacheLock")
    private int maxSize;
    
    
    public WBTableData(int maxSize) {
        // Zero or a negative size throws IllegalArgumentException, for example "Attempt to use
        // non-positive cache size: 0".
        Preconditions.checkArgument(maxSize > 0, "Attempt to use non-positive cache size: %s", maxSize);
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).build();
        this.maxSize = maxSize;
    }
    
    
    public WBTableData(WBTableData oldCache, int maxSize) {
        // The old cache is not reused; a fresh empty cache is created.
        this(maxSize);
    }
    
    
    /**
     * An unchanged size does nothing; otherwise a new cache is built and filled from the old one,
     * and when the size shrinks the new cache evicts entries while they are copied so it stays
     * within the new bound.
     */
    public void setMaxSize(int newSize) {
        synchronized (cacheLock) {
            if (newSize != maxSize) {
                maxSize = newSize;
                final Cache<Comparable<?>, Row> oldCache = cache;
                cache = CacheBuilder.newBuilder().maximumSize(newSize).build();
                cache.putAll(oldCache.asMap());
            }
        }
    }
    
    
    public Row getRow(Comparable<?> masterID) {
        final Row row;
        synchronized (cacheLock) {
            // A null id returns null without touching the cache, because Guava caches reject null
            // keys.
            row = masterID != null ? cache.getIfPresent(masterID) : null;
        }
        return row;
    }
    
    
    public boolean hasRow(Comparable<?> masterID) {
        return getRow(masterID) != null;
    }
    
    
    public Optional<Object> getValue(final Comparable<?> masterID, final String fieldID) {
        final Row row = getRow(masterID);
        // Optional cannot hold null, so a missing row and a missing value both give absent.
        final Object data = (row == null) ? null : row.value(fieldID);
        return data == null ? Optional.absent() : Optional.of(data);
    }
    
    
    /**
     * Stores the row for the id, merging it with an already cached row if one is present.
     * 
     * @param id
     * @param row 
     */
    public void update(Comparable<?> id, Row row) {
        // The read and the put happen under one lock, so concurrent updates for the same id are
        // merged rather than overwriting each other.
        synchronized (cacheLock) {
            final Row existingRow = cache.getIfPresent(id);
            if (existingRow == null) {
                cache.put(id, row);
            } else {
                // The merged row is built from the existing row and then the new row, under the
                // same id.
                cache.put(id, ImmutableRow.builder(id).put(existingRow).put(row).build());
            }
        }
    }
    
    
    public void clear() {
        synchronized (cacheLock) {
            cache.invalidateAll();
        }
    }


    /**
     * Compute a mapping from id field's value in cache to master ids that contain that value in field.
     * 
     * @param field
     * @param ids value ids
     * @return Multimap<Comparable<?>, Comparable<?>> - value id to master id mapping
     */
    Multimap<Comparable<?>, Comparable<?>> getChildIdToMasterIdMapping(DFField field, Set<Comparable<?>> ids) {
        // A field that is not its entity's ID field throws IllegalStateException.
        Preconditions.checkState(field.equals(field.getEntity().getIdField()), "The field must be ID field");
        final String fieldId = field.getId();
        
        final Multimap<Comparable<?>, Comparable<?>> result = ArrayListMultimap.create();
        // Every cached row is scanned, and its master id is recorded under the child id found in
        // fieldId; an ArrayListMultimap lets one child id map to several master ids.
        for (Entry<Comparable<?>, Row> entry : cache.asMap().entrySet()) {
            final Comparable<?> masterId = entry.getKey();
            final Row row = entry.getValue();
            
            @SuppressWarnings("unchecked")
            final Comparable<Object> childId = (Comparable<Object>) row.value(fieldId);
            if (ids.contains(childId)) {
                result.put(childId, masterId);
            }
        }
        return result;
    }
    
    
    /**
     * Example: with rows m1 to c1, m2 to c2 and m3 to c1 in the id field, and ids {c1}, rows m1
     * and m3 are removed and {m1,m3} is returned.
     */
    public Set<Comparable<?>> clearRows(String idsFieldID, Set<Comparable<?>> ids) {
        final Set<Comparable<?>> removedIds = Sets.newHashSet();
        synchronized (cacheLock) {
            // Removing through the iterator of the asMap view removes the entry from the cache
            // itself.
            final Iterator<Entry<Comparable<?>, Row>> it = cache.asMap().entrySet().iterator();
            while (it.hasNext()) {
                final Entry<Comparable<?>, Row> entry = it.next();
                final Comparable<?> cachedCellValueId = (Comparable<?>) entry.getValue().value(idsFieldID);
                if (cachedCellValueId != null 
                        && cachedCellValueId != SpecialWidgetValue.NO_DATA) {
                    if (ids.contains(cachedCellValueId)) {
                        it.remove();
                        removedIds.add(entry.getKey());
                    }
                }
            }
        }
        return removedIds;
    }
    
    
    public void clearRows(Set<Comparable<?>> keys) {
        synchronized (cacheLock) {
            // Removes rows by master id; keys that are not cached are ignored.
            cache.invalidateAll(keys);
        }
    }

}
