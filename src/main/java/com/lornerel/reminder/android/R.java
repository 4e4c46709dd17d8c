package com.lornerel.reminder.android;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int app_icon = 0x7f030000;
        public static int ic_notification = 0x7f030007;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f070000;
    }
}
