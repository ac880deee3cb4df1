/*
 * Carries a list of names, a list of labels, a selected index and an editable flag. The lists are
 * stored as passed, not copied, and the getters return those same lists. Later edits on either
 * side therefore show through.
 */
package com.zenvilin.album.camera.camera;

import java.util.ArrayList;

public class OptionsSnapshot {
    private final ArrayList<String> labels;
    private final ArrayList<String> names;
    private final int selectedIndex;
    private final boolean editable;

    public OptionsSnapshot(int selectedIndex, ArrayList<String> names, ArrayList<String> labels, boolean editable) {
        this.selectedIndex = selectedIndex;
        this.names = names;
        this.labels = labels;
        this.editable = editable;
    }

    public ArrayList<String> getLabels() {
        return this.labels;
    }

    public ArrayList<String> getNames() {
        return this.names;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public boolean isEditable() {
        return this.editable;
    }
}
