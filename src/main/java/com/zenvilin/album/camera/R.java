package com.zenvilin.album.camera;

public final class R {
  public static final class raw {
    public static final int a_14_texture03 = 2131755008;

    public static final int a_16_texture2_1224 = 2131755009;

    public static final int a_170426 = 2131755010;

    public static final int a_30_texture04 = 2131755011;

    public static final int animation_crown = 2131755012;

    public static final int art_h_light = 2131755013;

    public static final int b_170426 = 2131755014;

    public static final int bb_ss_frag = 2131755015;

    public static final int bb_ss_h_frag = 2131755016;

    public static final int bb_ss_h_vert = 2131755017;

    public static final int bb_ss_v_frag = 2131755018;

    public static final int bb_ss_v_vert = 2131755019;

    public static final int bb_ss_vert = 2131755020;

    public static final int bh_de_frag = 2131755021;

    public static final int bh_main_frag = 2131755022;

    public static final int bl_de_frag = 2131755023;

    public static final int bl_main_frag = 2131755024;

    public static final int bm_de_frag = 2131755025;

    public static final int bm_main_frag = 2131755026;

    public static final int bn_de_frag = 2131755027;

    public static final int bn_main_frag = 2131755028;

    public static final int bo_de_frag = 2131755029;

    public static final int bo_main_frag = 2131755030;

    public static final int brighteness_de_frag = 2131755031;

    public static final int brighteness_main_frag = 2131755032;

    public static final int bs_de_frag = 2131755033;

    public static final int bs_main_frag = 2131755034;

    public static final int bsl_de_frag = 2131755035;

    public static final int bsl_main_frag = 2131755036;

    public static final int bti_ss2_frag = 2131755037;

    public static final int bti_ss3_frag = 2131755038;

    public static final int bti_ss_frag = 2131755039;

    public static final int c_170426 = 2131755040;

    public static final int con_ssa_frag = 2131755041;

    public static final int con_ssa_vert = 2131755042;

    public static final int contrast_de_frag = 2131755043;

    public static final int contrast_main_frag = 2131755044;

    public static final int cs_de_frag = 2131755045;

    public static final int cs_main_frag = 2131755046;

    public static final int de_frag = 2131755047;

    public static final int de_vert = 2131755048;

    public static final int ds_de_frag = 2131755049;

    public static final int ds_main_frag = 2131755050;

    public static final int eb_frag = 2131755051;

    public static final int exposure_de_frag = 2131755052;

    public static final int exposure_main_frag = 2131755053;

    public static final int fl_frag = 2131755054;

    public static final int guide_abs_female = 2131755055;

    public static final int guide_abs_male = 2131755056;

    public static final int guide_bigger_eyes = 2131755057;

    public static final int guide_blemishes = 2131755058;

    public static final int guide_chest = 2131755059;

    public static final int guide_darkcircle = 2131755060;

    public static final int guide_facelift = 2131755061;

    public static final int guide_female_breast = 2131755062;

    public static final int guide_hips = 2131755063;

    public static final int guide_liquify = 2131755064;

    public static final int guide_longer = 2131755065;

    public static final int guide_nose = 2131755066;

    public static final int guide_sexy = 2131755067;

    public static final int guide_smile = 2131755068;

    public static final int guide_softening = 2131755069;

    public static final int guide_tanning = 2131755070;

    public static final int guide_tanning_white = 2131755071;

    public static final int guide_waist = 2131755072;

    public static final int guide_whitening = 2131755073;

    public static final int hs_de_frag = 2131755074;

    public static final int hs_frag = 2131755075;

    public static final int hs_main_frag = 2131755076;

    public static final int invert_main_frag = 2131755077;

    public static final int ip_de_frag = 2131755078;

    public static final int ip_main_frag = 2131755079;

    public static final int ks_de_frag = 2131755080;

    public static final int ks_main_frag = 2131755081;

    public static final int lj_frag = 2131755082;

    public static final int lu_antique = 2131755083;

    public static final int lu_au01 = 2131755084;

    public static final int lu_au02 = 2131755085;

    public static final int lu_au03 = 2131755086;

    public static final int lu_au04 = 2131755087;

    public static final int lu_autumnaltints = 2131755088;

    public static final int lu_base2 = 2131755089;

    public static final int lu_bh01 = 2131755090;

    public static final int lu_bh02 = 2131755091;

    public static final int lu_bh03 = 2131755092;

    public static final int lu_bh04 = 2131755093;

    public static final int lu_bh05 = 2131755094;

    public static final int lu_bh06 = 2131755095;

    public static final int lu_bh07 = 2131755096;

    public static final int lu_bh08 = 2131755097;

    public static final int lu_bh09 = 2131755098;

    public static final int lu_bh10 = 2131755099;

    public static final int lu_bh11 = 2131755100;

    public static final int lu_bh12 = 2131755101;

    public static final int lu_bh13 = 2131755102;

    public static final int lu_bh14 = 2131755103;

    public static final int lu_bh15 = 2131755104;

    public static final int lu_bh16 = 2131755105;

    public static final int lu_bh17 = 2131755106;

    public static final int lu_bh18 = 2131755107;

    public static final int lu_bh19 = 2131755108;

    public static final int lu_bh20 = 2131755109;

    public static final int lu_blondy = 2131755110;

    public static final int lu_bluejeans = 2131755111;

    public static final int lu_bright = 2131755112;

    public static final int lu_cc01 = 2131755113;

    public static final int lu_cc02 = 2131755114;

    public static final int lu_cc03 = 2131755115;

    public static final int lu_cc04 = 2131755116;

    public static final int lu_cc05 = 2131755117;

    public static final int lu_cc06 = 2131755118;

    public static final int lu_cc07 = 2131755119;

    public static final int lu_cc08 = 2131755120;

    public static final int lu_cc09 = 2131755121;

    public static final int lu_cc10 = 2131755122;

    public static final int lu_cc11 = 2131755123;

    public static final int lu_cc12 = 2131755124;

    public static final int lu_cc13 = 2131755125;

    public static final int lu_cc14 = 2131755126;

    public static final int lu_cc15 = 2131755127;

    public static final int lu_cc16 = 2131755128;

    public static final int lu_cc17 = 2131755129;

    public static final int lu_cc18 = 2131755130;

    public static final int lu_cc19 = 2131755131;

    public static final int lu_cc20 = 2131755132;

    public static final int lu_cc21 = 2131755133;

    public static final int lu_cc22 = 2131755134;

    public static final int lu_cc23 = 2131755135;

    public static final int lu_cc24 = 2131755136;

    public static final int lu_cc25 = 2131755137;

    public static final int lu_cc26 = 2131755138;

    public static final int lu_cherrykiss = 2131755139;

    public static final int lu_chic = 2131755140;

    public static final int lu_ck01 = 2131755141;

    public static final int lu_ck02 = 2131755142;

    public static final int lu_cn01 = 2131755143;

    public static final int lu_cn02 = 2131755144;

    public static final int lu_cn03 = 2131755145;

    public static final int lu_cn04 = 2131755146;

    public static final int lu_cn05 = 2131755147;

    public static final int lu_cn06 = 2131755148;

    public static final int lu_cn07 = 2131755149;

    public static final int lu_cn08 = 2131755150;

    public static final int lu_cn09 = 2131755151;

    public static final int lu_cn10 = 2131755152;

    public static final int lu_cn11 = 2131755153;

    public static final int lu_cn12 = 2131755154;

    public static final int lu_cn13 = 2131755155;

    public static final int lu_cn14 = 2131755156;

    public static final int lu_cn15 = 2131755157;

    public static final int lu_cn16 = 2131755158;

    public static final int lu_cn17 = 2131755159;

    public static final int lu_cn18 = 2131755160;

    public static final int lu_cn19 = 2131755161;

    public static final int lu_cn20 = 2131755162;

    public static final int lu_cn21 = 2131755163;

    public static final int lu_cn22 = 2131755164;

    public static final int lu_cn23 = 2131755165;

    public static final int lu_cn24 = 2131755166;

    public static final int lu_cn25 = 2131755167;

    public static final int lu_cn26 = 2131755168;

    public static final int lu_cn27 = 2131755169;

    public static final int lu_cn28 = 2131755170;

    public static final int lu_cn29 = 2131755171;

    public static final int lu_cn30 = 2131755172;

    public static final int lu_cn31 = 2131755173;

    public static final int lu_cn32 = 2131755174;

    public static final int lu_cn33 = 2131755175;

    public static final int lu_cs01 = 2131755176;

    public static final int lu_cs02 = 2131755177;

    public static final int lu_cs03 = 2131755178;

    public static final int lu_cs04 = 2131755179;

    public static final int lu_cs05 = 2131755180;

    public static final int lu_cs06 = 2131755181;

    public static final int lu_cs07 = 2131755182;

    public static final int lu_cs08 = 2131755183;

    public static final int lu_cs09 = 2131755184;

    public static final int lu_cs10 = 2131755185;

    public static final int lu_cs11 = 2131755186;

    public static final int lu_cs12 = 2131755187;

    public static final int lu_cs13 = 2131755188;

    public static final int lu_cs14 = 2131755189;

    public static final int lu_cs15 = 2131755190;

    public static final int lu_cs16 = 2131755191;

    public static final int lu_cs17 = 2131755192;

    public static final int lu_cs18_cs27 = 2131755193;

    public static final int lu_cs19 = 2131755194;

    public static final int lu_cs20 = 2131755195;

    public static final int lu_cs21 = 2131755196;

    public static final int lu_cs22 = 2131755197;

    public static final int lu_cs23 = 2131755198;

    public static final int lu_cs24 = 2131755199;

    public static final int lu_cs25 = 2131755200;

    public static final int lu_cs26 = 2131755201;

    public static final int lu_cs28 = 2131755202;

    public static final int lu_cu01 = 2131755203;

    public static final int lu_cu02 = 2131755204;

    public static final int lu_cu03 = 2131755205;

    public static final int lu_cu04 = 2131755206;

    public static final int lu_cu05 = 2131755207;

    public static final int lu_cu06 = 2131755208;

    public static final int lu_cu07 = 2131755209;

    public static final int lu_cu08 = 2131755210;

    public static final int lu_cu09 = 2131755211;

    public static final int lu_cu10 = 2131755212;

    public static final int lu_cu11 = 2131755213;

    public static final int lu_cu12 = 2131755214;

    public static final int lu_cu13 = 2131755215;

    public static final int lu_cu14 = 2131755216;

    public static final int lu_cu15 = 2131755217;

    public static final int lu_cu16 = 2131755218;

    public static final int lu_cu17 = 2131755219;

    public static final int lu_cu18 = 2131755220;

    public static final int lu_cu19 = 2131755221;

    public static final int lu_cu20 = 2131755222;

    public static final int lu_cu21 = 2131755223;

    public static final int lu_cu22 = 2131755224;

    public static final int lu_cu23 = 2131755225;

    public static final int lu_cu24 = 2131755226;

    public static final int lu_cu25 = 2131755227;

    public static final int lu_cu26 = 2131755228;

    public static final int lu_cu27 = 2131755229;

    public static final int lu_da01 = 2131755230;

    public static final int lu_da02 = 2131755231;

    public static final int lu_da03 = 2131755232;

    public static final int lu_da04 = 2131755233;

    public static final int lu_dayday = 2131755234;

    public static final int lu_drama = 2131755235;

    public static final int lu_dreamy = 2131755236;

    public static final int lu_espresso = 2131755237;

    public static final int lu_ev01 = 2131755238;

    public static final int lu_ev02 = 2131755239;

    public static final int lu_ev03 = 2131755240;

    public static final int lu_ev04 = 2131755241;

    public static final int lu_ev05 = 2131755242;

    public static final int lu_ev06 = 2131755243;

    public static final int lu_fc01 = 2131755244;

    public static final int lu_fc02 = 2131755245;

    public static final int lu_fc03 = 2131755246;

    public static final int lu_fc04 = 2131755247;

    public static final int lu_fc05 = 2131755248;

    public static final int lu_fc06 = 2131755249;

    public static final int lu_fc07 = 2131755250;

    public static final int lu_fc08 = 2131755251;

    public static final int lu_fc09 = 2131755252;

    public static final int lu_fc10 = 2131755253;

    public static final int lu_fc11 = 2131755254;

    public static final int lu_fc12 = 2131755255;

    public static final int lu_fc13 = 2131755256;

    public static final int lu_fc14 = 2131755257;

    public static final int lu_fc15 = 2131755258;

    public static final int lu_fc16 = 2131755259;

    public static final int lu_fc17 = 2131755260;

    public static final int lu_fc18 = 2131755261;

    public static final int lu_festival = 2131755262;

    public static final int lu_fine = 2131755263;

    public static final int lu_forest = 2131755264;

    public static final int lu_heat = 2131755265;

    public static final int lu_heaven = 2131755266;

    public static final int lu_in01 = 2131755267;

    public static final int lu_in02 = 2131755268;

    public static final int lu_inside = 2131755269;

    public static final int lu_jb01 = 2131755270;

    public static final int lu_jb02 = 2131755271;

    public static final int lu_jb03 = 2131755272;

    public static final int lu_jb04 = 2131755273;

    public static final int lu_jb05 = 2131755274;

    public static final int lu_jb06 = 2131755275;

    public static final int lu_jb07 = 2131755276;

    public static final int lu_jb08 = 2131755277;

    public static final int lu_jb09 = 2131755278;

    public static final int lu_jb10 = 2131755279;

    public static final int lu_ju01 = 2131755280;

    public static final int lu_ju02 = 2131755281;

    public static final int lu_ju03 = 2131755282;

    public static final int lu_ju04 = 2131755283;

    public static final int lu_ju05 = 2131755284;

    public static final int lu_ju06 = 2131755285;

    public static final int lu_ju07 = 2131755286;

    public static final int lu_ju08 = 2131755287;

    public static final int lu_ju09 = 2131755288;

    public static final int lu_ju10 = 2131755289;

    public static final int lu_le01 = 2131755290;

    public static final int lu_le02 = 2131755291;

    public static final int lu_le03 = 2131755292;

    public static final int lu_le04 = 2131755293;

    public static final int lu_le05 = 2131755294;

    public static final int lu_le06 = 2131755295;

    public static final int lu_le07 = 2131755296;

    public static final int lu_le08 = 2131755297;

    public static final int lu_le09 = 2131755298;

    public static final int lu_le10 = 2131755299;

    public static final int lu_le11 = 2131755300;

    public static final int lu_le12 = 2131755301;

    public static final int lu_le13 = 2131755302;

    public static final int lu_le14 = 2131755303;

    public static final int lu_le15 = 2131755304;

    public static final int lu_le16 = 2131755305;

    public static final int lu_le17 = 2131755306;

    public static final int lu_le18 = 2131755307;

    public static final int lu_le19 = 2131755308;

    public static final int lu_le20 = 2131755309;

    public static final int lu_lilac = 2131755310;

    public static final int lu_limejuice = 2131755311;

    public static final int lu_lovely = 2131755312;

    public static final int lu_luna = 2131755313;

    public static final int lu_magazine = 2131755314;

    public static final int lu_mc01 = 2131755315;

    public static final int lu_mc02 = 2131755316;

    public static final int lu_mc03 = 2131755317;

    public static final int lu_melancholy = 2131755318;

    public static final int lu_memories = 2131755319;

    public static final int lu_mist = 2131755320;

    public static final int lu_mo04 = 2131755321;

    public static final int lu_mo11 = 2131755322;

    public static final int lu_moon = 2131755323;

    public static final int lu_nocturne = 2131755324;

    public static final int lu_ny01 = 2131755325;

    public static final int lu_ny02 = 2131755326;

    public static final int lu_ny03 = 2131755327;

    public static final int lu_ny04 = 2131755328;

    public static final int lu_ny05 = 2131755329;

    public static final int lu_ny06 = 2131755330;

    public static final int lu_ny07 = 2131755331;

    public static final int lu_ny08 = 2131755332;

    public static final int lu_ny09 = 2131755333;

    public static final int lu_ny10 = 2131755334;

    public static final int lu_ny11 = 2131755335;

    public static final int lu_ny12 = 2131755336;

    public static final int lu_ny13 = 2131755337;

    public static final int lu_ny14 = 2131755338;

    public static final int lu_ny15 = 2131755339;

    public static final int lu_orangescent = 2131755340;

    public static final int lu_pastel = 2131755341;

    public static final int lu_peachcoral = 2131755342;

    public static final int lu_picnic = 2131755343;

    public static final int lu_pl01 = 2131755344;

    public static final int lu_pl02 = 2131755345;

    public static final int lu_pl03 = 2131755346;

    public static final int lu_pl04 = 2131755347;

    public static final int lu_pl05 = 2131755348;

    public static final int lu_pl06 = 2131755349;

    public static final int lu_pl07 = 2131755350;

    public static final int lu_pl08 = 2131755351;

    public static final int lu_pl09 = 2131755352;

    public static final int lu_pl10 = 2131755353;

    public static final int lu_pl11 = 2131755354;

    public static final int lu_pl12 = 2131755355;

    public static final int lu_pl13 = 2131755356;

    public static final int lu_pl14 = 2131755357;

    public static final int lu_pl15 = 2131755358;

    public static final int lu_rb04 = 2131755359;

    public static final int lu_rb07 = 2131755360;

    public static final int lu_redwine = 2131755361;

    public static final int lu_refreshing = 2131755362;

    public static final int lu_rememberme = 2131755363;

    public static final int lu_rose = 2131755364;

    public static final int lu_scene = 2131755365;

    public static final int lu_sd02 = 2131755366;

    public static final int lu_sd07 = 2131755367;

    public static final int lu_snowflower = 2131755368;

    public static final int lu_sunnyday = 2131755369;

    public static final int lu_sunset = 2131755370;

    public static final int lu_vanilla = 2131755371;

    public static final int lu_violeta = 2131755372;

    public static final int lu_wedding = 2131755373;

    public static final int lu_ym01 = 2131755374;

    public static final int lu_ym02 = 2131755375;

    public static final int lu_ym03 = 2131755376;

    public static final int lu_ym04 = 2131755377;

    public static final int lu_ym05 = 2131755378;

    public static final int lu_ym06 = 2131755379;

    public static final int lu_ym07 = 2131755380;

    public static final int lu_ym08 = 2131755381;

    public static final int lu_ym09 = 2131755382;

    public static final int lu_ym10 = 2131755383;

    public static final int lu_ym11 = 2131755384;

    public static final int lu_ym12 = 2131755385;

    public static final int lu_ym13 = 2131755386;

    public static final int lu_ym14 = 2131755387;

    public static final int lu_ym15 = 2131755388;

    public static final int lu_ym16 = 2131755389;

    public static final int lu_ym17 = 2131755390;

    public static final int lu_ym18 = 2131755391;

    public static final int lu_ym19 = 2131755392;

    public static final int lu_ym20 = 2131755393;

    public static final int lu_ym21 = 2131755394;

    public static final int lu_ym22 = 2131755395;

    public static final int lu_ym23 = 2131755396;

    public static final int lu_ym24 = 2131755397;

    public static final int lu_ym25 = 2131755398;

    public static final int lu_ym26 = 2131755399;

    public static final int lu_ym27 = 2131755400;

    public static final int lu_ym28 = 2131755401;

    public static final int lu_ym29 = 2131755402;

    public static final int lu_ym30 = 2131755403;

    public static final int main_ad_c = 2131755404;

    public static final int main_btn_candy = 2131755405;

    public static final int main_end_frag = 2131755406;

    public static final int main_end_vert = 2131755407;

    public static final int main_filter_download_3 = 2131755408;

    public static final int main_start_frag = 2131755409;

    public static final int main_start_vert = 2131755410;

    public static final int offerwall_hmac_key = 2131755411;

    public static final int preview_vignette_de_frag = 2131755412;

    public static final int preview_vignette_main_frag = 2131755413;

    public static final int saturation_de_frag = 2131755414;

    public static final int saturation_main_frag = 2131755415;

    public static final int scc_main_frag = 2131755416;

    public static final int sg_main_frag = 2131755417;

    public static final int shutter = 2131755418;

    public static final int ss2_frag = 2131755419;

    public static final int ss3_frag = 2131755420;

    public static final int ss7_frag = 2131755421;

    public static final int ss8_frag = 2131755422;

    public static final int ss_de_frag = 2131755423;

    public static final int ss_frag = 2131755424;

    public static final int ss_main_frag = 2131755425;

    public static final int ssa_frag = 2131755426;

    public static final int ssa_vert = 2131755427;

    public static final int sts_frag = 2131755428;

    public static final int sts_vert = 2131755429;

    public static final int surubu_multiply_blend_480 = 2131755430;

    public static final int t_2_lighten = 2131755431;

    public static final int t_5_vinet = 2131755432;

    public static final int tts_frag = 2131755433;

    public static final int ul_de_frag = 2131755434;

    public static final int ul_frag = 2131755435;

    public static final int ul_main_frag = 2131755436;

    public static final int vignette_de_frag = 2131755437;

    public static final int vignette_main_frag = 2131755438;

    public static final int vinnet_e_2 = 2131755439;

    public static final int vinnet_f_1 = 2131755440;

    public static final int vinnet_sutro_overlay = 2131755441;

    private raw() {}
  }

  public static final class xml {
    public static final int home_collection = 2131951616;

    public static final int home_curation = 2131951617;

    public static final int home_discover_contents = 2131951618;

    public static final int home_discover_top = 2131951619;

    public static final int home_family = 2131951620;

    public static final int home_feature = 2131951621;

    public static final int home_like_filter = 2131951622;

    public static final int home_section = 2131951623;

    public static final int provider_paths = 2131951624;

    public static final int remote_config_default = 2131951625;

    public static final int setting = 2131951626;

    public static final int standalone_badge = 2131951627;

    public static final int standalone_badge_gravity_bottom_end = 2131951628;

    public static final int standalone_badge_gravity_bottom_start = 2131951629;

    public static final int standalone_badge_gravity_top_start = 2131951630;

    private xml() {}
  }
}
