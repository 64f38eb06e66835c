package top.priveren.examservice;

public final class R {

    private R() {}

    public static final class drawable {
        public static int app_icon = 2130771968;

        private drawable() {}
    }

    public static final class id {
        public static int platform_browser = 2130837504;
        public static int platform_error = 2130837505;
        public static int platform_loading = 2130837506;
        public static int platform_retry = 2130837507;
        public static int platform_screen = 2130837508;

        private id() {}
    }

    public static final class layout {
        public static int activity_platform = 2130903040;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2130968576;
        public static int platform_retry = 2130968577;
        public static int platform_unavailable = 2130968578;

        private string() {}
    }
}
