/*
 * Drives the text-to-query path of the common widget utilities against four compounds, each with a
 * name and a count. Each typed text goes through queryUpdateRSFromTextWidget on the event thread
 * and changes the result set's working query. runQuery then executes that query and reads the
 * compounds shown.
 */
package com.im.ijc.widgets.common;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.ijc.widgets.Fixture;

import java.util.List;

import javax.swing.JTextField;

import org.junit.Test;

public class QueryFromTextTest {

    private final Fixture f = new Fixture();
    /**
     * Each condition below drops a different subset of these: two names contain abc, one name
     * equals it exactly, and a count of 3 falls under the > 5 bound.
     */
    private final Integer abc3 = f.compound("abc", 3);
    private final Integer xabcx7 = f.compound("xabcx", 7);
    private final Integer def10 = f.compound("def", 10);
    private final Integer abc9 = f.compound("abc", 9);
    private final DFResultSet rs = f.tree.getResultSet();

    /** Types the text into the field's query-mode widget, which updates the query on the event thread. */
    private boolean type(DFField field, String text) throws Exception {
        boolean ok = Fixture.onEdt(() -> CommonWidgetsUtils.queryUpdateRSFromTextWidget(rs, field, text, null, null));
        Fixture.settle();
        return ok;
    }

    private List<?> runQuery() {
        rs.executeWorkingQuery(DFEnvironmentRW.DEV_NULL_RW);
        return f.shownCompounds();
    }

    @Test
    public void typedTextBecomesAConditionOfTheQuery() throws Exception {
        assertTrue(type(f.count, "> 5"));
        assertTrue(type(f.name, "abc"));
        // count > 5 keeps 7, 10 and 9, then contains abc keeps xabcx (7) and abc (9) and drops
        // def.
        assertEquals("count > 5 and name contains abc", asList(xabcx7, abc9), runQuery());
        assertTrue(type(f.name, "= abc"));
        assertEquals(asList(abc9), runQuery());
        // Empty text removes only the name condition; the count condition stays, so all three
        // compounds above 5 come back.
        assertTrue(type(f.name, ""));
        assertEquals(asList(xabcx7, def10, abc9), runQuery());
    }

    @Test
    public void reportsATermErrorForAValueTheFieldRefuses() throws Exception {
        DFTermExpression before = rs.getWorkingQuery();
        // Validation alone reports false and must leave the same working query object in place,
        // hence assertSame rather than equals.
        assertFalse(Fixture.onEdt(() -> CommonWidgetsUtils.queryValidateFromTextWidget(rs, f.count, "= x")));
        assertSame("validating changes nothing", before, rs.getWorkingQuery());

        // "=" fits but "x" is no integer; the operators tried after it do not fit the text
        assertFalse(type(f.count, "= x"));
        // Though type reported false, the term is still placed in the query, so it can be found
        // and validated for its message.
        DFTermExpression term = (DFTermExpression) CommonWidgetsUtils.findFieldInQuery(f.count, rs.getWorkingQuery());
        JTextField queryComponent = new JTextField();
        CommonWidgetsUtils.setToolTipError(term.validate(f.tree), "hint", queryComponent);
        assertEquals("Value 'x' does not fit field Count: Not an integer: x", queryComponent.getToolTipText());
        assertEquals("= x", CommonWidgetsUtils.computeExpressionAsText(term));
    }
}
