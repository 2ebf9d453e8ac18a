/* Stand-in for the host application's web browser integration (not available): the URL displayer that NetBeans' HtmlBrowser.URLDisplayer.getDefault() finds. */
package com.im.ijc.core.api.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.awt.HtmlBrowser;
import org.openide.util.lookup.ServiceProvider;

/** Logs each URL it is given, and opens it in the desktop's browser when there is one. */
@ServiceProvider(service = HtmlBrowser.URLDisplayer.class)
public final class DesktopURLDisplayer extends HtmlBrowser.URLDisplayer {

    private static final Logger LOG = Logger.getLogger(DesktopURLDisplayer.class.getName());

    @Override
    public void showURL(URL url) {
        LOG.log(Level.INFO, "Showing {0}", url);
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(url.toURI());
            } catch (IOException | URISyntaxException e) {
                LOG.log(Level.INFO, "Cannot open " + url, e);
            }
        }
    }
}
