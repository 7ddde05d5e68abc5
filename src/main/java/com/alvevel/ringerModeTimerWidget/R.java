package com.alvevel.ringerModeTimerWidget;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int ringerModeList=0x7f050000;
        public static final int ringerModeListValues=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int Button=0x7f080001;
        public static final int Date=0x7f080002;
        public static final int LinearLayout01=0x7f080000;
        public static final int about=0x7f080003;
        public static final int help=0x7f080004;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int menu=0x7f070000;
    }
    public static final class string {
        public static final int about=0x7f060002;
        public static final int app_name=0x7f060000;
        public static final int description=0x7f060001;
        public static final int help=0x7f060003;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
        public static final int timedsilentbuttoninfo=0x7f040001;
    }
}
