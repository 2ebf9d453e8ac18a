/* Stand-in for the host application's conditional formatting API (not available): written from this project's callers. */
package com.im.ijc.cf.difbridge.api.ui;

import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.cf.difbridge.api.CFExpressionSetFieldBinding;

/** A widget whose renderer can take conditional formatting. */
public interface ConditionalFormattingWidget {

    /** True when the widget's current renderer supports conditional formatting. */
    boolean isCFEnabled();

    CFClassifier getClassifier();

    CFExpressionSetFieldBinding getConditionalFormatting();

    void setConditionalFormatting(CFExpressionSetFieldBinding binding);
}
