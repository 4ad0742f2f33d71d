package it.norbero.callforwarding_sdk;

public final class R {
    private R() {
    }

    public static final class array {
        public static int tunnel_mode_entry_values = 2130903044;

        private array() {
        }
    }

    public static final class bool {
        public static int enable_push_id = 2131034115;
        public static int isTablet = 2131034116;

        private bool() {
        }
    }

    public static final class color {
        public static int black = 2131099682;
        public static int blueDark = 2131099685;
        public static int blueLight = 2131099686;
        public static int colorAccent = 2131099726;
        public static int colorPrimary = 2131099727;
        public static int colorPrimaryDark = 2131099728;
        public static int lilac = 2131099761;
        public static int lilacLight = 2131099762;

        private color() {
        }
    }

    public static final class drawable {
        public static int exclamationpoint = 2131230866;
        public static int ucf_status_temp = 2131230961;

        private drawable() {
        }
    }

    public static final class id {
        public static int cb_case_sensitive = 2131296389;
        public static int cb_show_package_and_app_name = 2131296393;
        public static int cb_show_priority = 2131296395;
        public static int cb_show_process_and_thread_ids = 2131296396;
        public static int cb_show_time = 2131296397;
        public static int edt_max_lines = 2131296488;
        public static int edt_search = 2131296489;
        public static int ly_advanced = 2131296585;
        public static int progress = 2131296663;
        public static int rv_logs = 2131296702;
        public static int scanner_view = 2131296708;
        public static int tb_show_advanced = 2131296804;
        public static int tv_log = 2131296844;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_log = 2131492901;
        public static int activity_qr_code_scan = 2131492905;
        public static int adapter_log = 2131492906;
        public static int progress_dialog_helper = 2131492962;

        private layout() {
        }
    }

    public static final class raw {
        public static int cpim_grammar = 2131558400;
        public static int linphonerc_default = 2131558403;
        public static int linphonerc_factory = 2131558404;
        public static int log_public_key = 2131558405;
        public static int lpconfig = 2131558406;
        public static int rootca = 2131558409;
        public static int vcard_grammar = 2131558411;

        private raw() {
        }
    }

    public static final class string {
        public static int cf_action_required = 2131623994;
        public static int cf_dialog_battery_button_negative = 2131624080;
        public static int cf_dialog_battery_button_positive = 2131624081;
        public static int cf_dialog_battery_message = 2131624082;
        public static int cf_dialog_battery_title = 2131624083;
        public static int cf_info = 2131624110;
        public static int cf_loading = 2131624121;
        public static int cf_my_account = 2131624128;
        public static int cf_send_message_failed_notification_message = 2131624146;
        public static int cf_tap_to_update = 2131624153;
        public static int cf_wait = 2131624158;
        public static int dg_remove_master_user_app_message = 2131624220;
        public static int dg_remove_sharing_app_message = 2131624221;
        public static int dg_replace_device_app_message = 2131624222;
        public static int dg_restore_channel_app_message = 2131624223;
        public static int dg_restore_sharing_app_message = 2131624224;
        public static int dg_set_master_user_ex_app_message = 2131624225;
        public static int dg_set_master_user_new_app_message = 2131624226;
        public static int dg_set_new_sharing_master_app_message = 2131624227;
        public static int dg_set_new_sharing_non_master_app_message = 2131624228;
        public static int dg_suspend_channel_app_message = 2131624229;
        public static int dg_suspend_sharing_app_message = 2131624230;
        public static int nf_generic_changes_applied = 2131624271;
        public static int nf_remove_master_user_notification_message = 2131624272;
        public static int nf_remove_sharing_notification_message = 2131624273;
        public static int nf_replace_device_notification_message = 2131624274;
        public static int nf_restore_channel_notification_message = 2131624275;
        public static int nf_restore_sharing_notification_message = 2131624276;
        public static int nf_set_master_user_ex_notification_message = 2131624277;
        public static int nf_set_master_user_new_notification_message = 2131624278;
        public static int nf_set_new_sharing_master_notification_message = 2131624279;
        public static int nf_set_new_sharing_non_master_notification_message = 2131624280;
        public static int nf_set_new_sharing_self_master_notification_message = 2131624281;
        public static int nf_suspend_channel_notification_message = 2131624282;
        public static int nf_suspend_sharing_notification_message = 2131624283;
        public static int send_message_status_registered = 2131624308;
        public static int send_message_status_unregistered = 2131624309;
        public static int send_message_status_wifi_off_interval = 2131624310;
        public static int tunnel_mode_entry_value_3G_only = 2131624400;
        public static int tunnel_mode_entry_value_always = 2131624401;
        public static int tunnel_mode_entry_value_auto = 2131624402;
        public static int tunnel_mode_entry_value_disabled = 2131624403;

        private string() {
        }
    }

    public static final class style {
        public static int ProgressDialog = 2131689646;
        public static int Theme_UCFTransparent = 2131689755;

        private style() {
        }
    }

    public static final class xml {
        public static int provider_paths = 2131820545;

        private xml() {
        }
    }
}
