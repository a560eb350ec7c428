package com.renvobex.zesondialer;

public final class R {

    private R() {
    }

    public static final class anim {

        private anim() {
        }

        public static int fade_in = 2130771996;

        public static int fade_out = 2130771997;

        public static int fade_out_scale = 2130771998;

        public static int picker_slide_down = 2130772015;

        public static int picker_slide_up = 2130772016;

        public static int scale_in = 2130772017;

        public static int scale_out = 2130772018;

        public static int slide_in_left = 2130772019;

        public static int slide_in_right = 2130772020;

        public static int slide_out_left = 2130772021;

        public static int slide_out_right = 2130772022;
    }

    public static final class bool {

        private bool() {
        }

        public static int light_system_bars = 2130968578;
    }

    public static final class color {

        private color() {
        }

        public static int accent_call = 2131034137;

        public static int avatar_color = 2131034142;

        public static int background = 2131034143;

        public static int black = 2131034148;

        public static int bottom_nav_pill = 2131034149;

        public static int bottom_sheet_fill = 2131034150;

        public static int bottom_sheet_handle = 2131034151;

        public static int bottom_sheet_stroke = 2131034152;

        public static int call_action_fill = 2131034161;

        public static int call_action_glow = 2131034162;

        public static int call_action_stroke = 2131034163;

        public static int call_avatar_glow = 2131034164;

        public static int call_avatar_stroke = 2131034165;

        public static int call_btn_stroke = 2131034166;

        public static int call_btn_surface = 2131034167;

        public static int cd_bg_bottom = 2131034174;

        public static int cd_bg_mid = 2131034175;

        public static int cd_bg_top = 2131034176;

        public static int cd_delete_red = 2131034177;

        public static int cd_divider = 2131034178;

        public static int cd_glass_end = 2131034179;

        public static int cd_glass_fill = 2131034180;

        public static int cd_glass_stroke = 2131034181;

        public static int cd_glow = 2131034182;

        public static int cd_icon = 2131034183;

        public static int cd_quick_fill = 2131034184;

        public static int cd_quick_glow = 2131034185;

        public static int cd_quick_stroke = 2131034186;

        public static int cd_ring = 2131034187;

        public static int charcoal = 2131034188;

        public static int circle_btn_stroke = 2131034189;

        public static int circle_btn_surface = 2131034190;

        public static int dial_key = 2131034229;

        public static int dial_key_bottom = 2131034230;

        public static int dial_key_stroke = 2131034231;

        public static int dial_key_top = 2131034232;

        public static int dialer_bg = 2131034233;

        public static int divider = 2131034238;

        public static int divider_contact = 2131034239;

        public static int error_red = 2131034242;

        public static int history_card = 2131034247;

        public static int history_card_border = 2131034248;

        public static int incoming_green = 2131034249;

        public static int index_letter = 2131034250;

        public static int index_pill = 2131034251;

        public static int missed_red = 2131034851;

        public static int nav_bar = 2131034907;

        public static int nav_glass = 2131034908;

        public static int nav_glass_stroke = 2131034909;

        public static int nav_selected = 2131034910;

        public static int nav_unselected = 2131034911;

        public static int outgoing_cyan = 2131034914;

        public static int picker_background = 2131034915;

        public static int primary = 2131034916;

        public static int primary_container = 2131034917;

        public static int primary_dark = 2131034918;

        public static int recents_call_btn = 2131034927;

        public static int ripple_white = 2131034930;

        public static int scrim = 2131034931;

        public static int search_pill = 2131034932;

        public static int search_pill_focused = 2131034933;

        public static int search_stroke = 2131034934;

        public static int search_stroke_focused = 2131034935;

        public static int secondary = 2131034936;

        public static int segment_selected = 2131034941;

        public static int settings_card = 2131034942;

        public static int settings_card_border = 2131034943;

        public static int settings_divider = 2131034944;

        public static int settings_row_icon = 2131034945;

        public static int settings_row_icon_stroke = 2131034946;

        public static int sim_dialog_fill = 2131034947;

        public static int sim_dialog_stroke = 2131034948;

        public static int splash_bg = 2131034949;

        public static int splash_glow = 2131034950;

        public static int splash_glow_core = 2131034951;

        public static int surface = 2131034952;

        public static int surface_variant = 2131034953;

        public static int text_hint = 2131034960;

        public static int text_primary = 2131034961;

        public static int text_secondary = 2131034962;

        public static int video_app_icon = 2131034965;

        public static int video_row_end = 2131034966;

        public static int video_row_start = 2131034967;

        public static int white = 2131034968;
    }

    public static final class dimen {

        private dimen() {
        }

        public static int avatar_default = 2131099730;

        public static int avatar_hero = 2131099731;

        public static int avatar_large = 2131099732;

        public static int avatar_small = 2131099733;

        public static int bottom_nav_pill_height = 2131099734;

        public static int bottom_nav_pill_margin_h = 2131099735;

        public static int bottom_nav_pill_margin_v = 2131099736;

        public static int bottom_nav_pill_width = 2131099737;

        public static int card_elevation = 2131099738;

        public static int card_radius = 2131099739;

        public static int cd_avatar = 2131099743;

        public static int cd_avatar_ring = 2131099744;

        public static int cd_card_radius = 2131099745;

        public static int cd_header_btn = 2131099746;

        public static int cd_header_icon = 2131099747;

        public static int cd_quick_btn = 2131099748;

        public static int cd_quick_icon = 2131099749;

        public static int cd_row_icon = 2131099750;

        public static int dial_key_circle_size = 2131099808;

        public static int dial_key_size = 2131099809;

        public static int dial_pad_height = 2131099810;

        public static int dial_t9_max_height = 2131099811;

        public static int fab_call_size = 2131099814;

        public static int icon_btn_call = 2131099825;

        public static int icon_btn_round = 2131099826;

        public static int incall_action_size = 2131099827;

        public static int incall_circle_icon_size = 2131099828;

        public static int incall_circle_size = 2131099829;

        public static int incall_end_size = 2131099830;

        public static int spacing_lg = 2131100472;

        public static int spacing_md = 2131100473;

        public static int spacing_sm = 2131100474;

        public static int spacing_xl = 2131100475;

        public static int spacing_xs = 2131100476;

        public static int text_dial_digit = 2131100484;

        public static int text_dial_number = 2131100485;

        public static int text_lg = 2131100486;

        public static int text_md = 2131100487;

        public static int text_number = 2131100488;

        public static int text_sm = 2131100489;

        public static int text_timer = 2131100490;

        public static int text_xl = 2131100491;

        public static int text_xs = 2131100492;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int bg_app_root = 2131165305;

        public static int bg_bottom_nav = 2131165306;

        public static int bg_bottom_sheet = 2131165307;

        public static int bg_bottom_sheet_handle = 2131165308;

        public static int bg_call_btn = 2131165309;

        public static int bg_cd_avatar_glow = 2131165310;

        public static int bg_cd_card = 2131165311;

        public static int bg_cd_quick = 2131165312;

        public static int bg_cd_row_icon = 2131165313;

        public static int bg_circle_btn = 2131165314;

        public static int bg_dial_key = 2131165315;

        public static int bg_favorite_picker = 2131165316;

        public static int bg_history_card = 2131165317;

        public static int bg_icon_btn = 2131165318;

        public static int bg_index_pill = 2131165319;

        public static int bg_logo_circle = 2131165320;

        public static int bg_search_bar = 2131165321;

        public static int bg_search_pill = 2131165322;

        public static int bg_search_pill_focused = 2131165323;

        public static int bg_search_pill_plain = 2131165324;

        public static int bg_segment_active = 2131165325;

        public static int bg_segment_pill = 2131165326;

        public static int bg_settings_group = 2131165327;

        public static int bg_settings_row_icon = 2131165328;

        public static int bg_sim_badge = 2131165329;

        public static int bg_sim_dialog = 2131165330;

        public static int bg_sim_option = 2131165331;

        public static int bg_splash_glow = 2131165332;

        public static int bg_splash_root = 2131165333;

        public static int bg_video_app_icon = 2131165334;

        public static int bg_video_app_row = 2131165335;

        public static int bottom_nav_tint = 2131165336;

        public static int call_action_circle = 2131165345;

        public static int call_action_icon_tint = 2131165346;

        public static int call_action_label_tint = 2131165347;

        public static int dialer_logo = 2131165355;

        public static int ic_add = 2131165356;

        public static int ic_arrow_back = 2131165357;

        public static int ic_backspace = 2131165359;

        public static int ic_bell = 2131165360;

        public static int ic_block = 2131165361;

        public static int ic_bluetooth = 2131165362;

        public static int ic_call = 2131165363;

        public static int ic_call_end = 2131165370;

        public static int ic_call_made = 2131165371;

        public static int ic_call_merge = 2131165372;

        public static int ic_call_missed = 2131165373;

        public static int ic_call_received = 2131165374;

        public static int ic_check = 2131165375;

        public static int ic_chevron_right = 2131165376;

        public static int ic_close = 2131165379;

        public static int ic_contacts = 2131165380;

        public static int ic_delete = 2131165381;

        public static int ic_dialpad = 2131165382;

        public static int ic_display = 2131165383;

        public static int ic_edit = 2131165384;

        public static int ic_email = 2131165385;

        public static int ic_expand_more = 2131165386;

        public static int ic_favorite = 2131165387;

        public static int ic_favorite_border = 2131165388;

        public static int ic_filter_list = 2131165389;

        public static int ic_history = 2131165390;

        public static int ic_image = 2131165391;

        public static int ic_launcher_background = 2131165393;

        public static int ic_launcher_foreground = 2131165394;

        public static int ic_lock = 2131165395;

        public static int ic_message = 2131165399;

        public static int ic_mic = 2131165400;

        public static int ic_mic_off = 2131165401;

        public static int ic_pause = 2131165406;

        public static int ic_person = 2131165407;

        public static int ic_search = 2131165408;

        public static int ic_send = 2131165410;

        public static int ic_settings = 2131165411;

        public static int ic_shield = 2131165412;

        public static int ic_sim = 2131165413;

        public static int ic_speaker = 2131165414;

        public static int ic_speaker_off = 2131165415;

        public static int ic_star = 2131165416;

        public static int ic_translate = 2131165417;

        public static int ic_vibrate = 2131165418;

        public static int ic_video = 2131165419;

        public static int ic_volume = 2131165420;

        public static int incall_avatar_ring = 2131165422;

        public static int splash_icon_transparent = 2131165496;
    }

    public static final class id {

        private id() {
        }

        public static int actionGrid = 2131230770;

        public static int action_clear_all = 2131230779;

        public static int actionsCard = 2131230791;

        public static int avatarGlow = 2131230810;

        public static int avatarWrap = 2131230811;

        public static int blockIcon = 2131230817;

        public static int blockText = 2131230818;

        public static int bottomLayoutSpacer = 2131230821;

        public static int bottomNav = 2131230822;

        public static int btnAddCall = 2131230827;

        public static int btnAnswerCall = 2131230828;

        public static int btnBack = 2131230829;

        public static int btnBackspace = 2131230830;

        public static int btnBlock = 2131230831;

        public static int btnCall = 2131230832;

        public static int btnCallFab = 2131230833;

        public static int btnComingSoonOk = 2131230834;

        public static int btnContactsAdd = 2131230835;

        public static int btnContactsBack = 2131230836;

        public static int btnDeclineCall = 2131230837;

        public static int btnDelete = 2131230838;

        public static int btnEdit = 2131230839;

        public static int btnEmail = 2131230840;

        public static int btnEndCall = 2131230841;

        public static int btnFavAdd = 2131230842;

        public static int btnFavEdit = 2131230843;

        public static int btnFavorite = 2131230844;

        public static int btnHistoryBack = 2131230845;

        public static int btnHistoryCall = 2131230846;

        public static int btnHold = 2131230847;

        public static int btnKeypad = 2131230848;

        public static int btnKeypadClose = 2131230849;

        public static int btnMessage = 2131230850;

        public static int btnMute = 2131230851;

        public static int btnPhoneCall = 2131230852;

        public static int btnPickerClose = 2131230853;

        public static int btnRecentsEdit = 2131230854;

        public static int btnRecentsFilter = 2131230855;

        public static int btnServiceOpen = 2131230856;

        public static int btnSetDefault = 2131230857;

        public static int btnSetDefaultDialer = 2131230858;

        public static int btnSpeaker = 2131230859;

        public static int btnVideo = 2131230860;

        public static int btnViewContact = 2131230861;

        public static int commCard = 2131230885;

        public static int commRowsContainer = 2131230886;

        public static int contactAvatar = 2131230890;

        public static int contactName = 2131230891;

        public static int contactRow = 2131230892;

        public static int contactsRoot = 2131230893;

        public static int detailsAvatar = 2131230919;

        public static int detailsName = 2131230920;

        public static int detailsNumber = 2131230921;

        public static int detailsRoot = 2131230922;

        public static int dialKeyBtn = 2131230923;

        public static int dialKeyDigit = 2131230924;

        public static int dialKeyLetters = 2131230925;

        public static int dialKeyRoot = 2131230926;

        public static int dialPadGrid = 2131230927;

        public static int dialerRoot = 2131230928;

        public static int dk1 = 2131230937;

        public static int dk10 = 2131230938;

        public static int dk11 = 2131230939;

        public static int dk12 = 2131230940;

        public static int dk2 = 2131230941;

        public static int dk3 = 2131230942;

        public static int dk4 = 2131230943;

        public static int dk5 = 2131230944;

        public static int dk6 = 2131230945;

        public static int dk7 = 2131230946;

        public static int dk8 = 2131230947;

        public static int dk9 = 2131230948;

        public static int emptyFavorites = 2131230967;

        public static int favIcon = 2131230977;

        public static int favText = 2131230978;

        public static int favoriteAvatar = 2131230979;

        public static int favoriteName = 2131230980;

        public static int favoriteRemoveBtn = 2131230981;

        public static int favoriteRow = 2131230982;

        public static int favoritesRoot = 2131230983;

        public static int gateBody = 2131231000;

        public static int gateGlow = 2131231001;

        public static int gateLogo = 2131231002;

        public static int gateMessage = 2131231003;

        public static int gateRoot = 2131231004;

        public static int gateStatus = 2131231005;

        public static int glBarLeft = 2131231008;

        public static int glBarRight = 2131231009;

        public static int historyAvatar = 2131231020;

        public static int historyAvatarGlow = 2131231021;

        public static int historyRoot = 2131231022;

        public static int historyTypeIcon = 2131231023;

        public static int imgContactsMic = 2131231034;

        public static int imgContactsSearchIcon = 2131231035;

        public static int imgMic = 2131231036;

        public static int imgRecentsSearchIcon = 2131231037;

        public static int inCallRoot = 2131231039;

        public static int incallAvatar = 2131231040;

        public static int incallName = 2131231041;

        public static int incallNumber = 2131231042;

        public static int incomingInfoSpacer = 2131231044;

        public static int incomingRow = 2131231045;

        public static int indexStrip = 2131231047;

        public static int ivBlurredBg = 2131231054;

        public static int ivServiceIcon = 2131231055;

        public static int keypadGrid = 2131231058;

        public static int keypadOverlay = 2131231059;

        public static int mainFragmentContainer = 2131231071;

        public static int mainRoot = 2131231072;

        public static int navShell = 2131231132;

        public static int nav_contacts = 2131231133;

        public static int nav_favorites = 2131231134;

        public static int nav_keypad = 2131231135;

        public static int nav_recents = 2131231136;

        public static int nav_settings = 2131231137;

        public static int phoneCard = 2131231187;

        public static int phoneRowsContainer = 2131231188;

        public static int pickerAvatar = 2131231189;

        public static int pickerContactName = 2131231190;

        public static int pickerContactRow = 2131231191;

        public static int pickerEmpty = 2131231192;

        public static int pickerFavoriteCheck = 2131231193;

        public static int pickerList = 2131231194;

        public static int pickerRoot = 2131231195;

        public static int pickerSearch = 2131231196;

        public static int pickerSearchContainer = 2131231197;

        public static int pickerTitle = 2131231198;

        public static int quickActionsRow = 2131231206;

        public static int recentsAvatar = 2131231209;

        public static int recentsCallBtn = 2131231210;

        public static int recentsCount = 2131231211;

        public static int recentsEmpty = 2131231212;

        public static int recentsMeta = 2131231213;

        public static int recentsName = 2131231214;

        public static int recentsRoot = 2131231215;

        public static int recentsRow = 2131231216;

        public static int recentsSearch = 2131231217;

        public static int recentsSim = 2131231218;

        public static int recentsTime = 2131231219;

        public static int recentsTypeIcon = 2131231220;

        public static int rowBlockedNumbers = 2131231229;

        public static int rowCallBackground = 2131231230;

        public static int rowDisplayOptions = 2131231231;

        public static int rowLanguage = 2131231232;

        public static int rowPermissions = 2131231233;

        public static int rowPrivacyPolicy = 2131231234;

        public static int rowSim = 2131231235;

        public static int rowSoundVibration = 2131231236;

        public static int rowThemeOption = 2131231237;

        public static int rvContacts = 2131231239;

        public static int rvFavorites = 2131231240;

        public static int rvHistory = 2131231241;

        public static int rvRecents = 2131231242;

        public static int rvT9Suggestions = 2131231243;

        public static int searchContainer = 2131231254;

        public static int segAll = 2131231265;

        public static int segMissed = 2131231266;

        public static int segmentContainer = 2131231267;

        public static int settingsRoot = 2131231271;

        public static int simBadge = 2131231278;

        public static int simCarrier = 2131231279;

        public static int simDialogHint = 2131231280;

        public static int simDialogTitle = 2131231281;

        public static int simOptionsContainer = 2131231282;

        public static int simTitle = 2131231283;

        public static int splashGlow = 2131231295;

        public static int splashLogo = 2131231296;

        public static int splashNameDialer = 2131231297;

        public static int splashNameZeson = 2131231298;

        public static int splashRoot = 2131231299;

        public static int switchAutoRedial = 2131231322;

        public static int switchSound = 2131231323;

        public static int switchVibration = 2131231324;

        public static int t9Avatar = 2131231325;

        public static int t9Name = 2131231326;

        public static int t9Number = 2131231327;

        public static int t9SuggestionRoot = 2131231328;

        public static int toolbar = 2131231364;

        public static int topLayoutSpacer = 2131231366;

        public static int tvCallStatus = 2131231380;

        public static int tvCallTimer = 2131231381;

        public static int tvContactsEmpty = 2131231382;

        public static int tvContactsTitle = 2131231383;

        public static int tvDefaultPhoneSummary = 2131231384;

        public static int tvDialedNumber = 2131231385;

        public static int tvFavoritesTitle = 2131231386;

        public static int tvHistoryDateTime = 2131231387;

        public static int tvHistoryDuration = 2131231388;

        public static int tvHistoryEmpty = 2131231389;

        public static int tvHistoryName = 2131231390;

        public static int tvHistoryNumber = 2131231391;

        public static int tvHistoryStatus = 2131231392;

        public static int tvPhoneLabel = 2131231393;

        public static int tvPhoneNumber = 2131231394;

        public static int tvRecentsDate = 2131231395;

        public static int tvRecentsEmpty = 2131231396;

        public static int tvRecentsTitle = 2131231397;

        public static int tvSearch = 2131231398;

        public static int tvSectionLetter = 2131231399;

        public static int tvServiceName = 2131231400;

        public static int tvServiceValue = 2131231401;

        public static int tvSimSummary = 2131231402;

        public static int tvThemeSummary = 2131231403;

        public static int videoAppIcon = 2131231410;

        public static int videoAppName = 2131231411;

        public static int videoAppNumber = 2131231412;

        public static int videoAppRow = 2131231413;

        public static int videoAppsContainer = 2131231414;

        public static int videoSheetTitle = 2131231415;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_call_history = 2131427356;

        public static int activity_contact_details = 2131427357;

        public static int activity_default_phone_gate = 2131427358;

        public static int activity_in_call = 2131427359;

        public static int activity_main = 2131427360;

        public static int activity_splash = 2131427361;

        public static int bottom_sheet_coming_soon = 2131427362;

        public static int bottom_sheet_display_options = 2131427363;

        public static int bottom_sheet_video_call = 2131427364;

        public static int dial_key = 2131427381;

        public static int dialog_sim_selection = 2131427382;

        public static int fragment_contacts = 2131427383;

        public static int fragment_dialer = 2131427384;

        public static int fragment_favorites = 2131427385;

        public static int fragment_recents = 2131427386;

        public static int fragment_settings = 2131427387;

        public static int item_call_history = 2131427390;

        public static int item_comm_row = 2131427391;

        public static int item_contact = 2131427392;

        public static int item_contact_header = 2131427393;

        public static int item_favorites = 2131427394;

        public static int item_phone_row = 2131427395;

        public static int item_picker_contact = 2131427396;

        public static int item_recents = 2131427397;

        public static int item_recents_header = 2131427398;

        public static int item_sim_selection = 2131427399;

        public static int item_t9_suggestion = 2131427400;

        public static int item_video_app_row = 2131427401;

        public static int picker_favorites = 2131427459;
    }

    public static final class menu {

        private menu() {
        }

        public static int menu_bottom_nav = 2131558400;

        public static int menu_recents_toolbar = 2131558401;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131623936;

        public static int ic_launcher_foreground = 2131623937;

        public static int ic_launcher_round = 2131623938;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131755036;

        public static int call = 2131755044;

        public static int call_history_blocked = 2131755045;

        public static int call_history_call_now = 2131755046;

        public static int call_history_empty = 2131755047;

        public static int call_history_incoming = 2131755048;

        public static int call_history_missed = 2131755049;

        public static int call_history_outgoing = 2131755050;

        public static int call_history_title = 2131755051;

        public static int cancel = 2131755059;

        public static int cd_added_to_favorites = 2131755060;

        public static int cd_back = 2131755061;

        public static int cd_block_contact = 2131755062;

        public static int cd_block_role_continue = 2131755063;

        public static int cd_block_role_denied = 2131755064;

        public static int cd_block_role_message = 2131755065;

        public static int cd_block_role_title = 2131755066;

        public static int cd_block_state_blocked = 2131755067;

        public static int cd_block_state_hint = 2131755068;

        public static int cd_block_unsupported_message = 2131755069;

        public static int cd_block_unsupported_title = 2131755070;

        public static int cd_call = 2131755071;

        public static int cd_call_now = 2131755072;

        public static int cd_choose_number_title = 2131755073;

        public static int cd_communication = 2131755074;

        public static int cd_contact_blocked = 2131755075;

        public static int cd_contact_unblocked = 2131755076;

        public static int cd_delete_contact = 2131755077;

        public static int cd_delete_failed = 2131755078;

        public static int cd_edit = 2131755079;

        public static int cd_email = 2131755080;

        public static int cd_email_unavailable = 2131755081;

        public static int cd_favorite = 2131755082;

        public static int cd_message = 2131755083;

        public static int cd_no_communication = 2131755084;

        public static int cd_phone_type_default = 2131755085;

        public static int cd_removed_from_favorites = 2131755086;

        public static int cd_service_open_failed = 2131755087;

        public static int cd_telegram = 2131755088;

        public static int cd_unblock_contact = 2131755089;

        public static int cd_unfavorite = 2131755090;

        public static int cd_video = 2131755091;

        public static int cd_video_sheet_title = 2131755092;

        public static int cd_video_unavailable = 2131755093;

        public static int cd_view_contact = 2131755094;

        public static int cd_view_failed = 2131755095;

        public static int cd_whatsapp = 2131755096;

        public static int clear = 2131755100;

        public static int contacts_add = 2131755102;

        public static int contacts_add_failed = 2131755103;

        public static int contacts_back = 2131755104;

        public static int contacts_empty = 2131755105;

        public static int contacts_search_hint = 2131755106;

        public static int contacts_title = 2131755107;

        public static int delete = 2131755108;

        public static int dialer_call_failed = 2131755109;

        public static int dialer_hint = 2131755110;

        public static int dialer_no_last_number = 2131755111;

        public static int dialer_no_permission = 2131755112;

        public static int dialer_redial_tooltip = 2131755113;

        public static int dialer_set_default = 2131755114;

        public static int dialer_set_default_dialog_message = 2131755115;

        public static int dialer_set_default_dialog_title = 2131755116;

        public static int favorites_add = 2131755122;

        public static int favorites_done = 2131755123;

        public static int favorites_edit = 2131755124;

        public static int favorites_empty = 2131755125;

        public static int favorites_pick_added = 2131755126;

        public static int favorites_pick_empty = 2131755127;

        public static int favorites_pick_search = 2131755128;

        public static int favorites_pick_title = 2131755129;

        public static int favorites_remove_message = 2131755130;

        public static int favorites_remove_title = 2131755131;

        public static int favorites_title = 2131755132;

        public static int gate_body = 2131755133;

        public static int gate_failed = 2131755134;

        public static int gate_message = 2131755135;

        public static int gate_ready = 2131755136;

        public static int gate_set_default = 2131755137;

        public static int gate_title = 2131755138;

        public static int incall_action_add_call = 2131755141;

        public static int incall_action_bluetooth = 2131755142;

        public static int incall_action_hold = 2131755143;

        public static int incall_action_keypad = 2131755144;

        public static int incall_action_merge = 2131755145;

        public static int incall_action_mute = 2131755146;

        public static int incall_action_speaker = 2131755147;

        public static int incall_action_unavailable = 2131755148;

        public static int incall_action_unmute = 2131755149;

        public static int incall_add_call_notice = 2131755150;

        public static int incall_answer = 2131755151;

        public static int incall_decline = 2131755152;

        public static int incall_end = 2131755153;

        public static int incall_keypad_close = 2131755154;

        public static int incall_merge_unavailable = 2131755155;

        public static int incall_status_busy = 2131755156;

        public static int incall_status_calling = 2131755157;

        public static int incall_status_connected = 2131755158;

        public static int incall_status_ended = 2131755159;

        public static int incall_status_failed_start = 2131755160;

        public static int incall_status_incoming = 2131755161;

        public static int incall_status_no_signal = 2131755162;

        public static int incall_status_on_hold = 2131755163;

        public static int incall_status_restricted = 2131755164;

        public static int incall_status_ringing = 2131755165;

        public static int nav_contacts = 2131755267;

        public static int nav_dialer = 2131755268;

        public static int nav_favorites = 2131755269;

        public static int nav_keypad = 2131755270;

        public static int nav_recents = 2131755271;

        public static int nav_settings = 2131755272;

        public static int ok = 2131755273;

        public static int permission_dont_ask = 2131755279;

        public static int permission_message = 2131755280;

        public static int permission_open_settings = 2131755281;

        public static int permission_title = 2131755282;

        public static int recents_all = 2131755283;

        public static int recents_clear_all = 2131755284;

        public static int recents_clear_all_message = 2131755285;

        public static int recents_delete_entry = 2131755286;

        public static int recents_done = 2131755287;

        public static int recents_edit = 2131755288;

        public static int recents_empty = 2131755289;

        public static int recents_filter = 2131755290;

        public static int recents_missed = 2131755291;

        public static int recents_missed_call = 2131755292;

        public static int recents_search_hint = 2131755293;

        public static int recents_title = 2131755294;

        public static int recents_today = 2131755295;

        public static int recents_yesterday = 2131755296;

        public static int search = 2131755297;

        public static int settings_auto_redial = 2131755302;

        public static int settings_auto_redial_summary = 2131755303;

        public static int settings_blocked_numbers = 2131755304;

        public static int settings_call_background = 2131755305;

        public static int settings_calling = 2131755306;

        public static int settings_choose_sim = 2131755307;

        public static int settings_coming_soon = 2131755308;

        public static int settings_coming_soon_message = 2131755309;

        public static int settings_default_phone = 2131755310;

        public static int settings_default_phone_is_set = 2131755311;

        public static int settings_default_phone_not_set = 2131755312;

        public static int settings_default_phone_summary = 2131755313;

        public static int settings_default_sim = 2131755314;

        public static int settings_default_sim_none = 2131755315;

        public static int settings_default_sim_summary = 2131755316;

        public static int settings_dial_pad_sound = 2131755317;

        public static int settings_dial_pad_sound_summary = 2131755318;

        public static int settings_display_options = 2131755319;

        public static int settings_general = 2131755320;

        public static int settings_language = 2131755321;

        public static int settings_permissions = 2131755322;

        public static int settings_phone_app = 2131755323;

        public static int settings_privacy_policy = 2131755324;

        public static int settings_set_as_default = 2131755325;

        public static int settings_sim_default = 2131755326;

        public static int settings_sim_none = 2131755327;

        public static int settings_sim_unknown = 2131755328;

        public static int settings_sound_vibration = 2131755329;

        public static int settings_system_privacy = 2131755330;

        public static int settings_theme = 2131755331;

        public static int settings_theme_choose = 2131755332;

        public static int settings_theme_dark = 2131755333;

        public static int settings_theme_light = 2131755334;

        public static int settings_theme_summary = 2131755335;

        public static int settings_theme_system = 2131755336;

        public static int settings_title = 2131755337;

        public static int settings_vibration = 2131755338;

        public static int settings_vibration_summary = 2131755339;

        public static int sim_dialog_hint = 2131755342;

        public static int sim_dialog_title = 2131755343;

        public static int sim_no_active = 2131755344;

        public static int sim_not_available = 2131755345;

        public static int sim_title_default = 2131755346;

        public static int splash_tagline = 2131755347;

        public static int voicemail_empty = 2131755349;

        public static int voicemail_title = 2131755350;
    }

    public static final class style {

        private style() {
        }

        public static int BottomNavLabel = 2131820838;

        public static int BottomNavStyle = 2131820839;

        public static int CallFabStyle = 2131820840;

        public static int CallIconButtonStyle = 2131820841;

        public static int CardStyle = 2131820842;

        public static int CardStyle_ContactRow = 2131820843;

        public static int DialActivePillStyle = 2131820847;

        public static int DialKeySubTextStyle = 2131820848;

        public static int DialKeyTextStyle = 2131820849;

        public static int EndCallFabStyle = 2131820850;

        public static int FavoritesPickerAnim = 2131820851;

        public static int SearchBarStyle = 2131820903;

        public static int ShapeAppearance_Pill = 2131820947;

        public static int TextStyle_Body = 2131821087;

        public static int TextStyle_Caption = 2131821088;

        public static int TextStyle_Headline = 2131821089;

        public static int TextStyle_SectionHeader = 2131821090;

        public static int TextStyle_SettingTitle = 2131821091;

        public static int TextStyle_Title = 2131821092;

        public static int Theme_ZesonDialer = 2131821201;

        public static int Theme_ZesonDialer_Splash = 2131821202;

        public static int ToolbarStyle = 2131821317;
    }
}
