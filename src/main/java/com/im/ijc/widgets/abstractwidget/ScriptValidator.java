package com.im.ijc.widgets.abstractwidget;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Validity is reported asynchronously.
 */
public interface ScriptValidator
{

    /**
     * Returns true or false depending on validity. When false getError() describes the error.
     */
    ListenableFuture<Boolean> isValid();

    /**
     * Read this only after isValid() has completed with false.
     */
    Optional<String> getError();
}
