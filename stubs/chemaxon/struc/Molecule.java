/* Stand-in for the chemistry toolkit's molecule (not available): written from this project's callers. */
package chemaxon.struc;

import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * A molecule: the structure text it was read from (SMILES or molfile), that text's format and the
 * CDK atom container read from it. Made by {@link chemaxon.formats.MolImporter}; the no-argument
 * constructor gives an empty molecule.
 */
public class Molecule {

    private final String text;
    private final String inputFormat;
    private final IAtomContainer container;

    public Molecule() {
        this("", null, null);
    }

    public Molecule(String text, String inputFormat, IAtomContainer container) {
        this.text = text == null ? "" : text;
        this.inputFormat = inputFormat;
        this.container = container;
    }

    /** The format of the text the molecule was read from ("smiles", "mol" or "sdf"); null when empty. */
    public String getInputFormat() {
        return inputFormat;
    }

    public boolean isEmpty() {
        return container == null || container.isEmpty();
    }

    /** The structure text the molecule was read from. */
    public String getText() {
        return text;
    }

    /** The CDK atom container; null for an empty molecule. */
    public IAtomContainer getAtomContainer() {
        return container;
    }

    @Override
    public String toString() {
        return text;
    }
}
