/*
 * Describes why an entered tip was rejected, as a closed pair of subclasses. Each subclass
 * translates its title and description once, in the constructor, using the device locale, so the
 * getters return fixed strings.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.payments.android.readers.core.Translations;

import org.jetbrains.annotations.NotNull;

public abstract class GratuityValueError {
    public abstract String getTitle();

    public abstract String getDescription();

    public static final class TooLow extends GratuityValueError {
        private final String title;
        private final String description;

        public String getTitle() {
            return this.title;
        }

        public String getDescription() {
            return this.description;
        }

        /**
         * Both texts come from fixed under-limit resources.
         */
        public TooLow(@NotNull Translations translations) {
            super();
            this.title = translations.translate(Translations.LocaleSource.Device,
                    R.string.gratuity_under_limit_title, new Object[0]);
            this.description = translations.translate(Translations.LocaleSource.Device,
                    R.string.gratuity_under_limit_body, new Object[0]);
        }
    }

    public static final class TooHigh extends GratuityValueError {
        private final String title;
        private final String description;

        public String getTitle() {
            return this.title;
        }

        public String getDescription() {
            return this.description;
        }

        /**
         * The title is fixed, but the caller chooses the description resource through resId, so
         * different over-limit messages can share this one class.
         */
        public TooHigh(@NotNull Translations translations, int resId) {
            super();
            this.title = translations.translate(Translations.LocaleSource.Device,
                    R.string.gratuity_over_limit_title, new Object[0]);
            // resId goes straight to translate with no format arguments, so it must name a string
            // resource.
            this.description = translations.translate(Translations.LocaleSource.Device, resId, new Object[0]);
        }
    }

    /**
     * The private constructor limits subclasses to TooLow and TooHigh.
     */
    private GratuityValueError() {
    }
}
