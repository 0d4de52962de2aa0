package com.solletia.nscreen;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launch=0x7f020000;
    }
    public static final class id {
        public static final int appname=0x7f050003;
        public static final int appstate=0x7f050001;
        public static final int button1=0x7f050004;
        public static final int downImage=0x7f050000;
        public static final int task_progress=0x7f050002;
    }
    public static final class layout {
        public static final int downnotification=0x7f030000;
        public static final int nscreen_commons=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int cancel=0x7f040002;
        public static final int hello=0x7f040000;
    }
}
