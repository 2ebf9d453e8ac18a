/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

/**
 * A static label: text, font, alignment, colours (as {@code #RRGGBB} text) and an image kept
 * as its name and its hex-encoded content.
 */
public class LabelWidget extends AbstractTextWidget {

    public enum HorizontalAlignment {
        LEFT, CENTER, RIGHT
    }

    public enum VerticalAlignment {
        TOP, CENTER, BOTTOM
    }

    private HorizontalAlignment horizontalAlignment = HorizontalAlignment.LEFT;
    private VerticalAlignment verticalAlignment = VerticalAlignment.CENTER;
    private String textColor;
    private String backColor;
    private String imageName;
    private String imageContent;

    public LabelWidget() {
        setText("");
        setFont(new Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 12));
    }

    public HorizontalAlignment getHorizontalAlignmentEnum() {
        return horizontalAlignment;
    }

    /** The same as {@link #getHorizontalAlignmentEnum()}; pairs with the setter, so the alignment is saved. */
    public HorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(HorizontalAlignment alignment) {
        this.horizontalAlignment = alignment;
    }

    public VerticalAlignment getVerticalAlignmentEnum() {
        return verticalAlignment;
    }

    /** The same as {@link #getVerticalAlignmentEnum()}; pairs with the setter, so the alignment is saved. */
    public VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(VerticalAlignment alignment) {
        this.verticalAlignment = alignment;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImageContent() {
        return imageContent;
    }

    public void setImageContent(String imageContent) {
        this.imageContent = imageContent;
    }
}
