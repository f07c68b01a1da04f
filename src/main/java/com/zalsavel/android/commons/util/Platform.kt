package com.zalsavel.android.commons.util

/** What the SDK reads from the device; the companion is the device's own. */
interface Platform {
    val clock: PlatformClock
    val time: SystemTime
    val version: PlatformVersion
    val info: PlatformInfo
    val bluetooth: BluetoothInfo

    companion object : Platform by PlatformImpl()
}

interface PlatformClock {
    val timeMillis: Long
    val timeNanos: Long
    val uptimeMillis: Long
}

class PlatformClockImpl : PlatformClock {
    override val timeMillis: Long get() = System.currentTimeMillis()
    override val timeNanos: Long get() = System.nanoTime()
    override val uptimeMillis: Long get() = android.os.SystemClock.uptimeMillis()
}

interface SystemTime {
    /** Wall-clock time in milliseconds since the epoch. */
    val current: Long
}

class SystemTimeImpl : SystemTime {
    override val current: Long get() = System.currentTimeMillis()
}

interface PlatformInfo {
    val deviceManufacturer: String?
    val deviceName: String?
    val deviceModel: String?
    val deviceLocale: String?
}

interface Version {
    val code: Int
}

/** Android API levels that the SDK compares against. */
enum class AndroidVersion(override val code: Int) : Version {
    KitKatWatch(20), Lollipop(21), LollipopMr1(22), Marshmallow(23), Oreo(26), Pie(28), Android10(29)
}
