package com.jalravex.ads.vrlib;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int colorAccent = 2131099701;
        public static final int colorPrimary = 2131099702;
        public static final int colorPrimaryDark = 2131099703;
        public static final int colorPrimaryLight = 2131099704;
        public static final int colorPrimaryText = 2131099705;
        public static final int colorSecondaryText = 2131099706;
        public static final int divider = 2131099754;
        public static final int icons = 2131099764;

        private color() {
        }
    }

    public static final class dimen {
        public static final int large_spacing = 2131165348;
        public static final int little_spacing = 2131165350;
        public static final int middle_spacing = 2131165769;
        public static final int small_spacing = 2131166105;
        public static final int voide_tool_large = 2131166140;
        public static final int voide_tool_middle = 2131166141;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int add_filter = 2131230847;
        public static final int back_btn = 2131230850;
        public static final int gyroscope_btn_off = 2131230970;
        public static final int gyroscope_btn_on = 2131230971;
        public static final int ic_full_screen = 2131230978;
        public static final int loading = 2131231008;
        public static final int loading_1 = 2131231009;
        public static final int loading_10 = 2131231010;
        public static final int loading_11 = 2131231011;
        public static final int loading_12 = 2131231012;
        public static final int loading_2 = 2131231013;
        public static final int loading_3 = 2131231014;
        public static final int loading_4 = 2131231015;
        public static final int loading_5 = 2131231016;
        public static final int loading_6 = 2131231017;
        public static final int loading_7 = 2131231018;
        public static final int loading_8 = 2131231019;
        public static final int loading_9 = 2131231020;
        public static final int pause_btn_nor = 2131231102;
        public static final int play_btn_nor = 2131231103;
        public static final int progress_thumb = 2131231105;
        public static final int screen_btn_off = 2131231114;
        public static final int screen_btn_on = 2131231115;
        public static final int screenshot_btn = 2131231116;
        public static final int screenshot_btn_pressed = 2131231117;
        public static final int video_toolbar_btn_screenshot = 2131231225;
        public static final int video_toolbar_sb_style = 2131231226;
        public static final int video_toolbar_tb_gyro = 2131231227;
        public static final int video_toolbar_tb_play = 2131231228;
        public static final int video_toolbar_tb_screen = 2131231229;

        private drawable() {
        }
    }

    public static final class id {
        public static final int activity_imgBuffer = 2131296332;
        public static final int activity_rlParent = 2131296333;
        public static final int add_filter_btn = 2131296337;
        public static final int back_btn = 2131296358;
        public static final int dualScreen_btn = 2131296527;
        public static final int gyro_btn = 2131296583;
        public static final int img_full_screen = 2131296628;
        public static final int play_btn = 2131296886;
        public static final int player_toolbar_control = 2131296887;
        public static final int player_toolbar_progress = 2131296888;
        public static final int progress_seek_bar = 2131296900;
        public static final int screenshot_btn = 2131296992;
        public static final int surface_view = 2131297086;
        public static final int txt_time_curr = 2131297230;
        public static final int txt_time_total = 2131297231;
        public static final int video_title = 2131297265;
        public static final int video_tool_rlPlayProg = 2131297266;

        private id() {
        }
    }

    public static final class layout {
        public static final int player_activity_layout = 2131493016;
        public static final int player_toolbar_control = 2131493017;
        public static final int player_toolbar_progress = 2131493018;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int name = 2131624132;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int ball_fs = 2131755015;
        public static final int ball_vs = 2131755016;
        public static final int cube_one_fs = 2131755026;
        public static final int cube_one_vs = 2131755027;
        public static final int effects_leaf = 2131755028;
        public static final int effects_rain = 2131755029;
        public static final int effects_snow = 2131755030;
        public static final int particle_frag = 2131755042;
        public static final int particle_vert = 2131755043;
        public static final int simpe_fragment_shader = 2131755059;
        public static final int simple_fragment_shader = 2131755060;
        public static final int simple_vertex_shader = 2131755061;
        public static final int texture_fragment_shader = 2131755062;
        public static final int texture_vertex_shader = 2131755063;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820614;

        private string() {
        }
    }
}
