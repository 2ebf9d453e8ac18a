/*
 * Holds a widget's title text, title font and renderer as plain mutable bean properties. Setters
 * only store the value, fire no change events and accept null.
 */
package com.im.ijc.widgets.abstractwidget;

import java.awt.Font;

/**
 * Title, title font and renderer customized for a widget (the bean of
 * {@link WidgetCustomizedDataBeanInfo}).
 */
public class WidgetCustomizedData {

    private String title;
    private Font titleFont;
    /**
     * Typed as Object, so any renderer instance can be kept here; callers must cast it to the type
     * they expect.
     */
    private Object renderer;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Font getTitleFont() {
        return titleFont;
    }

    public void setTitleFont(Font titleFont) {
        this.titleFont = titleFont;
    }

    public Object getRenderer() {
        return renderer;
    }

    public void setRenderer(Object renderer) {
        this.renderer = renderer;
    }
}
