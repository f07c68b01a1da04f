package com.welrador.dejapay;

public final class R {
    private R() {}
}
