/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.views.AbstractViewTopComponent;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.openide.nodes.Node;
import org.openide.util.ContextAwareAction;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.actions.CallableSystemAction;
import org.openide.util.lookup.Lookups;
import org.openide.windows.TopComponent;

/**
 * Runs the working query of a result set in the background. The result set comes from the
 * context: a {@link DFResultSet} in it, or the result set of the open form of a {@link DFView} in
 * it, each looked for directly and in the lookups of the nodes in it.
 */
public final class ExecuteWorkingQueryAction extends CallableSystemAction implements ContextAwareAction {

    @Override
    public String getName() {
        return "Run Query";
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    /** Runs the query of the activated nodes' context. */
    @Override
    public void performAction() {
        Node[] nodes = TopComponent.getRegistry().getActivatedNodes();
        DFResultSet rs = findResultSet(Lookups.fixed((Object[]) nodes));
        if (rs != null) {
            execute(rs);
        }
    }

    @Override
    public Action createContextAwareInstance(final Lookup context) {
        return new AbstractAction(getName()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                DFResultSet rs = findResultSet(context);
                if (rs != null) {
                    execute(rs);
                }
            }

            @Override
            public boolean isEnabled() {
                return findResultSet(context) != null;
            }
        };
    }

    static void execute(final DFResultSet rs) {
        DataActions.runInBackground(DIFUtilities.getLockable(rs), "Run Query", env -> rs.executeWorkingQuery(env));
    }

    static DFResultSet findResultSet(Lookup context) {
        DFResultSet rs = findResultSetIn(context);
        if (rs != null) {
            return rs;
        }
        for (Node n : context.lookupAll(Node.class)) {
            rs = findResultSetIn(n.getLookup());
            if (rs != null) {
                return rs;
            }
        }
        return null;
    }

    private static DFResultSet findResultSetIn(Lookup lookup) {
        DFResultSet rs = lookup.lookup(DFResultSet.class);
        if (rs != null) {
            return rs;
        }
        DFView view = lookup.lookup(DFView.class);
        AbstractViewTopComponent form = view == null ? null : AbstractViewTopComponent.getViewRegistry().getIfOpened(view);
        return form == null ? null : form.getResultSet();
    }
}
