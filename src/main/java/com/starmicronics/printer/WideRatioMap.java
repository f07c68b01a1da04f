package com.starmicronics.printer;

import java.util.HashMap;

/**
 * Gives the ratio WideNarrowEncoder passes with the line mode to drawWideNarrowPattern: it cycles
 * 2, 3, 4 across Mode1–3, again across Mode4–6, and again across Mode7–9.
 */
class WideRatioMap extends HashMap<Printer.BarcodeMode, Integer> {

	final WideNarrowEncoder owner;

	WideRatioMap(final WideNarrowEncoder owner) {
		this.owner = owner;

		put(Printer.BarcodeMode.Mode1, 2);
		put(Printer.BarcodeMode.Mode2, 3);
		put(Printer.BarcodeMode.Mode3, 4);
		put(Printer.BarcodeMode.Mode4, 2);
		put(Printer.BarcodeMode.Mode5, 3);
		put(Printer.BarcodeMode.Mode6, 4);
		put(Printer.BarcodeMode.Mode7, 2);
		put(Printer.BarcodeMode.Mode8, 3);
		put(Printer.BarcodeMode.Mode9, 4);
	}
}
