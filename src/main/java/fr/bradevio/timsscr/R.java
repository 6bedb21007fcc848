package fr.bradevio.timsscr;

public final class R {
    public static final class xml {
        public static final int device_filter = 2131034112;
        public static final int device_filter_uev = 2131034113;
        public static final int preference_headers = 2131034114;
        public static final int settings_card_prefs = 2131034115;
        public static final int settings_gps_prefs = 2131034116;
        public static final int settings_uev_prefs = 2131034117;
        public static final int settings_user_information = 2131034118;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131165184;
        public static final int AppTheme = 2131165185;
        public static final int BtnStyle = 2131165186;
    }

    public static final class string {
        public static final int GPS = 2131361792;
        public static final int action_settings = 2131361793;
        public static final int app_name = 2131361794;
        public static final int card_format = 2131361795;
        public static final int card_prefs = 2131361796;
        public static final int card_prefs_summary = 2131361797;
        public static final int card_reader = 2131361798;
        public static final int company_name = 2131361799;
        public static final int download_part = 2131361800;
        public static final int download_period = 2131361801;
        public static final int gps_activation = 2131361802;
        public static final int gps_prefs = 2131361803;
        public static final int gps_prefs_summary = 2131361804;
        public static final int gps_sync = 2131361805;
        public static final int launchSearch = 2131361806;
        public static final int menu_about = 2131361807;
        public static final int menu_refresh = 2131361808;
        public static final int menu_settings = 2131361809;
        public static final int read = 2131361810;
        public static final int readUEV = 2131361811;
        public static final int send_GPS = 2131361812;
        public static final int start_GPS = 2131361813;
        public static final int uev_activity = 2131361814;
        public static final int uev_begin = 2131361815;
        public static final int uev_card = 2131361816;
        public static final int uev_end = 2131361817;
        public static final int uev_event = 2131361818;
        public static final int uev_last_download = 2131361819;
        public static final int uev_prefs = 2131361820;
        public static final int uev_prefs_summary = 2131361821;
        public static final int uev_reader = 2131361822;
        public static final int uev_speed = 2131361823;
        public static final int uev_technical = 2131361824;
        public static final int usb_reader = 2131361825;
        public static final int user_prefs = 2131361826;
        public static final int user_prefs_summary = 2131361827;
        public static final int welcome = 2131361828;
    }

    public static final class mipmap {
        public static final int ic_card = 2130903040;
        public static final int ic_gps = 2130903041;
        public static final int ic_uev = 2130903042;
    }

    public static final class menu {
        public static final int main = 2131427328;
    }

    public static final class layout {
        public static final int activity_main = 2130968576;
        public static final int card_reader = 2130968577;
        public static final int uev_reader = 2130968578;
    }

    public static final class id {
        public static final int action_settings = 2131492876;
        public static final int btnConnect = 2131492873;
        public static final int btnLaunchSearch = 2131492868;
        public static final int btnLaunchUEV = 2131492870;
        public static final int btnReadUEV = 2131492866;
        public static final int btnWriteUEV = 2131492874;
        public static final int etReadUEV = 2131492875;
        public static final int etWrite = 2131492872;
        public static final int infos = 2131492869;
        public static final int menu_about = 2131492877;
        public static final int menu_refresh = 2131492878;
        public static final int readerBtn = 2131492867;
        public static final int startGpsBtn = 2131492865;
        public static final int tv = 2131492871;
        public static final int welcome = 2131492864;
    }

    public static final class drawable {
        public static final int dl_card = 2130837504;
        public static final int dl_gps = 2130837505;
        public static final int dl_uev = 2130837506;
        public static final int ic_about = 2130837507;
        public static final int ic_active = 2130837508;
        public static final int ic_inactive = 2130837509;
        public static final int ic_launcher = 2130837510;
        public static final int ic_refresh = 2130837511;
        public static final int ic_settings = 2130837512;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099648;
        public static final int activity_vertical_margin = 2131099649;
        public static final int layoutMarginTop = 2131099650;
        public static final int textSize = 2131099651;
    }

    public static final class color {
        public static final int btnBackground = 2131296256;
        public static final int textColor = 2131296257;
    }

    public static final class attr {
    }

    public static final class array {
        public static final int card_format_array = 2131230720;
        public static final int card_format_values = 2131230721;
        public static final int card_reader_array = 2131230722;
        public static final int card_reader_values = 2131230723;
        public static final int gps_sync_array = 2131230724;
        public static final int gps_sync_values = 2131230725;
    }
}
