package com.zalsavel.payments.android.payment

/** How the presented card was read: inserted, swiped or tapped. */
enum class CardEntryMode { Chip, Magstripe, Contactless }
