/*
 * A parcelable tax code: a code and its display label.
 */
package com.zalsavel.android.auth.model;

import android.os.Parcelable;

public interface TaxCode extends Parcelable {
    String getCode();

    String getLabel();
}
