package com.zalsavel.payments.android.payment

/** Whether the customer enters the tip itself (Extra) or the total with tip (Total). */
enum class GratuityRequestType { Extra, Total }
