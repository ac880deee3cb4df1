/*
 * Holds integer identifiers for drawable resources as one `public static final int` field per
 * drawable, with no methods and no state that changes. Other code reads a field by name and passes
 * the number to Android calls that take a drawable resource ID. Each field is a compile-time
 * constant, so the Java compiler writes the number straight into every class that reads it. If a
 * value here changes, those classes keep the old number until they are recompiled. Reading a field
 * also never triggers initialization of this class.
 */
package com.zenvilin.android.engine.base;

/**
 * The class is `final` and its only constructor is private. It can be neither subclassed nor
 * instantiated from outside, so its fields are the whole of what it offers.
 */
public final class R$drawable {

	/**
	 * Fields are not declared in numeric order. `alert_ic_caution` (2131230908) comes before
	 * `rounded_white` (2131232168), and later blocks drop back to 2131230767. A name therefore
	 * cannot be found by scanning for a value in sequence; search the whole class.
	 */
	public static final int alert_ic_caution = 2131230908;

	public static final int rounded_white = 2131232168;

	public static final int white_radius = 2131232311;

	/**
	 * The six `thumb_zoom` fields take consecutive values from 2131232287 to 2131232292, in the
	 * alphabetical order of their names. For example, `thumb_zoom_beauty_sel` is 2131232289 and
	 * `thumb_zoom_sel` is 2131232290. Code that steps between them by adding 1 relies on exactly
	 * this spacing.
	 */
	public static final int thumb_zoom = 2131232287;

	public static final int thumb_zoom_beauty = 2131232288;

	public static final int thumb_zoom_beauty_sel = 2131232289;

	public static final int thumb_zoom_sel = 2131232290;

	public static final int thumb_zoom_video = 2131232291;

	public static final int thumb_zoom_video_sel = 2131232292;

	/**
	 * `tran_color` (2131232300) and `transparent` (2131232301) are separate IDs, so an equality
	 * check between them is false. They also continue numerically right after
	 * `tooltip_frame_light` (2131232299), which is declared at the end of the class.
	 */
	public static final int tran_color = 2131232300;

	public static final int transparent = 2131232301;

	/**
	 * `draw_btn_base` (2131231206) and `draw_custom_dialog_background` (2131231209) are three
	 * apart. No field in this class holds 2131231207 or 2131231208, so those numbers cannot be
	 * mapped back to a name here.
	 */
	public static final int draw_btn_base = 2131231206;

	/**
	 * 다이얼로그 배경
	 */
	public static final int draw_custom_dialog_background = 2131231209;

	/**
	 * `rounded_black` is 2131232167, one below `rounded_white` (2131232168), even though the two
	 * are declared far apart.
	 */
	public static final int rounded_black = 2131232167;

	/**
	 * btn_ic_save 저장 아이콘
	 */
	public static final int btn_ic_save = 2131230970;

	/**
	 * btn_ic_close  아이콘
	 */
	public static final int btn_ic_close = 2131230967;

	/**
	 * The `btn_ic_` fields hold 2131230965 to 2131230968 and 2131230970, with `btn_ic_save` at
	 * 2131230970. The number 2131230969 belongs to no field, so the icons are not a gap-free run.
	 */
	public static final int btn_ic_agree = 2131230965;

	public static final int btn_ic_back = 2131230966;

	/**
	 * btn_ic_delete 삭제버튼
	 */
	public static final int btn_ic_delete = 2131230968;

	/**
	 * From here through `abc_vector_test`, 86 fields run in steps of 1 from 2131230767 to
	 * 2131230852, in the alphabetical order of their names. Inserting or removing a name inside
	 * this block would shift the pattern, not just add one value.
	 */
	public static final int abc_ab_share_pack_mtrl_alpha = 2131230767;

	public static final int abc_action_bar_item_background_material = 2131230768;

	public static final int abc_btn_borderless_material = 2131230769;

	public static final int abc_btn_check_material = 2131230770;

	public static final int abc_btn_check_material_anim = 2131230771;

	public static final int abc_btn_check_to_on_mtrl_000 = 2131230772;

	public static final int abc_btn_check_to_on_mtrl_015 = 2131230773;

	public static final int abc_btn_colored_material = 2131230774;

	public static final int abc_btn_default_mtrl_shape = 2131230775;

	public static final int abc_btn_radio_material = 2131230776;

	public static final int abc_btn_radio_material_anim = 2131230777;

	public static final int abc_btn_radio_to_on_mtrl_000 = 2131230778;

	public static final int abc_btn_radio_to_on_mtrl_015 = 2131230779;

	public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230780;

	public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230781;

	public static final int abc_cab_background_internal_bg = 2131230782;

	public static final int abc_cab_background_top_material = 2131230783;

	public static final int abc_cab_background_top_mtrl_alpha = 2131230784;

	public static final int abc_control_background_material = 2131230785;

	public static final int abc_dialog_material_background = 2131230786;

	public static final int abc_edit_text_material = 2131230787;

	public static final int abc_ic_ab_back_material = 2131230788;

	public static final int abc_ic_arrow_drop_right_black_24dp = 2131230789;

	public static final int abc_ic_clear_material = 2131230790;

	public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230791;

	public static final int abc_ic_go_search_api_material = 2131230792;

	public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230793;

	public static final int abc_ic_menu_cut_mtrl_alpha = 2131230794;

	public static final int abc_ic_menu_overflow_material = 2131230795;

	public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230796;

	public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230797;

	public static final int abc_ic_menu_share_mtrl_alpha = 2131230798;

	public static final int abc_ic_search_api_material = 2131230799;

	public static final int abc_ic_star_black_16dp = 2131230800;

	public static final int abc_ic_star_black_36dp = 2131230801;

	public static final int abc_ic_star_black_48dp = 2131230802;

	public static final int abc_ic_star_half_black_16dp = 2131230803;

	public static final int abc_ic_star_half_black_36dp = 2131230804;

	public static final int abc_ic_star_half_black_48dp = 2131230805;

	public static final int abc_ic_voice_search_api_material = 2131230806;

	public static final int abc_item_background_holo_dark = 2131230807;

	public static final int abc_item_background_holo_light = 2131230808;

	public static final int abc_list_divider_material = 2131230809;

	public static final int abc_list_divider_mtrl_alpha = 2131230810;

	public static final int abc_list_focused_holo = 2131230811;

	public static final int abc_list_longpressed_holo = 2131230812;

	public static final int abc_list_pressed_holo_dark = 2131230813;

	public static final int abc_list_pressed_holo_light = 2131230814;

	public static final int abc_list_selector_background_transition_holo_dark = 2131230815;

	public static final int abc_list_selector_background_transition_holo_light = 2131230816;

	public static final int abc_list_selector_disabled_holo_dark = 2131230817;

	public static final int abc_list_selector_disabled_holo_light = 2131230818;

	public static final int abc_list_selector_holo_dark = 2131230819;

	public static final int abc_list_selector_holo_light = 2131230820;

	public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230821;

	public static final int abc_popup_background_mtrl_mult = 2131230822;

	public static final int abc_ratingbar_indicator_material = 2131230823;

	public static final int abc_ratingbar_material = 2131230824;

	public static final int abc_ratingbar_small_material = 2131230825;

	public static final int abc_scrubber_control_off_mtrl_alpha = 2131230826;

	public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230827;

	public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230828;

	public static final int abc_scrubber_primary_mtrl_alpha = 2131230829;

	public static final int abc_scrubber_track_mtrl_alpha = 2131230830;

	public static final int abc_seekbar_thumb_material = 2131230831;

	public static final int abc_seekbar_tick_mark_material = 2131230832;

	public static final int abc_seekbar_track_material = 2131230833;

	public static final int abc_spinner_mtrl_am_alpha = 2131230834;

	public static final int abc_spinner_textfield_background_material = 2131230835;

	public static final int abc_switch_thumb_material = 2131230836;

	public static final int abc_switch_track_mtrl_alpha = 2131230837;

	public static final int abc_tab_indicator_material = 2131230838;

	public static final int abc_tab_indicator_mtrl_alpha = 2131230839;

	public static final int abc_text_cursor_material = 2131230840;

	public static final int abc_text_select_handle_left_mtrl_dark = 2131230841;

	public static final int abc_text_select_handle_left_mtrl_light = 2131230842;

	public static final int abc_text_select_handle_middle_mtrl_dark = 2131230843;

	public static final int abc_text_select_handle_middle_mtrl_light = 2131230844;

	public static final int abc_text_select_handle_right_mtrl_dark = 2131230845;

	public static final int abc_text_select_handle_right_mtrl_light = 2131230846;

	public static final int abc_textfield_activated_mtrl_alpha = 2131230847;

	public static final int abc_textfield_default_mtrl_alpha = 2131230848;

	public static final int abc_textfield_search_activated_mtrl_alpha = 2131230849;

	public static final int abc_textfield_search_default_mtrl_alpha = 2131230850;

	public static final int abc_textfield_search_material = 2131230851;

	public static final int abc_vector_test = 2131230852;

	/**
	 * `album_btn_ok` (2131230891) stands alone. Its neighbors in value, such as `alert_ic_caution`
	 * at 2131230908, are declared elsewhere.
	 */
	public static final int album_btn_ok = 2131230891;

	/**
	 * 비밀번호 기능
	 */
	public static final int avd_hide_password = 2131230913;

	/**
	 * 비밀번호 기능
	 */
	public static final int avd_show_password = 2131230914;

	/**
	 * 허용 권한 팝업 배경
	 */
	public static final int dialog_permission_background = 2131231097;

	/**
	 * The two `bg_rounded_` fields are adjacent values, 2131230943 for bottom and 2131230944 for
	 * top.
	 */
	public static final int bg_rounded_bottom = 2131230943;

	public static final int bg_rounded_top = 2131230944;

	/**
	 * This is 2131231098, directly after `dialog_permission_background` (2131231097) and directly
	 * after the `design_` block that ends at 2131231096.
	 */
	public static final int dialog_permission_button_back = 2131231098;

	/**
	 * The checkbox fields hold 2131230960 to 2131230963, and the radio fields hold 2131230972 to
	 * 2131230975. The `btn_ic_` icons sit between them, and 2131230964 and 2131230971 hold no
	 * field here.
	 */
	public static final int btn_checkbox_checked_mtrl = 2131230960;

	public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230961;

	public static final int btn_checkbox_unchecked_mtrl = 2131230962;

	public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230963;

	public static final int btn_radio_off_mtrl = 2131230972;

	public static final int btn_radio_off_to_on_mtrl_animation = 2131230973;

	public static final int btn_radio_on_mtrl = 2131230974;

	public static final int btn_radio_on_to_off_mtrl_animation = 2131230975;

	/**
	 * Nineteen fields run without gaps from 2131231071 to 2131231089 in alphabetical order. Each
	 * `_focused`, `_normal` and `_normal_background` variant is its own ID, and none is derived
	 * from its base name's value.
	 */
	public static final int common_full_open_on_phone = 2131231071;

	public static final int common_google_signin_btn_icon_dark = 2131231072;

	public static final int common_google_signin_btn_icon_dark_focused = 2131231073;

	public static final int common_google_signin_btn_icon_dark_normal = 2131231074;

	public static final int common_google_signin_btn_icon_dark_normal_background = 2131231075;

	public static final int common_google_signin_btn_icon_disabled = 2131231076;

	public static final int common_google_signin_btn_icon_light = 2131231077;

	public static final int common_google_signin_btn_icon_light_focused = 2131231078;

	public static final int common_google_signin_btn_icon_light_normal = 2131231079;

	public static final int common_google_signin_btn_icon_light_normal_background = 2131231080;

	public static final int common_google_signin_btn_text_dark = 2131231081;

	public static final int common_google_signin_btn_text_dark_focused = 2131231082;

	public static final int common_google_signin_btn_text_dark_normal = 2131231083;

	public static final int common_google_signin_btn_text_dark_normal_background = 2131231084;

	public static final int common_google_signin_btn_text_disabled = 2131231085;

	public static final int common_google_signin_btn_text_light = 2131231086;

	public static final int common_google_signin_btn_text_light_focused = 2131231087;

	public static final int common_google_signin_btn_text_light_normal = 2131231088;

	public static final int common_google_signin_btn_text_light_normal_background = 2131231089;

	/**
	 * The six `design_` fields take 2131231091 to 2131231096. 2131231090, between this block and
	 * the previous one, belongs to no field.
	 */
	public static final int design_bottom_navigation_item_background = 2131231091;

	public static final int design_fab_background = 2131231092;

	public static final int design_ic_visibility = 2131231093;

	public static final int design_ic_visibility_off = 2131231094;

	public static final int design_password_eye = 2131231095;

	public static final int design_snackbar_background = 2131231096;

	/**
	 * 경고 아이콘
	 */
	public static final int emoji_warning = 2131231323;

	/**
	 * The `fast_scroller_` pair holds 2131231325 and 2131231326. `filter_frame` follows at
	 * 2131231331, and the numbers in between hold no field here.
	 */
	public static final int fast_scroller_bubble = 2131231325;

	public static final int fast_scroller_handle = 2131231326;

	public static final int filter_frame = 2131231331;

	/**
	 * The two `googleg_` fields are 2131231709 and 2131231710. `green_tran` is 2131231712, so
	 * 2131231711 is skipped.
	 */
	public static final int googleg_disabled_color_18 = 2131231709;

	public static final int googleg_standard_color_18 = 2131231710;

	public static final int green_tran = 2131231712;

	public static final int ic_arr_right_circle = 2131231735;

	/**
	 * The three `ic_mtrl_chip_` fields run from 2131231751 to 2131231753, in the alphabetical
	 * order of their names.
	 */
	public static final int ic_mtrl_chip_checked_black = 2131231751;

	public static final int ic_mtrl_chip_checked_circle = 2131231752;

	public static final int ic_mtrl_chip_close_circle = 2131231753;

	public static final int mtrl_tabs_default_indicator = 2131232010;

	public static final int navigation_empty_icon = 2131232013;

	/**
	 * Twelve `notification` and `notify` fields run without gaps from 2131232015 to 2131232026.
	 * The `_low`, `_normal` and `_pressed` variants are distinct IDs, each resolved on its own.
	 */
	public static final int notification_action_background = 2131232015;

	public static final int notification_bg = 2131232016;

	public static final int notification_bg_low = 2131232017;

	public static final int notification_bg_low_normal = 2131232018;

	public static final int notification_bg_low_pressed = 2131232019;

	public static final int notification_bg_normal = 2131232020;

	public static final int notification_bg_normal_pressed = 2131232021;

	public static final int notification_icon_background = 2131232022;

	public static final int notification_template_icon_bg = 2131232023;

	public static final int notification_template_icon_low_bg = 2131232024;

	public static final int notification_tile_bg = 2131232025;

	public static final int notify_panel_notification_icon_bg = 2131232026;

	/**
	 * 허용 권한
	 */
	public static final int permission_ic_address = 2131232123;

	/**
	 * Together with `permission_ic_address` (2131232123), the six permission icons run from
	 * 2131232123 to 2131232128. `permission_ic_popup` closes the run at 2131232128.
	 */
	public static final int permission_ic_camera = 2131232124;

	public static final int permission_ic_folder = 2131232125;

	public static final int permission_ic_location = 2131232126;

	public static final int permission_ic_mic = 2131232127;

	public static final int permission_ic_popup = 2131232128;

	/**
	 * `pic_btn_g` and `pic_btn_m` are adjacent, at 2131232131 and 2131232132.
	 */
	public static final int pic_btn_g = 2131232131;

	public static final int pic_btn_m = 2131232132;

	/**
	 * `preview_ic_arrow_down` (2131232147) is not adjacent to any other field in this class.
	 */
	public static final int preview_ic_arrow_down = 2131232147;

	/**
	 * The `tooltip_frame_` pair holds 2131232298 and 2131232299, and `tran_color` and
	 * `transparent` continue the run at 2131232300 and 2131232301.
	 */
	public static final int tooltip_frame_dark = 2131232298;

	public static final int tooltip_frame_light = 2131232299;

	/**
	 * No code in the class calls this private constructor. With the class also `final`, no
	 * instance is ever created through normal Java code.
	 */
	private R$drawable() {}
}
