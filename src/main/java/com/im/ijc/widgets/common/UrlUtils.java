/*
 * Recognises link-like values and opens them in a browser. isUrl accepts any value whose text
 * either starts with the project: scheme and has more after it, or parses as a java.net.URL.
 * openUrl passes the text through IJCCoreUtils.checkProjectProtocol and escapes quotes and spaces.
 * It then hands the result to the NetBeans URL displayer, or to the desktop browser when the text
 * contains a fragment marker.
 */
package com.im.ijc.widgets.common;

import com.im.commons.ui.Dialogs;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.awt.Cursor;
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.awt.HtmlBrowser;
import org.openide.util.NbBundle;

public final class UrlUtils {
    private static final Logger LOG = Logger.getLogger(UrlUtils.class.getName());
    private static final String PROJECT_URL_PROTOCOL = "project";
    public static final Cursor CURSOR_DEFAULT = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    public static final Cursor CURSOR_HAND = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    private UrlUtils() {
    }

    /**
     * Null and SpecialWidgetValue inputs are rejected before toString is called. The project:
     * check ignores case and needs more than 7 + 2 = 9 characters, so "project:" (8) and
     * "project:x" (9) give false while "project:ab" (10) gives true. Any other text must parse as
     * java.net.URL. A parse failure, including an unknown protocol, is logged at FINEST and yields
     * false.
     */
    public static boolean isUrl(Object value) {
        if (value == null || (value instanceof SpecialWidgetValue)) {
            return false;
        }
        String url = value.toString();
        try {
            if (url.toLowerCase().startsWith("project:")) {
                if (url.length() > PROJECT_URL_PROTOCOL.length() + 2) {
                    return true;
                }
                return false;
            }
            URL uri = new URL(url);
            String protocol = uri.getProtocol();
            if (protocol == null) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            LOG.log(Level.FINEST, "URL " + url + " is not valid because of: ", (Throwable) ex);
            return false;
        }
    }

    /**
     * Only double quotes and spaces are percent-encoded, to %22 and %20; every other character
     * passes through unchanged. A MalformedURLException from new URL is an IOException, so it also
     * ends in the logged message and the info dialog.
     */
    public static void openUrl(String url) {
        String url2 = IJCCoreUtils.checkProjectProtocol(url);
        String encodedURLString = null;
        try {
            encodedURLString = url2.replaceAll("\"", "%22").replaceAll(" ", "%20");
            if (!encodedURLString.contains("#")) {
                LOG.log(Level.INFO, NbBundle.getMessage(UrlUtils.class, "MSG_OpeningUrlInNbPredefinedBrowser", encodedURLString));
                HtmlBrowser.URLDisplayer.getDefault().showURL(new URL(encodedURLString));
            } else {
                LOG.log(Level.INFO, NbBundle.getMessage(UrlUtils.class, "MSG_OpeningUrlInOsDefaultBrowser", encodedURLString));
                Desktop.getDesktop().browse(URI.create(encodedURLString));
            }
        } catch (IOException e) {
            LOG.log(Level.INFO, encodedURLString, (Throwable) e);
            Dialogs.showInfo(NbBundle.getMessage(UrlUtils.class, "ERR_WebBrowserLaunchFailed"));
        }
    }
}
