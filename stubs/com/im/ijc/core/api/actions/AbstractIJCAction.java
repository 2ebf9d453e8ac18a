/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

/**
 * Base of the host's node actions (a ContextAwareAction): subclasses give {@code performAction},
 * {@code enable} and {@code getName}; the widget of the activated nodes comes from
 * {@code findWidget}.
 */
public abstract class AbstractIJCAction extends AbstractIJCWidgetCookieAction {
}
