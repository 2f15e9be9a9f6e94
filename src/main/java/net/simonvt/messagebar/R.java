package net.simonvt.messagebar;

public final class R {
    public static final class attr {
        public static final int messageBarButtonStyle = 0x7f010003;
        public static final int messageBarContainerStyle = 0x7f010004;
        public static final int messageBarTextStyle = 0x7f010005;
    }
    public static final class drawable {
        public static final int mb__item_background_holo_dark = 0x7f0200c1;
        public static final int mb__list_focused_holo = 0x7f0200c2;
        public static final int mb__list_longpressed_holo = 0x7f0200c3;
        public static final int mb__list_pressed_holo_dark = 0x7f0200c4;
        public static final int mb__list_selector_background_transition_holo_dark = 0x7f0200c5;
        public static final int mb__list_selector_disabled_holo_dark = 0x7f0200c6;
        public static final int mb__messagebar_background = 0x7f0200c7;
        public static final int mb__messagebar_divider = 0x7f0200c8;
    }
    public static final class id {
        public static final int mbButton = 0x7f100007;
        public static final int mbContainer = 0x7f100008;
        public static final int mbMessage = 0x7f100009;
    }
    public static final class layout {
        public static final int mb__messagebar = 0x7f040068;
    }
    public static final class style {
        public static final int MessageBar = 0x7f0d000c;
        public static final int MessageBar_Button = 0x7f0d00e8;
        public static final int MessageBar_Container = 0x7f0d000d;
        public static final int MessageBar_Message = 0x7f0d00e9;
    }
}
