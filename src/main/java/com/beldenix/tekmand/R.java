package com.beldenix.tekmand;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int additem=0x7f070008;
        public static final int btn_cmd12=0x7f070003;
        public static final int btn_command=0x7f070005;
        public static final int btn_keyboard=0x7f070004;
        public static final int btn_menu=0x7f070002;
        public static final int btn_next=0x7f070006;
        public static final int edittext=0x7f070007;
        public static final int image=0x7f070000;
        public static final int image_icon=0x7f070009;
        public static final int keyboard=0x7f070001;
        public static final int keypadbtn=0x7f07000d;
        public static final int menu_settings=0x7f07000e;
        public static final int scrollbtn=0x7f07000b;
        public static final int textView1=0x7f07000a;
        public static final int wheelbtn=0x7f07000c;
    }
    public static final class layout {
        public static final int activity_main_activity=0x7f030000;
        public static final int bottommenu=0x7f030001;
        public static final int listview=0x7f030002;
        public static final int titlebar=0x7f030003;
    }
    public static final class menu {
        public static final int activity_main_activity=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int ipbtn=0x7f040003;
        public static final int iphint=0x7f040002;
        public static final int menu_settings=0x7f040001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
