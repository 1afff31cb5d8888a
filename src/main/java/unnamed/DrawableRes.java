/*
 * Holds named int identifiers as public static final constants, one per field. Callers read them
 * as plain int values; the class has no methods, no mutable state and no required call order.
 */
package unnamed;

/**
 * The class is final and has only static fields, so nothing extends it and instances carry no
 * state. Each field is a compile-time constant, so classes that read one inline its value, and a
 * number edited here only reaches them once they are recompiled.
 */
public final class DrawableRes {
    /**
     * Each bt_ plain and _dark pair takes consecutive values, for example 2131230867 and
     * 2131230868, while separate pairs leave gaps such as 2131230870 to 2131230880.
     */
    public static final int bt_ic_card = 2131230867;
    public static final int bt_ic_card_dark = 2131230868;
    public static final int bt_ic_cardholder_name = 2131230869;
    public static final int bt_ic_cardholder_name_dark = 2131230870;
    public static final int bt_ic_mobile_number = 2131230880;
    public static final int bt_ic_mobile_number_dark = 2131230881;
    public static final int bt_ic_postal_code = 2131230883;
    public static final int bt_ic_postal_code_dark = 2131230884;
    /**
     * At 2131230903 this is the largest value among the bt_ constants; the rest of that prefix is
     * declared further down, out of numeric order.
     */
    public static final int bt_ic_visa = 2131230903;
    /**
     * Values from here through abc_vector_test rise with declaration order, starting at
     * 2131230757, which is below every bt_ value in the class.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230757;
    public static final int abc_action_bar_item_background_material = 2131230758;
    public static final int abc_btn_borderless_material = 2131230759;
    public static final int abc_btn_check_material = 2131230760;
    /**
     * 2131230760 is followed by 2131230762, and 2131230766 by 2131230768, so the numbers skip
     * values and cannot be walked by adding one to a neighbour.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230762;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230763;
    public static final int abc_btn_colored_material = 2131230764;
    public static final int abc_btn_default_mtrl_shape = 2131230765;
    public static final int abc_btn_radio_material = 2131230766;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230768;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230769;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230770;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230771;
    public static final int abc_cab_background_internal_bg = 2131230772;
    public static final int abc_cab_background_top_material = 2131230773;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230774;
    public static final int abc_control_background_material = 2131230775;
    public static final int abc_dialog_material_background = 2131230776;
    public static final int abc_edit_text_material = 2131230777;
    public static final int abc_ic_ab_back_material = 2131230778;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230779;
    public static final int abc_ic_clear_material = 2131230780;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230781;
    public static final int abc_ic_go_search_api_material = 2131230782;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230783;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230784;
    public static final int abc_ic_menu_overflow_material = 2131230785;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230786;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230787;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230788;
    public static final int abc_ic_search_api_material = 2131230789;
    public static final int abc_ic_voice_search_api_material = 2131230790;
    public static final int abc_item_background_holo_dark = 2131230791;
    public static final int abc_item_background_holo_light = 2131230792;
    public static final int abc_list_divider_material = 2131230793;
    public static final int abc_list_divider_mtrl_alpha = 2131230794;
    public static final int abc_list_focused_holo = 2131230795;
    public static final int abc_list_longpressed_holo = 2131230796;
    public static final int abc_list_pressed_holo_dark = 2131230797;
    public static final int abc_list_pressed_holo_light = 2131230798;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230799;
    public static final int abc_list_selector_background_transition_holo_light = 2131230800;
    public static final int abc_list_selector_disabled_holo_dark = 2131230801;
    public static final int abc_list_selector_disabled_holo_light = 2131230802;
    public static final int abc_list_selector_holo_dark = 2131230803;
    public static final int abc_list_selector_holo_light = 2131230804;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230805;
    public static final int abc_popup_background_mtrl_mult = 2131230806;
    public static final int abc_ratingbar_indicator_material = 2131230807;
    public static final int abc_ratingbar_material = 2131230808;
    public static final int abc_ratingbar_small_material = 2131230809;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230810;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230811;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230812;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230813;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230814;
    public static final int abc_seekbar_thumb_material = 2131230815;
    public static final int abc_seekbar_tick_mark_material = 2131230816;
    public static final int abc_seekbar_track_material = 2131230817;
    public static final int abc_spinner_mtrl_am_alpha = 2131230818;
    public static final int abc_spinner_textfield_background_material = 2131230819;
    /**
     * The step from 2131230819 to 2131230822 skips two numbers; the step from 2131230826 to
     * 2131230830 below skips three.
     */
    public static final int abc_switch_thumb_material = 2131230822;
    public static final int abc_switch_track_mtrl_alpha = 2131230823;
    public static final int abc_tab_indicator_material = 2131230824;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230825;
    public static final int abc_text_cursor_material = 2131230826;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230830;
    public static final int abc_textfield_default_mtrl_alpha = 2131230831;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230832;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230833;
    public static final int abc_textfield_search_material = 2131230834;
    public static final int abc_vector_test = 2131230835;
    /**
     * These two take consecutive values, 2131230839 and 2131230840, just after the abc_ run ends
     * at 2131230835.
     */
    public static final int avd_hide_password = 2131230839;
    public static final int avd_show_password = 2131230840;
    /**
     * The design_ constants run without gaps from 2131230999 to 2131231003.
     */
    public static final int design_fab_background = 2131230999;
    public static final int design_ic_visibility = 2131231000;
    public static final int design_ic_visibility_off = 2131231001;
    public static final int design_password_eye = 2131231002;
    public static final int design_snackbar_background = 2131231003;
    /**
     * The three ic_mtrl_chip_ constants are consecutive, 2131231327 to 2131231329.
     */
    public static final int ic_mtrl_chip_checked_black = 2131231327;
    public static final int ic_mtrl_chip_checked_circle = 2131231328;
    public static final int ic_mtrl_chip_close_circle = 2131231329;
    /**
     * From 2131231405 through 2131231418 the values climb by one per line with no gap, covering
     * these fourteen constants.
     */
    public static final int mtrl_tabs_default_indicator = 2131231405;
    public static final int navigation_empty_icon = 2131231406;
    public static final int notification_action_background = 2131231407;
    public static final int notification_bg = 2131231408;
    public static final int notification_bg_low = 2131231409;
    public static final int notification_bg_low_normal = 2131231410;
    public static final int notification_bg_low_pressed = 2131231411;
    public static final int notification_bg_normal = 2131231412;
    public static final int notification_bg_normal_pressed = 2131231413;
    public static final int notification_icon_background = 2131231414;
    public static final int notification_template_icon_bg = 2131231415;
    public static final int notification_template_icon_low_bg = 2131231416;
    public static final int notification_tile_bg = 2131231417;
    public static final int notify_panel_notification_icon_bg = 2131231418;
    /**
     * This pair, 2131231481 and 2131231482, holds the largest values in the class.
     */
    public static final int tooltip_frame_dark = 2131231481;
    public static final int tooltip_frame_light = 2131231482;
    /**
     * The remaining bt_ constants are listed in no numeric order; bt_ic_amex, at 2131230866, is
     * the smallest bt_ value and sits one below bt_ic_card.
     */
    public static final int bt_ic_unionpay = 2131230887;
    public static final int bt_ic_hipercard = 2131230876;
    public static final int bt_ic_hiper = 2131230875;
    public static final int bt_ic_amex = 2131230866;
    public static final int bt_ic_jcb = 2131230877;
    public static final int bt_ic_diners_club = 2131230872;
    public static final int bt_ic_unknown = 2131230888;
    public static final int bt_ic_maestro = 2131230878;
    public static final int bt_ic_mastercard = 2131230879;
    /**
     * No two constants in the class share a value, so a reverse lookup from number to field name
     * has no collisions.
     */
    public static final int bt_ic_discover = 2131230873;
}
