/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.friend.extraproperties;

import com.im.df.api.ddl.DFField;
import com.im.df.api.util.ExtraDFItemProperty;

/** Base of customizers of extra field properties: keeps the field and the edited value. */
public abstract class AbstractFieldPropertyCustomizer<T> implements ExtraDFItemProperty.Customizer<T> {

    private final DFField field;
    private volatile T value;

    protected AbstractFieldPropertyCustomizer(DFField field, T value) {
        this.field = field;
        this.value = value;
    }

    public DFField getField() {
        return field;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public void setValue(T value) {
        this.value = value;
    }
}
