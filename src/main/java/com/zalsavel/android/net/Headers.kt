/*
 * Stores request headers as lists of values per name, with lookups that ignore case, and adds each
 * header built through the DSL to that store.
 */
package com.zalsavel.android.net

import java.util.Locale

@RequestDsl
class Headers : HashMap<String, MutableList<String>>() {
	override operator fun get(key: String): MutableList<String>?
		= lowercaseEntries()[key.lowercase(Locale.ENGLISH)]

	override fun containsKey(key: String)
		= lowercaseEntries().containsKey(key.lowercase(Locale.ENGLISH))

	// Header names are compared case-insensitively
	private fun lowercaseEntries() = entries.associateBy({ it.key.lowercase(Locale.ENGLISH) }, { it.value })

	fun header(block: Header.Builder.() -> Unit) {
		val header = Header.Builder().apply(block).build()

		// A repeated name in any case appends to the stored list itself, so Accept then accept
		// gives one key with two values.
		if (containsKey(header.name)) {
			get(header.name)?.add(header.value)
		} else {
			put(header.name, mutableListOf(header.value))
		}
	}
}
