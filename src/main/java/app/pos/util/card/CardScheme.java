package app.pos.util.card;

/**
 * Card payment systems, with the leading digits of their card numbers.
 */
public enum CardScheme {
    AMEX("3"),
    VISA("4"),
    MASTERCARD("5"),
    MAESTRO("6"),
    CHINA_UNION_PAY("62"),
    TCARD("98"),
    UZCARD("86"),
    BELCART("9112"),
    UNKNOWN("");

    private final String prefix;

    CardScheme(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    /** The scheme named, ignoring case, spaces and underscores; UNKNOWN for any other name. */
    public static CardScheme fromName(String name) {
        String key = name.replace(" ", "").replace("_", "");
        for (CardScheme scheme : values()) {
            if (scheme.name().replace("_", "").equalsIgnoreCase(key)) return scheme;
        }
        return UNKNOWN;
    }
}
