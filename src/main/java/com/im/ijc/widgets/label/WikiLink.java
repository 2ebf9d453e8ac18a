/*
 * Converts between the stored label string and its text and URL parts: the constructor splits a
 * string, setUrl changes the target, and asString joins the parts back. All three keep one rule on
 * the two fields: a null url means plain text with non-null text, while a link may have null text.
 */
package com.im.ijc.widgets.label;

/**
 * A label text that may carry a link. The stored form of a link is {@code [[url|text]]}, or
 * {@code [[url]]} for a link without text; any other string is plain text and is kept unchanged.
 * <p>
 * The double brackets and the bar are chosen over the single-bracket {@code [url text]} form on
 * purpose: URLs may hold spaces (file paths; UrlUtils.openUrl encodes them), and plain label texts
 * such as "[1]" or "[see note]" must not turn into links. The URL ends at the first bar, so a bar
 * in a URL is stored as %7C; line breaks are not allowed in a URL and are dropped. The text runs to
 * the final "]]" and may hold anything, line breaks, bars and brackets included.
 */
public class WikiLink {

    private static final String START = "[[";
    private static final String END = "]]";
    private static final char SEPARATOR = '|';

    /** Null for a link without text; for plain text never null (a null string reads as ""). */
    private String text;
    /** Null when there is no link. */
    private String url;

    /**
     * Parses a stored label text. A string is a link when it starts with "[[", ends with "]]" and
     * its URL part (up to the first bar) is not blank and holds no line break.
     */
    public WikiLink(String s) {
        if (s == null) {
            s = "";
        }
        // Five characters is the shortest possible link, e.g. "[[a]]"; "[[]]" stays plain text.
        if (s.length() >= START.length() + END.length() + 1 && s.startsWith(START) && s.endsWith(END)) {
            String content = s.substring(START.length(), s.length() - END.length());
            int sep = content.indexOf(SEPARATOR);
            String u = sep >= 0 ? content.substring(0, sep) : content;
            if (!u.isBlank() && u.indexOf('\n') < 0 && u.indexOf('\r') < 0) {
                url = u;
                // A bar at the very end gives no text, so "[[u|]]" parses to url "u" and text
                // null, the same as "[[u]]"; "[[u|a|b]]" gives text "a|b".
                text = sep >= 0 && sep < content.length() - 1 ? content.substring(sep + 1) : null;
                return;
            }
        }
        text = s;
        url = null;
    }

    /**
     * The text of the label: for a link the text shown for it, null if the link has none; for plain
     * text the whole string.
     */
    public String getText() {
        return text;
    }

    /** The link's URL, or null when the text is no link. */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the link target. A null or blank URL removes the link and keeps the text; the text of a
     * link without text then becomes "".
     */
    public void setUrl(String url) {
        if (url == null || url.isBlank()) {
            this.url = null;
            if (text == null) {
                text = "";
            }
        } else {
            // Bars become %7C so the URL still ends at the first bar when parsed back; line breaks
            // are dropped because the parser would reject the string as a link.
            this.url = url.replace("|", "%7C").replace("\r", "").replace("\n", "");
            // An empty text would be written as "[[url|]]", which parses back with null text, so
            // it is stored as null at once to keep the round trip exact.
            if (text != null && text.isEmpty()) {
                text = null;
            }
        }
    }

    /** The stored form; {@code new WikiLink(asString())} gives back the same text and URL. */
    public String asString() {
        if (url == null) {
            return text;
        }
        return text == null ? START + url + END : START + url + SEPARATOR + text + END;
    }
}
