/*
 * Copies the selected cells of a widget to the system clipboard as CXN XML structure transfer
 * content. performAction checks export rights and that the widget has selected fields and a
 * non-empty row selection, then posts the work to a background request processor. There,
 * doPerformAction wraps the widget in a cookie, builds table transfer data from it, serialises
 * that with the XML structure writer and sets the result as clipboard contents. enable and
 * enableAccordingToCurrentSelection limit the action to multi-row widgets whose schema allows
 * structure export.
 */
package com.im.ijc.widgets.common.table;

import com.im.commons.ui.Dialogs;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.commons.StructureExportFormat;
import com.im.df.api.friend.security.AccessControls;
import com.im.df.api.support.CannotExportDataException;
import com.im.ijc.core.api.actions.AbstractIJCWidgetCookieAction;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.datatransfer.IJCDataTransferFlavors;
import com.im.ijc.core.api.datatransfer.TableDataTransferObject;
import com.im.ijc.core.api.datatransfer.TableDataTransferSupport;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.widgets.xml.CXNDataTransferFormatTransferable;
import com.im.ijc.widgets.xml.CXNDataTransferFormatXMLStructureWriter;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

public class CopyToMSOfficeAction extends AbstractIJCWidgetCookieAction {

    private static final Logger LOG = Logger.getLogger(CopyToMSOfficeAction.class.getName());
    /**
     * Processor named after this class; exports posted to it run off the thread that invoked the
     * action.
     */
    private static final RequestProcessor REQUEST_PROCESSOR = new RequestProcessor(CopyToMSOfficeAction.class);
    @Override
    protected void performAction(Node[] nodes) {
        // Export rights are checked again at invocation, not only in enable; here a failure throws
        // instead of showing a dialog.
        if (!canExportData(nodes)) {
            throw new CannotExportDataException();
        }
        IJCWidget widget = findWidget(nodes);
        DFResultSet.VertexState vs = widget.getVertexState();

        // The null check on vs comes before vs.getSelection(), so short-circuit evaluation keeps a
        // missing vertex state from throwing; any of the three cases ends with an error dialog
        // naming this action.
        if (widget.getSelectedFields().isEmpty() || vs == null || vs.getSelection().isEmpty()) {
            Dialogs.showError(NbBundle.getMessage(CopyToMSOfficeAction.class, "MSG_NotEnabled", getName()));
            return;
        }

        // performAction returns before the clipboard is filled; later failures are only logged.
        REQUEST_PROCESSOR.post(() -> doPerformAction(widget));
    }

    private static void doPerformAction(IJCWidget widget) {
        IJCWidgetCookie ijcWidgetCookie = wrapWidgetToCookie(widget);
                
        // The table data is read through the cookie wrapper, which exposes the widget already
        // validated in performAction.
        Transferable trxFrom = TableDataTransferSupport.createTableData(ijcWidgetCookie);
        try {

            // The object returned for FLAVOR_TABLE_DATA is cast to TableDataTransferObject, as the
            // XML writer needs it.
            TableDataTransferObject srcData = (TableDataTransferObject) trxFrom.getTransferData(IJCDataTransferFlavors.FLAVOR_TABLE_DATA);            
            CXNDataTransferFormatXMLStructureWriter writer = new CXNDataTransferFormatXMLStructureWriter(srcData);
            
            // Create a Transferable implementation that 'exports' CXN content.
            Transferable sel = new CXNDataTransferFormatTransferable(writer.getStringXML());
            
            // Get the system clipboard
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Clipboard clipboard = toolkit.getSystemClipboard();

            // Set the Transferable of the content to be copied
            clipboard.setContents(sel, null);

        } catch (TransformerException | UnsupportedFlavorException | IOException | ParserConfigurationException ex) {
            // The user sees no dialog on failure; the clipboard keeps its previous contents.
            LOG.log(Level.WARNING, "Copying to clipboard failed.", ex);
        }
    }

    /**
     * Anonymous cookie that holds only the widget reference and returns it from every getWidget
     * call.
     */
    private static IJCWidgetCookie wrapWidgetToCookie(IJCWidget widget) {
        return new IJCWidgetCookie() {
            @Override
            public IJCWidget getWidget() {
                return widget;
            }
        };
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(CopyToMSOfficeAction.class, "LBL_CopyToMSOffice");
    }
    
    @Override
    protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
        // Single-row widgets keep the action disabled even when the base class would enable it.
        return super.enableAccordingToCurrentSelection(widget)
                && widget.isMultipleRow();
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        return super.enable(activatedNodes) && canExportData(activatedNodes);
    }    

    
    /**
     * Reads the schema through the first node's SchemaProviderCookie, so at least one node is
     * required; with no such cookie the result is false. Export also needs structure export rights
     * and no mol-only export restriction.
     */
    private static boolean canExportData(Node[] nodes) {
        SchemaProviderCookie schemaCookie = nodes[0].getCookie(SchemaProviderCookie.class);
        if (schemaCookie != null) {
            DFSchema schema = schemaCookie.getSchemaProvider(false).getState().getSchema();
            return AccessControls.canExportStructures(schema) && !StructureExportFormat.isExportMolOnly();
        }

        return false;
	}
}
