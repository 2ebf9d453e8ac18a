/*
 * Holds the aggregate functions offered for outline columns, keyed by the ids AVG, MIN, MAX and
 * SUM, in one shared instance returned by getDefault. Callers either list the functions usable for
 * a column's value class with getForDataType or fetch one by id. Each function is a stateless
 * singleton that reads an iterator once and returns a single value, and its toString gives the
 * localized label.
 */
package com.im.ijc.widgets.outline.datamodel;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.im.commons.Pair;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

public final class AggregateFunctions {

    public static final String AVG = "AVG";
    public static final String MIN = "MIN";
    public static final String MAX = "MAX";
    public static final String SUM = "SUM";

    /**
     * ImmutableMap keeps this insertion order, so getForDataType lists matches as AVG, MIN, MAX,
     * SUM.
     */
    private Map<String, AggregateFunction<? extends Object>> functions = ImmutableMap.of(
        AVG, Average.getInstance(),
        MIN, Min.getInstance(),
        MAX, Max.getInstance(),
        SUM, Sum.getInstance());

    private static final AggregateFunctions INSTANCE = new AggregateFunctions();

    private AggregateFunctions() {
        // do nothing
    }

    public static synchronized AggregateFunctions getDefault() {
        return INSTANCE;
    }

    /**
     * A function qualifies when the given type is assignable to its data type. Integer matches all
     * four, since it is both a Number and Comparable, while String matches only MIN and MAX. Each
     * call returns a new list, which is empty if nothing fits.
     */
    public List<Pair<String, AggregateFunction>> getForDataType(Class<?> type) {
        List<Pair<String, AggregateFunction>> toReturn = Lists.newArrayList();
        for(Map.Entry<String, AggregateFunction<? extends Object>> e : functions.entrySet()) {
            if (e.getValue().getDataType().isAssignableFrom(type)) {
                toReturn.add(Pair.of(e.getKey(), e.getValue()));
            }
        }
        return toReturn;
    }

    /**
     * Returns null for an unknown id.
     */
    public AggregateFunction getById(String id) {
        return functions.get(id);
    }

    Iterable<Map.Entry<String, Class<?>>> getIdsAndDatatypes(Class<?> type) {
        return null;
    }

    private static final class Min implements AggregateFunction<Comparable> {

        private static final Min INSTANCE = new Min();

        public static Min getInstance() {
            return INSTANCE;
        }

        @Override
        public Class<Comparable> getDataType() {
            return Comparable.class;
        }

        @Override
        public String toString() {
            return NbBundle.getMessage(com.im.ijc.widgets.outline.datamodel.AggregateFunctions.class, "AGGREGATE_MIN");
        }

        @Override
        public Object getAggregate(Iterator<Comparable> iterator) {
            Comparable currentValue = null;
            while (iterator.hasNext()) {
                Comparable next = iterator.next();
                // A null current value is replaced by any later element, but a null element never
                // replaces a value, so nulls are skipped. The result is null only when the
                // iterator is empty or holds nothing but nulls.
                if (currentValue == null || (next != null && next.compareTo(currentValue) < 0)) {
                    currentValue = next;
                }
            }
            return currentValue;
        }
    }

    private static final class Max implements AggregateFunction<Comparable> {

        private static final Max INSTANCE = new Max();

        public static Max getInstance() {
            return INSTANCE;
        }

        @Override
        public Object getAggregate(Iterator<Comparable> iterator) {
            Comparable currentValue = null;
            while (iterator.hasNext()) {
                Comparable next = iterator.next();
                // Same null handling as in Min, but the larger value is kept.
                if (currentValue == null || (next != null && next.compareTo(currentValue) > 0)) {
                    currentValue = next;
                }
            }
            return currentValue;
        }

        @Override
        public Class<Comparable> getDataType() {
            return Comparable.class;
        }

        @Override
        public String toString() {
            return NbBundle.getMessage(com.im.ijc.widgets.outline.datamodel.AggregateFunctions.class, "AGGREGATE_MAX");
        }
    }

    /**
     * Arithmetic mean of numeric values, returned as a Double.
     */
    private static final class Average implements AggregateFunction<Number> {

        private static final Average INSTANCE = new Average();

        public static Average getInstance() {
            return INSTANCE;
        }

        @Override
        public Double getAggregate(Iterator<Number> iterator) {
            double avg = 0;
            int count = 0;
            while (iterator.hasNext()) {
                Number value = iterator.next();
                // A single null makes the whole average null; an empty iterator yields 0.0.
                if (value == null) {
                    return null;
                }
                // Running mean: for 2, 4, 9 the average goes 2, then (2*1+4)/2 = 3, then (3*2+9)/3
                // = 5.
                avg = (avg * count + value.doubleValue()) / (count + 1);
                count++;
            }
            return avg;
        }

        @Override
        public Class<Number> getDataType() {
            return Number.class;
        }

        @Override
        public String toString() {
            return NbBundle.getMessage(com.im.ijc.widgets.outline.datamodel.AggregateFunctions.class, "AGGREGATE_AVG");
        }
    }

    private static final class Sum implements AggregateFunction<Number> {

        private static final Sum INSTANCE = new Sum();

        public static Sum getInstance() {
            return INSTANCE;
        }

        @Override
        public Double getAggregate(Iterator<Number> iterator) {
            double sum = 0;
            while (iterator.hasNext()) {
                Number value = iterator.next();
                // As in Average, one null makes the sum null, while an empty iterator gives 0.0.
                if (value == null) {
                    return null;
                }
                sum += value.doubleValue();
            }
            return sum;
        }

        @Override
        public Class<Number> getDataType() {
            return Number.class;
        }

        @Override
        public String toString() {
            return NbBundle.getMessage(com.im.ijc.widgets.outline.datamodel.AggregateFunctions.class, "AGGREGATE_SUM");
        }
    }
}
