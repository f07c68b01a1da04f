/*
 * Holds a user's profile as an immutable value: the constructor stores seven fields once, each
 * getter returns one of them unchanged, and equals and hashCode compare whole records. Equality is
 * defined against the User.Info interface, so an instance can equal an object of another class
 * that reports the same values. Nothing is computed or cached after construction.
 */
package com.zalsavel.payments.android.sdk;

import com.zalsavel.android.auth.model.CountryId;
import com.zalsavel.android.auth.model.CurrencyId;
import com.zalsavel.android.auth.model.TimeZoneId;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class UserInfoImpl implements User.Info {
    @NotNull
    private final String userId;
    @NotNull
    private final String publicName;
    @Nullable
    private final User.ProfileImageUrl imageUrl;
    @Nullable
    private final String organizationId;
    @NotNull
    private final TimeZoneId timeZone;
    @Nullable
    private final CountryId country;
    @NotNull
    private final CurrencyId currency;

    /**
     * Stores each argument as given. The annotations mark imageUrl, organizationId and country as
     * the only ones that may be absent, but no check is made here, so a null passed for a NotNull
     * field is kept and later returned by its getter.
     */
    public UserInfoImpl(@NotNull String userId, @NotNull String publicName, @Nullable User.ProfileImageUrl imageUrl, @Nullable String organizationId, @NotNull TimeZoneId timeZone, @Nullable CountryId country, @NotNull CurrencyId currency) {
        super();
        this.userId = userId;
        this.publicName = publicName;
        this.imageUrl = imageUrl;
        this.organizationId = organizationId;
        this.timeZone = timeZone;
        this.country = country;
        this.currency = currency;
    }


    @NotNull
    @Override
    public String getUserId() {
        return userId;
    }

    @NotNull
    @Override
    public String getPublicName() {
        return publicName;
    }

    @Nullable
    @Override
    public User.ProfileImageUrl getImageUrl() {
        return imageUrl;
    }

    @Nullable
    @Override
    public String getOrganizationId() {
        return organizationId;
    }

    @NotNull
    @Override
    public TimeZoneId getTimeZone() {
        return timeZone;
    }

    @Nullable
    @Override
    public CountryId getCountry() {
        return country;
    }

    @NotNull
    @Override
    public CurrencyId getCurrency() {
        return currency;
    }


    @Override
    public boolean equals(Object other) {
        // Returning early on the same reference makes equals reflexive without reading any field.
        if (this == other) {
            return true;
        }
        // This also rejects null, since instanceof is false for a null reference.
        if (!(other instanceof User.Info)) {
            return false;
        }
        // Matches any User.Info implementation, not only this class. imageUrl takes part, so
        // two infos that differ only in image are not equal. Time zone, country and currency are
        // compared by identity, the rest by value.
        return !(!Intrinsics.areEqual(getUserId(), ((User.Info) other).getUserId()) || !Intrinsics.areEqual(getPublicName(), ((User.Info) other).getPublicName()) || !Intrinsics.areEqual(getImageUrl(), ((User.Info) other).getImageUrl()) || !Intrinsics.areEqual(getOrganizationId(), ((User.Info) other).getOrganizationId()) || getTimeZone() != ((User.Info) other).getTimeZone() || getCountry() != ((User.Info) other).getCountry() || getCurrency() != ((User.Info) other).getCurrency());
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, including imageUrl, so objects that are
        // equal hash alike.
        return Objects.hash(getUserId(), getPublicName(), getImageUrl(), getOrganizationId(), getTimeZone(), getCountry(), getCurrency());
    }
}
