/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.renderers;

import java.awt.Color;
import java.awt.Font;

/** A renderer that shows a value as text. */
public interface IJCWidgetTextRenderer extends IJCWidgetRenderer {

    TextFormatInfo getTextFormatInfo(Object value);

    /** Whether the text may span several lines. */
    boolean isMultiLine();

    /** A value as text, with the colours and font to show it in. */
    final class TextFormatInfo {

        private final String valueAsText;
        private final Color foreground;
        private final Color background;
        private final Font font;

        public TextFormatInfo(String valueAsText, Color foreground, Color background, Font font) {
            this.valueAsText = valueAsText;
            this.foreground = foreground;
            this.background = background;
            this.font = font;
        }

        public String getValueAsText() {
            return valueAsText;
        }

        public Color getForeground() {
            return foreground;
        }

        public Color getBackground() {
            return background;
        }

        public Font getFont() {
            return font;
        }
    }
}
