/*
 * Holds a label widget's design settings as a bean over a forms-model LabelWidget. Each setter
 * converts the AWT value (font, color or alignment int) into the model's form, writes it straight
 * into the wrapped widget and fires a property change with the old and new values, so toFormsModel
 * can hand back that same widget. The image is kept twice: as an ImageWrapper holding a loaded
 * Image, and in the widget as a resource name plus the PNG bytes as a hex string. ImageWrapper
 * loads images from a path, a URL or that hex text, and records the last load problem in one
 * message shared by all wrappers.
 */
package com.im.ijc.widgets.label;

import com.chemaxon.ijc.form.api.Border;
import com.chemaxon.ijc.form.api.LabelWidget;
import com.chemaxon.ijc.form.api.util.TextAlignmentUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.google.common.io.CountingOutputStream;
import com.im.commons.ui.Colors;
import com.im.commons.ui.Fonts;
import com.im.df.api.ddl.DFField;
import com.im.ijc.widgets.abstractwidget.CommonWidgetSettings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.UIManager;

import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.spi.SVGLoader;

public final class WBLabelSettings extends CommonWidgetSettings<LabelWidget> {

    private static final Logger LOG = Logger.getLogger(WBLabelSettings.class.getName());
    private static final String PNG_IMAGE_TYPE = "png";
    public static final String SVG_IMAGE_TYPE = "svg";

    static final String PROP_FONT = "font";
    static final String PROP_TEXT = "text";
    static final String PROP_HORIZ_ALIGN = "horizontalAligment";
    static final String PROP_VERT_ALIGN = "vertAligment";
    static final String PROP_BACK_COLOR = "backColor";
    static final String PROP_TEXT_COLOR = "textColor";
    static final String PROP_IMAGE = "image";

    private ImageWrapper image = new ImageWrapper();

    public WBLabelSettings() {
        super(new LabelWidget());
        //set initial values
        setTextColor(UIManager.getColor("Label.foreground"));
        setBorderType(Border.BorderType.EMPTY);
    }

    public WBLabelSettings(LabelWidget widget) {
        super(widget);
        // Rebuilds the image from the stored hex content, or from the stored location when no
        // content was saved; passing false leaves the widget's stored name and content as they are
        // rather than re-encoding them.
        ImageWrapper img = ImageWrapper.fromFormsModel(widget.getImageName(), widget.getImageContent());
        setImage(img, false);
    }

    public void setFont(Font titleFont) {
        Font old = getFont();
        getW().setFont(Fonts.toFormsModelFont(titleFont));

        firePropertyChange(PROP_FONT, old, titleFont);
    }

    public Font getFont() {
        return Fonts.toAwtFont(getW().getFont());
    }

    public void setText(String text) {
        String old = getText();

        getW().setText(text);

        firePropertyChange(PROP_TEXT, old, text);
    }

    public String getText() {
        return getW().getText();
    }

    public int getHorizontalAlignment() {
        return TextAlignmentUtils.getHorizontalAlignment(getW().getHorizontalAlignmentEnum());
    }

    /**
     * Takes a Swing alignment constant and stores the model's enum; the getter maps it back, so
     * the fired old value is the int form.
     */
    public void setHorizontalAlignment(int horizontalAligment) {
        int old = getHorizontalAlignment();

        getW().setHorizontalAlignment(
                TextAlignmentUtils.getHorizontalAlignmentForLabelWidget(horizontalAligment));

        firePropertyChange(PROP_HORIZ_ALIGN, old, horizontalAligment);
    }

    public int getVerticalAlignment() {
        return TextAlignmentUtils.getVerticalAlignment(getW().getVerticalAlignmentEnum());
    }

    public void setVerticalAlignment(int verticalAligment) {
        int old = getVerticalAlignment();

        getW().setVerticalAlignment(
                TextAlignmentUtils.getVerticalAlignmentForLabelWidget(verticalAligment));

        firePropertyChange(PROP_VERT_ALIGN, old, verticalAligment);
    }

    public Color getTextColor() {
        return Colors.toAwtColor(getW().getTextColor());
    }

    public void setTextColor(Color color) {
        Color old = getTextColor();

        getW().setTextColor(Colors.toHexString(color));

        firePropertyChange(PROP_TEXT_COLOR, old, color);
    }

    public Color getBackColor() {
        return Colors.toAwtColor(getW().getBackColor());
    }

    public void setBackColor(Color color) {
        Color old = getBackColor();

        getW().setBackColor(Colors.toHexString(color));

        firePropertyChange(PROP_BACK_COLOR, old, color);
    }

    public ImageWrapper getImage() {
        return image;
    }

    public void setImage(ImageWrapper img) {
        // A null argument clears the image: the empty wrapper has no name and no image, so null
        // name and null content are written to the widget.
        if (img == null) {
            img = new ImageWrapper();
        }
        setImage(img, true);
    }

    private void setImage(ImageWrapper img, boolean syncWithFmWidget) {
        Preconditions.checkNotNull(img, "ImageWrapper cannot be null");
        if (syncWithFmWidget) {
            getW().setImageName(img.getResourceName());
            getW().setImageContent(img.getImageAsString());
        }
        image = img;
        // Passes null instead of the previous wrapper as the old value.
        firePropertyChange(PROP_IMAGE, null, image);
    }

    @Override
    public LabelWidget toFormsModel(List<? extends DFField> fields) {
        return getW();
    }

    /**
     * Immutable pair of a location string and the Image loaded from it; the image is null when
     * nothing is set or loading failed, while the location is still kept so it can be shown and
     * stored.
     */
    final static class ImageWrapper {

        private static final long MAX_IMAGE_FILE_SIZE_KB = 1024;
        /**
         * 1024 KB, that is 1,048,576 bytes; checked only for non-SVG local files, before they are
         * read.
         */
        private static final long MAX_IMAGE_FILE_SIZE = MAX_IMAGE_FILE_SIZE_KB * 1024;

        /**
         * Looked up once when the class loads; when no SVG loader is registered it is null, and
         * every .svg location then fails with an error message.
         */
        private static final SVGLoader SVG_LOADER = Lookup.getDefault().lookup(SVGLoader.class);

        private final String resourceName;
        private final Image image;
        /**
         * Static, so it holds the message of the most recent load attempt by any wrapper; a
         * successful load resets it to empty, and each error path sets it before returning.
         */
        private static String imageReadError = "";

        ImageWrapper(String resourceName, Image image) {
            this.resourceName = resourceName;
            this.image = image;
        }

        private ImageWrapper() {
            this(null, null);
        }

        static ImageWrapper fromLocation(String loc) {
            if (loc == null || loc.isBlank()) {
                return new ImageWrapper();
            }
            // The extension check ignores case, so "Logo.SVG" is treated as SVG.
            boolean svg = loc.toLowerCase(Locale.US).endsWith(".svg");

            if (svg && SVG_LOADER == null) {
                setImageReadError("ERR_SvgLoaderNotFound", loc);
                return new ImageWrapper(loc, null);
            }

            // An existing local file is read directly; anything else is parsed as a URL, so a
            // string that is neither fails with a MalformedURLException, an IOException caught
            // below.
            File imgFile = new File(loc);
            try {
                if (imgFile.exists()) {
                    return fromFile(svg, imgFile, loc);
                } else {
                    return fromURL(svg, loc);
                }
            } catch (IOException ex) {
                LOG.log(Level.INFO, null, ex);
                String msg = ex.getMessage();
                Throwable th = ex.getCause();
                // For causes named BridgeException or DOMException, the cause's message is
                // appended, since it carries the detail behind the failure.
                if (th != null) {
                    String name = th.getClass().getSimpleName();
                    if ("BridgeException".equals(name) || "DOMException".equals(name)) {
                        msg += " - " + th.getMessage();
                    }
                }
                setImageReadError("ERR_BadImageExc", loc, msg);
                return new ImageWrapper(loc, null);
            }
        }

        private static ImageWrapper fromFile(boolean svg, File imgFile, String loc) throws IOException {
            Image img;
            if (svg) {
                img = getSvgImage(imgFile.toURI().toURL());
            } else {
                // The size is checked before decoding, so a file of 2,000,000 bytes exceeds
                // 1,048,576 and is rejected without being read.
                if (imgFile.length() > MAX_IMAGE_FILE_SIZE) {
                    setImageReadError("ERR_TooLargeImage", loc, MAX_IMAGE_FILE_SIZE_KB);
                    return new ImageWrapper(loc, null);
                }
                img = ImageIO.read(imgFile);
                // ImageIO.read returns null when no installed reader recognises the format, which
                // is reported as a bad image rather than thrown.
                if (img == null) {
                    setImageReadError("ERR_BadImage", imgFile.getAbsolutePath());
                    return new ImageWrapper(loc, null);
                }
            }
            imageReadError = "";
            return new ImageWrapper(loc, img);
        }

        private static ImageWrapper fromURL(boolean svg, String loc) throws IOException {
            URL url = new URL(loc);
            Image img;
            if (svg) {
                img = getSvgImage(url);
            } else {
                img = ImageIO.read(url);
                if (img == null) {
                    setImageReadError("ERR_BadImage", url);
                    return new ImageWrapper(loc, null);
                }
            }
            imageReadError = "";
            return new ImageWrapper(loc, img);
        }

        private static Image getSvgImage(URL url) throws IOException {
            Icon icon = SVG_LOADER.loadIcon(url);
            // An icon of exactly 1x1 pixels is taken to mean the SVG gave no usable size, and
            // fails like any other read error.
            if (icon.getIconWidth() == 1 && icon.getIconHeight() == 1) {
                throw new IOException("SVG image did not specify width/height or is incorrectly sized");
            }
            return ImageUtilities.icon2Image(icon);
        }

        private static ImageWrapper fromFormsModel(String resourceName, String imageContent) {
            // Both null means no image was stored; a name without content falls back to loading
            // from the location, and content that cannot be decoded also falls back to the
            // location.
            if (resourceName == null && imageContent == null) {
                return new ImageWrapper();
            } else if (imageContent == null) {
                return fromLocation(resourceName);
            }
            try {
                return new ImageWrapper(resourceName, read(imageContent));
            } catch (IOException e) {
                LOG.log(Level.INFO,
                        NbBundle.getMessage(WBLabelSettings.class, "ERR_CannotReadImage", resourceName), e);
                return fromLocation(resourceName);
            }
        }

        static ImageWrapper fromNull() {
            return new ImageWrapper();
        }

        private static Image read(String textData) throws IOException {
            if (textData == null) {
                return null;
            }
            // Each pair of hex characters becomes one byte, e.g. "89" decodes to 0x89; the loop
            // steps two characters at a time, so the text must have even length.
            byte[] bytes = new byte[textData.length() / 2];
            for (int i = 0; i < textData.length(); i += 2) {
                bytes[i / 2] = Integer.decode("0x" + textData.charAt(i) + textData.charAt(i + 1)).byteValue();
            }
            return ImageIO.read(new ByteArrayInputStream(bytes));
        }

        private static void setImageReadError(String bundle, Object... bundleParams) {
            imageReadError = NbBundle.getMessage(WBLabelSettings.class, bundle, bundleParams);
        }

        static String getImageReadError() {
            return imageReadError;
        }

        /**
         * Might be null if this info bean is not configured
         */
        public Image getImage() {
            return image;
        }

        public String getResourceName() {
            return resourceName;
        }

        private String getImageAsString() {
            // No image gives null content, which clears the stored content in the widget.
            if (image == null) {
                return null;
            }
            RenderedImage renderedImage = toRenderedImage(image);
            // The first pass writes the PNG to a counting stream that discards the data, only to
            // learn its size, so the real buffer below is allocated at exactly that capacity.
            CountingOutputStream out = new CountingOutputStream(ByteStreams.nullOutputStream());
            try {
                // first get rendered image's size
                ImageIO.write(renderedImage, PNG_IMAGE_TYPE, out);
                out.flush();
                // second do render real rendered image
                ByteArrayOutputStream baos = new ByteArrayOutputStream((int) out.getCount());
                ImageIO.write(renderedImage, PNG_IMAGE_TYPE, baos);
                baos.flush();
                //convert to hex
                StringBuilder sb = new StringBuilder();
                for (byte b : baos.toByteArray()) {
                    // Integer.toHexString sign-extends negative bytes, e.g. -128 gives "ffffff80",
                    // so only the last two characters are kept; small values such as 5 give "5"
                    // and are padded to "05". Every byte thus becomes exactly two characters, as
                    // read expects.
                    String strVal = Integer.toHexString(b);
                    if (strVal.length() > 2) {
                        strVal = strVal.substring(strVal.length() - 2);
                    }
                    sb.append(Strings.padStart(strVal, 2, '0'));
                }
                return sb.toString();
            } catch (IOException e) {
                LOG.log(Level.INFO,
                        NbBundle.getMessage(WBLabelSettings.class, "ERR_CannotWriteImage", resourceName), e);
                return null;
            }
        }

        private static RenderedImage toRenderedImage(Image img) {
            // ImageIO writes only RenderedImage, so any other image is painted onto a new ARGB
            // buffer of the same width and height.
            if (img instanceof RenderedImage) {
                return (RenderedImage) img;
            } else {
                BufferedImage bImg = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                bImg.getGraphics().drawImage(img, 0, 0, null);
                return bImg;
            }
        }
    }
}
