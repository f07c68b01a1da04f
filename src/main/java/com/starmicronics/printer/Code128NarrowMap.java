/*
 * Maps each BarcodeMode to the narrow line width Code128Encoder passes to drawPattern: Mode1–Mode5
 * give 2 through 6, and Mode6–Mode9 all give 1.
 */
package com.starmicronics.printer;

import java.util.HashMap;

class Code128NarrowMap extends HashMap<Printer.BarcodeMode, Integer> {

	final Code128Encoder owner;

	Code128NarrowMap(final Code128Encoder owner) {
		this.owner = owner;

		put(Printer.BarcodeMode.Mode1, 2);
		put(Printer.BarcodeMode.Mode2, 3);
		put(Printer.BarcodeMode.Mode3, 4);
		put(Printer.BarcodeMode.Mode4, 5);
		put(Printer.BarcodeMode.Mode5, 6);
		put(Printer.BarcodeMode.Mode6, 1);
		put(Printer.BarcodeMode.Mode7, 1);
		put(Printer.BarcodeMode.Mode8, 1);
		put(Printer.BarcodeMode.Mode9, 1);
	}
}
