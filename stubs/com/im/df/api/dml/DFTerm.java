/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml;

/** A term of a query: an expression, a field or a value. */
public interface DFTerm {
}
