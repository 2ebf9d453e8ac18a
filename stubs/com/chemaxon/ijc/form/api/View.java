/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

import java.beans.DefaultPersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A form or grid view as the forms model stores it: its widgets. It is saved to and loaded from
 * XML (java.beans long-term persistence).
 */
public class View {

    private List<AbstractWidget> widgets = new ArrayList<>();

    public List<AbstractWidget> getWidgets() {
        return widgets;
    }

    public void setWidgets(List<AbstractWidget> widgets) {
        this.widgets = new ArrayList<>(widgets);
    }

    public void addWidget(AbstractWidget widget) {
        widgets.add(widget);
    }

    /** The view as XML. */
    public String save() throws IOException {
        return encode(this);
    }

    /** Reads a view written by {@link #save()}. */
    public static View load(String xml) throws IOException {
        Object o = decode(xml);
        if (!(o instanceof View)) {
            throw new IOException("Cannot load view: " + o);
        }
        return (View) o;
    }

    /** Writes a forms model bean (a view, a widget...) as XML. */
    static String encode(Object bean) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        final Exception[] failure = new Exception[1];
        try (XMLEncoder enc = new XMLEncoder(out, StandardCharsets.UTF_8.name(), true, 0)) {
            enc.setExceptionListener(e -> failure[0] = e);
            enc.setPersistenceDelegate(FieldReference.class,
                    new DefaultPersistenceDelegate(new String[]{"entityId", "fieldId"}));
            enc.writeObject(bean);
        }
        if (failure[0] != null) {
            throw new IOException("Cannot save " + bean, failure[0]);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Reads a bean written by {@link #encode(Object)}. */
    static Object decode(String xml) throws IOException {
        final Exception[] failure = new Exception[1];
        Object o;
        try (XMLDecoder dec = new XMLDecoder(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                null, e -> failure[0] = e, View.class.getClassLoader())) {
            o = dec.readObject();
        } catch (RuntimeException e) {
            throw new IOException("Cannot load", e);
        }
        if (failure[0] != null) {
            throw new IOException("Cannot load", failure[0]);
        }
        return o;
    }
}
