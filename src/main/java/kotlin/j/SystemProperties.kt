package kotlin.j

internal object SystemProperties {
    /**
     * Read once when SystemProperties is first used; the !! throws there if the property is unset.
     */
    @JvmField
    val LINE_SEPARATOR: String = System.getProperty("line.separator")!!
}
