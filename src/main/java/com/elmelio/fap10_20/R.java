package com.elmelio.fap10_20;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int baud_rate = 0x7f030000;
        public static int data = 0x7f030001;
        public static int fir = 0x7f030002;
        public static int image = 0x7f030003;
        public static int reply_entries = 0x7f030004;
        public static int reply_values = 0x7f030005;
        public static int template = 0x7f030006;
    }

    public static final class attr {
        private attr() {}

        public static int fullscreenBackgroundColor = 0x7f040216;
        public static int fullscreenTextColor = 0x7f040217;
        public static int mainTitle = 0x7f0402d5;
        public static int srcLeftIcon = 0x7f0403f8;
        public static int srcRightIcon = 0x7f0403f9;
    }

    public static final class color {
        private color() {}

        public static int background = 0x7f06001d;
        public static int black_overlay = 0x7f060022;
        public static int colorAccent = 0x7f060031;
        public static int colorPrimary = 0x7f060032;
        public static int colorPrimaryDark = 0x7f060033;
        public static int colorPrimaryLight = 0x7f060034;
        public static int colorSecondary = 0x7f060035;
        public static int divider = 0x7f06006b;
        public static int error = 0x7f06006c;
        public static int errorAccent = 0x7f06006d;
        public static int gradient_end = 0x7f060072;
        public static int gradient_mid = 0x7f060073;
        public static int gradient_start = 0x7f060074;
        public static int info = 0x7f060077;
        public static int light_blue_900 = 0x7f060078;
        public static int light_blue_A400 = 0x7f060079;
        public static int success = 0x7f060319;
        public static int surface = 0x7f06031a;
        public static int teal_700 = 0x7f060321;
        public static int text_primary = 0x7f060322;
        public static int text_secondary = 0x7f060323;
        public static int warning = 0x7f060326;
        public static int white = 0x7f060327;
    }

    public static final class dimen {
        private dimen() {}

        public static int debug_scan_fab_margin = 0x7f07005d;
        public static int fab_margin = 0x7f070091;
        public static int set_code_radio_width = 0x7f070324;
        public static int setting_item_detail_text_size = 0x7f070325;
        public static int setting_item_layout_height = 0x7f070326;
        public static int setting_item_switch_height = 0x7f070327;
        public static int setting_item_switch_width = 0x7f070328;
        public static int setting_item_text_size = 0x7f070329;
        public static int title_return_size = 0x7f07032b;
        public static int toolbar_height = 0x7f07032c;
        public static int toolbar_left_height = 0x7f07032d;
        public static int toolbar_left_text_size = 0x7f07032e;
        public static int toolbar_left_width = 0x7f07032f;
        public static int toolbar_point_size = 0x7f070330;
        public static int toolbar_right_height = 0x7f070331;
        public static int toolbar_right_width = 0x7f070332;
        public static int toolbar_state_size = 0x7f070333;
        public static int toolbar_title_text_size = 0x7f070334;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_gradient = 0x7f08007a;
        public static int bg_spinner = 0x7f08007b;
        public static int button_bg = 0x7f080084;
        public static int button_bgsucess = 0x7f080085;
        public static int g_time_logo = 0x7f08009e;
        public static int gtimemobilebg = 0x7f0800a1;
        public static int ic_arrow_back_black_24dp = 0x7f0800a3;
        public static int ic_arrow_back_white = 0x7f0800a4;
        public static int ic_check_circle = 0x7f0800ac;
        public static int ic_clone = 0x7f0800af;
        public static int ic_download = 0x7f0800b0;
        public static int ic_faild_24 = 0x7f0800b1;
        public static int ic_finger = 0x7f0800b2;
        public static int ic_fingerprint = 0x7f0800b3;
        public static int ic_info = 0x7f0800b4;
        public static int ic_launcher_background = 0x7f0800b6;
        public static int ic_launcher_foreground = 0x7f0800b7;
        public static int ic_menu_stop = 0x7f0800bb;
        public static int ic_person = 0x7f0800c0;
        public static int ic_printer = 0x7f0800c1;
        public static int ic_printer2 = 0x7f0800c2;
        public static int ic_psam = 0x7f0800c3;
        public static int ic_scan = 0x7f0800c4;
        public static int ic_search = 0x7f0800c5;
        public static int ic_sucess_icon_24 = 0x7f0800c7;
        public static int ic_sync = 0x7f0800c8;
        public static int ic_tablet = 0x7f0800c9;
        public static int ic_view_list = 0x7f0800ca;
        public static int icon_arrow_right = 0x7f0800cb;
        public static int icon_setting = 0x7f0800cc;
        public static int icon_settings_24 = 0x7f0800cd;
        public static int img = 0x7f0800ce;
        public static int img_1 = 0x7f0800cf;
        public static int logo = 0x7f0800d1;
    }

    public static final class id {
        private id() {}

        public static int FirstFragment = 0x7f090005;
        public static int Pwd = 0x7f090008;
        public static int SecondFragment = 0x7f09000e;
        public static int UserName = 0x7f090011;
        public static int action_FirstFragment_to_SecondFragment = 0x7f090034;
        public static int action_SecondFragment_to_FirstFragment = 0x7f090035;
        public static int alg = 0x7f09004d;
        public static int btn_cancel = 0x7f090062;
        public static int btn_clear = 0x7f090063;
        public static int btn_clone = 0x7f090064;
        public static int btn_enrol = 0x7f090065;
        public static int btn_login = 0x7f090066;
        public static int btn_mode_equipment = 0x7f090067;
        public static int btn_mode_matricule = 0x7f090068;
        public static int btn_save = 0x7f090069;
        public static int btn_search = 0x7f09006a;
        public static int btn_select_all = 0x7f09006b;
        public static int btn_settings = 0x7f09006c;
        public static int btn_sync = 0x7f09006d;
        public static int btn_sync_all = 0x7f09006e;
        public static int btn_sync_empreintes = 0x7f09006f;
        public static int btn_sync_gps = 0x7f090070;
        public static int btn_sync_pointages = 0x7f090071;
        public static int btn_view_local = 0x7f090072;
        public static int cardView = 0x7f090075;
        public static int card_clone = 0x7f090076;
        public static int card_progress = 0x7f090077;
        public static int card_results = 0x7f090078;
        public static int card_set = 0x7f090079;
        public static int card_summary = 0x7f09007a;
        public static int card_sync = 0x7f09007b;
        public static int card_view = 0x7f09007c;
        public static int card_viewEnrol = 0x7f09007d;
        public static int container_equipment = 0x7f090091;
        public static int container_matricule = 0x7f090092;
        public static int dateDayCord = 0x7f09009e;
        public static int devStatu = 0x7f0900aa;
        public static int done = 0x7f0900b2;
        public static int employeeIDSp = 0x7f0900c2;
        public static int employeeName = 0x7f0900c3;
        public static int et_equipment_name = 0x7f0900c9;
        public static int et_matricule = 0x7f0900ca;
        public static int finger = 0x7f0900d3;
        public static int fingerNameSp = 0x7f0900d4;
        public static int fpData = 0x7f0900de;
        public static int fpData_capture = 0x7f0900df;
        public static int host_btn_capture = 0x7f0900ef;
        public static int host_btn_verify = 0x7f0900f0;
        public static int host_et_user_id = 0x7f0900f1;
        public static int host_sp_template = 0x7f0900f2;
        public static int host_tv_title_template = 0x7f0900f3;
        public static int host_tv_title_userId = 0x7f0900f4;
        public static int iconNet = 0x7f0900f6;
        public static int imageViewLogo = 0x7f0900fe;
        public static int iv_finger = 0x7f090105;
        public static int ll_fun = 0x7f090113;
        public static int logo_container = 0x7f090115;
        public static int menu_settings = 0x7f090130;
        public static int nav_graph = 0x7f090154;
        public static int nav_graph2 = 0x7f090155;
        public static int nsv_log = 0x7f090165;
        public static int pb_bar = 0x7f090181;
        public static int progressBar = 0x7f09018b;
        public static int progress_all = 0x7f09018c;
        public static int progress_bar = 0x7f09018d;
        public static int progress_empreintes = 0x7f09018f;
        public static int progress_gps = 0x7f090190;
        public static int progress_pointages = 0x7f090192;
        public static int rv_fingerprints = 0x7f0901a0;
        public static int settings = 0x7f0901ba;
        public static int snackbar_container = 0x7f0901c5;
        public static int status_enrol = 0x7f0901db;
        public static int status_scan = 0x7f0901dc;
        public static int textView = 0x7f0901f7;
        public static int textView2 = 0x7f0901f8;
        public static int toggle_clone_mode = 0x7f090207;
        public static int toolbar = 0x7f090208;
        public static int tv_empreintes_count = 0x7f090217;
        public static int tv_gps_count = 0x7f090218;
        public static int tv_log = 0x7f090219;
        public static int tv_pointages_count = 0x7f09021a;
        public static int tv_progress_details = 0x7f09021b;
        public static int tv_progress_percent = 0x7f09021c;
        public static int tv_progress_status = 0x7f09021d;
        public static int tv_result_count = 0x7f09021e;
        public static int tv_result_title = 0x7f09021f;
        public static int tv_selected_count = 0x7f090220;
        public static int tv_summary = 0x7f090221;
        public static int tv_title = 0x7f090222;
        public static int tv_title_log = 0x7f090223;
        public static int tv_total_size = 0x7f090224;
        public static int userCheck = 0x7f09022a;
        public static int v_line1 = 0x7f09022b;
    }

    public static final class layout {
        private layout() {}

        public static int activity_clocking = 0x7f0c001c;
        public static int activity_clone_fingerprints = 0x7f0c001d;
        public static int activity_enrol_finger_print = 0x7f0c001e;
        public static int activity_fingerprint_with_db = 0x7f0c001f;
        public static int activity_home = 0x7f0c0020;
        public static int activity_login = 0x7f0c0021;
        public static int activity_restart_app = 0x7f0c0022;
        public static int activity_start = 0x7f0c0023;
        public static int activity_sync = 0x7f0c0024;
        public static int dialog_change_mode = 0x7f0c0035;
        public static int settings_activity = 0x7f0c0086;
    }

    public static final class menu {
        private menu() {}

        public static int menu_settings = 0x7f0e0000;
    }

    public static final class navigation {
        private navigation() {}

        public static int nav_graph = 0x7f0f0000;
        public static int nav_graph2 = 0x7f0f0001;
    }

    public static final class raw {
        private raw() {}

        public static int accessgr = 0x7f110000;
        public static int denyup = 0x7f110001;
        public static int dingdj5 = 0x7f110002;
        public static int dinied = 0x7f110003;
        public static int granted = 0x7f110004;
    }

    public static final class string {
        private string() {}

        public static int action_settings = 0x7f12001b;
        public static int app_name = 0x7f12001d;
        public static int attachment_summary_off = 0x7f12001f;
        public static int attachment_summary_on = 0x7f120020;
        public static int attachment_title = 0x7f120021;
        public static int btn_capacity = 0x7f120028;
        public static int btn_capture = 0x7f120029;
        public static int btn_capture_all_type = 0x7f12002a;
        public static int btn_clear = 0x7f12002b;
        public static int btn_clear_mb = 0x7f12002c;
        public static int btn_db_show = 0x7f12002d;
        public static int btn_download = 0x7f12002e;
        public static int btn_enroll = 0x7f12002f;
        public static int btn_export_image = 0x7f120030;
        public static int btn_export_template = 0x7f120031;
        public static int btn_init = 0x7f120032;
        public static int btn_match = 0x7f120033;
        public static int btn_mode = 0x7f120034;
        public static int btn_remove = 0x7f120035;
        public static int btn_search = 0x7f120036;
        public static int btn_upload = 0x7f120037;
        public static int btn_verify = 0x7f120038;
        public static int copy_rigth = 0x7f120057;
        public static int dummy_button = 0x7f120059;
        public static int dummy_content = 0x7f12005a;
        public static int first_fragment_label = 0x7f120061;
        public static int host_btn_test_quality = 0x7f120063;
        public static int lorem_ipsum = 0x7f120066;
        public static int messages_header = 0x7f12008d;
        public static int next = 0x7f1200ce;
        public static int previous = 0x7f1200d6;
        public static int reply_title = 0x7f1200d7;
        public static int second_fragment_label = 0x7f1200dc;
        public static int signature_title = 0x7f1200df;
        public static int sync_header = 0x7f1200e2;
        public static int sync_title = 0x7f1200e3;
        public static int text_buffer_id = 0x7f1200e4;
        public static int text_device = 0x7f1200e5;
        public static int text_fir_Type = 0x7f1200e6;
        public static int text_image_Type = 0x7f1200e7;
        public static int text_info = 0x7f1200e8;
        public static int text_template = 0x7f1200e9;
        public static int text_template_Type = 0x7f1200ea;
        public static int text_user_id = 0x7f1200eb;
        public static int title_activity_clone_fingerprints = 0x7f1200ec;
        public static int title_activity_enrol_finger_print = 0x7f1200ed;
        public static int title_activity_fullscreen = 0x7f1200ee;
        public static int title_activity_settings = 0x7f1200ef;
        public static int tv_null = 0x7f1200f0;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Fap10_20 = 0x7f130059;
        public static int Base_Theme_HideApp = 0x7f13005a;
        public static int FullScreenTheme = 0x7f130125;
        public static int ThemeOverlay_FAP1020_FullscreenContainer = 0x7f1302a4;
        public static int Theme_Fap10_20 = 0x7f13024a;
        public static int Theme_HideAppSimple = 0x7f13024c;
        public static int Theme_HideApp_Fullscreen = 0x7f13024b;
        public static int Widget_Theme_HideApp_ActionBar_Fullscreen = 0x7f13048d;
        public static int Widget_Theme_HideApp_ButtonBar_Fullscreen = 0x7f13048e;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] FullscreenAttrs = { 0x7f040216, 0x7f040217 };
        public static int FullscreenAttrs_fullscreenBackgroundColor = 0;
        public static int FullscreenAttrs_fullscreenTextColor = 1;
        public static int[] TopToolbar = { 0x7f0402d5, 0x7f0403f8, 0x7f0403f9 };
        public static int TopToolbar_mainTitle = 0;
        public static int TopToolbar_srcLeftIcon = 1;
        public static int TopToolbar_srcRightIcon = 2;
    }

    public static final class xml {
        private xml() {}

        public static int device_admin_rules = 0x7f150000;
        public static int nfc_tech_filter = 0x7f150001;
        public static int root_preferences = 0x7f150002;
    }
}
