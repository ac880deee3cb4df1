/*
 * Turns home-screen item names into integer codes, comparing names without regard to case. Feature
 * items map into the 101–116 range. ITEM_EDIT_FILTER maps to 200 and ITEM_FILTER_NEWYORK to 201.
 */
package com.zenvilin.album.camera.home;

public class NavigationMapper {

    /**
     * Stops at the first name that matches. For example, "item_feature_leg" matches
     * ITEM_FEATURE_LEG through equalsIgnoreCase and returns 103, and "ITEM_Feature_Tanning"
     * returns 115.
     */
    public static int codeOf(String item) {
        // Stays -1 for a null item or for any name not in the chain, such as "ITEM_FEATURE_EYES",
        // so -1 marks an unknown item.
        int itemCode = -1;
        if (item != null) {
            if (item.equalsIgnoreCase("ITEM_FEATURE_FACELIFT"))
                itemCode = 101;
            else if (item.equalsIgnoreCase("ITEM_FEATURE_BLEMISHES"))
                itemCode = 102;
            else if (item.equalsIgnoreCase("ITEM_FEATURE_LEG"))
                itemCode = 103;
            else if (item.equalsIgnoreCase("ITEM_FEATURE_FABS"))
                itemCode = 104;
            else if (item.equalsIgnoreCase("ITEM_FEATURE_MABS"))
                itemCode = 105;
            else if (item.equalsIgnoreCase("ITEM_FEATURE_WAIST"))
                itemCode = 106;
            else if (item.equalsIgnoreCase("ITEM_FEATURE_SOFTENING"))
                itemCode = 107;
            else if (item.equalsIgnoreCase("ITEM_FEATURE_LIQUIFY"))
                itemCode = 108;
            else if (item.equalsIgnoreCase("ITEM_FEATURE_PELVIS"))
                itemCode = 109;
            else if (item.equalsIgnoreCase("ITEM_FEATURE_NOSE"))
                itemCode = 110;
            else if (item.equalsIgnoreCase("ITEM_FEATURE_WHITENING"))
                itemCode = 111;
            else if (item.equalsIgnoreCase("ITEM_FILTER_NEWYORK"))
                itemCode = 201;
            else if (item.equalsIgnoreCase("ITEM_FEATURE_BREAST"))
                itemCode = 113;
            else if (item.equalsIgnoreCase("ITEM_FEATURE_PECS"))
                itemCode = 114;
            else if (item.equalsIgnoreCase("ITEM_FEATURE_TANNING"))
                itemCode = 115;
            else if (item.equalsIgnoreCase("ITEM_EDIT_FILTER"))
                itemCode = 200;
            else if (item.equalsIgnoreCase("ITEM_FEATURE_WHITE_TANNING"))
                itemCode = 116;

        }

        // A caller that needs to tell a recognised item from an unknown one must test for -1,
        // because every recognised name maps to a positive value.
        return itemCode;
    }
}
