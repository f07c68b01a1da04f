/*
 * Turns string resource ids or string keys into text, using either the device locale or the
 * account's terminal locale. An observer on the user config state, run on the given loop, rebuilds
 * the account context whenever the config changes and falls back to the application context when
 * the config is null. Account strings have the ellipsis character replaced with three dots. Each
 * %@ placeholder is then filled with the arguments in order.
 */
package com.zalsavel.payments.android.readers.core

import com.zalsavel.payments.android.readers.core.Translations.LocaleSource
import android.content.Context
import android.content.res.Configuration
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log

/**
 * Translations facility to convert translation keys to localized strings.
 */
class TranslationsImpl(context: Context, state: State<UserConfig?>, private val translationIds: Map<String, Int>, loop: EventsLoop) : Translations {

    private val appContext = context.applicationContext
    /**
     * Written by the observer callback and read by translate; it stays the application context
     * until a non-null config arrives.
     */
    private var localizedContext: Context = appContext

    private val userConfigObserver = object : StateObserver<UserConfig?> {
        override fun onNext(value: UserConfig?) {
            localizedContext = value?.let {
                // Override default resources locale with the user's preferred one.
                val config = Configuration(appContext.resources.configuration)
                config.setLocale(value.userInfo.terminalLocale)
                appContext.createConfigurationContext(config)
            } ?: appContext
        }
    }

    init {
        state.addObserver(userConfigObserver, loop)
    }

    override fun translate(source: LocaleSource, stringId: Int, vararg args: Any): String {
        val context = when (source) {
            LocaleSource.Account -> localizedContext
            LocaleSource.Device -> appContext
        }
        var string = context.getString(stringId)

        if (source == LocaleSource.Account) {
            string = replaceEllipsis(string)
        }

        if (args.isEmpty()) {
            return string
        }

        val chunkIterator = args.iterator()
        // Limiting the split to args.size + 1 keeps any surplus %@ markers in the last chunk as
        // literal text. Example: "a %@ b %@" with the single arg X splits into "a " and " b %@",
        // giving "a X b %@".
        val chunks = string.split("%@", limit = args.size + 1)
        return chunks
            .dropLast(1).fold(StringBuilder()) { buffer, chunk ->
                buffer.append(chunk)
                // Arguments beyond the number of placeholders are ignored, because the iterator
                // advances at most once per chunk.
                if (chunkIterator.hasNext()) buffer.append(chunkIterator.next().toString())
                buffer
            }.append(chunks.last()).toString()
    }

    override fun translate(source: LocaleSource, key: String, vararg args: Any): String {
        // An unknown key is logged and returned unchanged, so the key itself appears as the text.
        return translationIds[key]?.let { translate(source, it, *args) } ?: key.also {
            Log.get("Translations").e("Unknown translation key $key")
        }
    }

    private fun replaceEllipsis(s: String): String {
        // replace … with ...
        return s.replace("…", "...")
    }
}
