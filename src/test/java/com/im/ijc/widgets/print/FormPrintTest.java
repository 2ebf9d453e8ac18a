/*
 * Prints the example form through JasperReports and checks the result two ways: the written PDF is
 * read back with iText's PdfReader for each page's text and a count of image XObjects, and the
 * filled JasperPrint's first-page image elements are matched to widget bounds, with their
 * renderers drawn into a white bitmap to count non-white pixels. The second test builds a template
 * for each widget alone, whether bound, on a nearly empty row or unbound, and fills it. Each test
 * opens its own SampleForm and closes it in finally. Widget changes go through onEdt, and
 * Fixture.settle is called before anything is read.
 */
package com.im.ijc.widgets.print;

import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.chemaxon.ijc.form.api.LabelWidget;
import com.im.df.api.support.SelectionDescription;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.example.FormExample;
import com.im.ijc.jrprinting.JRXMLTemplateBuilder;
import com.im.ijc.jrprinting.renderer.WidgetValueRenderer;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.button.ButtonWidget;
import com.im.ijc.widgets.canvas.CanvasWidget;
import com.im.ijc.widgets.checkbox.WBCheckbox;
import com.im.ijc.widgets.label.WBLabelSettings;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.Test;

/** Printing the example form through JasperReports. */
public class FormPrintTest {

    /** The text of each page of the PDF. */
    private static List<String> pdfText(File pdf) throws Exception {
        // PdfReader numbers pages from 1, so the loop runs from 1 to getNumberOfPages inclusive;
        // the finally block closes the reader even when extraction throws.
        PdfReader reader = new PdfReader(pdf.getPath());
        try {
            List<String> pages = new ArrayList<>();
            PdfTextExtractor extractor = new PdfTextExtractor(reader);
            for (int p = 1; p <= reader.getNumberOfPages(); p++) {
                pages.add(extractor.getTextFromPage(p));
            }
            return pages;
        } finally {
            reader.close();
        }
    }

    /** The number of images drawn on the first page of the PDF (also inside form XObjects). */
    private static int pdfImages(File pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.getPath());
        try {
            // Only the first page's resource dictionary is searched, so images on later pages are
            // not counted.
            return images(reader.getPageN(1).getAsDict(PdfName.RESOURCES));
        } finally {
            reader.close();
        }
    }

    /**
     * Counts image XObjects in a resource dictionary and descends into the resources of form
     * XObjects; a null dictionary or one without an XObject entry yields 0.
     */
    private static int images(PdfDictionary resources) {
        PdfDictionary xObjects = resources == null ? null : resources.getAsDict(PdfName.XOBJECT);
        int n = 0;
        for (Object key : xObjects == null ? Collections.emptySet() : xObjects.getKeys()) {
            // getPdfObject resolves an indirect reference to the object it points to; entries that
            // are not streams add nothing.
            PdfObject o = PdfReader.getPdfObject(xObjects.get((PdfName) key));
            if (o instanceof PRStream) {
                PRStream s = (PRStream) o;
                // An image stream counts 1, and any other stream adds the images found in its own
                // resources, so nesting is followed to any depth; the same image reached under two
                // keys counts twice.
                n += PdfName.IMAGE.equals(s.getAsName(PdfName.SUBTYPE)) ? 1 : images(s.getAsDict(PdfName.RESOURCES));
            }
        }
        return n;
    }

    private static Rectangle bounds(IJCWidget w) {
        // The cast requires a designer handle; the form-data rectangle is compared directly with
        // print element positions in imagesIn.
        return ((IJCWidget.DesignerHandle) w).getFormData().getBounds();
    }

    /** The images of the first page inside the box. */
    private static List<JRPrintImage> imagesIn(JasperPrint print, Rectangle box) {
        List<JRPrintImage> found = new ArrayList<>();
        for (JRPrintElement e : print.getPages().get(0).getElements()) {
            // An image counts only when its whole rectangle lies inside the box; one that crosses
            // the box's edge is left out.
            if (e instanceof JRPrintImage && box.contains(new Rectangle(e.getX(), e.getY(), e.getWidth(), e.getHeight()))) {
                found.add((JRPrintImage) e);
            }
        }
        return found;
    }

    /** Non-white pixels the renderer draws in a box of the size. */
    private static int drawnPixels(WidgetValueRenderer r, int width, int height) throws Exception {
        // The bitmap is filled white first, so any pixel the renderer paints in another colour is
        // counted.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, width, height);
        // The renderer gets null as its first argument and the whole width-by-height box at the
        // origin as its target.
        r.render(null, g, new Rectangle2D.Double(0, 0, width, height));
        g.dispose();
        int n = 0;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // The mask drops the alpha bits; for a 100×50 image the loop tests 5000 pixels and
                // counts each whose low 24 bits differ from 0xFFFFFF.
                n += (image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * The form printed for two selected rows gives a page each, with every widget's part
     * at its place: the rows' values as text, the check box, charts and canvas as images.
     */
    @Test
    public void printingTheFormWritesEachWidgetWithTheSelectedRows() throws Exception {
        Fixture.SampleForm f = new Fixture.SampleForm();
        try {
            // a label with an image besides the form's widgets
            File png = File.createTempFile("label", ".png");
            // The PNG is 20×10 and never drawn on, so its pixels keep the image's initial values;
            // only its presence in the print is checked.
            png.deleteOnExit();
            javax.imageio.ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
            LabelWidget model = new LabelWidget();
            model.setImageName(png.getPath());
            IJCWidget imageLabel = onEdt(() -> {
                // The settings factory wraps the LabelWidget model whose image name points at the
                // temporary PNG.
                IJCWidget.DesignerHandle w = FormExample.createWidget(f.sample, "labelWidgetFactory", s -> new WBLabelSettings(model));
                w.getFormData().setBounds(new Rectangle(10, 780, 150, 60));
                f.form.addWidget(w);
                return w;
            });
            // Selecting rows 1 and 2 should give one page per selected row; settle lets the
            // selection reach the widgets before printing.
            f.sample.resultSet.getRootVertexState().setSelection(SelectionDescription.create(1, 2));
            Fixture.settle();
            File pdf = File.createTempFile("form", ".pdf");
            pdf.deleteOnExit();
            FormExample.print(f.form, pdf);

            List<String> pages = pdfText(pdf);
            assertEquals(2, pages.size());
            String caffeine = pages.get(0);
            for (String s : new String[]{
                "Compounds", // label
                "Caffeine", "Central nervous system stimulant.", "2021-04-02", // text field, area, date pane
                "Guaranine", "Theine", "1,3,7-Trimethylxanthine", // list
                "Assay", "Value", "Measured", "LogP", "-0.07", "2023-01-11", "Melting point", "235.0", "pKa", "14.0", // table
                "Class", "Stimulant", "Mol weight", "194.19", // sheet
                "Show selection"}) { // button
                // Each expected text must appear on the first page, and the whole page text is put
                // in the failure message.
                assertTrue(s + " in\n" + caffeine, caffeine.contains(s));
            }
            // the molecule pane and the matrix
            String smiles = "CN1C=NC2=C1C(=O)N(C(=O)N2C)C";
            // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
            // the number of occurrences; the SMILES string is quoted because it holds regex
            // metacharacters such as parentheses.
            assertEquals(caffeine, 2, caffeine.split(java.util.regex.Pattern.quote(smiles), -1).length - 1);
            // The first page must show only the first selected row, and the second page only the
            // second.
            assertFalse(caffeine.contains("Aspirin") || caffeine.contains("Paracetamol"));
            assertTrue(pages.get(1).contains("Paracetamol"));
            assertTrue(pages.get(1).contains("Acetaminophen"));
            assertTrue(pages.get(1).contains("CC(=O)NC1=CC=C(O)C=C1"));
            assertFalse(pages.get(1).contains("Caffeine"));
            // the check box icon, the label's image and the four charts
            assertTrue(pdfImages(pdf) >= 6);

            // The form is filled again without a PDF, so the print elements can be checked against
            // widget bounds.
            JasperPrint print = FormExample.fill(f.form, FormExample.createTemplate(f.form, f.form.getWidgets()));
            assertEquals(2, print.getPages().size());
            assertEquals(1, imagesIn(print, bounds(f.widget(WBCheckbox.class))).size());
            assertEquals(1, imagesIn(print, bounds(imageLabel)).size());
            int drawn = 0;
            for (IJCWidget w : f.form.getWidgets()) {
                // Charts are recognised by the package prefix of their class name; canvas widgets
                // by their type.
                if (w instanceof CanvasWidget || w.getClass().getName().startsWith("com.im.ijc.widgets.chart.")) {
                    List<JRPrintImage> images = imagesIn(print, bounds(w));
                    assertEquals(w.toString(), 1, images.size());
                    // The renderer is cast to WidgetValueRenderer so drawnPixels can render it at
                    // the image element's own size.
                    WidgetValueRenderer r = (WidgetValueRenderer) images.get(0).getRenderer();
                    // a chart draws itself; the canvas (its script behind the licence) only its frame
                    assertTrue(w.toString(), drawnPixels(r, images.get(0).getWidth(), images.get(0).getHeight()) > 200);
                    drawn++;
                }
            }
            // At least one chart or canvas must have been checked, so the loop cannot pass without
            // testing anything.
            assertTrue(drawn >= 1);
            assertNotNull(f.widget(ButtonWidget.class));
        } finally {
            f.close();
        }
    }

    /**
     * Each widget's template alone is JRXML that JasperReports compiles and fills: bound
     * with values, with an empty value, and unbound.
     */
    @Test
    public void eachWidgetsTemplateCompilesAlsoEmptyAndUnbound() throws Exception {
        Fixture.SampleForm f = new Fixture.SampleForm();
        try {
            // Inserting a row with only a name gives a last row whose other fields are empty.
            Map<String, Object> empty = new HashMap<>();
            empty.put("cpd_name", "Nothing");
            f.sample.compounds.getDataProvider().insert(empty);
            Fixture.settle();
            List<IJCWidget> bound = new ArrayList<>();
            f.form.getWidgets().forEach(bound::add);
            List<IJCWidget> unbound = onEdt(() -> {
                List<IJCWidget> made = new ArrayList<>();
                // Unbound widgets are stacked from y 1100, 110 apart for a height of 100, so no
                // two overlap.
                int y = 1100;
                // (a date pane is not activated without a field: it asserts one; charts are not made unbound here)
                for (String factoryId : new String[]{"labelWidgetFactory", "textFieldWidgetFactory", "textAreaWidgetFactory",
                    "moleculePaneWidgetFactory",
                    "sheetWidgetFactory", "tableWidgetFactory", "molGridPaneWidgetFactory", "canvasWidgetFactory",
                    "buttonWidgetFactory"}) {
                    // Settings are passed as null; a factory that yields no widget is skipped.
                    IJCWidget.DesignerHandle u = FormExample.createWidget(f.sample, factoryId, null);
                    if (u == null) {
                        continue;
                    }
                    u.getFormData().setBounds(new Rectangle(10, y, 300, 100));
                    f.form.addWidget(u);
                    made.add(u);
                    y += 110;
                }
                return made;
            });
            Fixture.settle();
            // The inserted row is expected last; the assertion checks this, so that selecting the
            // last row exercises empty values.
            int last = f.sample.resultSet.getRootVertexState().getSize() - 1;
            assertEquals("Nothing", f.sample.resultSet.getRootVertexState().getData(
                    Collections.singletonList(f.sample.resultSet.getRootVertexState().getIdAt(last)), null)
                    .values().iterator().next().get("cpd_name"));
            // Row 0 has full values, and the last row is the one that is empty apart from its
            // name.
            for (int row : new int[]{0, last}) {
                f.sample.resultSet.getRootVertexState().setSelection(SelectionDescription.create(row));
                Fixture.settle();
                List<IJCWidget> all = new ArrayList<>(bound);
                all.addAll(unbound);
                for (IJCWidget w : all) {
                    // Each widget gets a template of its own, so a failure points at that widget
                    // alone.
                    JRXMLTemplateBuilder template = FormExample.createTemplate(f.form, Collections.singletonList(w));
                    String jrxml = template.asString();
                    assertTrue(jrxml, jrxml.contains("<jasperReport") && jrxml.contains(JRXMLTemplateBuilder.JR_NAMESPACE));
                    try {
                        assertEquals(1, FormExample.fill(f.form, template).getPages().size());
                    } catch (Exception | AssertionError e) {
                        throw new AssertionError(w + " row " + row + "\n" + jrxml, e);
                    }
                }
            }
        } finally {
            f.close();
        }
    }
}
