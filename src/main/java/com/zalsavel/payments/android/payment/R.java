package com.zalsavel.payments.android.payment;

public final class R {
    private R() {
    }

    public static final class xml {

        public static final int dynamic_translations = 0x7F160002;

        private xml() {
        }
    }

    public static final class style {

        public static final int ZalsaVel_Theme_Transparent = 0x7F1301B0;

        private style() {
        }
    }

    public static final class string {

        public static final int already_refunded = 0x7f120078;

        public static final int amount_too_high_message = 0x7f12007d;

        public static final int amount_too_high_title = 0x7f12007e;

        public static final int amount_too_low_message = 0x7f12007f;

        public static final int amount_too_low_title = 0x7f120080;

        public static final int card_blocked_text = 0x7f1200e3;

        public static final int card_invalid_text = 0x7f1200e4;

        public static final int card_not_read_text = 0x7f1200e7;

        public static final int card_payment_try_again_text = 0x7f1200eb;

        public static final int card_payment_try_again_title = 0x7f1200ec;

        public static final int card_reader_authorizing = 0x7f1200ed;

        public static final int card_reader_connection_type_bt = 0x7f1200ee;

        public static final int card_reader_datecs_V1 = 0x7f1200ef;

        public static final int card_reader_datecs_V2 = 0x7f1200f0;

        public static final int card_reader_datecs_touch_V1 = 0x7f1200f1;

        public static final int card_reader_miura = 0x7f1200f2;

        public static final int card_reader_miura_contactless = 0x7f1200f3;

        public static final int card_reader_reading_card = 0x7f1200f4;

        public static final int card_unknown_error_text = 0x7f1200f7;

        public static final int datecs_application_selection_more = 0x7f1201ab;

        public static final int datecs_chip_not_read = 0x7f1201ac;

        public static final int datecs_enter_pin = 0x7f1201ad;

        public static final int datecs_enter_pin_last_attempt_text = 0x7f1201ae;

        public static final int datecs_incorrect_pin_text = 0x7f1201af;

        public static final int erroneous_swipe_data_text = 0x7f12024f;

        public static final int erroneous_swipe_data_title = 0x7f120250;

        public static final int gratuity_extra_over_limit_body = 0x7f120308;

        public static final int gratuity_over_limit_title = 0x7f120309;

        public static final int gratuity_total_over_limit_body = 0x7f12030a;

        public static final int gratuity_under_limit_body = 0x7f12030b;

        public static final int gratuity_under_limit_title = 0x7f12030c;

        public static final int instalments_not_eligibile = 0x7f12036d;

        public static final int miura_reader_injecting_key = 0x7f120401;

        public static final int no_internet_connection_error = 0x7f12047d;

        public static final int payment_declined_text = 0x7f120574;

        public static final int payment_declined_title = 0x7f120575;

        public static final int payment_failed_invalid_date_or_time = 0x7f12057b;

        public static final int payment_limit_reached_text = 0x7f120588;

        public static final int payment_limit_reached_title = 0x7f120589;

        public static final int payment_not_accepted_text = 0x7f12058c;

        public static final int payment_not_accepted_title = 0x7f12058d;

        public static final int payment_outside_country_text = 0x7f12058f;

        public static final int payment_outside_country_title = 0x7f120590;

        public static final int payment_processing_error_text = 0x7f120592;

        public static final int payment_processing_error_title = 0x7f120593;

        public static final int payment_sender_limit_reached_text = 0x7f120598;

        public static final int payment_unknown_error_text = 0x7f1205a5;

        public static final int payment_unsupported_reader_software = 0x7f1205a6;

        public static final int please_wait = 0x7f1205f7;

        public static final int processing_payment = 0x7f120666;

        public static final int purchase_canceled = 0x7f12067f;

        public static final int purchase_canceled_description = 0x7f120680;

        public static final int reader_configuration_failed = 0x7f120696;

        public static final int reader_configuration_network_error = 0x7f120697;

        public static final int reader_display_card_ok = 0x7f120698;

        public static final int reader_display_idle_mode = 0x7f120699;

        public static final int reader_display_purchase_aborted = 0x7f12069a;

        public static final int reader_display_purchase_approved = 0x7f12069b;

        public static final int reader_display_purchase_approved_no_card = 0x7f12069c;

        public static final int reader_display_reading_card = 0x7f12069d;

        public static final int reader_display_signature = 0x7f12069e;

        public static final int reader_display_updating = 0x7f12069f;

        public static final int reader_receipt_thank_you = 0x7f1206a0;

        public static final int reader_update_done_title = 0x7f1206a1;

        public static final int reader_update_notification_description_done = 0x7f1206a3;

        public static final int reader_update_notification_info_channel = 0x7f1206a4;

        public static final int reader_update_notification_percentage = 0x7f1206a5;

        public static final int reader_update_notification_reader_restarting = 0x7f1206a6;

        public static final int reader_update_notification_title_progress = 0x7f1206a7;

        public static final int refund_amount_exceed_original_amount = 0x7f1206bf;

        public static final int refund_date_expired = 0x7f1206c0;

        public static final int refund_failed = 0x7f1206c1;

        public static final int refund_insufficient_funds = 0x7f1206c2;

        public static final int refund_not_allowed = 0x7f1206c3;

        public static final int refund_not_approved_by_acquirer = 0x7f1206c4;

        public static final int refund_only_full_amout_allowed = 0x7f1206c5;

        public static final int refund_transaction_not_found = 0x7f1206c7;

        public static final int refund_unknown_error = 0x7f1206c8;

        public static final int refund_wrong_password = 0x7f1206c9;

        public static final int refunds_failure_already_refunded = 0x7f1206d0;

        public static final int refunds_failure_amount_too_high = 0x7f1206d1;

        public static final int refunds_failure_expired = 0x7f1206d2;

        public static final int refunds_failure_generic = 0x7f1206d3;

        public static final int refunds_failure_insufficient_funds = 0x7f1206d4;

        public static final int refunds_failure_not_authorized = 0x7f1206d5;

        public static final int refunds_failure_not_found = 0x7f1206d6;

        public static final int refunds_failure_partial_not_supported = 0x7f1206d7;

        public static final int swipe_denied_use_chip = 0x7f1208db;

        public static final int technical_error_abort_description = 0x7f1208e9;

        public static final int technical_error_abort_message = 0x7f1208ea;

        public static final int technical_error_abort_title = 0x7f1208eb;

        public static final int verify_your_account_message = 0x7f120a88;

        public static final int verify_your_bank_account_title = 0x7f120a89;

        private string() {
        }
    }

    public static final class drawable {
        public static final int card_reader_datecs_touch = 0x7f080462;
        public static final int card_reader_datecs_v1 = 0x7f080463;
        public static final int card_reader_datecs_v2_black = 0x7f080464;
        public static final int card_reader_datecs_v2_ocean = 0x7f080465;
        public static final int card_reader_datecs_v2_white = 0x7f080467;
        public static final int card_reader_miura_m10 = 0x7f080468;
        public static final int card_reader_miura_m6 = 0x7f08046b;

        private drawable() {
        }

        public static final int reader_update_notification_icon = 0x7f080777;
        public static final int reader_update_notification_icon_1 = 0x7f080778;
        public static final int reader_update_notification_icon_10 = 0x7f080779;
        public static final int reader_update_notification_icon_11 = 0x7f08077a;
        public static final int reader_update_notification_icon_12 = 0x7f08077b;
        public static final int reader_update_notification_icon_13 = 0x7f08077c;
        public static final int reader_update_notification_icon_14 = 0x7f08077d;
        public static final int reader_update_notification_icon_15 = 0x7f08077e;
        public static final int reader_update_notification_icon_16 = 0x7f08077f;
        public static final int reader_update_notification_icon_17 = 0x7f080780;
        public static final int reader_update_notification_icon_18 = 0x7f080781;
        public static final int reader_update_notification_icon_19 = 0x7f080782;
        public static final int reader_update_notification_icon_2 = 0x7f080783;
        public static final int reader_update_notification_icon_20 = 0x7f080784;
        public static final int reader_update_notification_icon_21 = 0x7f080785;
        public static final int reader_update_notification_icon_22 = 0x7f080786;
        public static final int reader_update_notification_icon_3 = 0x7f080787;
        public static final int reader_update_notification_icon_4 = 0x7f080788;
        public static final int reader_update_notification_icon_5 = 0x7f080789;
        public static final int reader_update_notification_icon_6 = 0x7f08078a;
        public static final int reader_update_notification_icon_7 = 0x7f08078b;
        public static final int reader_update_notification_icon_8 = 0x7f08078c;
        public static final int reader_update_notification_icon_9 = 0x7f08078d;
    }
}
