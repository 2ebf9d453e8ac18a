/* Stand-in for the host application's data framework (not available): in-memory implementation, written from this project's callers. */
package com.im.df.mem;

import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFDataTreeDataProvider;
import com.im.df.api.dml.DFSchemaDataProvider;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The in-memory schema, and the way to build one:
 * <pre>
 * MemorySchema schema = MemorySchema.create();
 * MemoryEntity cpds = schema.addEntity("cpd", "Compounds");
 * MemoryField name = cpds.addField("cpd_name", "Name", FieldType.TEXT, false);
 * MemoryEntity tests = schema.addEntity("test", "Tests");
 * MemoryField fk = tests.addField("test_cpd", "Compound", FieldType.INTEGER, false);
 * MemoryRelationship rel = schema.addRelationship(cpds, tests, fk);
 * MemoryDataTree tree = schema.createDataTree(cpds);
 * tree.addEdge(tree.getRootVertex(), rel);
 * MemoryView form = tree.createView("Form", DBImplConstants.VIEW_TYPE_FORM);
 * Integer id = cpds.getDataProvider().insert(Collections.singletonMap("cpd_name", "Aspirin"));
 * form.getViewDataProvider(); tree.getResultSet();
 * </pre>
 */
public final class MemorySchema extends MemoryItem implements DFSchema {

    private final MemoryContainer<DFEntity> entities = new MemoryContainer<>();
    private final MemoryContainer<DFRelationship> relationships = new MemoryContainer<>();
    private final MemoryContainer<DFDataTree> dataTrees = new MemoryContainer<>();
    private final DFLockable lockable = new DFLockable("schema");
    private final AtomicInteger rowIds = new AtomicInteger();

    private MemorySchema(String id, String name) {
        super(id, name);
    }

    public static MemorySchema create() {
        return new MemorySchema("schema", "Schema");
    }

    public MemoryEntity addEntity(String id, String name) {
        MemoryEntity e = new MemoryEntity(this, id, name);
        entities.add(e);
        return e;
    }

    /** A one-to-many relationship; the foreign key is a field of the detail holding master ids. */
    public MemoryRelationship addRelationship(MemoryEntity master, MemoryEntity detail, MemoryField foreignKey) {
        if (foreignKey.getEntity() != detail) {
            throw new IllegalArgumentException("The foreign key must be a field of " + detail.getName());
        }
        MemoryRelationship r = new MemoryRelationship(master.getId() + "_" + detail.getId(),
                master.getName() + " - " + detail.getName(), master, detail, foreignKey);
        relationships.add(r);
        return r;
    }

    public MemoryDataTree createDataTree(MemoryEntity root) {
        MemoryDataTree t = new MemoryDataTree(this, "tree" + (dataTrees.getItems().size() + 1), root.getName(), root);
        dataTrees.add(t);
        return t;
    }

    @Override
    public MemoryContainer<DFEntity> getEntities() {
        return entities;
    }

    @Override
    public MemoryContainer<DFRelationship> getRelationships() {
        return relationships;
    }

    @Override
    public MemoryContainer<DFDataTree> getDataTrees() {
        return dataTrees;
    }

    @Override
    public DFSchemaDataProvider getDataProvider() {
        return new DFSchemaDataProvider() {
            @Override
            public DFDataTreeDataProvider getDataTreeDataProvider(DFDataTree dataTree) {
                return ((MemoryDataTree) dataTree).getDataTreeDataProvider();
            }
        };
    }

    /** The one lock of the schema, for result sets, data providers and views. */
    public DFLockable getLockable() {
        return lockable;
    }

    Integer nextRowId() {
        return rowIds.incrementAndGet();
    }
}
