package app.cylevel.tv;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_banner_v2 = 0x7f050000;
        public static int app_icon_v2 = 0x7f050001;
        public static int ic_luma = 0x7f050053;
        public static int sonce_banner = 0x7f050060;
        public static int tv_banner = 0x7f050061;

        private drawable() {
        }
    }

    public static final class layout {
        public static int preview_player = 0x7f090011;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0b0000;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0c0000;

        private style() {
        }
    }

    public static final class xml {
        public static int update_paths = 0x7f0e0000;

        private xml() {
        }
    }
}
