/* Stand-in for the host application's query builder UI (not available): written from this project's callers. */
package com.chemaxon.dif.query.ui.spi;

import com.im.df.api.dml.DFTermExpression;

import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/** A panel that edits one query term; it fires a change whenever the term changes. */
public abstract class AbstractQueryWidget extends JPanel {

    private final EventListenerList changeListeners = new EventListenerList();

    protected AbstractQueryWidget(LayoutManager layout) {
        super(layout);
    }

    /** The term as edited now. */
    public abstract DFTermExpression getQueryTerm();

    /** Ends any edit in progress, committing it. */
    public abstract void stopEditing();

    public void addChangeListener(ChangeListener l) {
        changeListeners.add(ChangeListener.class, l);
    }

    protected void fireChange() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : changeListeners.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }
}
