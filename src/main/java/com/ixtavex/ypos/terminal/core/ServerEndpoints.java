/*
 * Builds a static, ordered list of server environments once, when the class is first loaded, and
 * picks the active one. The static block fills the list according to the build flags (isAqua,
 * isBleu or neither), may append two test environments, then restores the selection from the
 * account's saved data, falling back to a stored app setting and finally to a default id chosen by
 * build or language. Callers read the choice through getSelected and change it with setSelected,
 * which also stores the id for the next load. The region queries on Endpoint and the static
 * helpers all branch on numeric ids, not on country codes.
 */
package com.ixtavex.ypos.terminal.core;

import com.ixtavex.ypos.terminal.FeatureFlags;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.TerminalVersion;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.LanguageManager;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.hardware.escpos.EscPosSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Server environments the terminal can connect to, with their regional settings, and the selected one.
 */
public class ServerEndpoints {
    /**
     * Read by the static block and by russia(); static initialisers run in text order, so this
     * field must stay declared above the static block or it would still be null when the entries
     * are built.
     */
    private static TerminalVersion defaultVersion = TerminalVersion.V6_0_0;
    /**
     * Only used by the id 1 test environment; it currently holds the same value as defaultVersion.
     */
    private static TerminalVersion russiaVersion = TerminalVersion.V6_0_0;

    /**
     * Insertion order is the order getEndpoints returns and the order searched by id; lookups stop
     * at the first match, so ids are expected to be unique.
     */
    private static final List<Endpoint> endpoints = new ArrayList<>();
    /**
     * The static block always leaves this set, since each branch's default id (7, 6, or 0 and 2)
     * is among the entries that branch adds.
     */
    private static Endpoint selected;

    static {
        // Exactly one branch runs, so a build carries either a single entry (id 7 or id 6) or the
        // six ids 0, 2, 3, 4, 8 and 9.
        if (BuildFlags.isAqua()) {
            endpoints.add(new Endpoint(7, R.string.aqua, "https://auth-api.partner-one.example",
                    "https://terminal-api.partner-one.example/OrderService.svc/json/",
                    "https://terminal-api.partner-one.example/TerminalService.svc/json/",
                    "https://terminal-api.partner-one.example/KitchenService.svc/json/",
                    "https://img-api.partner-one.example", defaultVersion, "1", "US", "Los Angeles", AgreementUrls.firstPartner));
        } else if (BuildFlags.isBleu()) {
            endpoints.add(new Endpoint(6, R.string.bleu, "https://auth-api.v2.partner-two.example",
                    "https://terminal-api.v2.partner-two.example/OrderService.svc/json/",
                    "https://terminal-api.v2.partner-two.example/TerminalService.svc/json/",
                    "https://terminal-api.v2.partner-two.example/KitchenService.svc/json/",
                    "https://img-api.v2.partner-two.example", defaultVersion, "1", "US", "Los Angeles", AgreementUrls.secondPartner));
        } else {
            endpoints.add(russia());
            endpoints.add(new Endpoint(2, R.string.uk,
                    "https://auth-api.uk-region.example",
                    "https://terminal-api.uk-region.example/OrderService.svc/json/",
                    "https://terminal-api.uk-region.example/TerminalService.svc/json/",
                    "https://terminal-api.uk-region.example/KitchenService.svc/json/",
                    "https://img-api.uk-region.example", defaultVersion, "44", "UK", "London", AgreementUrls.vendor));
            endpoints.add(new Endpoint(3, R.string.india,
                    "https://auth-api.in-region.example",
                    "https://terminal-api.in-region.example/OrderService.svc/json/",
                    "https://terminal-api.in-region.example/TerminalService.svc/json/",
                    "https://terminal-api.in-region.example/KitchenService.svc/json/",
                    "https://img-api.in-region.example", defaultVersion, "91", "IN", "Pune", AgreementUrls.vendor));

            // Built into a local first so the printer preset can be set before it joins the list;
            // ids 4 and 8 are the only entries given a preset here, and the rest keep null.
            Endpoint australia = new Endpoint(4, R.string.australia,
                    "https://auth-api.au-region.example",
                    "https://terminal-api.au-region.example/OrderService.svc/json/",
                    "https://terminal-api.au-region.example/TerminalService.svc/json/",
                    "https://terminal-api.au-region.example/KitchenService.svc/json/",
                    "https://img-api.au-region.example", defaultVersion, "61", "AU", "Sydney", AgreementUrls.vendor);
            applyEscPos(australia);
            endpoints.add(australia);

            Endpoint us = new Endpoint(8, R.string.us,
                    "https://auth-api.us-region.example",
                    "https://terminal-api.us-region.example/OrderService.svc/json/",
                    "https://terminal-api.us-region.example/TerminalService.svc/json/",
                    "https://terminal-api.us-region.example/KitchenService.svc/json/",
                    "https://img-api.us-region.example", defaultVersion, "1", "US", "New York", AgreementUrls.vendor);
            us.printerPreset = EscPosSettings.EPSON_TM82;
            endpoints.add(us);

            // Id 9 uses the same server URLs as id 2; getTaxLabel gives both "VAT", and only
            // isSwitzerlandEnv tells them apart.
            endpoints.add(new Endpoint(9, R.string.ch,
                    "https://auth-api.uk-region.example",
                    "https://terminal-api.uk-region.example/OrderService.svc/json/",
                    "https://terminal-api.uk-region.example/TerminalService.svc/json/",
                    "https://terminal-api.uk-region.example/KitchenService.svc/json/",
                    "https://img-api.uk-region.example", defaultVersion, "41", "CH", "Bern", AgreementUrls.vendor));
        }

        // Test environments
        if (FeatureFlags.testEnvironmentsEnabled) {
            // Ids 1 and 5 are appended in every build while the flag is on, partner builds
            // included, so a saved id of 1 or 5 only restores while the flag stays on.
            endpoints.add(new Endpoint(1, R.string.develop,
                    "http://backoffice.demo.us-region.example:8708",
                    "http://backoffice.demo.us-region.example:8707/OrderService.svc/json/",
                    "http://backoffice.demo.us-region.example:8707/TerminalService.svc/json/",
                    "http://backoffice.demo.us-region.example:8707/KitchenService.svc/json/",
                    "http://demo.us-region.example:8709", russiaVersion, "7", "RU", "Санкт-Петербург", AgreementUrls.vendorRu));
            endpoints.add(new Endpoint(5, R.string.staging,
                    "https://auth-api.staging.us-region.example",
                    "https://terminal-api.staging.us-region.example/OrderService.svc/json/",
                    "https://terminal-api.staging.us-region.example/TerminalService.svc/json/",
                    "https://terminal-api.staging.us-region.example/KitchenService.svc/json/",
                    "https://img-api.staging.us-region.example", defaultVersion, "7", "RU", "Санкт-Петербург", AgreementUrls.vendorRu));
        }

        // Restore the saved environment
        String userNetworkEnv = PosAccount.getUserDataOrNull("USER_DATA_ENDPOINT");
        // The account value is stored as text; a value that is not a decimal integer makes
        // parseInt throw, which fails the class initialisation.
        int userEnvId = userNetworkEnv != null ? Integer.parseInt(userNetworkEnv) : -1;

        if (userEnvId == -1) {
            // Consulted only when the account has no saved id; this is the key setSelected writes.
            userEnvId = AppSettings.getIntSetting("USER_DATA_ENDPOINT", -1);
        }

        // A saved id that matches no entry, for example 5 after the test flag is turned off,
        // leaves selected null and falls through to the default below.
        if (userEnvId != -1) {
            for (int i = 0; i < endpoints.size(); i++) {
                Endpoint ep = endpoints.get(i);
                if (ep.id == userEnvId) {
                    selected = ep;
                    break;
                }
            }
        }

        if (selected == null) {
            if (BuildFlags.isAqua()) {
                selected = findById(7);
            } else if (BuildFlags.isBleu()) {
                selected = findById(6);
            } else {
                // Builds without a partner flag default to id 0 when the default language code is
                // "ru" and to id 2 otherwise, so an "en" default selects id 2.
                selected = findById(LanguageManager.getInstance().getDefaultLanguage().code.equals("ru") ? 0 : 2);
            }
        }
    }

    /**
     * Builds the id 0 entry; it reads defaultVersion, which is already initialised because its
     * declaration precedes the static block.
     */
    static private Endpoint russia() {
        return new Endpoint(0, R.string.russia,
                "https://auth-api.ru-region.example",
                "https://terminal-api.ru-region.example/OrderService.svc/json/",
                "https://terminal-api.ru-region.example/TerminalService.svc/json/",
                "https://terminal-api.ru-region.example/KitchenService.svc/json/",
                "https://img-api.ru-region.example", defaultVersion, "7", "RU", "Санкт-Петербург", AgreementUrls.vendorRu);
    }

    private static void applyEscPos(final Endpoint ep) {
        ep.printerPreset = EscPosSettings.EPSON_TM82;
    }

    /**
     * Linear search in list order; returns null when no entry has the id.
     */
    static private Endpoint findById(final int environment) {
        for (int i = 0; i < endpoints.size(); i++) {
            final Endpoint ep = endpoints.get(i);
            if (ep.id == environment) {
                return ep;
            }
        }

        return null;
    }

    static public Endpoint getSelected() {
        return selected;
    }

    /**
     * Does not check that the entry is in the list. The id goes to the app setting, not the
     * account data, so a saved account id still takes precedence on the next class load.
     */
    static public void setSelected(final Endpoint entry) {
        selected = entry;
        AppSettings.putIntSetting("USER_DATA_ENDPOINT", entry.id);
    }

    /**
     * One environment's connection settings; every field but printerPreset is final and set by the
     * constructor, and the methods below key only on id.
     */
    static public class Endpoint {
        public final int id;
        public final int nameResId;
        public final String authUrl;
        public final String orderUrl;
        public final String terminalUrl;
        public final String kitchenUrl;
        public final String imageUrl;
        public final TerminalVersion apiVersion;
        /**
         * Two-letter country code, uppercase
         */
        public final String countryCode;
        public final String city;
        /**
         * Country phone code
         */
        public final String phoneCode;
        public EscPosSettings.Preset printerPreset;
        public final AgreementUrls currency;

        /**
         * Parameter order differs from field order: phoneCode comes before countryCode, so entries
         * pass pairs such as "44", "UK".
         */
        public Endpoint(final int id, final int nameResId, final String authUrl, final String orderUrl, final String terminalUrl,
                        final String kitchenUrl, final String imageUrl, final TerminalVersion apiVersion,
                        final String phoneCode, final String countryCode, final String city, final AgreementUrls currency) {
            this.id = id;
            this.nameResId = nameResId;
            this.authUrl = authUrl;
            this.orderUrl = orderUrl;
            this.terminalUrl = terminalUrl;
            this.kitchenUrl = kitchenUrl;
            this.imageUrl = imageUrl;
            this.apiVersion = apiVersion;
            this.phoneCode = phoneCode;
            this.countryCode = countryCode;
            this.city = city;
            this.currency = currency;
        }

        /**
         * Tax id name in UI
         */
        public String getTaxLabel() {
            // Ids without a case, including 6 and 7, get "TIN".
            switch (id) {
                case 0: // ru
                case 1: // demo
                case 5: // staging
                    return "ИНН";
                case 2: // uk
                case 9:
                    return "VAT";
                case 3:
                    return "GST";
                case 4:
                    return "ABN";
                case 8: // us
                    return "EIN";
                default:
                    return "TIN";
            }
        }

        /**
         * Tip preset value for positions 0-2
         */
        public int getTipPreset(final int position) {
            // Ids 0 and 3 get 100, 500 and 1000 for positions 0 to 2; every other id gets 5, 10
            // and 20. Any other position returns 1 for every id.
            final boolean isRu = id == 0 || id == 3;
            if (position == 0) {
                return isRu ? 100 : 5;
            } else if (position == 1) {
                return isRu ? 500 : 10;
            } else if (position == 2) {
                return isRu ? 1000 : 20;
            } else {
                return 1;
            }
        }

        /**
         * Params specific for Russia and some others
         */
        public boolean isSpecialRegion() {
            // True for ids 0, 1, 3 and 5; unlike isRussianEnv it includes 3 and checks this entry
            // rather than the selected one.
            return id == 0 || id == 1 || id == 5 || id == 3;
        }

        public boolean isTaxInclusive() {
            // Ids 0 and 3 only; the test ids 1 and 5 are not tax inclusive even though
            // isSpecialRegion counts them.
            return id == 0 || id == 3;
        }
    }

    static public boolean isProduction(final Endpoint endpoint) {
        // False only for ids 1 and 5; every other id, including unknown ones, counts as
        // production.
        return endpoint.id != 5 && endpoint.id != 1 /*DEVELOP*/;
    }

    /**
     * Get environment which requires some specific rules for Russia.
     */
    static public boolean isRussianEnv() {
        // Reads the selection made by the static block or setSelected; ids 0, 1 and 5 match, and
        // id 3 does not, unlike isSpecialRegion.
        final int env = getSelected().id;
        return env == 0 || env == 5 || env == 1;
    }

    /**
     * Get environment which requires some specific rules for Switzerland.
     */
    static public boolean isSwitzerlandEnv() {
        // Only id 9 matches; id 2 shares its servers but is not counted.
        final int env = getSelected().id;
        return env == 9;
    }

    static public List<Endpoint> getEndpoints() {
        // Returns a copy, so callers can reorder or filter it without changing lookup order; the
        // Endpoint objects are shared, and printerPreset on them can be changed.
        return new ArrayList<>(endpoints);
    }
}
