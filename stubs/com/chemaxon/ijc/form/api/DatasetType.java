/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

/**
 * Which rows a multi-row widget shows: the selected rows or all current results; a chart's
 * background layer may also show all rows of the entity or nothing.
 */
public enum DatasetType {
    SELECTION, CURRENT_RESULTS, ALL, NONE
}
