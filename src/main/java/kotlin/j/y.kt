package kotlin.j

internal object y {
    /**
     * Read once when y is first used; the !! throws there if the property is unset.
     */
    @JvmField
    val a: String = System.getProperty("line.separator")!!
}
