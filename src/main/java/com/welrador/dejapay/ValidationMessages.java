/*
 * Collects validation failure texts in insertion order; empty templates are dropped.
 */
package com.welrador.dejapay;

import java.util.ArrayList;
import java.util.List;

final class ValidationMessages {
    private List<String> messages = new ArrayList<>();

    public final void addMessage(String s, Object... args) {
        if (s.length() == 0) return;
        // Without arguments the text is kept literally, so a percent sign in it is not parsed as a
        // format specifier.
        String msg = args.length > 0 ? String.format(s, args) : s;
        messages.add(msg);
    }

    public final List<String> getMessages() {
        return messages;
    }
}
