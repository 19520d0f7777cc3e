package com.android.facAppManager;

public final class R {
    public static final class anim {
        public static final int loading_anim=0x7f040000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int loading1=0x7f020001;
        public static final int loading2=0x7f020002;
        public static final int loading3=0x7f020003;
        public static final int loading4=0x7f020004;
        public static final int loading5=0x7f020005;
        public static final int loading6=0x7f020006;
        public static final int loading7=0x7f020007;
        public static final int loading8=0x7f020008;
    }
    public static final class id {
        public static final int install_notice=0x7f070001;
        public static final int preparing_progress=0x7f070000;
        public static final int reset_notice=0x7f070002;
    }
    public static final class layout {
        public static final int install_progress=0x7f030000;
        public static final int reset_layout=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int app_no_found=0x7f050002;
        public static final int clear_data=0x7f050005;
        public static final int install_fail=0x7f050003;
        public static final int loading=0x7f050001;
        public static final int reboot=0x7f050006;
        public static final int uninstalling=0x7f050004;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
