/*
 * Maps a card number to a CardScheme by comparing its leading characters with each scheme's
 * prefix. Null, empty or unmatched input returns UNKNOWN.
 */
package app.transaction.parse;

import app.pos.util.card.CardScheme;

public class CardSchemeResolver {

    public CardScheme detectScheme(String cardNumber) {
        CardScheme paymentSystemName = CardScheme.UNKNOWN;
        // The checks run in a fixed order: one-character prefixes first, then two-character, then
        // four-character, and the first match wins. A number that matches an earlier prefix is
        // therefore never compared with later ones.
        if (cardNumber != null && !cardNumber.isEmpty() && cardNumber.length() > 0) {
            if (cardNumber.substring(0, 1).equals(CardScheme.AMEX.getPrefix())) {
                paymentSystemName = CardScheme.AMEX;
            } else if (cardNumber.substring(0, 1).equals(CardScheme.VISA.getPrefix())) {
                paymentSystemName = CardScheme.VISA;
            } else if (cardNumber.substring(0, 1).equals(CardScheme.MASTERCARD.getPrefix())) {
                paymentSystemName = CardScheme.MASTERCARD;
            } else if (cardNumber.substring(0, 1).equals(CardScheme.MAESTRO.getPrefix())) {
                paymentSystemName = CardScheme.MAESTRO;
            } else if (cardNumber.substring(0, 2).equals(CardScheme.CHINA_UNION_PAY.getPrefix())) {
                paymentSystemName = CardScheme.CHINA_UNION_PAY;
            } else if (cardNumber.substring(0, 2).equals(CardScheme.TCARD.getPrefix())) {
                paymentSystemName = CardScheme.TCARD;
            } else if (cardNumber.substring(0, 2).equals(CardScheme.UZCARD.getPrefix())) {
                paymentSystemName = CardScheme.UZCARD;
            } else if (cardNumber.substring(0, 4).equals(CardScheme.BELCART.getPrefix())) {
                paymentSystemName = CardScheme.BELCART;
            }
        }
        return paymentSystemName;
    }
}
