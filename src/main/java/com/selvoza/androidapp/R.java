package com.selvoza.androidapp;

public final class R {

    private R() {
    }

    public static final class attr {

        private attr() {
        }

        public static int background = 0x7f03004c;
        public static int htt_error_1 = 0x7f030238;
        public static int htt_text_1 = 0x7f030239;
    }

    public static final class bool {

        private bool() {
        }

        public static int is_tablet = 0x7f040002;
        public static int portrait_only = 0x7f040004;
    }

    public static final class color {

        private color() {
        }

        public static int background = 0x7f05001d;
        public static int black = 0x7f050022;
        public static int black_white = 0x7f050023;
        public static int event_background = 0x7f05005e;
        public static int event_header = 0x7f05005f;
        public static int gray_dark = 0x7f050062;
        public static int gray_light = 0x7f050063;
        public static int gray_medium = 0x7f050064;
        public static int header_bg = 0x7f050065;
        public static int htt_blue = 0x7f050068;
        public static int htt_green = 0x7f050069;
        public static int htt_green_dark = 0x7f05006a;
        public static int item_bg = 0x7f05006b;
        public static int menu_bg = 0x7f0502c0;
        public static int red_500 = 0x7f050303;
        public static int semi_transparent = 0x7f05030a;
        public static int tabBackgroundSelected = 0x7f050311;
        public static int tabBackgroundUnselected = 0x7f050312;
        public static int tabSelectorRipple = 0x7f050313;
        public static int tabStrokeSelected = 0x7f050314;
        public static int tabStrokeUnselected = 0x7f050315;
        public static int text_dark = 0x7f050316;
        public static int text_title = 0x7f050317;
        public static int transparent = 0x7f05031a;
        public static int white = 0x7f05031e;
    }

    public static final class dimen {

        private dimen() {
        }

        public static int activity_horizontal_margin = 0x7f060051;
        public static int activity_vertical_margin = 0x7f060052;
        public static int pos_price_button = 0x7f060316;
        public static int pos_price_height = 0x7f060317;
        public static int pos_textsize = 0x7f060318;
        public static int scan_tooltip = 0x7f060319;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int bbpos = 0x7f07007a;
        public static int bg_border_top = 0x7f07007b;
        public static int bg_tooltip = 0x7f07007c;
        public static int htt_flex_logo = 0x7f07008a;
        public static int htt_print_logo = 0x7f07008b;
        public static int htt_underlined = 0x7f07008c;
        public static int ic_access_time_24 = 0x7f07008d;
        public static int ic_add_24 = 0x7f07008e;
        public static int ic_admin_panel_settings_24 = 0x7f07008f;
        public static int ic_arrow_back_24 = 0x7f070090;
        public static int ic_arrow_drop_down_24 = 0x7f070092;
        public static int ic_arrow_drop_up_24 = 0x7f070093;
        public static int ic_arrow_right = 0x7f070094;
        public static int ic_assignment_ind_24 = 0x7f070095;
        public static int ic_bluetooth_24 = 0x7f070096;
        public static int ic_calendar_today_24 = 0x7f070097;
        public static int ic_check_24 = 0x7f07009e;
        public static int ic_check_circle_24 = 0x7f07009f;
        public static int ic_chevron_right_24 = 0x7f0700a0;
        public static int ic_close_24 = 0x7f0700a3;
        public static int ic_confirmation_number_24 = 0x7f0700a4;
        public static int ic_credit_card_24 = 0x7f0700a5;
        public static int ic_credit_card_off_24 = 0x7f0700a6;
        public static int ic_delete_24 = 0x7f0700a7;
        public static int ic_error_24 = 0x7f0700a8;
        public static int ic_file_download_24 = 0x7f0700a9;
        public static int ic_flashlight_off_24 = 0x7f0700aa;
        public static int ic_flashlight_on = 0x7f0700ab;
        public static int ic_help_24 = 0x7f0700ac;
        public static int ic_help_outline_24 = 0x7f0700ad;
        public static int ic_ht_logo_primary = 0x7f0700ae;
        public static int ic_htt_logo = 0x7f0700af;
        public static int ic_info = 0x7f0700b0;
        public static int ic_launcher_background = 0x7f0700b2;
        public static int ic_launcher_foreground = 0x7f0700b3;
        public static int ic_layers_24 = 0x7f0700b4;
        public static int ic_local_activity_24 = 0x7f0700b5;
        public static int ic_logout_24 = 0x7f0700b6;
        public static int ic_offline = 0x7f0700be;
        public static int ic_pause = 0x7f0700bf;
        public static int ic_pause_100 = 0x7f0700c0;
        public static int ic_pause_outlined = 0x7f0700c1;
        public static int ic_play_100 = 0x7f0700c2;
        public static int ic_play_outlined = 0x7f0700c3;
        public static int ic_pos_24 = 0x7f0700c4;
        public static int ic_print_24 = 0x7f0700c5;
        public static int ic_print_disabled_24 = 0x7f0700c6;
        public static int ic_printer_plus_24 = 0x7f0700c7;
        public static int ic_qr_24 = 0x7f0700c8;
        public static int ic_report_24 = 0x7f0700c9;
        public static int ic_search_24 = 0x7f0700ca;
        public static int ic_settings_24 = 0x7f0700cc;
        public static int ic_share_24 = 0x7f0700cd;
        public static int ic_sync_24 = 0x7f0700ce;
        public static int ic_warning_24 = 0x7f0700cf;
        public static int ic_wifi_24 = 0x7f0700d0;
        public static int ic_wifi_off = 0x7f0700d1;
        public static int icon_scan_duplicate = 0x7f0700d2;
        public static int icon_scan_unknown = 0x7f0700d3;
        public static int icon_scan_valid = 0x7f0700d4;
        public static int pax = 0x7f07011d;
        public static int selector_button = 0x7f07011e;
        public static int shape_nav_up = 0x7f07011f;
        public static int shape_rounded = 0x7f070120;
        public static int shape_rounded_bottom = 0x7f070121;
        public static int tab_color_selector = 0x7f070122;
        public static int tabs_selector = 0x7f070123;
    }

    public static final class id {

        private id() {
        }

        public static int action_navigation_menu_to_navigation_events = 0x7f080044;
        public static int action_show_checkin_settings = 0x7f080045;
        public static int app_version = 0x7f080054;
        public static int b_cancel = 0x7f08005c;
        public static int b_confirm = 0x7f08005d;
        public static int b_continue = 0x7f08005e;
        public static int b_flashlight = 0x7f08005f;
        public static int b_ok = 0x7f080060;
        public static int b_pause_play = 0x7f080061;
        public static int b_submit = 0x7f080062;
        public static int b_submit_flex = 0x7f080063;
        public static int b_support = 0x7f080064;
        public static int btn0 = 0x7f080070;
        public static int btn00 = 0x7f080071;
        public static int btn1b = 0x7f080072;
        public static int btn2 = 0x7f080073;
        public static int btn3 = 0x7f080074;
        public static int btn4 = 0x7f080075;
        public static int btn5b = 0x7f080076;
        public static int btn6 = 0x7f080077;
        public static int btn7 = 0x7f080078;
        public static int btn8 = 0x7f080079;
        public static int btn9 = 0x7f08007a;
        public static int btnBackspace = 0x7f08007b;
        public static int btnClear = 0x7f08007c;
        public static int btnReturn = 0x7f08007d;
        public static int btn_1 = 0x7f08007e;
        public static int btn_10 = 0x7f08007f;
        public static int btn_20 = 0x7f080080;
        public static int btn_5 = 0x7f080081;
        public static int btn_50 = 0x7f080082;
        public static int btn_add_printer = 0x7f080083;
        public static int btn_admin = 0x7f080084;
        public static int btn_bbpos = 0x7f080085;
        public static int btn_bluetooth = 0x7f080086;
        public static int btn_cancel = 0x7f080087;
        public static int btn_card = 0x7f080088;
        public static int btn_cash = 0x7f080089;
        public static int btn_email = 0x7f08008a;
        public static int btn_keypad = 0x7f08008b;
        public static int btn_manual_entry = 0x7f08008c;
        public static int btn_no_receipt = 0x7f08008d;
        public static int btn_order_history = 0x7f08008e;
        public static int btn_pax = 0x7f08008f;
        public static int btn_print = 0x7f080090;
        public static int btn_print_all = 0x7f080091;
        public static int btn_print_receipt = 0x7f080092;
        public static int btn_process_order = 0x7f080093;
        public static int btn_refresh_event_data = 0x7f080094;
        public static int btn_scan = 0x7f080095;
        public static int btn_sell = 0x7f080096;
        public static int btn_send_ticket = 0x7f080097;
        public static int btn_support = 0x7f080098;
        public static int btn_terminal_cancel = 0x7f080099;
        public static int btn_terminal_retry = 0x7f08009a;
        public static int btn_text = 0x7f08009b;
        public static int btn_theme = 0x7f08009c;
        public static int btn_total = 0x7f08009d;
        public static int btn_usb = 0x7f08009e;
        public static int btn_wifi = 0x7f08009f;
        public static int buttonClearKeypad = 0x7f0800a0;
        public static int button_checkin = 0x7f0800a2;
        public static int camera_scanner_frame = 0x7f0800a5;
        public static int cb_auto_checkin = 0x7f0800a9;
        public static int cb_flashlight = 0x7f0800aa;
        public static int cb_offline_scanning = 0x7f0800ab;
        public static int cb_pause_resume = 0x7f0800ac;
        public static int cb_print_logo = 0x7f0800ad;
        public static int cb_print_order_receipts = 0x7f0800ae;
        public static int cb_quick_scan = 0x7f0800af;
        public static int cb_remember = 0x7f0800b0;
        public static int cb_remember_flex = 0x7f0800b1;
        public static int cb_scan_out = 0x7f0800b2;
        public static int cell1 = 0x7f0800b3;
        public static int cell2 = 0x7f0800b4;
        public static int cell3 = 0x7f0800b5;
        public static int cl_wv = 0x7f0800c2;
        public static int cv_event_header = 0x7f0800d9;
        public static int cv_offlineSync = 0x7f0800da;
        public static int cv_quickScan = 0x7f0800db;
        public static int cv_scanOut = 0x7f0800dc;
        public static int cv_search = 0x7f0800dd;
        public static int dialogButtonCancel = 0x7f0800ea;
        public static int dialogButtonConfirm = 0x7f0800eb;
        public static int dialog_synced_text = 0x7f0800ed;
        public static int edt_end_date = 0x7f080105;
        public static int edt_end_time = 0x7f080106;
        public static int edt_input = 0x7f080107;
        public static int edt_search = 0x7f080108;
        public static int edt_start_date = 0x7f080109;
        public static int edt_start_time = 0x7f08010a;
        public static int et = 0x7f080112;
        public static int et2 = 0x7f080113;
        public static int f_view = 0x7f080117;
        public static int fl = 0x7f080123;
        public static int fl_loading = 0x7f080124;
        public static int fl_support = 0x7f080125;
        public static int fragment_container = 0x7f080129;
        public static int guest_timestamp_progressbar = 0x7f080135;
        public static int gv_menu = 0x7f080136;
        public static int header = 0x7f080137;
        public static int i_offline_warning = 0x7f08013f;
        public static int img_connected = 0x7f080146;
        public static int img_delete = 0x7f080147;
        public static int iv = 0x7f080150;
        public static int ivScanResultIcon = 0x7f080151;
        public static int ivScanResultIconQuick = 0x7f080152;
        public static int iv_close = 0x7f080153;
        public static int iv_comm_type = 0x7f080154;
        public static int iv_connected = 0x7f080155;
        public static int iv_connection_type = 0x7f080156;
        public static int iv_delete = 0x7f080157;
        public static int iv_flashlight = 0x7f080158;
        public static int iv_logo = 0x7f080159;
        public static int iv_menu = 0x7f08015a;
        public static int iv_offline = 0x7f08015b;
        public static int iv_pause_play = 0x7f08015c;
        public static int iv_reset = 0x7f08015d;
        public static int iv_status = 0x7f08015e;
        public static int iv_total_info = 0x7f08015f;
        public static int iv_type = 0x7f080160;
        public static int line1 = 0x7f080168;
        public static int line2 = 0x7f080169;
        public static int line3 = 0x7f08016a;
        public static int line4 = 0x7f08016b;
        public static int ll = 0x7f08016f;
        public static int ll_banner = 0x7f080170;
        public static int ll_buttons = 0x7f080171;
        public static int ll_client_id = 0x7f080172;
        public static int ll_client_permission = 0x7f080173;
        public static int ll_client_user = 0x7f080174;
        public static int ll_confirm = 0x7f080175;
        public static int ll_dollar_btns = 0x7f080176;
        public static int ll_event_card_platform = 0x7f080177;
        public static int ll_event_id = 0x7f080178;
        public static int ll_event_name = 0x7f080179;
        public static int ll_events = 0x7f08017a;
        public static int ll_flex_login = 0x7f08017b;
        public static int ll_footer = 0x7f08017c;
        public static int ll_issued = 0x7f08017d;
        public static int ll_keypads = 0x7f08017e;
        public static int ll_offline_warning = 0x7f08017f;
        public static int ll_pdf_parent = 0x7f080180;
        public static int ll_pos = 0x7f080181;
        public static int ll_quick_scan = 0x7f080182;
        public static int ll_scan = 0x7f080183;
        public static int ll_scanned = 0x7f080184;
        public static int ll_search = 0x7f080185;
        public static int ll_sell = 0x7f080186;
        public static int ll_sync = 0x7f080187;
        public static int ll_tickets = 0x7f080188;
        public static int ll_toolbar = 0x7f080189;
        public static int lpi = 0x7f08018b;
        public static int lv_event_menu = 0x7f08018d;
        public static int lv_order_list = 0x7f08018e;
        public static int lv_printers = 0x7f08018f;
        public static int mnu_add = 0x7f0801ae;
        public static int mnu_card_settings = 0x7f0801af;
        public static int mnu_disconnect = 0x7f0801b0;
        public static int mnu_download = 0x7f0801b1;
        public static int mnu_logout = 0x7f0801b2;
        public static int mnu_printer_settings = 0x7f0801b3;
        public static int mnu_settings = 0x7f0801b4;
        public static int mnu_settings_sell = 0x7f0801b5;
        public static int mnu_share = 0x7f0801b6;
        public static int mnu_test = 0x7f0801b7;
        public static int nav = 0x7f0801d7;
        public static int navigationBarScrim = 0x7f0801da;
        public static int navigation_card_payment = 0x7f0801e1;
        public static int navigation_event_management = 0x7f0801e2;
        public static int navigation_event_summary = 0x7f0801e3;
        public static int navigation_events = 0x7f0801e4;
        public static int navigation_menu = 0x7f0801e6;
        public static int navigation_notify_guest = 0x7f0801e7;
        public static int navigation_orders = 0x7f0801e8;
        public static int navigation_profile = 0x7f0801e9;
        public static int navigation_scan = 0x7f0801ea;
        public static int navigation_sell = 0x7f0801eb;
        public static int navigation_user_report = 0x7f0801ec;
        public static int nextButton = 0x7f0801f0;
        public static int order_items = 0x7f08020a;
        public static int part_loading = 0x7f080214;
        public static int pb = 0x7f080218;
        public static int pb_connecting = 0x7f080219;
        public static int pb_loading = 0x7f08021a;
        public static int pb_printer_connecting = 0x7f08021b;
        public static int pdfImageView = 0x7f08021c;
        public static int prevButton = 0x7f080223;
        public static int process_orders = 0x7f080224;
        public static int progressBar = 0x7f080225;
        public static int rb_dark = 0x7f08022a;
        public static int rb_light = 0x7f08022b;
        public static int rb_system_default = 0x7f08022c;
        public static int refresh = 0x7f08022e;
        public static int rg_themes = 0x7f080231;
        public static int rv_guest_list = 0x7f080239;
        public static int rv_profile = 0x7f08023a;
        public static int rv_readers = 0x7f08023b;
        public static int rv_tickets = 0x7f08023c;
        public static int selectedItem = 0x7f080253;
        public static int statusBarScrim = 0x7f080278;
        public static int sv_content = 0x7f08027f;
        public static int sv_guest_list_search = 0x7f080280;
        public static int sv_ht_login = 0x7f080281;
        public static int sv_left = 0x7f080282;
        public static int sv_left_flex = 0x7f080283;
        public static int sv_right = 0x7f080284;
        public static int sv_right_flex = 0x7f080285;
        public static int swipe = 0x7f080286;
        public static int tb = 0x7f080295;
        public static int tbl_fees = 0x7f080296;
        public static int tbl_report = 0x7f080297;
        public static int tbl_taxes = 0x7f080298;
        public static int tbl_ticket = 0x7f080299;
        public static int terms = 0x7f08029a;
        public static int textView = 0x7f0802a2;
        public static int tg_comm_type = 0x7f0802ac;
        public static int tg_type = 0x7f0802ad;
        public static int til = 0x7f0802ae;
        public static int til2 = 0x7f0802af;
        public static int til_client = 0x7f0802b0;
        public static int til_password = 0x7f0802b1;
        public static int til_password_flex = 0x7f0802b2;
        public static int til_username = 0x7f0802b3;
        public static int til_username_flex = 0x7f0802b4;
        public static int tl = 0x7f0802b9;
        public static int tl_filter = 0x7f0802ba;
        public static int toolbar = 0x7f0802bc;
        public static int tr_change = 0x7f0802c0;
        public static int tr_fees2 = 0x7f0802c1;
        public static int tr_taxes2 = 0x7f0802c2;
        public static int tv = 0x7f0802cb;
        public static int tvScanResultData = 0x7f0802cc;
        public static int tvScanResultLabel = 0x7f0802cd;
        public static int tv_action_change = 0x7f0802ce;
        public static int tv_action_order_total = 0x7f0802cf;
        public static int tv_add = 0x7f0802d0;
        public static int tv_app_mode = 0x7f0802d1;
        public static int tv_app_version = 0x7f0802d2;
        public static int tv_attendance = 0x7f0802d3;
        public static int tv_back = 0x7f0802d4;
        public static int tv_battery = 0x7f0802d5;
        public static int tv_cash_amount = 0x7f0802d6;
        public static int tv_checked_in = 0x7f0802d7;
        public static int tv_choose_reader = 0x7f0802d8;
        public static int tv_click_here = 0x7f0802d9;
        public static int tv_client_id = 0x7f0802da;
        public static int tv_client_permission = 0x7f0802db;
        public static int tv_client_user = 0x7f0802dc;
        public static int tv_date = 0x7f0802dd;
        public static int tv_device_type = 0x7f0802de;
        public static int tv_done = 0x7f0802df;
        public static int tv_email = 0x7f0802e0;
        public static int tv_end_date = 0x7f0802e1;
        public static int tv_event_capacity = 0x7f0802e2;
        public static int tv_event_card_platform = 0x7f0802e3;
        public static int tv_event_id = 0x7f0802e4;
        public static int tv_event_name = 0x7f0802e5;
        public static int tv_fees = 0x7f0802e6;
        public static int tv_fees2 = 0x7f0802e7;
        public static int tv_firmware_version = 0x7f0802e8;
        public static int tv_header_app = 0x7f0802e9;
        public static int tv_header_client = 0x7f0802ea;
        public static int tv_header_event = 0x7f0802eb;
        public static int tv_header_support = 0x7f0802ec;
        public static int tv_header_system = 0x7f0802ed;
        public static int tv_issued = 0x7f0802ee;
        public static int tv_menu_name = 0x7f0802ef;
        public static int tv_message = 0x7f0802f0;
        public static int tv_msg = 0x7f0802f1;
        public static int tv_name = 0x7f0802f2;
        public static int tv_no_events = 0x7f0802f3;
        public static int tv_no_orders = 0x7f0802f4;
        public static int tv_offline = 0x7f0802f5;
        public static int tv_offlineSync = 0x7f0802f6;
        public static int tv_offline_helper = 0x7f0802f7;
        public static int tv_order_header = 0x7f0802f8;
        public static int tv_order_id = 0x7f0802f9;
        public static int tv_order_total = 0x7f0802fa;
        public static int tv_pagination = 0x7f0802fb;
        public static int tv_past_info = 0x7f0802fc;
        public static int tv_payment_info = 0x7f0802fd;
        public static int tv_payments = 0x7f0802fe;
        public static int tv_payments_amount = 0x7f0802ff;
        public static int tv_product_cash_sales = 0x7f080300;
        public static int tv_product_credit_sales = 0x7f080301;
        public static int tv_product_total_sales = 0x7f080302;
        public static int tv_reader_status = 0x7f080303;
        public static int tv_scanned = 0x7f080304;
        public static int tv_scanned_in = 0x7f080305;
        public static int tv_serial = 0x7f080306;
        public static int tv_special_event = 0x7f080307;
        public static int tv_start_date = 0x7f080308;
        public static int tv_status = 0x7f080309;
        public static int tv_subtitle = 0x7f08030a;
        public static int tv_subtotal = 0x7f08030b;
        public static int tv_subtotal_value = 0x7f08030c;
        public static int tv_summary_order_total = 0x7f08030d;
        public static int tv_support_email = 0x7f08030e;
        public static int tv_support_faq = 0x7f08030f;
        public static int tv_support_phone = 0x7f080310;
        public static int tv_sync = 0x7f080311;
        public static int tv_system_device = 0x7f080312;
        public static int tv_system_version = 0x7f080313;
        public static int tv_taxes = 0x7f080314;
        public static int tv_taxes2 = 0x7f080315;
        public static int tv_test = 0x7f080316;
        public static int tv_ticket_cash_sales = 0x7f080317;
        public static int tv_ticket_credit_sales = 0x7f080318;
        public static int tv_ticket_issued = 0x7f080319;
        public static int tv_ticket_revenue = 0x7f08031a;
        public static int tv_ticket_total_sales = 0x7f08031b;
        public static int tv_timestamp = 0x7f08031c;
        public static int tv_title = 0x7f08031d;
        public static int tv_total_sales = 0x7f08031e;
        public static int tv_ts = 0x7f08031f;
        public static int tv_type = 0x7f080320;
        public static int tv_update = 0x7f080321;
        public static int tv_user = 0x7f080322;
        public static int tv_venue = 0x7f080323;
        public static int tv_version = 0x7f080324;
        public static int unselectedItem = 0x7f080328;
        public static int v_loading = 0x7f08032b;
        public static int v_root = 0x7f08032c;
        public static int view = 0x7f08032e;
        public static int wv = 0x7f08033e;
        public static int wv_content = 0x7f08033f;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_launcher = 0x7f0b001c;
        public static int activity_login = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int dialog_input = 0x7f0b002f;
        public static int dialog_offline_scan_warning = 0x7f0b0030;
        public static int dialog_offline_scanning = 0x7f0b0031;
        public static int dialog_order_complete = 0x7f0b0032;
        public static int dialog_order_receipt = 0x7f0b0033;
        public static int dialog_progress = 0x7f0b0034;
        public static int dialog_scan_result = 0x7f0b0035;
        public static int dialog_send_ticket = 0x7f0b0036;
        public static int dialog_sync_result = 0x7f0b0037;
        public static int dialog_sync_status_synced = 0x7f0b0038;
        public static int dialog_sync_status_syncing = 0x7f0b0039;
        public static int dialog_syncing = 0x7f0b003a;
        public static int fragment_accounts = 0x7f0b003b;
        public static int fragment_card_payment = 0x7f0b003c;
        public static int fragment_event_management = 0x7f0b003d;
        public static int fragment_event_summary = 0x7f0b003e;
        public static int fragment_events = 0x7f0b003f;
        public static int fragment_guests = 0x7f0b0040;
        public static int fragment_menu = 0x7f0b0041;
        public static int fragment_notify_guest = 0x7f0b0042;
        public static int fragment_orders = 0x7f0b0043;
        public static int fragment_pdf_display = 0x7f0b0044;
        public static int fragment_pdf_report = 0x7f0b0045;
        public static int fragment_reader_settings = 0x7f0b0046;
        public static int fragment_scan = 0x7f0b0047;
        public static int fragment_scan_result_dialog = 0x7f0b0048;
        public static int fragment_scanner = 0x7f0b0049;
        public static int fragment_sell = 0x7f0b004a;
        public static int fragment_settings_dialog = 0x7f0b004b;
        public static int fragment_support_dialog = 0x7f0b004c;
        public static int fragment_tickets = 0x7f0b004d;
        public static int fragment_user_report = 0x7f0b004e;
        public static int item_account = 0x7f0b0051;
        public static int item_app_version = 0x7f0b0052;
        public static int item_device = 0x7f0b0053;
        public static int item_event = 0x7f0b0054;
        public static int item_event_management = 0x7f0b0055;
        public static int item_guest = 0x7f0b0056;
        public static int item_header = 0x7f0b0057;
        public static int item_menu = 0x7f0b0058;
        public static int item_menu2 = 0x7f0b0059;
        public static int item_order = 0x7f0b005a;
        public static int item_order_items = 0x7f0b005b;
        public static int item_reader = 0x7f0b005c;
        public static int order_items = 0x7f0b009f;
        public static int part_loading = 0x7f0b00a0;
        public static int part_offline_warning = 0x7f0b00a1;
        public static int popup_devices = 0x7f0b00a2;
        public static int popup_tooltip = 0x7f0b00a3;
        public static int process_orders = 0x7f0b00a4;
    }

    public static final class menu {

        private menu() {
        }

        public static int fragment_card_reader = 0x7f0d0000;
        public static int fragment_logout = 0x7f0d0001;
        public static int fragment_menu = 0x7f0d0002;
        public static int fragment_pos = 0x7f0d0003;
        public static int fragment_scan = 0x7f0d0004;
        public static int fragment_share = 0x7f0d0005;
        public static int fragment_user_report = 0x7f0d0006;
        public static int popup_printer = 0x7f0d0007;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_background = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;
    }

    public static final class navigation {

        private navigation() {
        }

        public static int navigation = 0x7f0f0000;
    }

    public static final class string {

        private string() {
        }

        public static int apiKey = 0x7f12001c;
        public static int app_name = 0x7f12001d;
        public static int btn_agree_and_continue = 0x7f120025;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f120031;
        public static int default_web_client_id = 0x7f120033;
        public static int dialog_button_ok = 0x7f120034;
        public static int event_blank_other = 0x7f120037;
        public static int event_blank_past = 0x7f120038;
        public static int event_blank_upcoming = 0x7f120039;
        public static int event_filter_text_other = 0x7f12003a;
        public static int event_filter_text_past = 0x7f12003b;
        public static int event_filter_text_upcoming = 0x7f12003c;
        public static int event_info_past = 0x7f12003d;
        public static int firebase_database_url = 0x7f120041;
        public static int gatewayDevUrl = 0x7f120042;
        public static int gatewayLiveUrl = 0x7f120043;
        public static int gatewayTestUrl = 0x7f120044;
        public static int gcm_defaultSenderId = 0x7f120045;
        public static int google_api_key = 0x7f120046;
        public static int google_app_id = 0x7f120047;
        public static int google_crash_reporting_api_key = 0x7f120048;
        public static int google_storage_bucket = 0x7f120049;
        public static int integrationId = 0x7f12004c;
        public static int label_receipt = 0x7f12004e;
        public static int logFileAbsoluteDirPath = 0x7f12004f;
        public static int logFileMaxFileCount = 0x7f120050;
        public static int logFileMaxFileSize = 0x7f120051;
        public static int logFileMaxLines = 0x7f120052;
        public static int logFileName = 0x7f120053;
        public static int login_back = 0x7f120054;
        public static int login_click_here = 0x7f120055;
        public static int login_client_hint = 0x7f120056;
        public static int login_flex = 0x7f120057;
        public static int login_invalid = 0x7f120058;
        public static int login_password_hint = 0x7f120059;
        public static int login_remember = 0x7f12005a;
        public static int login_submit = 0x7f12005b;
        public static int login_update = 0x7f12005c;
        public static int login_username_hint = 0x7f12005d;
        public static int login_version = 0x7f12005e;
        public static int msg_add_boca_ethernet = 0x7f120085;
        public static int next = 0x7f1200c6;
        public static int offline_sync_failure = 0x7f1200c7;
        public static int pdf_image_desc = 0x7f1200cd;
        public static int pdf_pagination_filler = 0x7f1200ce;
        public static int pos_cash_invoice_passes = 0x7f1200cf;
        public static int pos_cash_invoice_season_tickets = 0x7f1200d0;
        public static int previous = 0x7f1200d1;
        public static int project_id = 0x7f1200d2;
        public static int scanner_no_wifi_warning = 0x7f1200d3;
        public static int scanner_offline_cancel_1 = 0x7f1200d4;
        public static int scanner_offline_cancel_2 = 0x7f1200d5;
        public static int scanner_offline_continue_1 = 0x7f1200d6;
        public static int scanner_offline_continue_2 = 0x7f1200d7;
        public static int scanner_offline_message = 0x7f1200d8;
        public static int scanner_offline_pre_message = 0x7f1200d9;
        public static int scanner_offline_title_1 = 0x7f1200da;
        public static int scanner_offline_title_2 = 0x7f1200db;
        public static int scanner_offline_warning = 0x7f1200dc;
        public static int stripe_chipper2x = 0x7f1200e4;
        public static int stripe_invalid_reader = 0x7f1200e5;
        public static int terms = 0x7f1200e6;
    }

    public static final class style {

        private style() {
        }

        public static int CustomTextAppearanceTab = 0x7f130122;
        public static int DialogTheme = 0x7f130123;
        public static int MaterialDialogStyle = 0x7f130138;
        public static int MaterialDialogTitle = 0x7f130139;
        public static int TabFilterLayout = 0x7f130197;
        public static int Theme_HometownGate = 0x7f130231;
        public static int Theme_HometownGate_AppBarOverlay = 0x7f130232;
        public static int Theme_HometownGate_NoActionBar = 0x7f130233;
        public static int Theme_HometownGate_PopupOverlay = 0x7f130234;
    }

    public static final class xml {

        private xml() {
        }

        public static int file_path = 0x7f150000;
    }
}
