/*
 * Decides whether a card payment may proceed by checking the entry method, currency and amount
 * against limits from the user's config. At construction an observer is registered on the profile
 * state. Each time the config changes it rebuilds a flat list of method configurations, or falls
 * back to a not-authorized state when the config is null. It stores the result in a volatile field
 * that validate reads. validate takes one snapshot of that state and returns the first failure
 * found, or Ok.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.auth.model.CurrencyId;
import com.zalsavel.android.auth.model.TransactionConfigEntry;
import com.zalsavel.android.auth.model.UserConfig;
import com.zalsavel.android.commons.state.State;
import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.readers.core.Translations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.NoWhenBranchMatchedException;

public final class PaymentMethodValidatorImpl implements PaymentMethodValidator {

    private final Translations translations;

    /**
     * Volatile so a state written by the observer, which may run on the scheduler's thread, is
     * visible to validate callers. It starts as NotAuthorized, so any call made before the first
     * config is delivered fails with AuthRequired.
     */
    private volatile ValidatorState state = ValidatorState.NotAuthorized.INSTANCE;

    // Rebuilds the list of payment method configurations whenever the user config changes
    private final StateObserver<UserConfig> profileObserver = new StateObserver<UserConfig>() {
        @Override
        public void onNext(UserConfig value) {
            // A null config means no signed-in user, so the old limits are dropped.
            if (value == null) {
                state = ValidatorState.NotAuthorized.INSTANCE;
            } else {
                List<PaymentMethodConfiguration> configs = new ArrayList<>();
                for (Map.Entry<CurrencyId, Map<String, TransactionConfigEntry>> currencyEntry : value.getTransactionConfig()
                        .getConfigByCurrency().entrySet()) {
                    CurrencyId currencyCodeString = currencyEntry.getKey();
                    Map<String, TransactionConfigEntry> methods = currencyEntry.getValue();
                    for (Map.Entry<String, TransactionConfigEntry> methodEntry : methods.entrySet()) {
                        String paymentMethodString = methodEntry.getKey();
                        TransactionConfigEntry config = methodEntry.getValue();
                        Long minTransactionAmount = config.getMinTransactionAmount();
                        Long maxTransactionAmount = config.getMaxTransactionAmount();
                        // Flattens the currency-to-method map into one entry per pair. A missing
                        // limit becomes 0. For example, EUR with EMV min 100 and max null gives
                        // ("EMV", "EUR", 100, 0), which validate later rejects as
                        // RequireBankVerification.
                        configs.add(new PaymentMethodConfiguration(
                                paymentMethodString,
                                currencyCodeString.name(),
                                minTransactionAmount != null ? minTransactionAmount : 0L,
                                maxTransactionAmount != null ? maxTransactionAmount : 0L));
                    }
                }
                // The whole list is swapped in at once inside a new Authorized object, so validate
                // sees either the old list or the new one, never a partly built one.
                state = new ValidatorState.Authorized(configs);
            }
        }
    };

    public PaymentMethodValidatorImpl(State<UserConfig> profile, Translations translations, EventsLoop scheduler) {
        this.translations = translations;
        profile.addObserver(profileObserver, scheduler);
    }

    public PaymentMethodValidatorImpl(State<UserConfig> profile, Translations translations) {
        // Delivers config updates on the shared background events loop.
        this(profile, translations, EventsLoop.Companion.getBackground());
    }

    @Override
    public PaymentMethodValidator.Result validate(PaymentMethod method, TransactionInfo transactionInfo) {
        // Read the field once, so the type checks and the cast all use the same object even if the
        // observer replaces it mid-call.
        ValidatorState s = state;
        if (s instanceof ValidatorState.NotAuthorized) {
            return new PaymentMethodValidator.Result.Failed(
                    new TransactionFailureReason.AuthRequired(
                            translations));
        }
        if (s instanceof ValidatorState.Authorized) {
            return validate(method, transactionInfo, ((ValidatorState.Authorized) s).getConfigs());
        }
        // Cannot be reached with the two subclasses declared below.
        throw new NoWhenBranchMatchedException();
    }

    /**
     * The private constructor keeps the subclasses to those nested here.
     */
    private abstract static class ValidatorState {
        private ValidatorState() {
        }

        static final class NotAuthorized extends ValidatorState {
            static final NotAuthorized INSTANCE = new NotAuthorized();

            private NotAuthorized() {
            }
        }

        static final class Authorized extends ValidatorState {
            private final List<PaymentMethodConfiguration> configs;

            Authorized(List<PaymentMethodConfiguration> configs) {
                this.configs = configs;
            }

            final List<PaymentMethodConfiguration> getConfigs() {
                return configs;
            }
        }
    }

    /**
     * The checks run in a fixed order: no configs at all, then no config in this currency, then no
     * config for this entry method, then a non-positive minimum, then a non-positive maximum, then
     * the amount bounds. Only the first failure is reported.
     */
    private PaymentMethodValidator.Result validate(PaymentMethod method, TransactionInfo transactionInfo, List<PaymentMethodConfiguration> configs) {
        if (configs.isEmpty()) {
            return new PaymentMethodValidator.Result.Failed(
                    new TransactionFailureReason.EmptyConfiguration(
                            translations));
        }
        List<PaymentMethodConfiguration> filteredConfigs = new ArrayList<>();
        for (PaymentMethodConfiguration config : configs) {
            // Compares the CurrencyId name stored by the observer with the transaction currency's
            // code; entries in any other currency are ignored.
            if (Objects.equals(config.getCurrency(), transactionInfo.getCurrency().getCurrencyCode())) {
                filteredConfigs.add(config);
            }
        }
        if (filteredConfigs.isEmpty()) {
            return new PaymentMethodValidator.Result.Failed(
                    new TransactionFailureReason.CurrencyNotSupported(
                            translations));
        }
        PaymentMethodConfiguration configuration = null;
        // Maps the entry method to configuration type strings and takes the first matching entry.
        // Swipe accepts either magstripe type.
        switch (method) {
            case Chip:
                for (PaymentMethodConfiguration config : filteredConfigs) {
                    if ("EMV".equals(config.getType())) {
                        configuration = config;
                        break;
                    }
                }
                break;
            case Contactless:
                for (PaymentMethodConfiguration config : filteredConfigs) {
                    if ("CONTACTLESS_EMV".equals(config.getType())) {
                        configuration = config;
                        break;
                    }
                }
                break;
            case Swipe:
                for (PaymentMethodConfiguration config : filteredConfigs) {
                    if ("MAGSTRIPE".equals(config.getType()) || "CONTACTLESS_MAGSTRIPE".equals(config.getType())) {
                        configuration = config;
                        break;
                    }
                }
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        if (configuration == null) {
            return new PaymentMethodValidator.Result.Failed(
                    new TransactionFailureReason.PaymentMethodNotSupported(
                            translations));
        }
        // Catches the 0 put in for a missing minimum, so a config without limits never reaches the
        // amount checks.
        if (configuration.getMinimum() <= 0) {
            return new PaymentMethodValidator.Result.Failed(
                    new TransactionFailureReason.EmptyMinimumAmount(
                            translations));
        }
        if (configuration.getMaximum() <= 0) {
            return new PaymentMethodValidator.Result.Failed(
                    new TransactionFailureReason.RequireBankVerification(
                            translations));
        }
        // Both bounds are inclusive. With min 100 and max 50000, amounts of 100 and 50000 pass,
        // 50001 gives AboveMaximum and 99 gives BellowMinimum. Titles and messages are translated
        // in the device locale.
        if (transactionInfo.getAmount() > configuration.getMaximum()) {
            return new PaymentMethodValidator.Result.Failed(
                    new TransactionFailureReason.AboveMaximum(translations.translate(Translations.LocaleSource.Device,
                            R.string.amount_too_high_title),
                            translations.translate(Translations.LocaleSource.Device,
                                    R.string.amount_too_high_message),
                            configuration.getMaximum(),
                            transactionInfo.getCurrency()));
        } else if (transactionInfo.getAmount() < configuration.getMinimum()) {
            return new PaymentMethodValidator.Result.Failed(
                    new TransactionFailureReason.BellowMinimum(translations.translate(Translations.LocaleSource.Device,
                            R.string.amount_too_low_title),
                            translations.translate(Translations.LocaleSource.Device,
                                    R.string.amount_too_low_message),
                            configuration.getMinimum(),
                            transactionInfo.getCurrency()));
        }
        return PaymentMethodValidator.Result.Ok.INSTANCE;
    }
}
