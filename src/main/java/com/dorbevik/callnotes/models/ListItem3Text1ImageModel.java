/*
 * Immutable description of one list row, read by ListItem3Text1ImageAdapter.getView when it binds
 * a row. Each of the four flags turns one view on or off there, while the texts and image are set
 * whatever the flags say.
 */
package com.dorbevik.callnotes.models;

/**
 * A list row with one image and three texts: the image resource and its background colour, the
 * texts, and whether each of the four shows.
 */
public class ListItem3Text1ImageModel {

    /**
     * Drawable resource id, passed to ImageView.setImageResource.
     */
    private final int image;
    /**
     * imageBackgroundColor is a colour string parsed only when the row is bound, so a malformed
     * value shows up as an exception at display time rather than here.
     */
    private final String title, subtitle, text, imageBackgroundColor;
    private final boolean isImageShown, isTitleShown, isSubtitleShown, isTextShown;

    /**
     * The four booleans follow the order image, title, subtitle, text.
     */
    public ListItem3Text1ImageModel(int image, String title, String subtitle, String text, String imageBackgroundColor,
                                    boolean isImageShown, boolean isTitleShown, boolean isSubtitleShown, boolean isTextShown) {
        this.image = image;
        this.title = title;
        this.subtitle = subtitle;
        this.text = text;
        this.imageBackgroundColor = imageBackgroundColor;
        this.isImageShown = isImageShown;
        this.isTitleShown = isTitleShown;
        this.isSubtitleShown = isSubtitleShown;
        this.isTextShown = isTextShown;
    }

    public int getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getText() {
        return text;
    }

    public String getImageBackgroundColor() {
        return imageBackgroundColor;
    }

    public boolean isImageShown() {
        return isImageShown;
    }

    public boolean isTitleShown() {
        return isTitleShown;
    }

    public boolean isSubtitleShown() {
        return isSubtitleShown;
    }

    public boolean isTextShown() {
        return isTextShown;
    }
}
