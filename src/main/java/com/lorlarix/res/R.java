package com.lorlarix.res;

public final class R {

    private R() {
    }

    public static final class bool {
        public static final int ga_autoActivityTracking = 0x7f040006;
        public static final int ga_reportUncaughtExceptions = 0x7f040007;

        private bool() {
        }

    }

    public static final class drawable {
        public static final int app_icon = 0x7f070058;
        public static final int notify_icon_small = 0x7f070098;

        private drawable() {
        }

    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f090004;

        private integer() {
        }

    }

    public static final class string {
        public static final int app_id = 0x7f0e0022;
        public static final int app_name = 0x7f0e0023;
        public static final int ga_trackingId = 0x7f0e0057;

        private string() {
        }

    }

}
