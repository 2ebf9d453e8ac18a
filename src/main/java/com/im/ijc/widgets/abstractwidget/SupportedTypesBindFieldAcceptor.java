/*
 * Decides whether a single field can be bound by checking whether it carries any capability from a
 * configured list. NUMERIC_TYPES_BFA is a shared preset for float and integer fields.
 */
package com.im.ijc.widgets.abstractwidget;

import com.google.common.collect.Lists;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;

import java.util.List;

/**
 * BindFieldAcceptor of allowed field capabilities.
 */
public class SupportedTypesBindFieldAcceptor extends BindFieldAcceptor
{

    private static final List<Class<? extends DFCapability>> NUMERIC_FIELD_TYPES = Lists.newArrayList(
            DFFieldFloatCapability.class,
            DFFieldIntegerCapability.class);


    /**
     * Static predefined acceptor that allows binding to all numeric types (Float, Integer).
     */
    public static final SupportedTypesBindFieldAcceptor NUMERIC_TYPES_BFA = new SupportedTypesBindFieldAcceptor(
            NUMERIC_FIELD_TYPES);

    private final List<Class<? extends DFCapability>> supportedFieldTypes;

    public SupportedTypesBindFieldAcceptor(final List<Class<? extends DFCapability>> supportedFieldTypes)
    {
        // The list is stored by reference, so later changes to the caller's list change which
        // fields are accepted.
        this.supportedFieldTypes = supportedFieldTypes;
    }

    @Override
    protected boolean isAcceptable(DFField field)
    {
        // Checks the classes in list order and returns true on the first capability found; an
        // empty list rejects every field.
        for (Class<? extends DFCapability> cap : supportedFieldTypes)

        {
            final DFCapability capability = DIFUtilities.findCapability(field, cap);
            if (capability != null)
            {
                return true;
            }
        }
        return false;
    }
}
