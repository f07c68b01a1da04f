/*
 * Holds three private integer view-type constants: header 0, add button 1, reader 2.
 */
package com.zalsavel.payments.android.ui.readers;

public final class PairedReadersFragmentKt {
    private static final int VIEW_TYPE_ADD_BUTTON = 1;
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_READER = 2;
}
