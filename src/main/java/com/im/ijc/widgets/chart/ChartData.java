/*
 * Holds chart values keyed by row id in insertion order, with bulk add, value filtering, set
 * difference, extraction by id and a sorted copy. makeUnmodifiable wraps the map. After that,
 * filter and removeIDs fail the modifiable check, and put and add fail inside the unmodifiable
 * wrapper. Instances are not safe for concurrent use.
 */
package com.im.ijc.widgets.chart;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Represents data of a chart. All methods are NOT concurrent.
 */
public final class ChartData<T> {

    private Map<Comparable<?>, T> data;

    private boolean modifiable;

    public ChartData() {
        this(new LinkedHashMap<>());
    }

    /**
     * Copy constructor.
     */
    public ChartData(ChartData<T> initialData) {
        this();
        // Copies entries into a fresh LinkedHashMap; the values themselves are shared with the
        // source.
        this.data.putAll(initialData.data);
    }

    private ChartData(Map<Comparable<?>, T> data) {
        this.data = data;
        modifiable = true;
    }

    void makeUnmodifiable() {
        this.modifiable = false;
        // The flag lets filter and removeIDs fail with IllegalStateException before they touch the
        // map.
        this.data = Collections.unmodifiableMap(this.data);
    }

    /**
     * Singular data addition method.
     */
    public void put(Comparable<?> id, T dataToAdd) {
        this.data.put(id, dataToAdd);
    }

    public void add(ChartData<T> other) {
        data.putAll(other.data);
    }

    public boolean containsID(Comparable<?> id) {
        return data.containsKey(id);
    }

    public int size() {
        return data.size();
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public void filter(Predicate<? super T> predicate) {
        checkModifiable();
        // filterValues gives a live filtered view over the previous map, and it rejects a later
        // put whose value fails the predicate with IllegalArgumentException.
        data = Maps.filterValues(data, predicate);
    }

    public Set<Comparable<?>> getIDs() {
        return data.keySet();
    }

    public Collection<T> getData() {
        return data.values();
    }

    public Iterable<Map.Entry<Comparable<?>, T>> getIDsToData() {
        return data.entrySet();
    }

    public ChartData<T> difference(ChartData<T> other) {
        // Keeps only ids absent from other. For this {1:a, 2:b} and other {2:c}, the result is
        // {1:a}, even though the values for id 2 differ.
        return new ChartData<>(new LinkedHashMap<Comparable<?>, T>(
                Maps.difference(this.data, other.data).entriesOnlyOnLeft()));
    }

    public ChartData<T> removeIDs(List<? extends Comparable<?>> ids) {
        checkModifiable();
        Map<Comparable<?>, T> extract = Maps.newLinkedHashMap();
        for (Comparable<?> key : ids) {
            // Ids that are not present are skipped. An id mapped to a null value is removed but
            // not copied to the result.
            T val = data.remove(key);
            if (val != null) {
                extract.put(key, val);
            }
        }
        return new ChartData<>(extract);
    }

    public ChartData<T> sortedCopyByID() {
        // TreeMap sorts by natural order, so ids of mixed, mutually incomparable types throw
        // ClassCastException.
        return new ChartData<>(new TreeMap<>(data));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("size", data.size()).toString();
    }

    private void checkModifiable() {
        Preconditions.checkState(modifiable, "cannot modify data");
    }

}
