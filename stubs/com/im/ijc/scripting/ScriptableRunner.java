/* Stand-in for the host application's scripting module (not available): written from this project's callers. */
package com.im.ijc.scripting;

import com.google.common.base.Optional;
import com.im.ijc.scripting.api.Script;
import com.im.ijc.scripting.api.ScriptContext;
import com.im.ijc.scripting.api.Scriptable;
import com.im.ijc.scripting.api.Scripts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.lookup.ServiceProvider;

/**
 * Runs the script a Scriptable names (looked up in {@link Scripts}): calls its closure named
 * after the event with the properties collected for the event and the Scriptable. The compiled
 * script is kept, with its state, until the stored code changes.
 */
@ServiceProvider(service = Scriptable.Runner.class)
public final class ScriptableRunner implements Scriptable.Runner {

    private static final Logger LOG = Logger.getLogger(ScriptableRunner.class.getName());

    private final Map<String, Script> scripts = new ConcurrentHashMap<>();

    @Override
    public Object run(Scriptable scriptable, String eventType) {
        String name = scriptable.getScriptName();
        String code = Scripts.get(name);
        if (code == null) {
            return null;
        }
        Script script = scripts.get(name);
        if (script == null || !script.getCode().equals(code)) {
            script = Script.newInstance(code, name, ScriptContext.defaultFor(null));
            scripts.put(name, script);
        }
        Optional<String> error = script.validate();
        if (error.isPresent()) {
            LOG.log(Level.WARNING, "The script {0} does not compile: {1}", new Object[]{name, error.get()});
            return null;
        }
        Map<String, ?> properties = scriptable.collectPropertiesFor(eventType);
        return script.callClosureByName(eventType, true, properties, scriptable).get();
    }
}
