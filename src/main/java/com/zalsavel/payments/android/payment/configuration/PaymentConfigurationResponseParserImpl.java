/*
 * Parses the configuration reply, which must be a JSON object with a RESPONSE_CODE; an optional
 * PAYLOAD supplies the account type flag, installment settings and gratuity settings. Two helpers
 * read the payload parts and return null when their data is incomplete. Any JSONException,
 * including type mismatches from the getters, becomes an IOException.
 */
package com.zalsavel.payments.android.payment.configuration;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implementation of {@link PaymentConfigurationResponseParser} that parses the
 * {@link PaymentConfigurationResponse} JSON response with {@link org.json.JSONTokener}.
 */
public final class PaymentConfigurationResponseParserImpl implements PaymentConfigurationResponseParser {

    @Override
    public PaymentConfigurationResponse parse(String response) throws IOException {
        try {
            Object json = new JSONTokener(response).nextValue();
            if (!(json instanceof JSONObject)) throw new IOException("Invalid response [" + response + "]");
            JSONObject object = (JSONObject) json;

            if (!object.has("RESPONSE_CODE")) throw new IOException("RESPONSE_CODE field is missed");
            int responseCode = object.getInt("RESPONSE_CODE");

            // optJSONObject gives null when PAYLOAD is missing or not an object, and every step
            // below treats that null as no settings.
            JSONObject jsonPayload  = object.optJSONObject("PAYLOAD");
            // Defaults to false when the payload or key is absent; a value that cannot be read as
            // a boolean throws instead.
            boolean accountTypeSelection = jsonPayload != null && jsonPayload.has("ACCOUNT_TYPE_SELECTION")
                    ? jsonPayload.getBoolean("ACCOUNT_TYPE_SELECTION")
                    : false;

            PaymentConfigurationResponse.InstallmentsConfiguration installmentsConfiguration = parseInstallmentsConfiguration(jsonPayload);

            PaymentConfigurationResponse.GratuityConfiguration gratuityConfiguration = parseGratuityConfiguration(jsonPayload);

            // Gratuity comes before installments here, the reverse of the order they are parsed.
            return new PaymentConfigurationResponse(
                    responseCode,
                    accountTypeSelection,
                    gratuityConfiguration,
                    installmentsConfiguration);

        } catch (JSONException cause) {
            throw new IOException("Syntax error", cause);
        }
    }

    private PaymentConfigurationResponse.GratuityConfiguration parseGratuityConfiguration(JSONObject jsonPayload) throws JSONException {
        // isNull is true for a missing key or an explicit JSON null, so both gratuity fields are
        // needed; either one alone yields null.
        if (jsonPayload == null || jsonPayload.isNull("GRATUITY_TYPE") || jsonPayload.isNull("GRATUITY_MIN_PA_VERSION")) {
            return null;
        }

        return new PaymentConfigurationResponse.GratuityConfiguration(
                jsonPayload.getString("GRATUITY_TYPE"),
                jsonPayload.getString("GRATUITY_MIN_PA_VERSION"));
    }

    private PaymentConfigurationResponse.InstallmentsConfiguration parseInstallmentsConfiguration(JSONObject jsonPayload) throws JSONException {
        if (jsonPayload == null || jsonPayload.isNull("INSTALLMENT_CONFIG")) {
            return null;
        }

        // A present INSTALLMENT_CONFIG that is not an object throws JSONException, surfacing from
        // parse as an IOException.
        JSONObject installmentConfig = jsonPayload.getJSONObject("INSTALLMENT_CONFIG");
        if (installmentConfig.isNull("MIN_AMOUNT") || installmentConfig.isNull("OPTIONS")) {
            return null;
        }

        JSONArray options = installmentConfig.getJSONArray("OPTIONS");

        int[] optionsArray = new int[options.length()];
        for (int i = 0; i < optionsArray.length; i++) {
            optionsArray[i] = options.getInt(i);
        }

        // Example: {"MIN_AMOUNT": 5000, "OPTIONS": [3, 6, 12]} yields options {3, 6, 12} and
        // minimum 5000; the minimum is read as an int.
        return new PaymentConfigurationResponse.InstallmentsConfiguration(optionsArray, installmentConfig.getInt("MIN_AMOUNT"));
    }
}
