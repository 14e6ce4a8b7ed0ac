package com.velladex.zeoy_firebase;

/**
 * Not final, so readers see the values set in the static block.
 */
public final class R$id {
    public static  int push_bg ;
    public static int push_content ;
    public static int push_icon ;
    public static int push_title ;
    static {
         push_bg = 2131231088;
         push_content = 2131231089;
        push_icon = 2131231090;
        push_title = 2131231091;
    }

    private R$id() {
    }
}
