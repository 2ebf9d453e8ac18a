// Default script of a button widget. The button calls these closures, each optional:
//   init(widget)              once the form has data
//   evaluate(widget)          when the button is pressed
//   onChange(widget, button)  when the current row or the selection of the form changes
//   destroy(widget)           before the script is replaced or the button is removed
// The variables view, dataTree and schema hold the form's view, its data tree and its schema.

selectedIds = { widget ->
    def rs = widget.form.resultSet
    rs.getVertexState(rs.dataTree.rootVertex).selectedRowsIds
}

init = { widget ->
    widget.browseModeComponent.toolTipText = "Selected rows: " + selectedIds(widget)
}

evaluate = { widget ->
    org.openide.awt.StatusDisplayer.default.statusText =
            widget.widgetSettings.text + " pressed, selected rows: " + selectedIds(widget)
}

onChange = { widget, button ->
    button.toolTipText = "Selected rows: " + selectedIds(widget)
}

destroy = { widget ->
}
