/*
 * Turns a TableDataTransferObject into an XML string: a namespaced Table element holding one Row
 * per data row and one Cell per field. Each Cell carries size attributes, a typed Data child and,
 * for non-structure fields with formatting, a Format child with font and colors. Structure values
 * are converted to one molecule format, then compressed and Base64-encoded by
 * JC4OMoleculeDataEncodingUtil. All the work runs inside the constructor, and getStringXML only
 * returns the cached result. The builder field acts as a cursor: e() moves it into a new child and
 * up() moves it back, so every helper must leave it where it found it.
 */
package com.im.ijc.widgets.xml;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.im.df.api.chem.ChemUtils;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.ijc.core.api.datatransfer.TableDataTransferObject;
import com.jamesmurty.utils.XMLBuilder;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

/**
 * Class to create a XML string to paste data from a given data model into the JChem Office.
 * Using this class only make sense at a paste event.
 */
public final class CXNDataTransferFormatXMLStructureWriter {

    private final static Logger LOG = Logger.getLogger(CXNDataTransferFormatXMLStructureWriter.class.getName());
    
    /**
     * Starts at the Table root; buildXML, addData and addFormat reassign it as they descend and
     * climb.
     */
    private XMLBuilder builder = XMLBuilder.create(TABLE_ELEMENT, XML_NS_URI);
    /**
     * Assigned at the end of buildXML; if construction throws, no instance is returned.
     */
    private String xmlStructureString;

    /**
     * Used both as the Data format attribute and as the conversion format for structures.
     */
    private static final String DEFAULT_MOL_FORMAT = "mrv";

    private static final String TABLE_ELEMENT = "Table";
    private static final String ROW_ELEMENT = "Row";
    private static final String CELL_ELEMENT = "Cell";
    private static final String DATA_ELEMENT = "Data";
    private static final String CELL_FORMAT_ELEMENT = "Format";
    private static final String BACK_COLOR_ELEMENT = "BackColor";
    private static final String FORE_COLOR_ELEMENT = "ForeColor";
    private static final String FONT_ELEMENT = "Font";
    private static final String FONT_NAME_ELEMENT = "Name";
    private static final String FONT_SIZE_ELEMENT = "Size";
    private static final String FONT_STYLE_ELEMENT = "Style";
    private static final String OFFICE_COLOR_ELEMENT = "Color";

    private static final String CELL_WIDHT_ATTR = "width";
    private static final String CELL_HEIGHT_ATTR = "height";
    private static final String TABLE_ROW_COUNT_ATTR = "rowCount";
    private static final String TABLE_COLUMN_COUNT_ATTR = "columnCount";
    private static final String DATA_FORMAT_ATTR = "format";
    private static final String DATA_TYPE_ATTR = "type";
    private static final String FIT_TO_WINDOW_ATTR = "fitToWindow";
    private static final String FIT_TO_WINDOW_VALUE = "1";
    private static final String RENDERING_OPTIONS_ATTR = "renderingOptions";
    /**
     * Written verbatim as a Table attribute; the builder does not interpret it.
     */
    private static final String RENDERING_OPTIONS_VALUE
            = "emf:w100,h100,setcolors,chiral_off,atsiz0.40000,atomFont:Microsoft Sans Serif-"
            + "PLAIN-11,bondw0.18,bondl28.00,wireThickness0.064,stickThickness0.1,ballRadius0.5,"
            + "boldbondw5.00,bondHashSpacing0.15,marginSize7.00,cpk,cv_inChain,amap,downwedge_mdl,"
            + "wireframe,H_heteroterm,anybond_auto,transbg,coordBondStyle_arrow,"
            + "coordBondStyleAtMulticenter_hashed";

    private static final String XML_NS_URI = "http://www.chemaxon.com/DataTransferComponent";

    /**
     * The text of each constant is written into the Style element; PLAIN writes empty text.
     */
    private static enum CxnTransferFontStyle {

        PLAIN(""),
        BOLD("Bold"),
        ITALIC("Italic"),
        UNDERLINE("Underline"),
        BOLD_ITALIC("BoldItalic"),
        BOLD_UNDERLINE("BoldUnderline"),
        ITALIC_UNDERLINE("ItalicUnderline"),
        BOLD_ITALIC_UNDERLINE("BoldItalicUnderline");

        private final String text;

        private CxnTransferFontStyle(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    };

    /**
     * The text of each constant becomes the Data element's type attribute.
     */
    private static enum DataType {

        MOLECULE_DT("Molecule"),
        STRING_DT("String"),
        NUMBER_DT("Number"),
        DATETIME_DT("DateTime"),
        CURRENCY_DT("Currency");
        private final String text;

        private DataType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * This constructor does all work to build the XML structure. It takes the
     * data model.
     *
     * @param srcData Data source for table object.
     */
    public CXNDataTransferFormatXMLStructureWriter(TableDataTransferObject srcData) throws ParserConfigurationException, TransformerException {
        buildXML(srcData);
    }

    private void buildXML(final TableDataTransferObject srcData) throws TransformerException {

        // These counts become the Table's rowCount and columnCount attributes and also bound the
        // loops below.
        int rowCount = srcData.getRowsCount();
        int fieldsCount = srcData.getFieldsCount();
        builder = builder.a(FIT_TO_WINDOW_ATTR, FIT_TO_WINDOW_VALUE).a(
                RENDERING_OPTIONS_ATTR, RENDERING_OPTIONS_VALUE).a(
                TABLE_ROW_COUNT_ATTR, String.valueOf(rowCount)).a(
                        TABLE_COLUMN_COUNT_ATTR, String.valueOf(fieldsCount));
        List<DFField> fields = srcData.getFields();
        for (int i = 0; i < rowCount; i++) {
            RelationalData.Row row = srcData.getRowAt(i);
            builder = builder.e(ROW_ELEMENT);
            for (int j = 0; j < fieldsCount; j++) {
                final DFField field = fields.get(j);
                final String fieldId = field.getId();
                // The type is recomputed for every row, although it depends only on the field.
                final DataType fieldType = getFieldType(field);
                final boolean isMolecule = fieldType == DataType.MOLECULE_DT;
                final Object value = row.value(fieldId);
                // A null value becomes an empty string, so it still produces a Cell and a Data
                // element.
                final String stringValue = value == null ? "" : value.toString();
                final int cellHeight = isMolecule ? 300 : 96;
                // Text cells scale with value length: "12.5" has length 4, giving a width of
                // 13*(4+4)=104 and a height of 96, while structures are always 300 by 300.
                final int cellWidth = isMolecule ? 300 : (13 * (stringValue.length() + 4));
                builder = builder.e(CELL_ELEMENT).a(CELL_HEIGHT_ATTR, String.valueOf(cellHeight)).a(
                        CELL_WIDHT_ATTR, String.valueOf(cellWidth));
                addData(value, fieldType);
                // The format map for row i is keyed by field id; a missing entry gives null, and
                // addFormat then writes nothing.
                if (srcData.isFormatAvailable() && !isMolecule) {
                    this.addFormat((TableDataTransferObject.Format) srcData.getFormatAt(i).get(fields.get(j).getId()));
                }
                // Closes Cell; the up() after the inner loop closes Row, which returns the cursor
                // to Table.
                builder = builder.up();
            }
            builder = builder.up();
        }
        // After the matching up() calls the cursor is back at Table, so the serialization covers
        // the whole table with the declaration prepended.
        this.xmlStructureString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + builder.asString();
    }

    /**
     * Writes one Data child and returns the cursor to the enclosing Cell.
     */
    private void addData(final Object value, final DataType type) {
        final String stringValue = value == null ? "" : value.toString();
        builder = builder.e(DATA_ELEMENT).a(DATA_TYPE_ATTR, type.toString());
        if (type == DataType.MOLECULE_DT) {
            if (DEFAULT_MOL_FORMAT != null) {
                builder = builder.a(DATA_FORMAT_ATTR, DEFAULT_MOL_FORMAT);
            }
            // The cell's string is parsed as a structure, re-serialized in DEFAULT_MOL_FORMAT,
            // then compressed and Base64-encoded as the Data text.
            MarvinStructure moleculeMarvinStructure = new MarvinStructure(stringValue);
            builder = builder.t(JC4OMoleculeDataEncodingUtil.encodeAndCompress(
                    ChemUtils.convertToStringRepresentation(moleculeMarvinStructure.getNative()
                            , new String[]{DEFAULT_MOL_FORMAT}))
            );
        } else {
            builder = builder.t(stringValue);
        }
        builder = builder.up();
    }

    /**
     * A null format writes nothing; otherwise a Format element gets optional Font, ForeColor and
     * BackColor children in that order.
     */
    private void addFormat(final TableDataTransferObject.Format srcFormat) {
        CxnTransferFontStyle fontStyle = CxnTransferFontStyle.PLAIN;
        if (srcFormat != null) {
            builder = builder.e(CELL_FORMAT_ELEMENT);
            //Write font data if exist
            if (srcFormat.getFont() != null) {
                Font font = srcFormat.getFont();
                String fontName = font.getName();
                String fontSize = String.valueOf(font.getSize());
                fontStyle = getFontStyle(font);
                // Name, Size and Style are each closed inside Font, and the final up() returns to
                // Format.
                builder = builder.e(FONT_ELEMENT).e(FONT_NAME_ELEMENT).t(fontName).up().e(FONT_SIZE_ELEMENT).t(fontSize).up().e(FONT_STYLE_ELEMENT).t(fontStyle.toString()).up().up();
            }

            //Write background and foreground color if exists
            if (srcFormat.getForeground() != null) {
                // Colors are written as the decimal value of toOfficeColor.
                String foreColor = String.valueOf(toOfficeColor(srcFormat.getForeground()));
                builder = builder.e(FORE_COLOR_ELEMENT).e(OFFICE_COLOR_ELEMENT).t(foreColor).up().up();
            }

            if (srcFormat.getBackground() != null) {
                String backColor = String.valueOf(toOfficeColor(srcFormat.getBackground()));
                builder = builder.e(BACK_COLOR_ELEMENT).e(OFFICE_COLOR_ELEMENT).t(backColor).up().up();
            }
            // Closes Format, returning to the Cell.
            builder = builder.up();
        }
    }

    // Packs the color in blue-green-red order (0x00BBGGRR)
    private static int toOfficeColor(Color color) {
        // Alpha is dropped; for example, red 255, green 128, blue 0 gives 0<<16 | 128<<8 | 255 =
        // 33023.
        return color.getBlue() << 16 | color.getGreen() << 8 | color.getRed();
    }

    /**
     * The first matching check wins, so structures are tested before everything else; binary,
     * boolean, text and URL fields map to String, and unknown kinds log a warning and fall back to
     * String.
     */
    private static DataType getFieldType(final DFField f) {
        if (DFFields.isStructure(f)) {
            return DataType.MOLECULE_DT;
        } else if (DFFields.isBinary(f)) {
            return DataType.STRING_DT;
        } else if (DFFields.isBoolean(f)) {
            return DataType.STRING_DT;
        } else if (DFFields.isDate(f)) {
            return DataType.DATETIME_DT;
        } else if (DFFields.isFloat(f)) {
            return DataType.NUMBER_DT;
        } else if (DFFields.isInteger(f)) {
            return DataType.NUMBER_DT;
        } else if (DFFields.isText(f)) {
            return DataType.STRING_DT;
        } else if (DFFields.isURL(f)) {
            return DataType.STRING_DT;
        }
        LOG.log(Level.WARNING, "Unknown type of field: {0}", f);
        // default type
        return DataType.STRING_DT;
    }

    /**
     * Combines bold, italic and underline into one of eight styles. Underline counts only when the
     * UNDERLINE attribute equals UNDERLINE_ON. For example, a bold italic font without underline
     * gives BoldItalic.
     */
    private CxnTransferFontStyle getFontStyle(final Font font) {
        CxnTransferFontStyle fontStyle = CxnTransferFontStyle.PLAIN;
        Map<TextAttribute, ?> attributes = font.getAttributes();
        boolean isUnderline = TextAttribute.UNDERLINE_ON
                .equals(attributes.get(TextAttribute.UNDERLINE));
        if (font.isBold()) {
            if (font.isItalic()) {
                if (isUnderline) {
                    fontStyle = CxnTransferFontStyle.BOLD_ITALIC_UNDERLINE;
                } else {
                    fontStyle = CxnTransferFontStyle.BOLD_ITALIC;
                }
            } else if (isUnderline) {
                fontStyle = CxnTransferFontStyle.BOLD_UNDERLINE;
            } else {
                fontStyle = CxnTransferFontStyle.BOLD;
            }
        } else if (font.isItalic()) {
            if (isUnderline) {
                fontStyle = CxnTransferFontStyle.ITALIC_UNDERLINE;
            } else {
                fontStyle = CxnTransferFontStyle.ITALIC;
            }
        } else if (isUnderline) {
            fontStyle = CxnTransferFontStyle.UNDERLINE;
        }
        return fontStyle;
    }

    /**
     * Returns the XML table structure as String that may be pasted into the
     * Jchem Office.
     *
     * @return XML as String.
     */
    public String getStringXML() {
        // Returns the same string built once by the constructor; later changes to the source
        // object are not reflected.
        return xmlStructureString;
    }

}
