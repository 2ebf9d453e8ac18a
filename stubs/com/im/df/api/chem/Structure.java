/* Stand-in for the host application's chemistry API (not available): written from this project's callers. */
package com.im.df.api.chem;

/** A chemical structure value; the class of structure fields. */
public interface Structure {

    /** The structure as text (SMILES or molfile). */
    String getText();
}
