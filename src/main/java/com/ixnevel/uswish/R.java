package com.ixnevel.uswish;

public final class R {
    public static final class drawable {
        public static final int ic_action_paste = 0x7f020086;
    }
    public static final class menu {
        public static final int text = 0x7f100001;
    }
    public static final class id{
        public static final int paste = 0x7f0b00dd;
    }
}
