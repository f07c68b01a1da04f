package com.zalsavel.payments.android.payment

/** Battery of the selected reader, reduced to what the payment screens show. */
enum class BatteryStatus { Charging, NotCharging, LowLevel }
