/*
 * Value pairing a text label with a checked state, both set at construction; there are no setters.
 */
package com.zenvilin.album.camera.camera;

/**
 * Model class to provide flag data.
 */
public class LabelledFlag {
    private String label;
    private boolean checked;

    public LabelledFlag(String label, boolean checked) {
        this.label = label;
        this.checked = checked;
    }

    public String getLabel() {
        return label;
    }

    public boolean getChecked() {
        return checked;
    }
}
