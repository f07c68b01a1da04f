/*
 * Maps byte values to ten-letter patterns for WideNarrowEncoder. The keys are the ASCII codes of
 * space, '$', '%', '+', '-', '.', '/', the digits and 'A' to 'Z'; the byte keys widen to int on
 * put. In every pattern, upper and lower case alternate, and it ends with 'n'. Lowercase letters,
 * other punctuation and negative bytes have no entry, so get returns null and encoding stops.
 */
package com.starmicronics.printer;

import android.util.SparseArray;

final class WideNarrowPatterns extends SparseArray<String> {

	WideNarrowPatterns() {
		put((byte) 32, "NwWnNnWnNn");
		put((byte) 36, "NwNwNwNnNn");
		put((byte) 37, "NnNwNwNwNn");
		put((byte) 43, "NwNnNwNwNn");
		put((byte) 45, "NwNnNnWnWn");
		put((byte) 46, "WwNnNnWnNn");
		put((byte) 47, "NwNwNnNwNn");
		put((byte) 48, "NnNwWnWnNn");
		put((byte) 49, "WnNwNnNnWn");
		put((byte) 50, "NnWwNnNnWn");
		put((byte) 51, "WnWwNnNnNn");
		put((byte) 52, "NnNwWnNnWn");
		put((byte) 53, "WnNwWnNnNn");
		put((byte) 54, "NnWwWnNnNn");
		put((byte) 55, "NnNwNnWnWn");
		put((byte) 56, "WnNwNnWnNn");
		put((byte) 57, "NnWwNnWnNn");
		put((byte) 65, "WnNnNwNnWn");
		put((byte) 66, "NnWnNwNnWn");
		put((byte) 67, "WnWnNwNnNn");
		put((byte) 68, "NnNnWwNnWn");
		put((byte) 69, "WnNnWwNnNn");
		put((byte) 70, "NnWnWwNnNn");
		put((byte) 71, "NnNnNwWnWn");
		put((byte) 72, "WnNnNwWnNn");
		put((byte) 73, "NnWnNwWnNn");
		put((byte) 74, "NnNnWwWnNn");
		put((byte) 75, "WnNnNnNwWn");
		put((byte) 76, "NnWnNnNwWn");
		put((byte) 77, "WnWnNnNwNn");
		put((byte) 78, "NnNnWnNwWn");
		put((byte) 79, "WnNnWnNwNn");
		put((byte) 80, "NnWnWnNwNn");
		put((byte) 81, "NnNnNnWwWn");
		put((byte) 82, "WnNnNnWwNn");
		put((byte) 83, "NnWnNnWwNn");
		put((byte) 84, "NnNnWnWwNn");
		put((byte) 85, "WwNnNnNnWn");
		put((byte) 86, "NwWnNnNnWn");
		put((byte) 87, "WwWnNnNnNn");
		put((byte) 88, "NwNnWnNnWn");
		put((byte) 89, "WwNnWnNnNn");
		put((byte) 90, "NwWnWnNnNn");
	}
}
