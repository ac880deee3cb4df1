/*
 * The three picture ratios. Each constant gives its own label: "3:4", "1:1" or "full". The
 * is-methods compare this constant by identity.
 */
package com.zenvilin.album.camera.camera;

public enum PictureRatio {
    PIC_4X3 {
        @Override
        public String getRatioLabel() {
            // PIC_4X3 reports its label as "3:4", with the short side first.
            return "3:4";
        }
    },

    PIC_1X1 {
        @Override
        public String getRatioLabel() {
            return "1:1";
        }
    },

    PIC_FULL {
        @Override
        public String getRatioLabel() {
            return "full";
        }
    };

    public boolean isFourByThree() {
        return this == PIC_4X3;
    }

    public boolean isFull() {
        return this == PIC_FULL;
    }

    public boolean isSquare() {
        return this == PIC_1X1;
    }

    public abstract String getRatioLabel();
}
