/* Stand-in for the host application's data framework (not available): in-memory implementation, written from this project's callers. */
package com.im.df.mem;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFView;
import com.im.df.api.support.DFUndoManager;

/** A view (form or grid) over a data tree, with its undo manager and view data provider. */
public final class MemoryView extends MemoryItem implements DFView {

    private final MemoryDataTree dataTree;
    private final String type;
    private final DFUndoManager undoManager = new DFUndoManager();
    private volatile String configuration;
    private volatile Object formModel;
    private MemoryViewDataProvider viewDataProvider;

    MemoryView(MemoryDataTree dataTree, String id, String name, String type) {
        super(id, name);
        this.dataTree = dataTree;
        this.type = type;
    }

    @Override
    public MemoryDataTree getDataTree() {
        return dataTree;
    }

    @Override
    public DFUndoManager getUndoManager() {
        return undoManager;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public ItemContent getItemContent() {
        return new ItemContent() {
            @Override
            public String getConfiguration() {
                return configuration;
            }

            @Override
            public void setConfiguration(String xml, DFEnvironmentRW env) {
                String old = configuration;
                configuration = xml;
                pcs.firePropertyChange("configuration", old, xml);
            }
        };
    }

    /** The forms model object of the view, as the host keeps it (see DFViews.loadForm). */
    public Object getFormModel() {
        return formModel;
    }

    public void setFormModel(Object formModel) {
        this.formModel = formModel;
    }

    /** The one view data provider of the view. */
    public synchronized MemoryViewDataProvider getViewDataProvider() {
        if (viewDataProvider == null) {
            viewDataProvider = new MemoryViewDataProvider(this);
        }
        return viewDataProvider;
    }
}
