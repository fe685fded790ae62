package ru.ixdalor.kommunizm;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class style {
        public static int KommunizmOverlay = 0x7f0a0000;
        public static int KommunizmTheme = 0x7f0a0001;
        private style() {}
    }

    public static final class color {
        public static int red = 0x7f020007;
        public static int gold = 0x7f020004;
        public static int steel = 0x7f020008;
        private color() {}
    }

    public static final class xml {
        public static int provider_paths = 0x7f0c0000;
        private xml() {}
    }
}
