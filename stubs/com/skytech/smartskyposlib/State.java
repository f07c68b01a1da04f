// Stand-in for the SmartSkyPos service library (com.skytech.smartskyposlib), which no registry serves.
package com.skytech.smartskyposlib;

public enum State {
    READY(0), WAITING_CARD(1), CONNECTING(3), DATA_EXCHANGE(4), DONE(5);

    public final int code;

    State(int code) {
        this.code = code;
    }
}
