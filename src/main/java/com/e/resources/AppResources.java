/*
 * Holds int slots for string resource identifiers in a static nested Strings class. Every field is
 * a mutable static int with no initializer, so each reads as 0 until it is assigned. Nothing in
 * this class assigns them.
 */
package com.e.resources;

public final class AppResources {
    /**
     * Nested and static, so entries are reached as AppResources.Strings.name without any instance;
     * the outer class is final and cannot be subclassed.
     */
    public static final class Strings {
        /* abc strings */
        public static int abc_action_bar_home_description;
        public static int abc_action_bar_up_description;
        public static int abc_action_menu_overflow_description;
        public static int abc_action_mode_done;
        public static int abc_activity_chooser_view_see_all;
        public static int abc_activitychooserview_choose_application;
        public static int abc_capital_off;
        public static int abc_capital_on;
        public static int abc_font_family_body_1_material;
        public static int abc_font_family_body_2_material;
        public static int abc_font_family_button_material;
        public static int abc_font_family_caption_material;
        public static int abc_font_family_display_1_material;
        public static int abc_font_family_display_2_material;
        public static int abc_font_family_display_3_material;
        public static int abc_font_family_display_4_material;
        public static int abc_font_family_headline_material;
        public static int abc_font_family_menu_material;
        public static int abc_font_family_subhead_material;
        public static int abc_font_family_title_material;
        public static int abc_menu_alt_shortcut_label;
        public static int abc_menu_ctrl_shortcut_label;
        public static int abc_menu_delete_shortcut_label;
        public static int abc_menu_enter_shortcut_label;
        public static int abc_menu_function_shortcut_label;
        public static int abc_menu_meta_shortcut_label;
        public static int abc_menu_shift_shortcut_label;
        public static int abc_menu_space_shortcut_label;
        public static int abc_menu_sym_shortcut_label;
        public static int abc_prepend_shortcut_label;
        public static int abc_search_hint;
        public static int abc_searchview_description_clear;
        public static int abc_searchview_description_query;
        public static int abc_searchview_description_search;
        public static int abc_searchview_description_submit;
        public static int abc_searchview_description_voice;
        public static int abc_shareactionprovider_share_with;
        public static int abc_shareactionprovider_share_with_application;
        public static int abc_toolbar_collapse_description;

        public static int app_name;

        /**
         * Permission and error message slots sit apart from the abc_ block but follow the same
         * rule: plain static ints that anyone can overwrite at any time.
         */
        public static int no_read_write_permission;

        public static int parameter_error;
        public static int unknown_error;

        /**
         * The last two slots behave like the rest; adding a new entry here only adds another
         * zeroed static int.
         */
        public static int search_menu_title;
        public static int status_bar_notification_info_overflow;
    }
}
