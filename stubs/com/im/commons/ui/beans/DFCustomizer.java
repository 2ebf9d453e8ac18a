/* Stand-in for the host application's common UI library (not available): written from this project's callers. */
package com.im.commons.ui.beans;

/**
 * A customizer of a data framework item; implemented by a JComponent that edits the item and
 * writes the changes back on {@link #applyChanges()}.
 */
public interface DFCustomizer {

    boolean isModified();

    boolean isDataValid();

    void applyChanges();

    void cancelChanges();
}
