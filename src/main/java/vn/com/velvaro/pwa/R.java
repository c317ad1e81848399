package vn.com.velvaro.pwa;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int app_color = 0x7f020002;
    }

    public static final class drawable {
        private drawable() {}

        public static int pwa_icon = 0x7f040013;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f080001;
        public static int asset_statements = 0x7f080002;
    }

    public static final class style {
        private style() {}

        public static int PwaTheme = 0x7f090000;
    }

    public static final class xml {
        private xml() {}

        public static int photo_paths = 0x7f0b0000;
        public static int update_paths = 0x7f0b0001;
    }
}
