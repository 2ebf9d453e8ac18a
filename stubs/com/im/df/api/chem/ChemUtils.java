/* Stand-in for the host application's chemistry API (not available): written from this project's callers. */
package com.im.df.api.chem;

import chemaxon.formats.MolExporter;
import chemaxon.struc.Molecule;

import java.io.IOException;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/** Chemistry helpers, done with the CDK. */
public final class ChemUtils {

    private static final Aromaticity AROMATICITY = new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));

    private ChemUtils() {
    }

    /**
     * The molecule as text in the first of the formats that can be written; the text it was read
     * from when none can.
     */
    public static String convertToStringRepresentation(Molecule molecule, String[] formats) {
        if (molecule == null) {
            return "";
        }
        for (String format : formats) {
            try {
                return MolExporter.exportToFormat(molecule, format);
            } catch (IOException e) {
                // try the next format
            }
        }
        return molecule.getText();
    }

    /**
     * True when the query structure occurs in the structure (substructure search: elements,
     * aromaticity and bond orders must agree, hydrogens of the query are not required). An empty
     * query matches every structure; a structure or query that does not read matches nothing.
     */
    public static boolean isSubstructure(Object query, Object structure) {
        return match(query, structure, false);
    }

    /** True when both structures are the same (full structure search). */
    public static boolean isSameStructure(Object query, Object structure) {
        return match(query, structure, true);
    }

    private static boolean match(Object query, Object structure, boolean identical) {
        MarvinStructure q = MarvinStructure.valueOf(query);
        MarvinStructure s = MarvinStructure.valueOf(structure);
        if (q.parseExceptionException() != null || s.parseExceptionException() != null) {
            return false;
        }
        if (q.getNative().isEmpty()) {
            return !identical || s.getNative().isEmpty();
        }
        if (s.getNative().isEmpty()) {
            return false;
        }
        try {
            IAtomContainer target = aromatic(s.getNative().getAtomContainer());
            IAtomContainer source = aromatic(q.getNative().getAtomContainer());
            QueryAtomContainer pattern = identical
                    ? QueryAtomContainer.create(source, Expr.Type.ALIPHATIC_ELEMENT, Expr.Type.AROMATIC_ELEMENT,
                            Expr.Type.SINGLE_OR_AROMATIC, Expr.Type.ALIPHATIC_ORDER, Expr.Type.FORMAL_CHARGE,
                            Expr.Type.TOTAL_H_COUNT)
                    : QueryAtomContainer.create(source, Expr.Type.ALIPHATIC_ELEMENT, Expr.Type.AROMATIC_ELEMENT,
                            Expr.Type.SINGLE_OR_AROMATIC, Expr.Type.ALIPHATIC_ORDER);
            return identical
                    ? pattern.getAtomCount() == target.getAtomCount() && pattern.getBondCount() == target.getBondCount()
                            && Pattern.findIdentical(pattern).matches(target)
                    : Pattern.findSubstructure(pattern).matches(target);
        } catch (CDKException e) {
            return false;
        }
    }

    /**
     * A copy without explicit hydrogens and with aromaticity perceived, so molfiles and SMILES,
     * Kekulé and aromatic forms match.
     */
    private static IAtomContainer aromatic(IAtomContainer container) throws CDKException {
        IAtomContainer copy = AtomContainerManipulator.copyAndSuppressedHydrogens(container);
        AROMATICITY.apply(copy);
        return copy;
    }
}
