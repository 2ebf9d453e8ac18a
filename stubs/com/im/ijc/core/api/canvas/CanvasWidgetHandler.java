/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.canvas;

import com.im.ijc.core.api.views.IJCWidget;

import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Java code that drives a canvas widget instead of its script. Every callback does nothing by
 * default. The widget is the canvas widget, the canvas its drawing panel.
 */
public interface CanvasWidgetHandler {

    default void onInit(IJCWidget widget, JComponent canvas, Map<String, Object> config) {
    }

    /** @param release true when the widget is released for good */
    default void onDestroy(IJCWidget widget, JComponent canvas, boolean release) {
    }

    default void onVertexStateChange(IJCWidget widget, JComponent canvas) {
    }

    default void onEDPChange(IJCWidget widget, JComponent canvas) {
    }

    default void onPaintComponent(IJCWidget widget, JComponent canvas, Graphics g) {
    }

    /** Called before the canvas is painted for printing the row. */
    default void onPrintRow(IJCWidget widget, Comparable<?> rowId) {
    }

    default void onMouseClicked(IJCWidget widget, JComponent canvas, MouseEvent e) {
    }

    default void onMousePressed(IJCWidget widget, JComponent canvas, MouseEvent e) {
    }

    default void onMouseReleased(IJCWidget widget, JComponent canvas, MouseEvent e) {
    }

    default void onMouseEntered(IJCWidget widget, JComponent canvas, MouseEvent e) {
    }

    default void onMouseExited(IJCWidget widget, JComponent canvas, MouseEvent e) {
    }

    default void onMouseDragged(IJCWidget widget, JComponent canvas, MouseEvent e) {
    }

    default void onMouseMoved(IJCWidget widget, JComponent canvas, MouseEvent e) {
    }

    default void onMouseWheelMoved(IJCWidget widget, JComponent canvas, MouseWheelEvent e) {
    }

    default void onKeyTyped(IJCWidget widget, JComponent canvas, KeyEvent e) {
    }

    default void onKeyPressed(IJCWidget widget, JComponent canvas, KeyEvent e) {
    }

    default void onKeyReleased(IJCWidget widget, JComponent canvas, KeyEvent e) {
    }
}
