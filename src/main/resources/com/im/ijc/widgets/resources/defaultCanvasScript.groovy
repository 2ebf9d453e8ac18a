// Default script of a canvas widget. The canvas calls these closures, each optional:
//   onInit(widget, canvas, config)        when the form shows the canvas; config is the map of
//                                         the JSON text of the config property
//   onDestroy(widget, canvas, removing)   when the canvas is hidden or removed
//   onVSChange(widget, canvas)            when the current row or the selection changes
//   onEDPChange(widget, canvas)           when the data of the rows change
//   onPaintComponent(widget, canvas, g)   to paint the canvas (also when printing)
//   onPrintRow(widget, rowId)             before a row is printed
//   onMouseClicked, onMousePressed, onMouseReleased, onMouseEntered, onMouseExited,
//   onMouseDragged, onMouseMoved, onMouseWheelMoved (widget, canvas, event)
//   onKeyTyped, onKeyPressed, onKeyReleased (widget, canvas, event)
// The variables view, dataTree and schema hold the form's view, its data tree and its schema.

printedRow = null

onInit = { widget, canvas, config ->
    canvas.repaint()
}

onDestroy = { widget, canvas, removing ->
}

onVSChange = { widget, canvas ->
    canvas.repaint()
}

onEDPChange = { widget, canvas ->
    canvas.repaint()
}

onPrintRow = { widget, rowId ->
    printedRow = rowId
}

onPaintComponent = { widget, canvas, g ->
    def id = printedRow
    printedRow = null
    if (id == null && widget.form?.resultSet != null) {
        def rs = widget.form.resultSet
        def ids = rs.getVertexState(rs.dataTree.rootVertex).selectedRowsIds
        id = ids ? ids[0] : null
    }
    g.color = java.awt.Color.DARK_GRAY
    g.drawString(widget.widgetSettings.title + (id == null ? "" : ": row " + id), 10, 20)
}

onMouseClicked = { widget, canvas, event ->
    canvas.requestFocusInWindow()
}
