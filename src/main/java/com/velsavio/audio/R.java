package com.velsavio.audio;

/**
 * Resource ids used by the classes in this package.
 */
public final class R {
    private R() {}

    public static final class layout {
        public static final int input_bar = 2131296292;
        public static final int progress_view = 2131296311;
        public static final int text_bar = 2131296316;

        private layout() {
        }
    }

    public static final class id {
        public static final int edit_text = 2131165262;
        public static final int progressBar1 = 2131165336;
        public static final int text_ok_button = 2131165382;
        public static final int close_webpage_clickable = 2131165239;
        public static final int webview_with_webpage = 2131165393;

        private id() {
        }
    }

    public static final class drawable {
        public static final int rounded_corner = 2131099826;
        public static final int close_webpage_big = 2131099734;
        public static final int close_webpage_small = 2131099735;

        private drawable() {
        }
    }
}
