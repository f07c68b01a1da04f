/*
 * Derives large, medium and small profile image URLs from one template URL. The constructor
 * replaces the literal placeholder [size] with l, m or s and computes all three URLs once.
 */
package com.zalsavel.payments.android.sdk;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

final class ProfileImageUrlImpl implements User.ProfileImageUrl {

    private final String rawUrl;
    private final String large;
    private final String medium;
    private final String small;

    public ProfileImageUrlImpl(String rawUrl) {
        this.rawUrl = rawUrl;
        // The replacement is case-sensitive and applies to every occurrence. For example, a
        // template ending in /img_[size].png yields /img_l.png. A URL without the placeholder
        // gives the same string for all three sizes.
        this.large = StringsKt.replace(this.rawUrl, "[size]", "l", false);
        this.medium = StringsKt.replace(this.rawUrl, "[size]", "m", false);
        this.small = StringsKt.replace(this.rawUrl, "[size]", "s", false);
    }

    @Override
    public String getLarge() {
        return large;
    }

    @Override
    public String getMedium() {
        return medium;
    }

    @Override
    public String getSmall() {
        return small;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof User.ProfileImageUrl)) return false;

        User.ProfileImageUrl that = (User.ProfileImageUrl) o;

        // Equality compares the three derived URLs through the interface getters, so it can also
        // match other ProfileImageUrl implementations.
        return Intrinsics.areEqual(getLarge(), that.getLarge())
                && Intrinsics.areEqual(getMedium(), that.getMedium())
                && Intrinsics.areEqual(getSmall(), that.getSmall());
    }

    @Override
    public int hashCode() {
        return rawUrl.hashCode();
    }
}
