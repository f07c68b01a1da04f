/*
 * Gives the line mode WideNarrowEncoder passes to drawWideNarrowPattern for each BarcodeMode:
 * Mode1–3 give 6, 9, 12; Mode4–6 give 5, 8, 10; Mode7–9 give 4, 6, 8.
 */
package com.starmicronics.printer;

import java.util.HashMap;

class SymbolWidthMap extends HashMap<Printer.BarcodeMode, Integer> {

	final WideNarrowEncoder owner;

	SymbolWidthMap(final WideNarrowEncoder owner) {
		this.owner = owner;

		put(Printer.BarcodeMode.Mode1, 6);
		put(Printer.BarcodeMode.Mode2, 9);
		put(Printer.BarcodeMode.Mode3, 12);
		put(Printer.BarcodeMode.Mode4, 5);
		put(Printer.BarcodeMode.Mode5, 8);
		put(Printer.BarcodeMode.Mode6, 10);
		put(Printer.BarcodeMode.Mode7, 4);
		put(Printer.BarcodeMode.Mode8, 6);
		put(Printer.BarcodeMode.Mode9, 8);
	}
}
