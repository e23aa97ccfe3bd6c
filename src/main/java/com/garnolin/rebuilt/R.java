package com.garnolin.rebuilt;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_book = 2130771968;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2130837504;
    }
}
