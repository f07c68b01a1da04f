/*
 * Deprecated printout item that renders one text run inside t tags with lowercase style tags; it
 * is built through its Builder, where every style starts off. data wraps the text from the inside
 * out in bold, centered, large, inverted and condensed order, so condensed is outermost and t
 * encloses everything.
 */
package com.welrador.dejapay.models;

@Deprecated
public class DejavooPrintoutTextItem implements IDejavooPrintoutItem {
    private final boolean centered;
    private final boolean large;
    private final boolean inverted;
    private final boolean condensed;
    private final boolean bold;
    private final String text;

    private DejavooPrintoutTextItem(DejavooPrintoutTextItem.Builder builder) {
        this.centered = builder.centered;
        this.large = builder.large;
        this.inverted = builder.inverted;
        this.condensed = builder.condensed;
        this.bold = builder.bold;
        this.text = builder.text;
    }

    @Override
    public String data() {
        // The text is used unescaped; if text was never set it is null, and concatenation writes
        // it as the word null, e.g. <t>null</t>.
        String data = this.text;

        if(bold) {
            data = "<b>" + data + "</b>";
        }

        if(centered) {
            data = "<c>" + data + "</c>";
        }

        if(large) {
            data = "<lg>" + data + "</lg>";
        }

        if(inverted) {
            data = "<inv>" + data + "</inv>";
        }

        if(condensed) {
            data = "<cd>" + data + "</cd>";
        }

        // Example: text "Total" with bold and centered gives <t><c><b>Total</b></c></t>.
        return "<t>" + data + "</t>";
    }

    public static class Builder {
        private boolean centered = false;
        private boolean large = false;
        private boolean inverted = false;
        private boolean condensed = false;
        private boolean bold = false;
        private String text;

        public Builder isCentered(boolean centered) {
            this.centered = centered;
            return this;
        }

        public Builder isBold(boolean bold) {
            this.bold = bold;
            return this;
        }

        public Builder isLarge(boolean large) {
            this.large = large;
            return this;
        }

        public Builder isInverted(boolean inverted) {
            this.inverted = inverted;
            return this;
        }

        public Builder isCondensed(boolean condensed) {
            this.condensed = condensed;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public DejavooPrintoutTextItem build() {
            return new DejavooPrintoutTextItem(this);
        }
    }
}
