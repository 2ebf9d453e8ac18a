/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.util;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFItem;
import java.awt.Component;

/** An extra property of schema items, stored as an extra attribute and edited by a customizer. */
public interface ExtraDFItemProperty<I extends DFItem, T> {

    boolean isCompatible(DFItem item);

    String getPropertyName();

    String getDisplayName();

    String getShortDescription();

    Customizer<T> createCustomizer(I item, T oldValue);

    T parse(I item, String text);

    void applyChange(String oldValue, String newValue, DFEnvironmentRW env);

    /** The editor of the property value. */
    interface Customizer<T> {

        Component getComponent();

        boolean isValueValid();

        T getValue();

        void setValue(T value);
    }
}
