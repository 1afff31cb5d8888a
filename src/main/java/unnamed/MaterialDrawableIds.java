/*
 * Holds named int constants and has no methods. Every field except ic_placeholder_image is a
 * compile-time constant, which Java copies into the classes that read it, so a changed value here
 * reaches those classes only once they are recompiled.
 */
package unnamed;

public final class MaterialDrawableIds {

    /**
     * A blank final: Java requires exactly one assignment to it during class initialization, which
     * the static block supplies.
     */
    public static final int ic_placeholder_image;

    public static final int abc_ab_share_pack_mtrl_alpha = 2131230757;
    public static final int abc_action_bar_item_background_material = 2131230758;
    public static final int abc_btn_borderless_material = 2131230759;
    public static final int abc_btn_check_material = 2131230760;
    public static final int abc_btn_check_material_anim = 2131230761;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230762;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230763;
    public static final int abc_btn_colored_material = 2131230764;
    public static final int abc_btn_default_mtrl_shape = 2131230765;
    public static final int abc_btn_radio_material = 2131230766;
    public static final int abc_btn_radio_material_anim = 2131230767;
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
    public static final int abc_star_black_48dp = 2131230820;
    public static final int abc_star_half_black_48dp = 2131230821;
    public static final int abc_switch_thumb_material = 2131230822;
    public static final int abc_switch_track_mtrl_alpha = 2131230823;
    public static final int abc_tab_indicator_material = 2131230824;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230825;
    public static final int abc_text_cursor_material = 2131230826;
    public static final int abc_text_select_handle_left_mtrl = 2131230827;
    public static final int abc_text_select_handle_middle_mtrl = 2131230828;
    public static final int abc_text_select_handle_right_mtrl = 2131230829;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230830;
    public static final int abc_textfield_default_mtrl_alpha = 2131230831;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230832;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230833;
    public static final int abc_textfield_search_material = 2131230834;
    public static final int abc_vector_test = 2131230835;
    public static final int avd_hide_password = 2131230839;
    public static final int avd_show_password = 2131230840;
    public static final int btn_checkbox_checked_mtrl = 2131230909;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230910;
    public static final int btn_checkbox_unchecked_mtrl = 2131230911;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230912;
    public static final int btn_radio_off_mtrl = 2131230919;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230920;
    public static final int btn_radio_on_mtrl = 2131230921;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230922;
    public static final int cursor_shape = 2131230996;
    public static final int design_fab_background = 2131230999;
    public static final int design_ic_visibility = 2131231000;
    public static final int design_ic_visibility_off = 2131231001;
    public static final int design_password_eye = 2131231002;
    public static final int design_snackbar_background = 2131231003;
    public static final int ic_clock_black_24dp = 2131231304;
    public static final int ic_keyboard_black_24dp = 2131231320;
    public static final int ic_mtrl_checked_circle = 2131231326;
    public static final int ic_mtrl_chip_checked_black = 2131231327;
    public static final int ic_mtrl_chip_checked_circle = 2131231328;
    public static final int ic_mtrl_chip_close_circle = 2131231329;
    public static final int material_cursor_drawable = 2131231356;
    public static final int material_ic_calendar_black_24dp = 2131231357;
    public static final int material_ic_clear_black_24dp = 2131231358;
    public static final int material_ic_edit_black_24dp = 2131231359;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231360;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231361;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231362;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231363;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131231364;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131231365;
    public static final int mtrl_dialog_background = 2131231380;
    public static final int mtrl_dropdown_arrow = 2131231381;
    public static final int mtrl_ic_arrow_drop_down = 2131231382;
    public static final int mtrl_ic_arrow_drop_up = 2131231383;
    public static final int mtrl_ic_cancel = 2131231384;
    public static final int mtrl_ic_error = 2131231388;
    public static final int mtrl_navigation_bar_item_background = 2131231390;
    public static final int mtrl_popupmenu_background = 2131231391;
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
    public static final int tooltip_frame_dark = 2131231481;
    public static final int tooltip_frame_light = 2131231482;

    // Assigned at class initialization so the value is not inlined as a compile-time constant.
    static {
        ic_placeholder_image = 2131231331;
    }
}
