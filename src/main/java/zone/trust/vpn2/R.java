package zone.trust.vpn2;

public final class R {

    public static final class drawable {
        public static int ic_stat_vpn = 2131165353;
        public static int ic_stat_vpn_empty = 2131165354;
        public static int ic_stat_vpn_offline = 2131165355;
        public static int ic_launcher_background = 2131165344;
        public static int ic_launcher_foreground = 2131165345;
        public static int launch_background = 2131165356;
        public static int background = 2131165300;
        public static int splash = 2131165427;
        public static int android12splash = 2131165297;

        private drawable() {
        }
    }

    public static final class string {
        public static int status_connecting = 2131755187;
        public static int status_connected = 2131755186;
        public static int stop_vpn = 2131755188;
        public static int notification_geolocation = 2131755175;
        public static int notification_traffic = 2131755176;
        public static int open_map = 2131755177;
        public static int current_location = 2131755074;
        public static int volume_byte = 2131755192;
        public static int volume_kbyte = 2131755194;
        public static int volume_mbyte = 2131755195;
        public static int volume_gbyte = 2131755193;

        private string() {
        }
    }

    public static final class xml {
        public static int file_provider_path = 2131951617;

        private xml() {
        }
    }

    public static final class color {
        public static int transparent = 2131034738;
        public static int white = 2131034742;
        public static int black = 2131034145;
        public static int grey = 2131034222;
        public static int light_grey = 2131034226;
        public static int dark_grey = 2131034175;
        public static int ic_launcher_background = 2131034225;
        public static int tz_blue = 2131034739;
        public static int tz_blue_light = 2131034740;
        public static int tz_yellow = 2131034741;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_banner = 2131558400;
        public static int ic_launcher = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131820818;
        public static int NormalTheme = 2131820838;

        private style() {
        }
    }

    private R() {
    }
}
