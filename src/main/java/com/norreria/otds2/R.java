package com.norreria.otds2;

/**
 * Wrapper class for accessing Android application resources.
 * <p>
 * The {@code R} class contains static nested classes representing various resource types
 * (such as drawables, layouts, strings, etc.) packaged with the application. These
 * resources are referenced programmatically in code using their integer IDs.
 * </p>
 */
public final class R {
    private R() {}

    /**
     * Drawable resources (images, vectors, etc.)
     */
    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f0700a8;
        public static int ic_launcher_foreground = 0x7f0700a9;
    }

    /**
     * Layout resources (XML layouts)
     */
    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
        public static int activity_restore = 0x7f0b001d;
    }

    /**
     * Mipmap resources (app launcher icons in various densities)
     */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_csm = 0x7f0e0000;
        public static int ic_csm_foreground = 0x7f0e0001;
        public static int ic_csm_round = 0x7f0e0002;
        public static int ic_launcher = 0x7f0e0003;
        public static int ic_launcher_round = 0x7f0e0004;
        public static int ic_sk = 0x7f0e0005;
        public static int ic_sk_foreground = 0x7f0e0006;
        public static int ic_sk_round = 0x7f0e0007;
        public static int ic_smm = 0x7f0e0008;
        public static int ic_smm_foreground = 0x7f0e0009;
        public static int ic_smm_round = 0x7f0e000a;
    }

    /**
     * String resources (app text messages, etc.)
     */
    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001e;
    }

    /**
     * Color resources (defined in colors.xml)
     */
    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int ic_csm_background = 0x7f05006b;
        public static int ic_sk_background = 0x7f05006c;
        public static int ic_smm_background = 0x7f05006d;
        public static int merah = 0x7f050370;
        public static int white = 0x7f0503db;
    }

    /**
     * Style resources (themes and component styles)
     */
    public static final class style {
        private style() {}

        public static int Base_Theme_Otds2 = 0x7f110077;
        public static int Theme_Otds2 = 0x7f1102bd;
    }

    /**
     * XML resources (defined in res/xml/)
     */
    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int file_paths = 0x7f130002;
    }

    /**
     * ID resources (used in layout XMLs and findViewById)
     */
    public static final class id {
        private id() {}

        public static int lv_backups = 0x7f080116;
        public static int swipeRefresh = 0x7f0801e1;
        public static int tvTitle = 0x7f08021d;
        public static int webViewContainer = 0x7f080232;
    }
}
