/* Stand-in for the host application's common library (not available): written from this project's callers. */
package com.im.commons;

public interface Callback<T> {

    void apply(T value);
}
