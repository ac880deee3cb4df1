/*
 * Maps each raw resource name to its integer ID, so code in this package can pass the ID to
 * Android's resource APIs, such as opening the raw file as a stream. Every member is a public
 * static final int, so the class holds no mutable state and needs no call order.
 */
package com.zenvilin.android.engine;

/**
 * The class is final and holds only constants, so callers read its fields statically, for example
 * R$raw.de_vert, and never create or subclass it.
 */
public final class R$raw {
    /**
     * Each value follows Android's 0xPPTTEEEE resource ID layout: a package byte of 0x7f, a type
     * byte of 0x10, and a 16-bit entry index in the low half. Here the entry index is 0x0000, or
     * 0.
     */
    public static final int a_14_texture03 = 0x7f100000;
    public static final int a_16_texture2_1224 = 0x7f100001;
    public static final int a_30_texture04 = 0x7f100003;
    public static final int art_h_light = 0x7f100005;
    public static final int bb_ss_frag = 0x7f100007;
    public static final int bb_ss_h_frag = 0x7f100008;
    public static final int bb_ss_h_vert = 0x7f100009;
    /**
     * The same layout traced through this value: 0x7f10000a splits into package 0x7f, type 0x10
     * and entry 0x000a, which is entry 10.
     */
    public static final int bb_ss_v_frag = 0x7f10000a;
    public static final int bb_ss_v_vert = 0x7f10000b;
    public static final int bb_ss_vert = 0x7f10000c;
    public static final int bh_de_frag = 0x7f10000d;
    public static final int bh_main_frag = 0x7f10000e;
    public static final int bl_de_frag = 0x7f10000f;
    public static final int bl_main_frag = 0x7f100010;
    public static final int bm_de_frag = 0x7f100011;
    public static final int bm_main_frag = 0x7f100012;
    public static final int bn_de_frag = 0x7f100013;
    public static final int bn_main_frag = 0x7f100014;
    public static final int bo_de_frag = 0x7f100015;
    public static final int bo_main_frag = 0x7f100016;
    public static final int brighteness_de_frag = 0x7f100017;
    public static final int brighteness_main_frag = 0x7f100018;
    public static final int bs_de_frag = 0x7f100019;
    public static final int bs_main_frag = 0x7f10001a;
    public static final int bsl_de_frag = 0x7f10001b;
    public static final int bsl_main_frag = 0x7f10001c;
    public static final int bti_ss2_frag = 0x7f10001d;
    public static final int bti_ss3_frag = 0x7f10001e;
    public static final int bti_ss_frag = 0x7f10001f;
    public static final int con_ssa_frag = 0x7f100021;
    public static final int con_ssa_vert = 0x7f100022;
    public static final int contrast_de_frag = 0x7f100023;
    public static final int contrast_main_frag = 0x7f100024;
    public static final int cs_de_frag = 0x7f100025;
    public static final int cs_main_frag = 0x7f100026;
    /**
     * These are compile-time constant ints, so javac copies their values into any class that reads
     * them. Changing a value here without recompiling those classes leaves them using the old ID.
     */
    public static final int de_frag = 0x7f100027;
    public static final int de_vert = 0x7f100028;
    public static final int ds_de_frag = 0x7f100029;
    public static final int ds_main_frag = 0x7f10002a;
    public static final int eb_frag = 0x7f10002b;
    public static final int exposure_de_frag = 0x7f10002c;
    public static final int exposure_main_frag = 0x7f10002d;
    public static final int fl_frag = 0x7f10002e;
    public static final int hs_de_frag = 0x7f100042;
    public static final int hs_frag = 0x7f100043;
    public static final int hs_main_frag = 0x7f100044;
    public static final int invert_main_frag = 0x7f100045;
    public static final int ip_de_frag = 0x7f100046;
    public static final int ip_main_frag = 0x7f100047;
    public static final int ks_de_frag = 0x7f100048;
    public static final int ks_main_frag = 0x7f100049;
    public static final int lj_frag = 0x7f10004a;
    /**
     * The listed entry indices skip values: after lj_frag at 0x4a (74) comes lu_cc09 at 0x71
     * (113). Adding an offset to a neighbouring constant therefore does not give another field's
     * ID, so refer to each resource by its field name.
     */
    public static final int lu_cc09 = 0x7f100071;
    public static final int lu_cs11 = 0x7f1000b2;
    public static final int lu_cs16 = 0x7f1000b7;
    public static final int lu_cs21 = 0x7f1000bc;
    public static final int lu_cs26 = 0x7f1000c1;
    public static final int lu_cs28 = 0x7f1000c2;
    public static final int lu_cu02 = 0x7f1000c4;
    public static final int lu_cu19 = 0x7f1000d5;
    /**
     * Names in this listing run in alphabetical order and the IDs rise strictly with them. For
     * example, main_end_frag at 0x7f10018e sits directly before main_end_vert at 0x7f10018f.
     */
    public static final int main_end_frag = 0x7f10018e;
    public static final int main_end_vert = 0x7f10018f;
    public static final int main_start_frag = 0x7f100191;
    public static final int main_start_vert = 0x7f100192;
    public static final int preview_vignette_de_frag = 0x7f100194;
    public static final int preview_vignette_main_frag = 0x7f100195;
    public static final int saturation_de_frag = 0x7f100196;
    public static final int saturation_main_frag = 0x7f100197;
    public static final int scc_main_frag = 0x7f100198;
    public static final int sg_main_frag = 0x7f100199;
    public static final int ss2_frag = 0x7f10019b;
    public static final int ss3_frag = 0x7f10019c;
    public static final int ss7_frag = 0x7f10019d;
    public static final int ss8_frag = 0x7f10019e;
    public static final int ss_de_frag = 0x7f10019f;
    public static final int ss_frag = 0x7f1001a0;
    public static final int ss_main_frag = 0x7f1001a1;
    public static final int ssa_frag = 0x7f1001a2;
    public static final int ssa_vert = 0x7f1001a3;
    public static final int sts_frag = 0x7f1001a4;
    public static final int sts_vert = 0x7f1001a5;
    public static final int surubu_multiply_blend_480 = 0x7f1001a6;
    public static final int t_2_lighten = 0x7f1001a7;
    public static final int t_5_vinet = 0x7f1001a8;
    public static final int tts_frag = 0x7f1001a9;
    public static final int ul_de_frag = 0x7f1001aa;
    public static final int ul_frag = 0x7f1001ab;
    public static final int ul_main_frag = 0x7f1001ac;
    public static final int vignette_de_frag = 0x7f1001ad;
    public static final int vignette_main_frag = 0x7f1001ae;
    public static final int vinnet_e_2 = 0x7f1001af;
    public static final int vinnet_f_1 = 0x7f1001b0;
    /**
     * This is the largest ID in the class, with entry index 0x01b1, or 433.
     */
    public static final int vinnet_sutro_overlay = 0x7f1001b1;

    /**
     * The private constructor stops any code outside the class from making an instance, so all
     * access goes through the static fields.
     */
    private R$raw() {
    }
}
