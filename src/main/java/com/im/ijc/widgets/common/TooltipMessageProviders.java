/*
 * Asks every TooltipMessageProvider registered in the default Lookup for a tooltip text for the
 * bound fields.
 */
package com.im.ijc.widgets.common;

import com.im.df.api.ddl.DFField;

import java.util.List;

import org.openide.util.Lookup;

/**
 * Static utility methods pertaining to {@link TooltipMessageProvider} objects.
 */
public final class TooltipMessageProviders {

    private TooltipMessageProviders() {
    }

    public static String getTooltipMessage(List<? extends DFField> boundFields) {
        // Providers are asked in lookup order, and the first non-null message wins. With no
        // providers, or all of them returning null, the result is null.
        for (TooltipMessageProvider tmp : Lookup.getDefault().lookupAll(TooltipMessageProvider.class)) {
            String msg = tmp.getTooltipMessage(boundFields);
            if (msg != null) {
                return msg;
            }
        }
        return null;
    }
}
