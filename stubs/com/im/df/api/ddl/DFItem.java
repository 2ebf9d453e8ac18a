/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.ddl;

import java.beans.PropertyChangeListener;

/** An item of the schema: entity, field, relationship, data tree, view. */
public interface DFItem {

    String getId();

    String getName();

    /** False once the item has been removed from the schema. */
    boolean isValid();

    /** Fires "name" and "valid". */
    void addPropertyChangeListener(PropertyChangeListener l);

    void removePropertyChangeListener(PropertyChangeListener l);
}
