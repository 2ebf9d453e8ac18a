/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.renderers;

import com.im.df.api.ddl.DFField;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.cf.difbridge.api.CFExpressionSetFieldBinding;

import java.util.List;
import java.util.Map;

/** Optional facets of renderers. */
public final class RenderersBinding {

    private RenderersBinding() {
    }

    /** A renderer whose look depends on the values of other fields (conditional formatting). */
    public interface Classifier {

        List<? extends DFField> getFieldsRequiredForCF();

        /** The current row's values of {@link #getFieldsRequiredForCF()}, by field id. */
        void setCFFieldsValues(Map<String, Object> values);

        CFExpressionSetFieldBinding getConditionalFormatting();

        void setConditionalFormatting(CFExpressionSetFieldBinding binding);

        CFClassifier getClassifier();

        void setClassifier(CFClassifier classifier);

        /** Whether the conditional formatting is applied (the host turns it off for large result sets). */
        void useCF(boolean useCF);
    }

    /** A renderer that wraps another renderer. */
    public interface Renderer {

        void setRenderer(Object renderer);
    }
}
