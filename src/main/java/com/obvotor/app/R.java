package com.obvotor.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_art = 0x7f010007;
        public static int joy_base = 0x7f010008;
        public static int joy_knob = 0x7f010009;
        public static int btn_triangle = 0x7f010006;
        public static int btn_square = 0x7f010004;
        public static int btn_cross = 0x7f010001;
        public static int btn_circle = 0x7f010000;
        public static int btn_l1 = 0x7f010002;
        public static int btn_r1 = 0x7f010003;
        public static int btn_start = 0x7f010005;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020001;
        public static int ic_launcher_round = 0x7f020002;
        public static int ic_crash = 0x7f020000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f030000;
        public static int menu_pause = 0x7f030013;
        public static int menu_edit = 0x7f03000f;
        public static int menu_controller = 0x7f03000e;
        public static int menu_screen = 0x7f030015;
        public static int menu_mods = 0x7f030012;
        public static int menu_export_saves = 0x7f030010;
        public static int menu_import_saves = 0x7f030011;
        public static int menu_change_disc = 0x7f03000d;
        public static int menu_quit = 0x7f030014;

        public static int edit_title = 0x7f03000a;
        public static int edit_size = 0x7f030009;
        public static int edit_opacity = 0x7f030007;
        public static int edit_reset = 0x7f030008;
        public static int edit_done = 0x7f030006;

        public static int controller_title = 0x7f030004;
        public static int controller_edit_map = 0x7f030001;
        public static int controller_reset_map = 0x7f030003;
        public static int controller_hide_touch = 0x7f030002;
        public static int map_title = 0x7f03000c;
        public static int map_press = 0x7f03000b;

        public static int pick_disc = 0x7f030016;
        public static int disc_open_failed = 0x7f030005;
        public static int rom_not_disc = 0x7f030017;
        public static int saves_exported = 0x7f030018;
        public static int saves_failed = 0x7f030019;
        public static int saves_none = 0x7f03001e;
        public static int saves_import_title = 0x7f03001b;
        public static int saves_import_ok = 0x7f03001a;
        public static int saves_import_warning = 0x7f03001c;
        public static int saves_imported = 0x7f03001d;
        public static int screen_applies_next = 0x7f03001f;
        private string() {}
    }
}
