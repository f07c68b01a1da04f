package com.zalsavel.payments.android.peripherals;

public final class R {

    public static final class drawable {
        public static final int card_reader_datecs_touch = 2131231842;
        public static final int card_reader_datecs_v1 = 2131231843;
        public static final int card_reader_datecs_v2_black = 2131231844;
        public static final int card_reader_datecs_v2_ocean = 2131231845;
        public static final int card_reader_datecs_v2_white = 2131231847;
        public static final int card_reader_miura_m10 = 2131231848;
        public static final int card_reader_miura_m6 = 2131231851;
        public static final int reader_update_notification_icon = 2131232631;
        public static final int reader_update_notification_icon_1 = 2131232632;
        public static final int reader_update_notification_icon_10 = 2131232633;
        public static final int reader_update_notification_icon_11 = 2131232634;
        public static final int reader_update_notification_icon_12 = 2131232635;
        public static final int reader_update_notification_icon_13 = 2131232636;
        public static final int reader_update_notification_icon_14 = 2131232637;
        public static final int reader_update_notification_icon_15 = 2131232638;
        public static final int reader_update_notification_icon_16 = 2131232639;
        public static final int reader_update_notification_icon_17 = 2131232640;
        public static final int reader_update_notification_icon_18 = 2131232641;
        public static final int reader_update_notification_icon_19 = 2131232642;
        public static final int reader_update_notification_icon_2 = 2131232643;
        public static final int reader_update_notification_icon_20 = 2131232644;
        public static final int reader_update_notification_icon_21 = 2131232645;
        public static final int reader_update_notification_icon_22 = 2131232646;
        public static final int reader_update_notification_icon_3 = 2131232647;
        public static final int reader_update_notification_icon_4 = 2131232648;
        public static final int reader_update_notification_icon_5 = 2131232649;
        public static final int reader_update_notification_icon_6 = 2131232650;
        public static final int reader_update_notification_icon_7 = 2131232651;
        public static final int reader_update_notification_icon_8 = 2131232652;
        public static final int reader_update_notification_icon_9 = 2131232653;

        private drawable() {
        }
    }

    public static final class string {
        public static final int already_refunded = 2131886200;
        public static final int amount_too_high_message = 2131886205;
        public static final int amount_too_high_title = 2131886206;
        public static final int amount_too_low_message = 2131886207;
        public static final int amount_too_low_title = 2131886208;
        public static final int card_blocked_text = 2131886307;
        public static final int card_invalid_text = 2131886308;
        public static final int card_not_read_text = 2131886311;
        public static final int card_payment_try_again_text = 2131886315;
        public static final int card_payment_try_again_title = 2131886316;
        public static final int card_reader_authorizing = 2131886317;
        public static final int card_reader_connection_type_bt = 2131886318;
        public static final int card_reader_datecs_V1 = 2131886319;
        public static final int card_reader_datecs_V2 = 2131886320;
        public static final int card_reader_datecs_touch_V1 = 2131886321;
        public static final int card_reader_miura = 2131886322;
        public static final int card_reader_miura_contactless = 2131886323;
        public static final int card_reader_reading_card = 2131886324;
        public static final int card_unknown_error_text = 2131886327;
        public static final int datecs_application_selection_more = 2131886507;
        public static final int datecs_chip_not_read = 2131886508;
        public static final int datecs_enter_pin = 2131886509;
        public static final int datecs_enter_pin_last_attempt_text = 2131886510;
        public static final int datecs_incorrect_pin_text = 2131886511;
        public static final int erroneous_swipe_data_text = 2131886671;
        public static final int erroneous_swipe_data_title = 2131886672;
        public static final int gratuity_extra_over_limit_body = 2131886856;
        public static final int gratuity_over_limit_title = 2131886857;
        public static final int gratuity_total_over_limit_body = 2131886858;
        public static final int gratuity_under_limit_body = 2131886859;
        public static final int gratuity_under_limit_title = 2131886860;
        public static final int instalments_not_eligibile = 2131886957;
        public static final int miura_reader_injecting_key = 2131887105;
        public static final int no_internet_connection_error = 2131887229;
        public static final int payment_declined_text = 2131887476;
        public static final int payment_declined_title = 2131887477;
        public static final int payment_failed_invalid_date_or_time = 2131887483;
        public static final int payment_limit_reached_text = 2131887496;
        public static final int payment_limit_reached_title = 2131887497;
        public static final int payment_not_accepted_text = 2131887500;
        public static final int payment_not_accepted_title = 2131887501;
        public static final int payment_outside_country_text = 2131887503;
        public static final int payment_outside_country_title = 2131887504;
        public static final int payment_processing_error_text = 2131887506;
        public static final int payment_processing_error_title = 2131887507;
        public static final int payment_sender_limit_reached_text = 2131887512;
        public static final int payment_unknown_error_text = 2131887525;
        public static final int payment_unsupported_reader_software = 2131887526;
        public static final int please_wait = 2131887607;
        public static final int processing_payment = 2131887718;
        public static final int purchase_canceled = 2131887743;
        public static final int purchase_canceled_description = 2131887744;
        public static final int reader_configuration_failed = 2131887766;
        public static final int reader_configuration_network_error = 2131887767;
        public static final int reader_display_card_ok = 2131887768;
        public static final int reader_display_idle_mode = 2131887769;
        public static final int reader_display_purchase_aborted = 2131887770;
        public static final int reader_display_purchase_approved = 2131887771;
        public static final int reader_display_purchase_approved_no_card = 2131887772;
        public static final int reader_display_reading_card = 2131887773;
        public static final int reader_display_signature = 2131887774;
        public static final int reader_display_updating = 2131887775;
        public static final int reader_receipt_thank_you = 2131887776;
        public static final int reader_update_done_title = 2131887777;
        public static final int reader_update_notification_description_done = 2131887779;
        public static final int reader_update_notification_info_channel = 2131887780;
        public static final int reader_update_notification_percentage = 2131887781;
        public static final int reader_update_notification_reader_restarting = 2131887782;
        public static final int reader_update_notification_title_progress = 2131887783;
        public static final int refund_amount_exceed_original_amount = 2131887807;
        public static final int refund_date_expired = 2131887808;
        public static final int refund_failed = 2131887809;
        public static final int refund_insufficient_funds = 2131887810;
        public static final int refund_not_allowed = 2131887811;
        public static final int refund_not_approved_by_acquirer = 2131887812;
        public static final int refund_only_full_amout_allowed = 2131887813;
        public static final int refund_transaction_not_found = 2131887815;
        public static final int refund_unknown_error = 2131887816;
        public static final int refund_wrong_password = 2131887817;
        public static final int refunds_failure_already_refunded = 2131887824;
        public static final int refunds_failure_amount_too_high = 2131887825;
        public static final int refunds_failure_expired = 2131887826;
        public static final int refunds_failure_generic = 2131887827;
        public static final int refunds_failure_insufficient_funds = 2131887828;
        public static final int refunds_failure_not_authorized = 2131887829;
        public static final int refunds_failure_not_found = 2131887830;
        public static final int refunds_failure_partial_not_supported = 2131887831;
        public static final int swipe_denied_use_chip = 2131888347;
        public static final int technical_error_abort_description = 2131888361;
        public static final int technical_error_abort_message = 2131888362;
        public static final int technical_error_abort_title = 2131888363;
        public static final int verify_your_account_message = 2131888776;
        public static final int verify_your_bank_account_title = 2131888777;

        private string() {
        }
    }

    public static final class xml {
        public static final int dynamic_translations = 2132148226;

        private xml() {
        }
    }

    public static final class style {
        public static final int ZalsaVel_Theme_Transparent = 2131951920;

        private style() {
        }
    }

    private R() {
    }
}
