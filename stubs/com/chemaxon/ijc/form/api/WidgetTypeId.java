/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

/** The kinds of widgets; each type id is the factory id of the widget's factory. */
public enum WidgetTypeId {
    TEXT_FIELD_WIDGET("textFieldWidgetFactory"),
    TEXT_AREA_WIDGET("textAreaWidgetFactory"),
    DATE_PANE_WIDGET("datePaneWidgetFactory"),
    CHECKBOX_WIDGET("checkboxWidgetFactory"),
    LIST_WIDGET("listWidgetFactory"),
    LABEL_WIDGET("labelWidgetFactory"),
    BUTTON_WIDGET("buttonWidgetFactory"),
    CANVAS_WIDGET("canvasWidgetFactory"),
    MOLECULE_PANE_WIDGET("moleculePaneWidgetFactory"),
    MOL_MATRIX_WIDGET("molGridPaneWidgetFactory"),
    WEB_BROWSER_WIDGET("webBrowserWidgetFactory"),
    TABLE_WIDGET("tableWidgetFactory"),
    SHEET_WIDGET("sheetWidgetFactory"),
    OUTLINE_WIDGET("outlineWidgetFactory"),
    CHART_WIDGET("chartWidgetFactory"),
    HISTOGRAM_WIDGET("histogramFactory"),
    SCATTER_PLOT_WIDGET("scatterPlotFactory"),
    RADAR_CHART_WIDGET("radarChartFactory"),
    BOX_PLOT_WIDGET("boxPlotFactory");

    private final String typeId;

    WidgetTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getTypeId() {
        return typeId;
    }

    /** The type with the given id, or null. */
    public static WidgetTypeId findType(String typeId) {
        for (WidgetTypeId t : values()) {
            if (t.typeId.equals(typeId)) {
                return t;
            }
        }
        return null;
    }
}
