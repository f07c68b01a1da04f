package com.zalsavel.android.auth.model;

import android.os.Parcelable;

/**
 * The merchant's profile and payment limits, with the hashes that tell whether the server holds a
 * newer copy.
 */
public interface UserConfig extends Parcelable {
    UserInfo getUserInfo();

    String getUserInfoHash();

    String getTransactionConfigHash();

    TransactionConfig<TransactionConfigEntry> getTransactionConfig();
}
