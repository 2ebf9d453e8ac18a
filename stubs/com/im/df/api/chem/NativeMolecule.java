/* Stand-in for the host application's chemistry API (not available): written from this project's callers. */
package com.im.df.api.chem;

/** The molecule behind a {@link MarvinStructure}: for now only its text. */
public final class NativeMolecule {

    private final String text;

    public NativeMolecule(String text) {
        this.text = text == null ? "" : text;
    }

    public boolean isEmpty() {
        return text.trim().isEmpty();
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
