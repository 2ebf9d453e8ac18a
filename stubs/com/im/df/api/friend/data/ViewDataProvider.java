/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.friend.data;

import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.ViewDataConsumer;

/**
 * Serves data to the consumers (widgets) of one view: answers their data requests and tells them
 * about selection, ids and sort changes of the result set.
 */
public interface ViewDataProvider {

    void register(ViewDataConsumer consumer);

    void unregister(ViewDataConsumer consumer);

    /** Runs a data request for the consumer (see {@link ViewDataConsumer}). */
    void newDataNeeded(ViewDataConsumer consumer);

    DFResultSet getResultSet();

    /** A consumer that asks for many rows at once (charts); it is served like any other. */
    interface BiggerDataConsumer extends ViewDataConsumer {
    }
}
