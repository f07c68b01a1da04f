/*
 * Extends ReceiptPrinter with kitchen threading and language preferences.
 */
package com.ixtavex.ypos.terminal.hardware;

public interface KitchenReceiptPrinter extends ReceiptPrinter {
    boolean helperWillWorkOnNewThread();

    String getPreferredKitchenLangCode();
}
