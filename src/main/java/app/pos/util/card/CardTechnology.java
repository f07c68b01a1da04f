package app.pos.util.card;

/**
 * How the card was read, from the terminal's card technology code.
 */
public enum CardTechnology {
    UNKNOWN(null),
    MAGNETIC_STRIPE("1"),
    CHIP("2"),
    CONTACTLESS("3"),
    MANUAL("4");

    private final String code;

    CardTechnology(String code) {
        this.code = code;
    }

    public static CardTechnology fromCode(String code) {
        for (CardTechnology technology : values()) {
            if (technology.code != null && technology.code.equals(code)) return technology;
        }
        return UNKNOWN;
    }
}
