package com.ixtavex.ypos.terminal.common.misc;

/**
 * The three answers a menu load waits for, zipped together: the menu, the store's local date and
 * time, and the store's discounts. Each is the server's BaseResponse, kept untyped as the caller
 * casts them.
 */
public class MenuBundle {
    public final Object menu;
    public final Object localDateTime;
    public final Object discounts;

    public MenuBundle(Object menu, Object localDateTime, Object discounts) {
        this.menu = menu;
        this.localDateTime = localDateTime;
        this.discounts = discounts;
    }
}
