/*
 * Checks a whole selection of fields before binding. It returns a localized message for the first
 * rule broken, and null when the selection is acceptable. The rules are tested in order: the
 * selection is not empty, every field belongs to the first field's entity, and no field appears
 * twice. Each field passes on its own, and filterFields returns its input unchanged.
 */
package com.im.ijc.widgets.abstractwidget;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;

import java.util.List;
import java.util.Set;

import org.openide.util.NbBundle;

/**
 * Acceptor that accept all kind of fields but the given fields must belong to the same table.
 * Second stringency prevents binding the same field multiple times.
 *
 *
 * @see BindFieldAcceptor
 */
public final class TableBindFieldAcceptor extends BindFieldAcceptor
{

    @Override
    public String acceptBindItems(List<? extends DFField> items)
    {
        if (items.isEmpty())
        {
            return NbBundle.getMessage(
                    TableBindFieldAcceptor.class,
                    "MSG_NoFieldsSelected");
        }
        else if (items.size() > 1 && !Iterables.all(
                items,
                DFFields.Predicates.belongTo(items.get(0).getEntity())))
        {
            // For example, fields from entities A, A and B fail here because the third field does
            // not belong to A.
            return NbBundle.getMessage(
                    TableBindFieldAcceptor.class,
                    "MSG_AllFieldsMustBeFromOneEntity");
        }
        else if (containsDuplicates(items))
        {
            return NbBundle.getMessage(
                    TableBindFieldAcceptor.class,
                    "MSG_DuplicateFields");
        }
        // Null means accepted. DFFieldsJTree reads a null result as "no error".
        return null;
    }

    @Override
    public List<? extends DFField> filterFields(List<? extends DFField> allFields)
    {
        return allFields;
    }

    @Override
    protected boolean isAcceptable(DFField field)
    {
        return true;
    }



    private static boolean containsDuplicates(List<? extends DFField> list)
    {
        // Duplicates are found by equals and hashCode. For example, the list [a, b, a] gives a set
        // of size 2 against a list of size 3, so the result is true.
        Set<? extends DFField> set = Sets.newHashSet(list);
        return set.size() != list.size();
    }
}
