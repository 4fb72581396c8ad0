package net.solvivia.app;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2130903055;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 2131034139;

        public static int ic_solvivia = 2131034140;

        public static int ic_stat_solvivia = 2131034141;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131296256;

        public static int ic_launcher_round = 2131296257;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131427329;

        public static int gcm_defaultSenderId = 2131427356;
        public static int google_api_key = 2131427357;
        public static int google_app_id = 2131427358;
        public static int google_crash_reporting_api_key = 2131427359;
        public static int google_storage_bucket = 2131427360;
        public static int project_id = 2131427361;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Solvivia = 2131492869;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131623936;
    }
}
