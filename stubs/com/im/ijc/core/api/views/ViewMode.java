/* Stand-in for the host application's widget API (not available): written from this project's callers. */
package com.im.ijc.core.api.views;

/** The mode of a form: designing the layout, entering a query, or browsing the data. */
public enum ViewMode {
    DESIGN, QUERY, BROWSE
}
