/*
 * Picks the Printer implementation for a protocol type through a switch, with one concrete class
 * for each named type.
 */
package com.starmicronics.printer;

public class ProtocolFactory {
    public static Printer create(ProtocolType protocolType) {
        switch(protocolType) {
            case StarLine:
                return new StarLineHandler();
            case EscPos:
                return new LegacyPrinter();
            case EscPosMobile:
                return new ModernPrinter();
            case StarDotImpact:
                return new StandardPrinterCommands();
            case StarGraphic:
                return new ReceiptPrinterCommands();
            // StarPRNT, None and any other value all produce StarPrntHandler. A null protocolType
            // throws NullPointerException when the switch runs.
            case StarPRNT: // fall through
            case None:
            default:
                return new StarPrntHandler();
        }
    }

    public enum ProtocolType {
        None,
        StarPRNT,
        StarLine,
        StarGraphic,
        EscPos,
        EscPosMobile,
        StarDotImpact
    }
}
