package com.zalsavel.payments.android.models.readers;

import com.zalsavel.android.commons.util.Log;

import kotlin.e.a.a_2;
import kotlin.e.b.q;
import kotlin.e.b.s;
import kotlin.e_2;
import kotlin.h.f_2;

/**
 * The delegate is built once, when this class is initialised, from the single shared provider
 * instance.
 */
public final class ReadersSettingsViewModelKt {
    static final f_2[] $$delegatedProperties = new f_2[]{((f_2) s.a(new q(s.a(ReadersSettingsViewModelKt.class, "view-models_release"), "ReadersSettingsViewModel", "getReadersSettingsViewModel(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;")))};
    private static final e_2 ReadersSettingsViewModel$delegate = kotlin.f_2.a((a_2) ReadersSettingsLogProvider.instance);

    /**
     * The companion argument and the property read from the array are never used; the log comes
     * from the delegate alone.
     */
    public static final Log getReadersSettingsViewModel(Log.Companion companion) {
        e_2 delegate = ReadersSettingsViewModel$delegate;
        f_2 property = $$delegatedProperties[0];
        return (Log) delegate.b();
    }
}
