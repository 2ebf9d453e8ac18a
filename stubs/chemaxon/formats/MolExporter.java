/* Stand-in for the chemistry toolkit's structure writer (not available): written from this project's callers. */
package chemaxon.formats;

import chemaxon.struc.Molecule;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Locale;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

/**
 * Writes molecules as SMILES ("smiles", "smi", "cxsmiles") or molfile ("mol", "sdf") with the
 * CDK. Options after ':' in the format are ignored. A molecule written in the format it was read
 * from gives back the text it was read from; other formats throw.
 */
public final class MolExporter {

    private MolExporter() {
    }

    /** The molecule as text in the format (null: the molecule's own format); "" for an empty molecule. */
    public static String exportToFormat(Molecule mol, String format) throws IOException {
        String f = family(format != null ? format : mol.getInputFormat());
        if (mol.isEmpty()) {
            return "";
        }
        if (f.equals(family(mol.getInputFormat()))) {
            // A molecule asked for in its own format gets its stored text back unchanged, whereas
            // the toolkit's exporter writes the text again from the structure.
            return mol.getText();
        }
        try {
            if (f.equals("smiles")) {
                return new SmilesGenerator(SmiFlavor.Stereo | SmiFlavor.AtomicMass | SmiFlavor.UseAromaticSymbols)
                        .create(mol.getAtomContainer());
            } else if (f.equals("mol")) {
                StringWriter out = new StringWriter();
                try (MDLV2000Writer writer = new MDLV2000Writer(out)) {
                    writer.write(mol.getAtomContainer());
                }
                boolean sdf = format != null && format.toLowerCase(Locale.ROOT).startsWith("sdf");
                return sdf ? out + "$$$$\n" : out.toString();
            }
        } catch (CDKException e) {
            throw new IOException("Cannot write the structure as " + format + ": " + e.getMessage(), e);
        }
        // Any format outside the SMILES and molfile families, such as mrv or inchi, throws here,
        // whereas the toolkit's exporter writes those formats.
        throw new IOException("Unsupported structure format: " + format);
    }

    /** "smiles" or "mol" for the formats written here, else the format itself. */
    private static String family(String format) {
        String f = format == null ? "smiles" : format.toLowerCase(Locale.ROOT);
        int colon = f.indexOf(':');
        f = colon >= 0 ? f.substring(0, colon) : f;
        if (f.equals("smi") || f.equals("cxsmiles") || f.equals("smiles")) {
            return "smiles";
        } else if (f.equals("mol") || f.equals("sdf")) {
            return "mol";
        }
        return f;
    }
}
