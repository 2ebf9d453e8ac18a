/*
 * Makes a second table share another table's selection by forwarding every query, change, mode and
 * listener call to one delegate model. The exception is index shifting: insertIndexInterval and
 * removeIndexInterval do nothing here, so only the owner of the delegate moves the selected
 * indices when rows change. The delegate is fixed at construction.
 */
package com.im.ijc.widgets.sheet;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/**
 * Selection model of the row header table: forwards to the value table's selection model, so both
 * tables select the same rows. Both tables share one table model, so index shifts on row insert
 * and removal are left to the value table; forwarding them too would shift the selection twice.
 */
final class DelegatingListSelectionModel implements ListSelectionModel {

    /**
     * The selection model that holds the real state; this class keeps none of its own.
     */
    private final ListSelectionModel delegate;

    DelegatingListSelectionModel(ListSelectionModel delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setSelectionInterval(int index0, int index1) {
        // Selecting in either table writes to the same delegate, so both tables show the change.
        delegate.setSelectionInterval(index0, index1);
    }

    @Override
    public void addSelectionInterval(int index0, int index1) {
        delegate.addSelectionInterval(index0, index1);
    }

    @Override
    public void removeSelectionInterval(int index0, int index1) {
        delegate.removeSelectionInterval(index0, index1);
    }

    @Override
    public int getMinSelectionIndex() {
        return delegate.getMinSelectionIndex();
    }

    @Override
    public int getMaxSelectionIndex() {
        return delegate.getMaxSelectionIndex();
    }

    @Override
    public boolean isSelectedIndex(int index) {
        return delegate.isSelectedIndex(index);
    }

    @Override
    public int getAnchorSelectionIndex() {
        return delegate.getAnchorSelectionIndex();
    }

    @Override
    public void setAnchorSelectionIndex(int index) {
        delegate.setAnchorSelectionIndex(index);
    }

    @Override
    public int getLeadSelectionIndex() {
        return delegate.getLeadSelectionIndex();
    }

    @Override
    public void setLeadSelectionIndex(int index) {
        delegate.setLeadSelectionIndex(index);
    }

    @Override
    public void clearSelection() {
        delegate.clearSelection();
    }

    @Override
    public boolean isSelectionEmpty() {
        return delegate.isSelectionEmpty();
    }

    /**
     * Example: with row 5 selected and two rows inserted at 2, the value table's call moves the
     * selection to 7; a second shift from here would move it on to 9.
     */
    @Override
    public void insertIndexInterval(int index, int length, boolean before) {
        // the value table shifts the shared selection
    }

    @Override
    public void removeIndexInterval(int index0, int index1) {
        // the value table shifts the shared selection
    }

    @Override
    public void setValueIsAdjusting(boolean valueIsAdjusting) {
        delegate.setValueIsAdjusting(valueIsAdjusting);
    }

    @Override
    public boolean getValueIsAdjusting() {
        return delegate.getValueIsAdjusting();
    }

    @Override
    public void setSelectionMode(int selectionMode) {
        delegate.setSelectionMode(selectionMode);
    }

    @Override
    public int getSelectionMode() {
        return delegate.getSelectionMode();
    }

    @Override
    public void addListSelectionListener(ListSelectionListener x) {
        // Listeners are registered on the delegate itself, so they hear selection changes made
        // through either table.
        delegate.addListSelectionListener(x);
    }

    @Override
    public void removeListSelectionListener(ListSelectionListener x) {
        delegate.removeListSelectionListener(x);
    }
}
