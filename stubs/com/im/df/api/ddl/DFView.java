/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.support.DFUndoManager;

/** A view (form or grid) over a data tree. */
public interface DFView extends DFItem {

    DFDataTree getDataTree();

    DFUndoManager getUndoManager();

    /** See DBImplConstants: "form" or "grid". */
    String getType();

    ItemContent getItemContent();

    /** The stored configuration (the saved form) of the view. */
    interface ItemContent {

        String getConfiguration();

        void setConfiguration(String xml, DFEnvironmentRW env);
    }
}
