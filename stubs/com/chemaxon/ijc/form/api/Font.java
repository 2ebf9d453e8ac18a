/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import java.util.Objects;

/** A font as the forms model stores it (see {@code com.im.commons.ui.Fonts} for conversion). */
public class Font {

    private String name;
    private int style;
    private int size;

    public Font() {
    }

    public Font(String name, int style, int size) {
        this.name = name;
        this.style = style;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The style bits of {@code java.awt.Font} (PLAIN, BOLD, ITALIC). */
    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Font)) {
            return false;
        }
        Font f = (Font) o;
        return Objects.equals(name, f.name) && style == f.style && size == f.size;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, style, size);
    }
}
