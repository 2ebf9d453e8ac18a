/* Stand-in for the host application's conditional formatting API (not available): written from this project's callers. */
package com.im.ijc.cf.difbridge.api;

/**
 * The conditional formatting set on a field's renderer. The project only hands it between
 * renderers and the host, so it has no members here.
 */
public interface CFExpressionSetFieldBinding {
}
