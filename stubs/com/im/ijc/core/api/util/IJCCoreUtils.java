/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.util;

import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.support.SelectionDescription;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.ViewMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.Exceptions;

public final class IJCCoreUtils {

    /** Prefix of URLs relative to the project directory (the working directory here). */
    public static final String PROJECT_PROTOCOL = "project:";

    private IJCCoreUtils() {
    }

    /**
     * Makes fields private to a view shared. The data framework stand-in has only shared fields,
     * so there is nothing to change.
     */
    public static void fixSharing(DFView view, List<DFField> fields) {
    }

    /**
     * Whether the field may be used by any view. Always true with the data framework stand-in,
     * whose fields are all shared.
     */
    public static boolean isItemSharable(DFView view, DFField field) {
        return true;
    }

    /**
     * The vertex state of the first node that has one: in its lookup, or as the vertex state of
     * the widget of its {@link IJCWidgetCookie}. Null when no node has one.
     */
    public static DFResultSet.VertexState findVertexState(Node[] nodes) {
        if (nodes == null) {
            return null;
        }
        for (Node n : nodes) {
            DFResultSet.VertexState vs = n.getLookup().lookup(DFResultSet.VertexState.class);
            if (vs != null) {
                return vs;
            }
            IJCWidgetCookie c = n.getLookup().lookup(IJCWidgetCookie.class);
            if (c != null && c.getWidget() != null && c.getWidget().getVertexState() != null) {
                return c.getWidget().getVertexState();
            }
        }
        return null;
    }

    /**
     * The values of a field-operator-value expression: its value operands after the field
     * operand (operand 0).
     */
    public static Object[] getValuesFromExpression(DFTermExpression expr) {
        List<Object> values = new ArrayList<>();
        List<DFTerm> operands = expr.getOperands();
        for (int i = 1; i < operands.size(); i++) {
            DFTerm t = operands.get(i);
            if (t instanceof DFTermValue) {
                values.add(((DFTermValue) t).getValue());
            }
        }
        return values.toArray();
    }

    /**
     * The first structure among the values of the expression; a text value is read as structure
     * text.
     * @param nullIfNone when there is no structure: true gives null, false an empty structure
     */
    public static MarvinStructure tryToGetStructureOperand(DFTermExpression expr, boolean nullIfNone) {
        if (expr != null) {
            for (Object v : getValuesFromExpression(expr)) {
                if (v instanceof MarvinStructure) {
                    return (MarvinStructure) v;
                }
                if (v instanceof String && !((String) v).isEmpty()) {
                    return new MarvinStructure((String) v);
                }
            }
        }
        return nullIfNone ? null : new MarvinStructure();
    }

    /**
     * Turns a {@code project:} URL into a file URL under the project (working) directory; other
     * URLs are returned unchanged.
     */
    public static String checkProjectProtocol(String url) {
        if (url == null || !url.startsWith(PROJECT_PROTOCOL)) {
            return url;
        }
        String path = url.substring(PROJECT_PROTOCOL.length());
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return new File(System.getProperty("user.dir"), path).toURI().toString();
    }

    /** Selects the rows in the vertex state. */
    public static void setNewSelection(DFResultSet.VertexState vs, SelectionDescription selection) {
        vs.setSelection(selection);
    }

    /** Switches every open form of the data tree's views to the mode. */
    public static void switchAllOpenedViewsMode(DFDataTree dataTree, ViewMode mode) {
        for (DFView view : dataTree.getViews().getItems()) {
            AbstractViewTopComponent form = AbstractViewTopComponent.getViewRegistry().getIfOpened(view);
            if (form != null) {
                form.setViewMode(mode);
            }
        }
    }

    /** The text with the HTML special characters escaped. */
    public static String formatStringForHtmlOutput(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reports the exception to the user with the message. */
    public static void annotateException(Throwable t, String message) {
        Exceptions.printStackTrace(Exceptions.attachLocalizedMessage(t, message));
    }

    /** Writes the customizer's changes back. */
    public static void applyChangesWithProgress(DFCustomizer customizer) {
        customizer.applyChanges();
    }

    /**
     * The vertex states above the vertex state's vertex reached over many-to-one and one-to-one
     * edges, nearest first; empty when the incoming edge is to-many or at the root.
     */
    public static List<? extends DFResultSet.VertexState> getParentN1or11VertexStates(DFResultSet.VertexState vs) {
        List<DFResultSet.VertexState> result = new ArrayList<>();
        DFDataTree.Vertex v = vs.getVertex();
        while (v.getIncomingEdge() != null) {
            DFRelationship.Type type = v.getIncomingEdge().getRelationshipDir().getType();
            if (type != DFRelationship.Type.MANY_TO_ONE && type != DFRelationship.Type.ONE_TO_ONE) {
                break;
            }
            v = v.getIncomingEdge().getOrigin();
            result.add(vs.getResultSet().getVertexState(v));
        }
        return result;
    }

    /** The ids of the vertex state at the selected indexes (those in range). */
    public static List<? extends Comparable<?>> getAssociatedIDs(SelectionDescription selection, DFResultSet.VertexState vs) {
        List<Comparable<?>> ids = new ArrayList<>();
        for (Integer i : selection) {
            if (i >= 0 && i < vs.getSize()) {
                ids.add(vs.getIdAt(i));
            }
        }
        return ids;
    }
}
