package com.im.ijc.widgets.abstractwidget;

import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.security.AccessControls;

import net.jcip.annotations.GuardedBy;

/**
 * Extension of CommonWidgetSettings which also calculates and caches {@link #canEditScript()} for
 * the schema.
 * <p/>
 * Extending classes create a {@link ScriptValidator} for a given script.
 *
 * @see CommonWidgetSettings
 */
public abstract class ScriptableSettings<W extends com.chemaxon.ijc.form.api.AbstractWidget>
        extends CommonWidgetSettings<W>
{

    /**
     * The value is computed once in the constructor, so later permission changes on the schema are
     * not reflected.
     */
    @GuardedBy("EDT")
    private final transient boolean canEditScript;

    public ScriptableSettings(W widget, DFSchema schema)
    {
        super(widget, schema);
        // The schema is passed to AccessControls to decide whether scripts may be created or
        // edited.
        this.canEditScript = AccessControls.canCreateOrEditScripts(schema);
    }

    public boolean canEditScript()
    {
        return canEditScript;
    }

    public abstract ScriptValidator createScriptValidator(String script);
}
