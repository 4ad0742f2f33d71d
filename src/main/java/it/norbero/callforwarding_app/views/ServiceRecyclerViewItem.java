/*
 * Holds one row's immutable data for ServiceRecyclerViewAdapter: a row type, an optional id, up to
 * four texts and two bitmaps. The two-argument constructor sets only type and title and leaves the
 * rest null.
 */
package it.norbero.callforwarding_app.views;

import android.graphics.Bitmap;

/**
 * One row of a ServiceRecyclerViewAdapter: a TITLE row shows only its title; a CONTENT row has an
 * id, texts and images, each left out of the row when null.
 */
public class ServiceRecyclerViewItem {

    /**
     * The adapter uses each constant's ordinal as the view type; TITLE selects the title layout
     * and any other constant the content layout.
     */
    public enum Type {
        TITLE,
        CONTENT
    }

    /**
     * Null for rows built by the two-argument constructor; Services reads it when a row is tapped.
     */
    private final String id;
    private final Type type;
    private final String title;
    private final String subtitle;
    private final String extrasRight;
    private final String extrasLeft;
    private final Bitmap leftImage;
    private final Bitmap rightImage;

    public ServiceRecyclerViewItem(Type type, String title) {
        this(null, type, title, null, null, null, null, null, null);
    }

    /**
     * extrasRight comes before extrasLeft in this parameter list, so the argument order must be
     * watched when filling them.
     */
    public ServiceRecyclerViewItem(String id, Type type, String title, String subtitle, String extrasRight,
                                   String extrasLeft, Bitmap leftImage, Bitmap rightImage, Long time) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.subtitle = subtitle;
        this.extrasRight = extrasRight;
        this.extrasLeft = extrasLeft;
        this.leftImage = leftImage;
        this.rightImage = rightImage;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getExtrasRight() {
        return extrasRight;
    }

    public String getExtrasLeft() {
        return extrasLeft;
    }

    public Bitmap getLeftImage() {
        return leftImage;
    }

    public Bitmap getRightImage() {
        return rightImage;
    }
}
