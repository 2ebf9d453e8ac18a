/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.friend.extraproperties;

import com.im.df.api.ddl.DFItem;
import com.im.df.api.util.ExtraDFItemProperty;

/** Base of extra item properties. */
public abstract class AbstractProperty<I extends DFItem, T> implements ExtraDFItemProperty<I, T> {

    @Override
    public abstract ExtraDFItemProperty.Customizer<T> createCustomizer(I item, T oldValue);

    @Override
    public abstract T parse(I item, String text);
}
