package com.zalsavel.payments.android.payment

/** What the reader asks of the card holder after a first read. */
enum class CardEntryStatus { PresentChip, TryAnotherCard, OnDeviceCVMRequired, ScaChallenge }
