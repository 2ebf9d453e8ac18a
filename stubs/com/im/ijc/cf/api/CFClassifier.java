/* Stand-in for the host application's conditional formatting API (not available): written from this project's callers. */
package com.im.ijc.cf.api;

/**
 * The conditional-formatting classifier of a form. The project only passes it on to renderers,
 * so it has no members here.
 */
public interface CFClassifier {
}
