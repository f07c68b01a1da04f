/*
 * Printout line with center, left and right text slots wrapped in style tags. The four static
 * factories fill one or two slots and set the others to "". data emits only non-empty slots, each
 * escaped, in the order center, left, right. Style tags are then added from the inside out: bold,
 * large, inverted, condensed, so condensed ends up outermost.
 */
package com.welrador.dejapay.models;

public class DejavooPrintoutLineItem implements IDejavooPrintoutItem {
    private final boolean large;
    private final boolean inverted;
    private final boolean condensed;
    private final boolean bold;
    private String left;
    private String right;
    private String center;

    private DejavooPrintoutLineItem(
            String left,
            String right,
            String center,
            boolean large,
            boolean inverted,
            boolean condensed,
            boolean bold
    ) {
        this.left = left;
        this.right = right;
        this.center = center;
        this.bold = bold;
        this.large = large;
        this.condensed = condensed;
        this.inverted = inverted;
    }

    @Override
    public String data() {
        String data = "";

        // Null and empty slots are skipped, so a line with no text yields "" or only style
        // wrappers, e.g. "<B></B>" when bold is set.
        if (!isEmpty(center)) {
            data += "<C>" + escape(center) + "</C>";
        }

        if (!isEmpty(left)) {
            data += "<L>" + escape(left) + "</L>";
        }

        if (!isEmpty(right)) {
            data += "<R>" + escape(right) + "</R>";
        }

        // Each wrap encloses everything built so far, e.g. left "Hi" with bold and condensed gives
        // <CD><B><L>Hi</L></B></CD>.
        if (bold) {
            data = "<B>" + data + "</B>";
        }

        if (large) {
            data = "<LG>" + data + "</LG>";
        }

        if (inverted) {
            data = "<INV>" + data + "</INV>";
        }

        if (condensed) {
            data = "<CD>" + data + "</CD>";
        }

        return data;
    }

    private static String escape(String value) {
        // Only '#' and '%' become numeric character references (&#35; and &#37;); every other
        // character passes through unchanged.
        return value.replace("#", "&#35;").replace("%", "&#37;");
    }

    public static DejavooPrintoutLineItem center(
            String centerData,
            boolean large,
            boolean inverted,
            boolean condensed,
            boolean bold
    ) {
        return new DejavooPrintoutLineItem("", "", centerData, large, inverted, condensed, bold);
    }

    /**
     * Both slots are filled, and data writes the L element before the R element.
     */
    public static DejavooPrintoutLineItem leftRight(
            String left,
            String right,
            boolean large,
            boolean inverted,
            boolean condensed,
            boolean bold
    ) {
        return new DejavooPrintoutLineItem(left, right, "", large, inverted, condensed, bold);
    }

    public static DejavooPrintoutLineItem left(
            String leftData,
            boolean large,
            boolean inverted,
            boolean condensed,
            boolean bold
    ) {
        return new DejavooPrintoutLineItem(leftData, "", "", large, inverted, condensed, bold);
    }

    public static DejavooPrintoutLineItem right(
            String rightData,
            boolean large,
            boolean inverted,
            boolean condensed,
            boolean bold
    ) {
        return new DejavooPrintoutLineItem("", rightData, "", large, inverted, condensed, bold);
    }

    /**
     * Treating null like "" keeps escape from ever receiving null, so factories may be passed null
     * text.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
