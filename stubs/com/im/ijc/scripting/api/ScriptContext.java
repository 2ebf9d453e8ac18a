/* Stand-in for the host application's scripting API (not available): written from this project's callers. */
package com.im.ijc.scripting.api;

import com.im.df.api.ddl.DFView;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * What a script sees besides its arguments: the view it belongs to, given to the script as the
 * variables {@code view}, {@code dataTree} and {@code schema}.
 */
public final class ScriptContext {

    private final DFView view;

    private ScriptContext(DFView view) {
        this.view = view;
    }

    /**
     * @param view the view of the script; null for a script that belongs to no view
     */
    public static ScriptContext defaultFor(DFView view) {
        return new ScriptContext(view);
    }

    /** The variables a script of this context starts with. */
    public Map<String, Object> getVariables() {
        Map<String, Object> vars = new HashMap<>();
        if (view != null) {
            vars.put("view", view);
            vars.put("dataTree", view.getDataTree());
            vars.put("schema", view.getDataTree().getSchema());
        }
        return vars;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScriptContext && Objects.equals(view, ((ScriptContext) o).view);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(view);
    }
}
