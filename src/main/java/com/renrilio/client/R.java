package com.renrilio.client;

public final class R {
    private R() {}
    public static final class color { private color() {} public static int launcher_background = 0x7f020004; }
    public static final class drawable { private drawable() {} public static int ic_chess = 0x7f040006, ic_launcher_foreground = 0x7f040007, ic_launcher_monochrome = 0x7f040008; }
    public static final class mipmap { private mipmap() {} public static int ic_launcher = 0x7f080000; }
    public static final class raw { private raw() {} public static int third_party_notices = 0x7f090000; }
    public static final class style { private style() {} public static int AppTheme = 0x7f0b0000; }
    public static final class xml { private xml() {} public static int data_extraction_rules = 0x7f0d0000, update_paths = 0x7f0d0001; }
}
