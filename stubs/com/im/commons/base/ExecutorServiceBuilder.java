/* Stand-in for the host application's common library (not available): written from this project's callers. */
package com.im.commons.base;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorServiceBuilder {

    private ExecutorServiceBuilder() {
    }

    /**
     * A single-thread executor whose daemon thread is named by the format ({@code %s} or
     * {@code %d} takes a thread counter, {@code %%} is a percent sign).
     */
    public static ExecutorService newSingleThreadExecutor(String nameFormat) {
        return Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat(nameFormat).setDaemon(true).build());
    }
}
