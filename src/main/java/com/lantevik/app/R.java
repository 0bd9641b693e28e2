package com.lantevik.app;

/** Application resource identifiers. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f06003d;
        public static int tvneo_black = 0x7f060063;
        public static int tvneo_card = 0x7f060064;
        public static int tvneo_dark = 0x7f060065;
        public static int tvneo_glow = 0x7f060066;
        public static int tvneo_red = 0x7f060067;
        public static int tvneo_violet = 0x7f060068;
        public static int tvneo_white = 0x7f060069;
    }

    public static final class drawable {
        private drawable() {}

        public static int banner_tv = 0x7f08004f;
        public static int ic_gothic_brand = 0x7f0800ad;
        public static int ic_gothic_favorite = 0x7f0800ae;
        public static int ic_gothic_home = 0x7f0800af;
        public static int ic_gothic_live = 0x7f0800b0;
        public static int ic_gothic_logout = 0x7f0800b1;
        public static int ic_gothic_movies = 0x7f0800b2;
        public static int ic_gothic_series = 0x7f0800b3;
        public static int ic_gothic_settings = 0x7f0800b4;
        public static int ic_gothic_splash_mark = 0x7f0800b5;
        public static int ic_launcher_background = 0x7f0800b6;
        public static int ic_launcher_brand_text = 0x7f0800b7;
        public static int ic_launcher_foreground = 0x7f0800b8;
        public static int ic_launcher_universe_foreground = 0x7f0800b9;
        public static int ic_tvneo_foreground = 0x7f0800ba;
        public static int ic_tvneo_monochrome = 0x7f0800bb;
        public static int splash_bg = 0x7f0800c9;
    }

    public static final class font {
        private font() {}

        public static int cinzel_variable = 0x7f090000;
        public static int cormorant_garamond_variable = 0x7f090001;
    }

    public static final class id {
        private id() {}

        public static int miniPlayerView = 0x7f0a00b9;
    }

    public static final class layout {
        private layout() {}

        public static int mini_player_view = 0x7f0d0029;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001e;
    }

    public static final class style {
        private style() {}

        public static int Theme_LanteVik = 0x7f110133;
        public static int Theme_LanteVik_Player = 0x7f110134;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
    }
}
