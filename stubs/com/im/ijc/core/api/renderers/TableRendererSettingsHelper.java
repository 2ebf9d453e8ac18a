/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.renderers;

import javax.swing.event.ChangeListener;

/** A renderer whose own settings can change; the table repaints when it fires. */
public interface TableRendererSettingsHelper {

    void addChangeListener(ChangeListener l);
}
