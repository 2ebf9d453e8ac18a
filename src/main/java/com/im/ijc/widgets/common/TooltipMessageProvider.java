/*
 * Contract for supplying a tooltip text for a list of bound fields.
 */
package com.im.ijc.widgets.common;

import com.im.df.api.ddl.DFField;

import java.util.List;

public interface TooltipMessageProvider {
    String getTooltipMessage(List<? extends DFField> boundFields);
}
