/* Stand-in for the host application's widget API (not available): written from this project's callers. */
package com.im.ijc.core.api.views;

import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a widget factory needs to create or restore a widget: the widget's id, the id of its
 * factory, the view it shows, its settings (may be null) and its bound fields. Immutable; the
 * derive methods return a copy with one part replaced.
 */
public final class DesignerHandleDescriptor {

    private final String id;
    private final String factoryId;
    private final DFView view;
    private final Object settings;
    private final List<? extends DFField> fields;

    private DesignerHandleDescriptor(String id, String factoryId, DFView view, Object settings, List<? extends DFField> fields) {
        this.id = id;
        this.factoryId = factoryId;
        this.view = view;
        this.settings = settings;
        this.fields = fields == null ? Collections.<DFField>emptyList()
                : Collections.unmodifiableList(new ArrayList<DFField>(fields));
    }

    public static DesignerHandleDescriptor of(String id, String factoryId, DFView view, Object settings, List<? extends DFField> fields) {
        return new DesignerHandleDescriptor(id, factoryId, view, settings, fields);
    }

    public String getID() {
        return id;
    }

    public String getFactoryId() {
        return factoryId;
    }

    public DFView getView() {
        return view;
    }

    public Object getSettings() {
        return settings;
    }

    /** Never null; empty when no field is bound. */
    public List<? extends DFField> getFields() {
        return fields;
    }

    /** The same descriptor with other settings. */
    public DesignerHandleDescriptor derive(Object newSettings) {
        return new DesignerHandleDescriptor(id, factoryId, view, newSettings, fields);
    }

    /** The same descriptor with other bound fields. */
    public DesignerHandleDescriptor derive(List<? extends DFField> newFields) {
        return new DesignerHandleDescriptor(id, factoryId, view, settings, newFields);
    }

    @Override
    public String toString() {
        return "DesignerHandleDescriptor[" + id + ", " + factoryId + ", " + fields + "]";
    }
}
