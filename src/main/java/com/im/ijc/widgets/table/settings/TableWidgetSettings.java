package com.im.ijc.widgets.table.settings;

import com.chemaxon.ijc.form.api.AbstractWidget;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.widgets.abstractwidget.CommonWidgetSettings;

/**
 * Abstract support class for the table widget settings.
 * @param <W> - table widget type
 */
public abstract class TableWidgetSettings<W extends AbstractWidget> extends CommonWidgetSettings<W> {

    public TableWidgetSettings(W widget) {
        super(widget);
    }

    /**
     * This form also passes the schema on to the common widget settings base.
     */
    public TableWidgetSettings(W widget, DFSchema schema) {
        super(widget, schema);
    }
}
