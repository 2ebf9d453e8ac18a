package com.im.ijc.widgets.canvas.groovy;

import com.im.ijc.widgets.abstractwidget.ScriptValidator;

/**
 * Implementations call each script closure by its method name, so a closure the script does not
 * define is not an error.
 */
public interface CanvasScriptHandler extends ScriptValidator {

    /**
     * Calls a closure with the specified name and an optional arguments. If no such closure is available, nothing
     * happens.
     * @param closure A closure.
     * @param args Optional parameters.
     */
    void callClosure(CanvasClosure closure, Object... args);

    /**
     * List of all closures supported by the Canvas Groovy script. Each closure has a name and a boolean value
     * determining whether or not the time of closure execution will be logged.
     */
    @SuppressWarnings("checkstyle:javadocvariable")
    public enum CanvasClosure {

        /**
         * ON_INIT and ON_DESTROY are the only closures whose execution time is logged. The first
         * argument is the closure name the script must define.
         */
        ON_INIT("onInit", true),

        ON_DESTROY("onDestroy", true),

        ON_VS_CHANGE("onVSChange", false),

        ON_EDP_CHANGE("onEDPChange", false),

        ON_PAINT_COMPONENT("onPaintComponent", false),

        ON_PRINT_ROW("onPrintRow", false),

        ON_MOUSE_CLICKED("onMouseClicked", false),

        ON_MOUSE_PRESSED("onMousePressed", false),

        ON_MOUSE_RELEASED("onMouseReleased", false),

        ON_MOUSE_ENTERED("onMouseEntered", false),

        ON_MOUSE_EXITED("onMouseExited", false),

        ON_MOUSE_DRAGGED("onMouseDragged", false),

        ON_MOUSE_MOVED("onMouseMoved", false),

        ON_MOUSE_WHEEL_MOVED("onMouseWheelMoved", false),

        ON_KEY_TYPED("onKeyTyped", false),

        ON_KEY_PRESSED("onKeyPressed", false),

        ON_KEY_RELEASED("onKeyReleased", false);

        /**
         * This is the name looked up in the script, so renaming it breaks existing scripts.
         */
        private final String methodName;
        private final boolean logExecutionTime;

        private CanvasClosure(String methodName, boolean logExecutionTime) {
            this.methodName = methodName;
            this.logExecutionTime = logExecutionTime;
        }

        public String getMethodName() {
            return methodName;
        }

        public boolean isLogExecutionTime() {
            return logExecutionTime;
        }
    }

}
