/*
 * Translates strings by key or resource id for either the account's locale or the device's locale.
 * Companion.create reads a key-to-resource-id map from the dynamic_translations XML resource once,
 * caches it process-wide, and hands it with the main EventsLoop to TranslationsImpl. load builds
 * that map lazily: XmlNextParser steps through the parser's events, ItemStartPredicate keeps
 * "item" start tags, and KeyValueParser turns each tag into a pair or drops it.
 */
package com.zalsavel.payments.android.readers.core;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalsavel.android.auth.model.UserConfig;
import com.zalsavel.android.commons.state.State;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.android.commons.util.Log;

import java.io.IOException;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.SequencesKt;

public interface Translations {
    Companion Companion = new Companion();

    String translate(Translations.LocaleSource localeSource, String key, Object... args);

    String translate(Translations.LocaleSource localeSource, int resId, Object... args);

    public static enum LocaleSource {
        Account,
        Device;
    }

    public static final class Companion {
        /**
         * Shared by every create call. Being volatile, a map written by one thread is fully
         * visible to others. Two threads that both find null may each parse the resource, and the
         * last write stays.
         */
        private static volatile Map<String, Integer> keys;

        private Companion() {
        }

        public final Translations create(Context context, State<UserConfig> userConfig) {
            // The field is read once into a local, so the null check and the later use see the
            // same map.
            Map<String, Integer> keys = Companion.keys;
            if(keys == null) {
                XmlResourceParser parser = context.getResources().getXml(R.xml.dynamic_translations);

                try {
                    keys = this.load(parser);
                } finally {
                    parser.close();
                }

                // An empty map from a failed read is cached too, so later calls do not retry the
                // resource.
                Companion.keys = keys;
            }


            return this.create(context, userConfig, keys, EventsLoop.Companion.getMain());
        }

        public final Translations create(Context context, State<UserConfig> userConfig, Map<String, Integer> keys, EventsLoop eventsLoop) {
            return new TranslationsImpl(context, userConfig, keys, eventsLoop);
        }

        public final Map<String, Integer> load(XmlResourceParser parser) {

            try {
                // the parser callbacks below pass on its IOException without declaring it
                if (false) {
                    throw (IOException) null;
                }
                // toMap pulls the sequence to the end of the document. When a key repeats, the
                // later item's id wins.
                return MapsKt.toMap(SequencesKt.mapNotNull(SequencesKt.filter(SequencesKt.generateSequence((Function0) (new XmlNextParser(parser))), (Function1)ItemStartPredicate.INSTANCE), (Function1)KeyValueParser.INSTANCE));
            } catch (IOException e) {
                (Log.Companion.get( "Translations")).e("Error reading dynamic translations", e);
                // IOException is the only exception caught here. Other parser exceptions rethrown
                // by the lambdas leave this method.
                return MapsKt.emptyMap();
            }

        }
    }
}
