package com.im.ijc.widgets.button;

import com.im.ijc.widgets.abstractwidget.ScriptValidator;

/**
 * Provides methods to manage button script.
 */
public interface ButtonScriptHandler extends ScriptValidator {

    /**
     * Closures a button script may define. INIT, DESTROY and EVALUATE get the widget; ON_CHANGE
     * gets the widget and the button.
     */
    enum ButtonClosure {

        /**
         * Called when script gets initialized.
         */
        INIT,

        /**
         * Called before button script gets destroyed
         */
        DESTROY,

        /**
         * Called when firing VertexState changed events.
         */
        ON_CHANGE,

        /**
         * Called when button is pressed
         */
        EVALUATE;
    }

    /**
     * Calls closure defined in script.
     * @param closure the closure to call
     * @param arguments arguments passed to the closure
     */
    void callClosure(ButtonClosure closure, Object... arguments);
}
