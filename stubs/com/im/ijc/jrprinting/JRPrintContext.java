/* Stand-in for the host application's printing support (not available): written from this project's callers. */
package com.im.ijc.jrprinting;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Objects a template refers to by id (images, renderers). The report gets it as the parameter
 * {@code JRPRINTCONTEXT}, and its expressions call {@code getComponent(id)}.
 */
public class JRPrintContext {

    private final Map<String, Object> components = new LinkedHashMap<>();

    public void addContextComponents(String id, Object component) {
        components.put(id, component);
    }

    public Object getComponent(String id) {
        return components.get(id);
    }

    /** The ids of the components, in the order they were added. */
    public Collection<String> getComponentNames() {
        return components.keySet();
    }
}
