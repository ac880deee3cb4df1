/*
 * Holds the options for a directory chooser and can be serialized, for example to pass between
 * components. The config keeps a reference to its Builder and reads each option from it on demand.
 * builder() returns a Builder preset with an empty initial directory and both flags false. A
 * Builder made directly with new keeps its own field defaults instead, where both flags are true.
 */
package com.zenvilin.album.camera.ui.directory;

import java.io.Serializable;

public class DirectoryChooserConfig implements Serializable {

    /**
     * Each DirectoryChooserConfig instance reads the builder passed to its own constructor.
     */
    private Builder mBuilder;

    public DirectoryChooserConfig(Builder builder) {
        mBuilder = builder;
    }

    /**
     * These presets differ from the field defaults: both flags are true on a plain new Builder().
     * newDirectoryName is not preset, so it stays an empty string.
     */
    public static Builder builder() {
        return new Builder()
                .initialDirectory("")
                .allowNewDirectoryNameModification(false)
                .allowReadOnlyDirectory(false);
    }

    public boolean allowNewDirectoryNameModification() {
        // If this config was given a null builder, the accessors return false or an empty string.
        if (mBuilder == null) {
            return false;
        }
        return mBuilder.mAllowNewDirectoryNameModification;
    }

    public boolean allowReadOnlyDirectory() {
        if (mBuilder == null) {
            return false;
        }
        return mBuilder.mAllowReadOnlyDirectory;
    }

    public String initialDirectory() {
        if (mBuilder == null) {
            return "";
        }
        return mBuilder.mInitialDirectory;
    }

    public String newDirectoryName() {
        if (mBuilder == null) {
            return "";
        }
        return mBuilder.mNewDirectoryName;
    }

    /**
     * The Builder must itself be Serializable, because the config stores it as a field and
     * serializes it with the config.
     */
    public static class Builder implements Serializable {

        public String mNewDirectoryName = "";
        public String mInitialDirectory = "";
        public boolean mAllowReadOnlyDirectory = true;
        public boolean mAllowNewDirectoryNameModification = true;

        public Builder allowNewDirectoryNameModification(boolean val) {
            mAllowNewDirectoryNameModification = val;
            return this;
        }

        public Builder allowReadOnlyDirectory(boolean val) {
            mAllowReadOnlyDirectory = val;
            return this;
        }

        /**
         * The builder is passed in, not copied. Configs built from the same builder share its
         * state, and later setter calls change what those configs return.
         */
        public DirectoryChooserConfig build() {
            return new DirectoryChooserConfig(this);
        }

        public Builder initialDirectory(String val) {
            mInitialDirectory = val;
            return this;
        }

        public Builder newDirectoryName(String val) {
            mNewDirectoryName = val;
            return this;
        }

    }
}
