/*
 * Looks up this package's localized messages through NbBundle.
 */
package com.im.ijc.widgets.table;

import org.openide.util.NbBundle;

class Bundle
{

    static String noDataToEdit()
    {
        return  NbBundle.getMessage(Bundle.class, "noDataToEdit");
    }

    private Bundle()
    {
    }
}
