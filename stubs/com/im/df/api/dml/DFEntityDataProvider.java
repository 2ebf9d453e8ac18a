/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.SortDirective;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** The rows of one entity: read, update, insert, delete, with data events. */
public interface DFEntityDataProvider {

    DFEntity getEntity();

    /** All row ids, in insertion order. */
    List<? extends Comparable<?>> getIds();

    /**
     * The ids of the rows that satisfy the query (conditions on fields of this entity only),
     * sorted by the sort fields of this entity, otherwise in insertion order.
     */
    List<? extends Comparable<?>> queryForIds(DFTermExpression query, SortDirective sort, DFEnvironmentRO env);

    /** Row values by field id for the given ids that exist, in the given order. */
    Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, DFEnvironmentRO env);

    /** Stores the values; each change can be undone through the undo manager (may be null). */
    Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updates, DFUndoManager undoManager, String description, DFEnvironmentRW env);

    /** Inserts a row and returns its new id. */
    Comparable<?> insert(Map<String, Object> values, DFUndoManager undoManager, DFEnvironmentRW env);

    void delete(Collection<? extends Comparable<?>> ids, DFUndoManager undoManager, DFEnvironmentRW env);

    void addDFEntityDataListener(DFEntityDataListener l);

    void removeDFEntityDataListener(DFEntityDataListener l);
}
