package team.ruslan.app;

/** Resource IDs. */
public final class R {
    private R() {}

    public static final class string        { private string() {}
        public static int app_name = 0x7f030000; }
    public static final class color         { private color() {}
        public static int ruslan_bg            = 0x7f010000;
        public static int ruslan_surface       = 0x7f01000d;
        public static int ruslan_blue          = 0x7f010001;
        public static int ruslan_blue_soft     = 0x7f010003;
        public static int ruslan_blue_dark     = 0x7f010002;
        public static int ruslan_green         = 0x7f010007;
        public static int ruslan_red           = 0x7f01000c;
        public static int ruslan_warn          = 0x7f01000f;
        public static int ruslan_offline       = 0x7f01000a;
        public static int ruslan_info          = 0x7f010008;
        public static int ruslan_code_bg       = 0x7f010006;
        public static int ruslan_bubble        = 0x7f010004;
        public static int ruslan_card_stroke   = 0x7f010005;
        public static int ruslan_text          = 0x7f01000e;
        public static int ruslan_muted         = 0x7f010009;
        public static int ruslan_on_accent     = 0x7f01000b;
    }
    public static final class drawable      { private drawable() {}
        public static int ic_launcher             = 0x7f020009;
        public static int ic_launcher_foreground  = 0x7f02000a;
        public static int ic_refresh              = 0x7f02000c;
        public static int ic_code                 = 0x7f020003;
        public static int ic_skill                = 0x7f02000e;
        public static int ic_share                = 0x7f02000d;
        public static int ic_delete               = 0x7f020004;
        public static int ic_knight               = 0x7f020008;
        public static int ic_fox                  = 0x7f020006;
        public static int ic_archive              = 0x7f020001;
        public static int actionbar_bg            = 0x7f020000;
        public static int ic_tab_chat             = 0x7f020010;
        public static int ic_tab_agent            = 0x7f02000f;
        public static int ic_tab_files            = 0x7f020011;
        public static int ic_tab_settings         = 0x7f020013;
        public static int ic_tab_lock             = 0x7f020012;
        public static int ic_doc                  = 0x7f020005;
        public static int ic_image                = 0x7f020007;
        public static int ic_audio                = 0x7f020002;
        public static int ic_open                 = 0x7f02000b;
    }
    public static final class style         { private style() {}
        public static int Ruslan_ActionBar        = 0x7f040000;
        public static int Ruslan_ActionBar_Title  = 0x7f040001;
        public static int Theme_Ruslan            = 0x7f040002;
    }
}
