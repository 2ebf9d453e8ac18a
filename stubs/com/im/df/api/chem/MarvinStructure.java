/* Stand-in for the host application's chemistry API (not available): written from this project's callers. */
package com.im.df.api.chem;

import java.util.Objects;

/** A structure value holding its text (SMILES or molfile). */
public class MarvinStructure implements Structure {

    private final String text;

    public MarvinStructure() {
        this("");
    }

    public MarvinStructure(String text) {
        this.text = text == null ? "" : text;
    }

    /** A structure from a structure, a text or null (an empty structure). */
    public static MarvinStructure valueOf(Object value) {
        if (value instanceof MarvinStructure) {
            return (MarvinStructure) value;
        } else if (value instanceof Structure) {
            return new MarvinStructure(((Structure) value).getText());
        }
        return new MarvinStructure(value == null ? "" : value.toString());
    }

    @Override
    public String getText() {
        return text;
    }

    public NativeMolecule getNative() {
        return new NativeMolecule(text);
    }

    public boolean isEmpty() {
        return text.trim().isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MarvinStructure && Objects.equals(text, ((MarvinStructure) o).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
