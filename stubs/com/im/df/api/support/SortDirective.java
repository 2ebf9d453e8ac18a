/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.support;

import com.im.df.api.ddl.DFField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** The sort of a vertex state: fields with direction, most significant first. */
public final class SortDirective {

    public static final SortDirective EMPTY = new SortDirective(Collections.<Item>emptyList());

    private final List<Item> sorts;

    private SortDirective(List<Item> sorts) {
        this.sorts = Collections.unmodifiableList(new ArrayList<>(sorts));
    }

    public static SortDirective create(List<Item> sorts) {
        return sorts.isEmpty() ? EMPTY : new SortDirective(sorts);
    }

    public static SortDirective create(DFField field, boolean ascending) {
        return create(Collections.singletonList(new Item(field, ascending)));
    }

    public List<Item> getSorts() {
        return sorts;
    }

    public boolean isEmpty() {
        return sorts.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SortDirective && sorts.equals(((SortDirective) o).sorts);
    }

    @Override
    public int hashCode() {
        return sorts.hashCode();
    }

    @Override
    public String toString() {
        return "Sort" + sorts;
    }

    public static final class Item {

        private final DFField field;
        private final boolean ascending;

        public Item(DFField field, boolean ascending) {
            this.field = field;
            this.ascending = ascending;
        }

        public DFField getField() {
            return field;
        }

        public boolean isAscending() {
            return ascending;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Item && Objects.equals(field, ((Item) o).field) && ascending == ((Item) o).ascending;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(field) * 2 + (ascending ? 1 : 0);
        }

        @Override
        public String toString() {
            return (field == null ? "null" : field.getName()) + (ascending ? " asc" : " desc");
        }
    }
}
