/*
 * Gives the app's Android resources integer handles, grouped by resource kind into nested classes
 * such as color, id, layout and string, so code can name a resource as
 * AppResourceIds.string.app_name instead of a bare number. The outer class holds no logic. Each
 * nested class is a separate namespace of public static int fields, so the same field name can
 * appear in more than one group with a different value. Every value begins with 0x7f, and within a
 * group every value also shares the next byte, which differs from group to group, so a number's
 * group can be told from its first two bytes. Because the fields are not final, their values are
 * read when the program runs, and an assignment to one would be seen by every later reader.
 */
package com.mivotra.dejavu;

/**
 * Declared final and holding only static nested classes, so it works purely as a namespace: no
 * member needs an instance, and no state is kept in one.
 */
public final class AppResourceIds {

  /**
   * Color handles, all in the 0x7f05 range. Names sort in ascending ASCII order and the values
   * rise with them, but with gaps. For example, transparent65 is 0x7f050141 while the next entry,
   * white, is 0x7f050148, seven apart. A handle therefore can't be worked out by adding an offset
   * to a neighbour and must be read by name.
   */
  public static final class color {
    /**
     * Like every field in this file, this one is public static but not final. A switch case label
     * needs a constant expression, so it can't be used as one, and a read returns whatever the
     * field holds at that moment.
     */
    public static int auth_number_number_color = 0x7f05001d;
    public static int auth_number_slogan_color = 0x7f05001e;
    public static int auth_privacy_green_color = 0x7f05001f;
    public static int auth_privacy_switch_bg_color = 0x7f050020;
    public static int auth_privacy_switch_text_color = 0x7f050021;
    public static int barcodeLabelBg = 0x7f050026;
    public static int barcodeMaskColor = 0x7f050027;
    public static int barcodeTipTitle = 0x7f050028;
    public static int bg_dev_panel_btn_active = 0x7f050029;
    public static int bg_dev_panel_btn_inactive = 0x7f05002a;
    public static int bg_dev_panel_hint = 0x7f05002b;
    public static int bg_dev_panel_input = 0x7f05002c;
    public static int bg_dev_panel_item_desc = 0x7f05002d;
    public static int black = 0x7f05002e;
    public static int clay = 0x7f05003e;
    public static int divider = 0x7f050080;
    public static int fa = 0x7f050086;
    public static int forest = 0x7f050089;
    public static int forest_disable = 0x7f05008a;
    public static int gallery_save_image_divider = 0x7f05008b;
    public static int gallery_tab_layout_indicator = 0x7f05008c;
    public static int grey_pressed = 0x7f05008e;
    public static int ic_launcher_background = 0x7f050091;
    /**
     * Here ic_share_copylink is 0x7f050092, while drawable.ic_share_copylink below is 0x7f0700ca.
     * The two are unrelated numbers, so every reference must include the nested class name;
     * swapping them hands a color handle to code expecting a drawable one, or the reverse.
     */
    public static int ic_share_copylink = 0x7f050092;
    public static int ic_share_jike = 0x7f050093;
    public static int ic_share_save = 0x7f050094;
    public static int ic_share_timeline = 0x7f050095;
    public static int ic_share_wechat = 0x7f050096;
    public static int ic_share_weibo = 0x7f050097;
    public static int license_message = 0x7f050098;
    public static int license_message_border = 0x7f050099;
    public static int license_message_disagree = 0x7f05009a;
    public static int license_message_link = 0x7f05009b;
    public static int primary = 0x7f0500ef;
    public static int qiyu_button_color_state_list = 0x7f050123;
    public static int red = 0x7f050125;
    public static int shareActionText = 0x7f05012c;
    public static int shareDividerBg = 0x7f05012d;
    public static int shareIconText = 0x7f05012e;
    public static int transparent = 0x7f05013b;
    /**
     * Here transparent10 through transparent65 sit at consecutive values 0x7f05013c to 0x7f050141,
     * yet the number in each name has no link to the stored value: transparent10 is 0x7f05013c and
     * transparent20 is 0x7f05013d.
     */
    public static int transparent10 = 0x7f05013c;
    public static int transparent20 = 0x7f05013d;
    public static int transparent30 = 0x7f05013e;
    public static int transparent50 = 0x7f05013f;
    public static int transparent60 = 0x7f050140;
    public static int transparent65 = 0x7f050141;
    public static int white = 0x7f050148;
    public static int white40 = 0x7f050149;
    public static int white80 = 0x7f05014a;
  }

  /**
   * Dimension handles with the 0x7f06 prefix. The four splash entries take consecutive values,
   * 0x7f060098 to 0x7f06009b, and each one stands for a size that is looked up from resources when
   * the program runs, not for a size itself.
   */
  public static final class dimen {
    public static int ic_splash_bottom_height = 0x7f060098;
    public static int ic_splash_bottom_width = 0x7f060099;
    public static int ic_splash_header_height = 0x7f06009a;
    public static int ic_splash_header_width = 0x7f06009b;
  }

  /**
   * Animation handles with the 0x7f01 prefix. Names come in in/out pairs such as fade_in and
   * fade_out, but each is an independent handle (0x7f010020 and 0x7f010021), and nothing in this
   * class links one half of a pair to the other.
   */
  public static final class anim {
    public static int exit_no_anim = 0x7f01001f;
    public static int fade_in = 0x7f010020;
    public static int fade_out = 0x7f010021;
    public static int protocol_shake = 0x7f010032;
    public static int share_fade_in = 0x7f010043;
    public static int share_fade_out = 0x7f010044;
    public static int share_slide_in_bottom = 0x7f010045;
    public static int share_slide_out_bottom = 0x7f010046;
  }

  /**
   * View id handles with the 0x7f08 prefix, the largest group after string and drawable. They
   * identify single views inside a layout, unlike the layout group, whose handles name whole
   * layouts. Values rise with the ASCII order of the names, starting at 0x7f08000e, not at entry
   * zero.
   */
  public static final class id {
    public static int about_process_icon = 0x7f08000e;
    public static int action_bottom_layout = 0x7f08003d;
    public static int action_layout = 0x7f080042;
    public static int agree = 0x7f080053;
    public static int anniversary_splash_bg = 0x7f08005b;
    public static int anniversary_splash_layout = 0x7f08005c;
    public static int app_version = 0x7f08005f;
    public static int app_version_layout = 0x7f080060;
    public static int appbar_holder = 0x7f080061;
    public static int appbar_wrap = 0x7f080062;
    public static int back_layout = 0x7f08007d;
    public static int basic_info = 0x7f080080;
    public static int bottom = 0x7f080086;
    /**
     * Here id.cancel is 0x7f080099 and string.cancel is 0x7f0f0036: the same name with different
     * values, so only the enclosing class says which one is meant.
     */
    public static int cancel = 0x7f080099;
    public static int cancel_layout = 0x7f08009c;
    public static int close = 0x7f0800b1;
    public static int close_layout = 0x7f0800b2;
    public static int constraintLayout = 0x7f0800b7;
    public static int consult_fragment_root = 0x7f0800b8;
    public static int device_id = 0x7f0800d6;
    public static int device_id_layout = 0x7f0800d7;
    public static int disagree = 0x7f0800df;
    public static int download_process_bar = 0x7f0800e3;
    public static int download_process_title_txt = 0x7f0800e4;
    public static int drag_layout = 0x7f0800ed;
    public static int exact_image_view = 0x7f080103;
    public static int fast_image_view = 0x7f080108;
    public static int footer_view = 0x7f080114;
    public static int fragment_container = 0x7f080116;
    public static int gallery = 0x7f080119;
    public static int headerView = 0x7f080125;
    public static int home_container = 0x7f08012a;
    public static int indicator = 0x7f08013d;
    public static int ip_input = 0x7f080140;
    public static int ip_label = 0x7f080141;
    public static int ip_layout = 0x7f080142;
    public static int jike = 0x7f080153;
    public static int load_failure_hint = 0x7f080171;
    public static int load_failure_layout = 0x7f080172;
    public static int local_dev_server = 0x7f080175;
    public static int message = 0x7f08017d;
    public static int my_toolbar = 0x7f0801bb;
    public static int native_webView = 0x7f0801bc;
    public static int navigator = 0x7f0801be;
    public static int navigator_layout = 0x7f0801bf;
    public static int open = 0x7f0801d2;
    public static int open_layout = 0x7f0801d3;
    public static int open_once = 0x7f0801d4;
    public static int open_once_layout = 0x7f0801d5;
    public static int port_input = 0x7f080203;
    public static int port_label = 0x7f080204;
    public static int port_layout = 0x7f080205;
    public static int privacy_tip_description = 0x7f080209;
    public static int privacy_tip_title = 0x7f08020a;
    public static int privacy_top_tips = 0x7f08020b;
    /**
     * Here progressBar (0x7f08020d) and progress_bar (0x7f08020e) differ only in case and an
     * underscore, yet they are separate ids. progressBar sorts first because 'B' comes before '_'
     * in ASCII. Mixing them up points a lookup at a different view.
     */
    public static int progressBar = 0x7f08020d;
    public static int progress_bar = 0x7f08020e;
    public static int progress_text = 0x7f080211;
    public static int push_device_id = 0x7f080222;
    public static int push_device_id_layout = 0x7f080223;
    public static int relativeLayout1 = 0x7f08022f;
    public static int reload_image = 0x7f080230;
    public static int root_blur_view = 0x7f080246;
    public static int root_parent = 0x7f080247;
    public static int save_hint_icon = 0x7f08024b;
    public static int save_hint_layout = 0x7f08024c;
    public static int save_hint_text = 0x7f08024d;
    public static int save_layout = 0x7f08024e;
    public static int splash_lottie = 0x7f08027c;
    public static int surfaceView = 0x7f080295;
    public static int tabLayout = 0x7f080299;
    public static int title = 0x7f0802bd;
    public static int title_bg = 0x7f0802c1;
    public static int toolbar_back_btn = 0x7f0802c4;
    public static int toolbar_back_btn_layout = 0x7f0802c5;
    public static int toolbar_cancel_btn = 0x7f0802c6;
    public static int toolbar_done_btn = 0x7f0802c7;
    public static int toolbar_refresh_btn = 0x7f0802c8;
    public static int toolbar_save_btn = 0x7f0802c9;
    public static int toolbar_share_btn = 0x7f0802ca;
    public static int toolbar_title = 0x7f0802cb;
    public static int toolbar_title_icon = 0x7f0802cc;
    public static int toolbar_title_icon_layout = 0x7f0802cd;
    public static int update_cancel_btn = 0x7f080300;
    public static int user_id = 0x7f08030e;
    public static int user_id_layout = 0x7f08030f;
    public static int viewPager = 0x7f080319;
    public static int viewfinderView = 0x7f080323;
    public static int webview_fragment_root = 0x7f080327;
    public static int weibo = 0x7f080328;
    public static int wetchat_copylink = 0x7f08032a;
    public static int wetchat_friends = 0x7f08032b;
    public static int wetchat_save_photo = 0x7f08032c;
    public static int wetchat_timeline = 0x7f08032d;

  }

  /**
   * Launcher icon handles with the 0x7f0c prefix. Its four values run from 0x7f0c0000 to
   * 0x7f0c0003 with no gaps, as do the two xml values further down, unlike most other groups here.
   */
  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_dev = 0x7f0c0001;
    public static int ic_launcher_foreground = 0x7f0c0002;
    public static int ic_launcher_round = 0x7f0c0003;
  }

  /**
   * Drawable handles with the 0x7f07 prefix. Several names repeat names from other groups, yet the
   * values differ because the second byte does. For example, drawable.ic_qiyu_action_album is
   * 0x7f0700c2 while string.ic_qiyu_action_album is 0x7f0f0081.
   */
  public static final class drawable {
    public static int bg_gallery_image_reload = 0x7f07006a;
    public static int bg_gallery_indicator = 0x7f07006b;
    public static int bg_gallery_item_title = 0x7f07006c;
    public static int bg_gallery_tab_indicator = 0x7f07006d;
    public static int bg_layout_permission_license = 0x7f07006e;
    public static int bg_layout_permission_license_border = 0x7f07006f;
    public static int bg_privacy_login_btn = 0x7f070070;
    public static int bg_privacy_switch_btn = 0x7f070071;
    public static int bg_privacy_wechat_login = 0x7f070072;
    public static int bg_qiyu_customer_message = 0x7f070073;
    public static int bg_qiyu_quick_entry = 0x7f070074;
    public static int bg_qiyu_robot_back = 0x7f070075;
    public static int bg_rexxar_local_edit_text_selected = 0x7f070076;
    public static int bg_rexxar_local_edit_text_unselected = 0x7f070077;
    public static int bg_save_gallery_image = 0x7f070078;
    public static int bg_save_gallery_image_hint = 0x7f070079;
    public static int bg_share_fragment = 0x7f07007a;
    public static int bg_share_item = 0x7f07007b;
    public static int bg_view_privacy_top_tips = 0x7f07007c;
    public static int checkbox_num_selector = 0x7f070085;
    public static int dialog_page_background = 0x7f07009f;
    public static int download_cancel_btn_selector = 0x7f0700a0;
    public static int download_cancel_normal = 0x7f0700a1;
    public static int download_cancel_press = 0x7f0700a2;
    public static int download_icon = 0x7f0700a3;
    public static int download_progress_horizontal = 0x7f0700a4;
    public static int ic_action_arrow = 0x7f0700ac;
    public static int ic_action_share = 0x7f0700ad;
    public static int ic_arrow_left = 0x7f0700ae;
    public static int ic_back = 0x7f0700af;
    public static int ic_back_arrow = 0x7f0700b0;
    public static int ic_chevron_right = 0x7f0700b1;
    public static int ic_gallery_back = 0x7f0700b4;
    public static int ic_gallery_image_load_failure = 0x7f0700b5;
    public static int ic_gallery_image_saving_failure_hint = 0x7f0700b6;
    public static int ic_nav_back_arrow = 0x7f0700bc;
    public static int ic_notification_small_icon = 0x7f0700bd;
    public static int ic_privacy_checked = 0x7f0700be;
    public static int ic_privacy_unchecked = 0x7f0700bf;
    public static int ic_privacy_wechat_login = 0x7f0700c0;
    public static int ic_ps_custom_arrow_black = 0x7f0700c1;
    public static int ic_qiyu_action_album = 0x7f0700c2;
    public static int ic_qiyu_action_audio = 0x7f0700c3;
    public static int ic_qiyu_action_camera = 0x7f0700c4;
    public static int ic_qiyu_action_more = 0x7f0700c5;
    public static int ic_qiyu_action_smile = 0x7f0700c6;
    public static int ic_qiyu_msg_green_backgroud_right = 0x7f0700c7;
    public static int ic_save_gallery_image = 0x7f0700c8;
    /**
     * The share icons here number seven, from ic_share_cancel (0x7f0700c9) to ic_share_weibo
     * (0x7f0700cf). The color group has six entries with the same names but no ic_share_cancel, so
     * matching a share icon to a color by name finds nothing for cancel.
     */
    public static int ic_share_cancel = 0x7f0700c9;
    public static int ic_share_copylink = 0x7f0700ca;
    public static int ic_share_jike = 0x7f0700cb;
    public static int ic_share_save = 0x7f0700cc;
    public static int ic_share_timeline = 0x7f0700cd;
    public static int ic_share_wechat = 0x7f0700ce;
    public static int ic_share_weibo = 0x7f0700cf;
    public static int ic_splash_anniversary_bg1 = 0x7f0700d0;
    public static int ic_splash_anniversary_bg2 = 0x7f0700d1;
    public static int ic_splash_anniversary_title = 0x7f0700d2;
    public static int ic_splash_bottom = 0x7f0700d3;
    public static int ic_splash_header_one_cat = 0x7f0700d4;
    public static int ic_splash_header_two_cats = 0x7f0700d5;
    public static int ic_watermark_mivotra = 0x7f0700d6;
    public static int ic_wechat_share_icon = 0x7f0700d7;
    public static int landing = 0x7f0700d8;
    public static int num_oval_blue = 0x7f0700f6;
    public static int num_oval_blue_def = 0x7f0700f7;
    public static int num_oval_primary = 0x7f0700f8;
    public static int page_background_color = 0x7f0700f9;
    public static int progressbar = 0x7f0700fa;
    public static int ps_custom_dejavu_num_selected = 0x7f070107;
    public static int splash_layers = 0x7f070140;
    public static int ysf_def_avatar_staff = 0x7f070172;
    public static int ysf_ic_input_keyboard_back = 0x7f0701e2;
  }

  /**
   * Layout handles with the 0x7f0b prefix. The views inside these layouts are named through the id
   * group, and the two kinds of handle must not be swapped: layout.toolbar is 0x7f0b0099, while
   * id.my_toolbar is 0x7f0801bb.
   */
  public static final class layout {
    public static int activity_dev_panel = 0x7f0b001c;
    public static int activity_gallery = 0x7f0b001e;
    public static int activity_scanner = 0x7f0b001f;
    public static int activity_splash = 0x7f0b0020;
    public static int activity_webview = 0x7f0b0022;
    public static int appbar = 0x7f0b0023;
    public static int custom_full_port = 0x7f0b0027;
    public static int download_progress = 0x7f0b0037;
    public static int fragment_dejavu_consult = 0x7f0b0038;
    public static int fragment_dev_panel = 0x7f0b0039;
    public static int fragment_fullscreen_webview = 0x7f0b003a;
    public static int fragment_home = 0x7f0b003b;
    public static int fragment_native_webview = 0x7f0b003c;
    public static int fragment_rexxar_local_confg = 0x7f0b003d;
    public static int fragment_share = 0x7f0b003e;
    public static int fragment_webview = 0x7f0b003f;
    public static int include_divider = 0x7f0b0042;
    public static int item_page_image_view = 0x7f0b0043;
    public static int layout_permission_license = 0x7f0b0044;
    public static int layout_permission_license_confirm = 0x7f0b0045;
    public static int toolbar = 0x7f0b0099;
  }

  /**
   * XML resource handles with the 0x7f12 prefix: two consecutive values starting at 0x7f120000.
   */
  public static final class xml {
    public static int file_paths_upgrade = 0x7f120000;
    public static int network_security_debug_config = 0x7f120001;
  }

  /**
   * Raw resource handles with the 0x7f0e prefix. Its only entry, keep, has the value 0x7f0e0001.
   */
  public static final class raw {
    public static int keep = 0x7f0e0001;
  }

  /**
   * String handles with the 0x7f0f prefix, the longest group here. Holding one of these ints is
   * not holding text: the handle has to be resolved through the app's resources when the program
   * runs to get the characters.
   */
  public static final class string {
    public static int allow_notification = 0x7f0f002c;
    public static int apk_path = 0x7f0f002d;
    public static int app_name = 0x7f0f002e;
    public static int app_name_dev = 0x7f0f002f;
    public static int auth_number_protocol_not_checked = 0x7f0f0031;
    public static int camera_permission_required = 0x7f0f0035;
    public static int cancel = 0x7f0f0036;
    public static int cancel_notification = 0x7f0f0037;
    public static int cur_ver_is = 0x7f0f0052;
    public static int custom_interval_upgrade = 0x7f0f0053;
    public static int custom_interval_upgrade_tip = 0x7f0f0054;
    public static int default_interval_upgrade = 0x7f0f0055;
    public static int default_interval_upgrade_tip = 0x7f0f0056;
    public static int dev_panel_title = 0x7f0f0057;
    public static int dev_rexxar_local_config = 0x7f0f0058;
    public static int dev_rexxar_local_config_invalid_ip = 0x7f0f0059;
    public static int dev_rexxar_local_config_invalid_mode = 0x7f0f005a;
    public static int dev_rexxar_local_config_invalid_port = 0x7f0f005b;
    public static int dev_rexxar_local_request_failure = 0x7f0f005c;
    public static int dev_rexxar_local_request_failure_action_config = 0x7f0f005d;
    public static int dev_rexxar_local_request_failure_action_dismiss = 0x7f0f005e;
    public static int dev_rexxar_local_request_failure_action_retry = 0x7f0f005f;
    public static int dev_rexxar_local_request_failure_connect_message = 0x7f0f0060;
    public static int dev_rexxar_local_request_failure_title = 0x7f0f0061;
    public static int dev_rexxar_local_request_failure_wifi_required_message = 0x7f0f0062;
    public static int download_cancel = 0x7f0f0063;
    public static int download_exception = 0x7f0f0064;
    public static int download_finish = 0x7f0f0065;
    public static int downloading = 0x7f0f0066;
    public static int force_upgrade = 0x7f0f0072;
    public static int gallery_image_action_save = 0x7f0f0075;
    public static int gallery_image_load_failure_hint = 0x7f0f0076;
    public static int gallery_image_load_failure_reload = 0x7f0f0077;
    public static int go_to_settings = 0x7f0f0078;
    public static int ic_qiyu_action_album = 0x7f0f0081;
    public static int ic_qiyu_action_camara = 0x7f0f0082;
    public static int image_browser_title = 0x7f0f0084;
    public static int install = 0x7f0f0085;
    public static int install_new = 0x7f0f0086;
    public static int jike_app_not_installed = 0x7f0f0088;
    public static int location_permission_required = 0x7f0f008a;
    public static int login_fail = 0x7f0f008b;
    public static int logout_cancel = 0x7f0f008c;
    public static int logout_confirm = 0x7f0f008d;
    public static int logout_out = 0x7f0f008e;
    public static int message_permission_license = 0x7f0f0091;
    public static int more_back_press_to_exit = 0x7f0f0092;
    /**
     * Here more_back_press_to_exit is 0x7f0f0092 and multi_upgrade, the next name in order, is
     * 0x7f0f00b6, a gap of 36. This is another case where neighbouring names do not mean
     * neighbouring numbers.
     */
    public static int multi_upgrade = 0x7f0f00b6;
    public static int native_action_camara = 0x7f0f00b7;
    public static int native_action_photo = 0x7f0f00b8;
    public static int notice = 0x7f0f00ba;
    public static int notification_account_channel_name = 0x7f0f00bb;
    public static int notification_channel_name = 0x7f0f00bc;
    public static int notification_description = 0x7f0f00bd;
    public static int notification_im_channel_name = 0x7f0f00be;
    public static int notification_normal_channel_name = 0x7f0f00bf;
    public static int notification_order_and_express_channel_name = 0x7f0f00c0;
    public static int notification_subscription_channel_name = 0x7f0f00c1;
    public static int open_app_setting_guide = 0x7f0f00c2;
    public static int open_notification_setting = 0x7f0f00c3;
    public static int permission_dialog_cancel = 0x7f0f00d0;
    public static int permission_dialog_ok = 0x7f0f00d1;
    public static int permission_license_agree = 0x7f0f00d2;
    public static int permission_license_confirm_message = 0x7f0f00d3;
    public static int permission_license_disagree = 0x7f0f00d4;
    public static int permission_license_later = 0x7f0f00d5;
    public static int permission_license_title = 0x7f0f00d6;
    public static int permission_main_rationale_text = 0x7f0f00d7;
    public static int phone_login_failure = 0x7f0f00d8;
    public static int preference_file_key = 0x7f0f00d9;
    public static int privacy_camera_tips_title = 0x7f0f00da;
    public static int privacy_location_tips_title = 0x7f0f00db;
    public static int privacy_login_btn_text = 0x7f0f00dc;
    public static int privacy_storage_tips_title = 0x7f0f00dd;
    public static int privacy_wechat_login = 0x7f0f00de;
    public static int qiyu_audio_permission = 0x7f0f012d;
    public static int qiyu_audio_permission_not_allowed = 0x7f0f012e;
    public static int qiyu_camara_permission = 0x7f0f012f;
    public static int qiyu_camera_permission_not_allowed = 0x7f0f0130;
    public static int qiyu_full_read_image_permission_not_allowed = 0x7f0f0131;
    public static int qiyu_media_permission = 0x7f0f0132;
    public static int qiyu_message_abstract_text = 0x7f0f0133;
    public static int qiyu_notification_permission = 0x7f0f0134;
    public static int qiyu_page_title = 0x7f0f0135;
    public static int qiyu_permission_config_title = 0x7f0f0136;
    public static int qiyu_permission_notification_need_allowed = 0x7f0f0137;
    public static int qiyu_permission_request_title = 0x7f0f0138;
    public static int qiyu_storage_permission = 0x7f0f0139;
    public static int qiyu_storage_permission_not_allowed = 0x7f0f013a;
    public static int save_gallery_image_failure = 0x7f0f013f;
    public static int save_gallery_image_success = 0x7f0f0140;
    public static int share_copylink_copy_success = 0x7f0f0143;
    public static int share_copylink_title = 0x7f0f0144;
    public static int share_jike_more = 0x7f0f0145;
    public static int share_jike_title = 0x7f0f0146;
    public static int share_save_photo_failure = 0x7f0f0147;
    public static int share_save_photo_success = 0x7f0f0148;
    public static int share_save_title = 0x7f0f0149;
    public static int share_timeline_title = 0x7f0f014a;
    public static int share_title = 0x7f0f014b;
    public static int share_wechat_title = 0x7f0f014c;
    public static int share_weibo_title = 0x7f0f014d;
    public static int single_upgrade = 0x7f0f0152;
    public static int sure = 0x7f0f0154;
    public static int switch_msg = 0x7f0f0155;
    public static int text_copy_to_clipboard = 0x7f0f0157;
    public static int tips_scan_code = 0x7f0f0158;
    /**
     * Here tips_scan_code (0x7f0f0158) and tips_scan_code_null (0x7f0f0159) are two distinct
     * entries. The suffix makes the second sort right after the first, but it shares nothing else
     * with it.
     */
    public static int tips_scan_code_null = 0x7f0f0159;
    public static int toolbar_cancel = 0x7f0f015b;
    public static int toolbar_done = 0x7f0f015c;
    public static int unknown_upgrade_state = 0x7f0f015d;
    public static int upgrade = 0x7f0f0162;
    public static int upgrade_release = 0x7f0f0164;
    public static int warning_updating = 0x7f0f0165;
    public static int wechat_app_not_installed = 0x7f0f0167;
    public static int write_external_storage_permission_required = 0x7f0f0168;
  }

  /**
   * Style handles with the 0x7f10 prefix. ASCII sorting shows clearly here: every name beginning
   * with a capital letter, AlertDialog through Download_ProgressBar_Horizontal, comes before the
   * names beginning with a lowercase letter, and the values rise to match, from 0x7f100000 to
   * 0x7f1002d8.
   */
  public static final class style {
    /**
     * AlertDialog (0x7f100000) and DejavuAlertDialogTheme (0x7f1000e8) are separate styles; a
     * similar name does not mean one refers to the other.
     */
    public static int AlertDialog = 0x7f100000;
    public static int AppThemeNew = 0x7f100009;
    public static int DejavuAlertDialogTheme = 0x7f1000e8;
    public static int DejavuGalleryTheme = 0x7f1000e9;
    public static int DejavuGalleryTheme_TabLayout = 0x7f1000ea;
    public static int DejavuNegativeButtonStyle = 0x7f1000eb;
    public static int DejavuPositiveButtonStyle = 0x7f1000ec;
    public static int DejavuSplashTheme = 0x7f1000ed;
    public static int Download_ProgressBar_Horizontal = 0x7f1000ee;
    public static int diaDogFragmentNavigationBarColor = 0x7f1002d3;
    public static int notify_progress = 0x7f1002d6;
    public static int notify_title = 0x7f1002d7;
    /**
     * This is the highest style value, 0x7f1002d8. Together with 0x7f1002d3, 0x7f1002d6 and
     * 0x7f1002d7, it shows that the lowercase block is not contiguous either.
     */
    public static int shareDiaDogFragment = 0x7f1002d8;

  }
}
