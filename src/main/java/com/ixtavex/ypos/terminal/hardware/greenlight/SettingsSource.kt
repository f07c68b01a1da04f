/*
 * Declares an Rx source that asynchronously loads string settings from a parameter map.
 */
package com.ixtavex.ypos.terminal.hardware.greenlight

import rx.Single

interface SettingsSource {
	fun load(params: Map<String, Any>): Single<Map<String, String>>
}
