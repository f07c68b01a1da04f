/*
 * Wraps an integer API level; its text form is computed once, in the constructor.
 */
package com.zalsavel.android.commons.util;

public final class PlatformVersionImpl implements PlatformVersion {
    private final int versionCode;
    private final String code;

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public boolean isAtLeast(Version version) {
        // Inclusive: level 30 compared with a Version whose code is 30 gives true, and with 31
        // gives false.
        return this.versionCode >= version.getCode();
    }

    public PlatformVersionImpl(int versionCode) {
        super();
        this.versionCode = versionCode;
        this.code = String.valueOf(this.versionCode);
    }
}
