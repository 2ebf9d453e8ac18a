/* Stand-in for the host application's chemistry API (not available): written from this project's callers. */
package com.im.df.api.chem;

import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import java.io.IOException;
import java.util.Objects;

/**
 * A structure value holding its text (SMILES or molfile). The text is read with the CDK on first
 * use; a text that does not read gives an empty molecule and reports its error through
 * {@link #parseExceptionException()}.
 */
public class MarvinStructure implements Structure {

    private final String text;
    private Molecule[] molecules;
    private IOException parseException;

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

    private synchronized Molecule[] parse() {
        if (molecules == null) {
            try {
                molecules = MolImporter.importMols(text);
            } catch (IOException e) {
                parseException = e;
                molecules = new Molecule[0];
            }
        }
        return molecules;
    }

    /** The (first) molecule of the text; an empty molecule when the text is blank or does not read. */
    public Molecule getNative() {
        Molecule[] mols = parse();
        return mols.length == 0 ? new Molecule() : mols[0];
    }

    /** Every molecule of the text. */
    public Molecule[] getAllMolecules() {
        return parse().clone();
    }

    /** Why the text does not read; null when it reads. */
    public synchronized Throwable parseExceptionException() {
        parse();
        return parseException;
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
