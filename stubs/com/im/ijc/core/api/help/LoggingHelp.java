/* Stand-in for the host application's help system (not available): written from this project's callers. */
package com.im.ijc.core.api.help;

import java.util.logging.Logger;

import javax.swing.event.ChangeListener;

import org.netbeans.api.javahelp.Help;
import org.openide.util.HelpCtx;
import org.openide.util.lookup.ServiceProvider;

/** The help service of the default Lookup: there are no help pages here, so it logs the help id asked for. */
@ServiceProvider(service = Help.class)
public final class LoggingHelp extends Help {

    private static final Logger LOG = Logger.getLogger(LoggingHelp.class.getName());

    @Override
    public Boolean isValidID(String id, boolean force) {
        // Returns FALSE for every id and ignores force, whereas a NetBeans help service checks the
        // id against its help sets and may return null when force is false and they are not
        // loaded.
        return Boolean.FALSE;
    }

    @Override
    public void showHelp(HelpCtx ctx, boolean showmaster) {
        LOG.info("Help asked for: " + (ctx == null ? null : ctx.getHelpID()));
    }

    @Override
    public void addChangeListener(ChangeListener l) {
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
    }
}
