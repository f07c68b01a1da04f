package com.zalsavel.payments.android.readers.core.network

import com.zalsavel.android.commons.network.Scope

/**
 * The OAuth scopes an access token needs for calls of this scope.
 */
fun Scope.toAuthScopes(): Array<String> = arrayOf(name.uppercase())
