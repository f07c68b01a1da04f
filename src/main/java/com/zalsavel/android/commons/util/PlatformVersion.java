/*
 * Exposes the platform API level as text and compares it with a Version.
 */
package com.zalsavel.android.commons.util;

public interface PlatformVersion {
    String getCode();
    boolean isAtLeast(Version version);
}
