/*
 * Gives the CODE128 start symbol for each initial code set: A maps to 103, B to 104 and C to 105.
 */
package com.starmicronics.printer;

import java.util.HashMap;

/* package */ final class Code128StartMap extends HashMap<Code128Encoder.CodeSet, Byte> {

	/* package */ Code128StartMap() {
		put(Code128Encoder.CodeSet.A, (byte) 103);
		put(Code128Encoder.CodeSet.B, (byte) 104);
		put(Code128Encoder.CodeSet.C, (byte) 105);
	}
}
