/*
 * Decides which fields a widget can bind: a subclass supplies the test for a single field, and the
 * class builds on it both the validation of a chosen selection and the filtered list of fields the
 * bind dialog offers.
 */
package com.im.ijc.widgets.abstractwidget;

import com.im.df.api.ddl.DFField;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * Decides which fields a widget may be bound to. By default a widget binds exactly one field that
 * {@link #isAcceptable(DFField)} accepts.
 */
public abstract class BindFieldAcceptor
{

    /**
     * Whether a single field may be shown and bound.
     */
    protected abstract boolean isAcceptable(DFField field);

    /**
     * Checks the selection to be bound.
     *
     * @return null when the fields may be bound, otherwise the localized reason why not
     */
    public String acceptBindItems(List<? extends DFField> items)
    {
        // Empty is checked before size, so an empty list reports "no fields selected" rather than
        // passing the one-field rule.
        if (items.isEmpty())
        {
            return NbBundle.getMessage(BindFieldAcceptor.class, "MSG_NoFieldsSelected");
        }
        if (items.size() > 1)
        {
            return NbBundle.getMessage(BindFieldAcceptor.class, "BindFieldAcceptor.msg.onlyOneField");
        }
        // Only reached with exactly one item, so index 0 is the whole selection.
        DFField field = items.get(0);
        if (!isAcceptable(field))
        {
            return NbBundle.getMessage(BindFieldAcceptor.class, "BindFieldAcceptor.msg.notAcceptable", field.getName());
        }
        return null;
    }

    /**
     * The fields to offer for binding: those {@link #isAcceptable(DFField)} accepts, in order.
     */
    public List<? extends DFField> filterFields(List<? extends DFField> allFields)
    {
        // A new list each call; the input is never changed, and an empty input gives an empty
        // result.
        List<DFField> accepted = new ArrayList<>();
        for (DFField field : allFields)
        {
            if (isAcceptable(field))
            {
                accepted.add(field);
            }
        }
        return accepted;
    }
}
