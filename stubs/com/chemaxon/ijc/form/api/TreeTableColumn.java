/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

/**
 * One column of a tree table: its field, renderer, title, width, visibility and, for value
 * columns, the id of the function that aggregates a group's values (null: none).
 */
public class TreeTableColumn extends AbstractFieldItem {

    private String title;
    private int width = 75;
    private boolean visible = true;
    private String aggregateFunction;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(String aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
    }
}
