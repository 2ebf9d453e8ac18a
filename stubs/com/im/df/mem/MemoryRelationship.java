/* Stand-in for the host application's data framework (not available): in-memory implementation, written from this project's callers. */
package com.im.df.mem;

import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;

/** A one-to-many relationship: rows of the detail hold the master row id in a foreign key field. */
public final class MemoryRelationship extends MemoryItem implements DFRelationship {

    private final MemoryEntity master;
    private final MemoryEntity detail;
    private final MemoryField foreignKey;

    MemoryRelationship(String id, String name, MemoryEntity master, MemoryEntity detail, MemoryField foreignKey) {
        super(id, name);
        this.master = master;
        this.detail = detail;
        this.foreignKey = foreignKey;
    }

    @Override
    public Type getType() {
        return Type.ONE_TO_MANY;
    }

    @Override
    public MemoryEntity getSource() {
        return master;
    }

    @Override
    public MemoryEntity getTarget() {
        return detail;
    }

    @Override
    public DFField getForeignKey() {
        return foreignKey;
    }
}
