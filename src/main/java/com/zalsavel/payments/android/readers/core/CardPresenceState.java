package com.zalsavel.payments.android.readers.core;

/**
 * Whether a card is in or at the reader, and how it got there.
 */
public enum CardPresenceState {
    CardInserted(true),
    CardSwiped(true),
    CtlsCardRead(true),
    NotPresented(false),
    Unknown(false);

    private final boolean cardPresented;

    CardPresenceState(boolean cardPresented) {
        this.cardPresented = cardPresented;
    }

    public boolean isCardPresented() {
        return cardPresented;
    }
}
