/* Stand-in for the chemistry toolkit's structure reader (not available): written from this project's callers. */
package chemaxon.formats;

import chemaxon.struc.Molecule;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Reads structure texts with the CDK: a molfile (or SD file, records ended by "$$$$") when the text
 * holds an "M  END" line, otherwise SMILES, one structure a line. A text that does not read throws.
 */
public final class MolImporter {

    private MolImporter() {
    }

    /** Every molecule of the text, in order; none for blank text. */
    public static Molecule[] importMols(String text) throws IOException {
        List<Molecule> result = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            return new Molecule[0];
        }
        if (text.contains("M  END")) {
            boolean sdf = text.contains("$$$$");
            String[] records = text.split("(?m)^\\$\\$\\$\\$\\s*$");
            for (int i = 0; i < records.length; i++) {
                if (!records[i].trim().isEmpty()) {
                    // The line break of a "$$$$" line stays at the start of the next record (the
                    // first line of the first record may be a blank name line).
                    String molfile = i == 0 ? records[i] : records[i].replaceFirst("^\\r?\\n", "");
                    result.add(new Molecule(molfile, sdf ? "sdf" : "mol", readMolfile(molfile)));
                }
            }
        } else {
            // Any text without an "M  END" line is read as SMILES here, so formats that the
            // toolkit's importer recognizes, such as MRV, fail as unreadable SMILES.
            SmilesParser parser = new SmilesParser(SilentChemObjectBuilder.getInstance());
            for (String line : text.split("\\r?\\n")) {
                if (!line.trim().isEmpty()) {
                    try {
                        result.add(new Molecule(line.trim(), "smiles", parser.parseSmiles(line.trim())));
                    } catch (CDKException e) {
                        throw new IOException("Cannot read the structure \"" + line.trim() + "\": " + e.getMessage(), e);
                    }
                }
            }
        }
        return result.toArray(new Molecule[0]);
    }

    private static IAtomContainer readMolfile(String molfile) throws IOException {
        IAtomContainer empty = SilentChemObjectBuilder.getInstance().newAtomContainer();
        try {
            if (molfile.contains("V3000")) {
                try (MDLV3000Reader reader = new MDLV3000Reader(new StringReader(molfile))) {
                    return reader.read(empty);
                }
            }
            try (MDLV2000Reader reader = new MDLV2000Reader(new StringReader(molfile))) {
                return reader.read(empty);
            }
        } catch (CDKException | RuntimeException e) {
            throw new IOException("Cannot read the molfile: " + e.getMessage(), e);
        }
    }
}
