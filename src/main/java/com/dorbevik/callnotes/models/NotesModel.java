/*
 * Immutable holder for one stored note with the contact's photo; all fields are final and set only
 * by the constructor.
 */
package com.dorbevik.callnotes.models;

import android.graphics.Bitmap;

/**
 * One row of the notes table, with the contact's photo (null when none is loaded).
 */
public class NotesModel {

    private final Bitmap photo;
    /**
     * In the tests, number holds the normalized key such as "+16502530000", and paths is non-empty
     * once a doodle is saved.
     */
    private final String number, name, notes, paths, timestamp;

    public NotesModel(Bitmap photo, String number, String name, String notes, String paths, String timestamp) {
        this.photo = photo;
        this.number = number;
        this.name = name;
        this.notes = notes;
        this.paths = paths;
        this.timestamp = timestamp;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }

    public String getPaths() {
        return paths;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
