package com.elbetix.app;

public final class R {
    private R() {}

    public static final class color {
        public static int elbetix_accent = 2131099692;
        public static int ic_launcher_background = 2131099717;
        public static int widget_bg = 2131099754;
        public static int widget_text = 2131099755;
        public static int widget_text_2 = 2131099756;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230841;
        public static int ic_launcher_foreground = 2131230842;
        public static int ic_launcher_monochrome = 2131230843;
        public static int ic_shortcut_note = 2131230847;
        public static int ic_shortcut_note_fg = 2131230848;
        public static int ic_stat_elbetix = 2131230849;
        public static int splash = 2131230865;
        public static int widget_bg = 2131230869;
        public static int widget_button = 2131230870;
        public static int widget_item_bg = 2131230871;

        private drawable() {}
    }

    public static final class id {
        public static int widget_empty = 2131296464;
        public static int widget_img0 = 2131296465;
        public static int widget_img1 = 2131296466;
        public static int widget_img2 = 2131296467;
        public static int widget_img3 = 2131296468;
        public static int widget_new_note = 2131296469;
        public static int widget_note_row = 2131296470;
        public static int widget_note_text = 2131296471;
        public static int widget_note_time = 2131296472;
        public static int widget_notes_add = 2131296473;
        public static int widget_notes_empty = 2131296474;
        public static int widget_notes_list = 2131296475;
        public static int widget_notes_title = 2131296476;
        public static int widget_slot0 = 2131296477;
        public static int widget_slot1 = 2131296478;
        public static int widget_slot2 = 2131296479;
        public static int widget_slot3 = 2131296480;
        public static int widget_title = 2131296481;
        public static int widget_txt0 = 2131296482;
        public static int widget_txt1 = 2131296483;
        public static int widget_txt2 = 2131296484;
        public static int widget_txt3 = 2131296485;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int widget_chats = 2131492910;
        public static int widget_note_item = 2131492911;
        public static int widget_notes = 2131492912;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623966;
        public static int custom_url_scheme = 2131623993;
        public static int package_name = 2131624006;
        public static int title_activity_main = 2131624009;
        public static int widget_chats_description = 2131624010;
        public static int widget_notes_description = 2131624011;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        public static int shortcuts = 2131820547;
        public static int widget_chats_info = 2131820548;
        public static int widget_notes_info = 2131820549;

        private xml() {}
    }
}
