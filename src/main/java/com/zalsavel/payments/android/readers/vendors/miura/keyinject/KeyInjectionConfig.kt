package com.zalsavel.payments.android.readers.vendors.miura.keyinject

import com.zalsavel.android.commons.network.NetworkClient

/**
 * What a key-injection conversation carries between its steps: the client of the back-end and
 * the conversation context the back-end gave last (null before the first answer).
 */
class KeyInjectionConfig(val networkClient: NetworkClient, val context: String?)
