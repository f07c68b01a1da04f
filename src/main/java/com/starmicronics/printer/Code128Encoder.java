/*
 * Turns a brace-escaped byte command into a CODE128 symbol sequence, a module string and the
 * values shown beside the barcode. encode parses the input in buildCodeSymbols, which yields the
 * start symbol, data symbols, a mod-103 check symbol and the stop symbol. toBarPattern then maps
 * each symbol to its module pattern, and the result is drawn with a narrow width looked up by
 * mode. The same input is then walked again in toIntCodes to build the values passed to
 * setCodeValues. The two parsers track the active code set with the same state machine, so an
 * escape changed in one must be changed in the other.
 */
package com.starmicronics.printer;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/* Encodes CODE128 data into a bar pattern. */

class Code128Encoder extends BarcodeBase {

	/**
	 * Active character set while parsing. ShiftA and ShiftB mean that exactly one following data
	 * character is read under the other set, after which parsing returns to B or A respectively.
	 */
	enum CodeSet {
		A,
		B,
		C,
		ShiftA,
		ShiftB,
	}

	Code128Encoder(int width) {
		super(width);
	}

	@Override
	public void encode(byte[] code, Printer.BarcodeMode mode) {

		if (code == null) { return; }

		byte[] codeSymbols = buildCodeSymbols(code);

		// Each stage returns null on bad input, and encode stops silently at the first null with
		// nothing drawn and no values set.
		if (codeSymbols == null) { return; }

		String pattern = toBarPattern(codeSymbols);

		if (pattern == null) { return; }

		// The mode must be one of Mode1–Mode9; for any other key, get returns null, and unboxing
		// that to int throws.
		int lineMode = new Code128NarrowMap(this).get(mode);
		drawPattern(pattern, lineMode);

		// toIntCodes does no bounds or validity checks of its own, so it must only run after
		// buildCodeSymbols has accepted the same input.
		int[] codeIntValues = toIntCodes(code);
		setCodeValues(codeIntValues);
	}


    /**
     * The input must start with '{' and a set letter A, B or C. The rest is data bytes and
     * two-byte escapes '{x'. Any rule break returns null. For example, "{BAB" gives 104, 33, 34,
     * 102, 106.
     */
    private static byte[] buildCodeSymbols(byte[] input) {

        // Parse command

        int inIdx = 0;

        // Fewer than two bytes cannot hold the '{' and the set letter.
        if (input.length <= 1) {
            return null;
        }

        if (input[inIdx] != '{') {
            return null;
        }

        inIdx++;

        CodeSet codeSet = CodeSet.B;
        switch (input[inIdx]) {
            case 'A':
                codeSet = CodeSet.A;
                break;
            case 'B':
                codeSet = CodeSet.B;
                break;
            case 'C':
                codeSet = CodeSet.C;
                break;
            default:
                return null;
        }

        inIdx++;

        // Validation && Conversion

        List<Byte> tmpCodeSymbols = new ArrayList<Byte>();

        // The first symbol is the start symbol for the initial set, for example 104 for B.
        Map<CodeSet, Byte> codeSetStartMap = new Code128StartMap();

        tmpCodeSymbols.add(codeSetStartMap.get(codeSet));

        for ( ; inIdx < input.length; inIdx++) {

            // Process a character
            if (input[inIdx] == '{') {

                // This consumes the escape letter, so an input ending in a lone '{' is rejected.
                inIdx++;

                if (input.length <= inIdx) {
                    return null;
                }

                // The meaning of an escape depends on the active set. Branches ending in continue
                // have fully handled it. A, and ShiftA after resetting to B, fall through to the
                // shared chain below, which holds the set A escape rules.
                switch (codeSet) {
                    case A:
                        // NOP
                        break;
                    // The pending shift is dropped back to A before the escape is read. A second
                    // '{S' here is refused, and any other escape is read with set B rules.
                    case ShiftB:
                        codeSet = CodeSet.A;
                        if (input[inIdx] == 'S') {
                            return null;
                        }
                        // The shifted character is read as code set B
                    case B:
                        // In set B, '{A' emits 101 and '{C' emits 99 and switch sets. '{S' emits
                        // 98, so only the next data character uses set A rules. '{{' emits 91, the
                        // set B value of '{' (123 - 32).
                        if (input[inIdx] == 'A') {
                            tmpCodeSymbols.add((byte) 101);
                            codeSet = CodeSet.A;
                            continue;
                        } else if (input[inIdx] == 'C') {
                            tmpCodeSymbols.add((byte) 99);
                            codeSet = CodeSet.C;
                            continue;
                        } else if (input[inIdx] == 'S') {
                            tmpCodeSymbols.add((byte) 98);
                            codeSet = CodeSet.ShiftA;
                            continue;
                        } else if (input[inIdx] == '{') {
                            tmpCodeSymbols.add((byte) 91);
                            continue;
                        } else if (input[inIdx] == '1') {
                            tmpCodeSymbols.add((byte) 102);
                            continue;
                        } else if (input[inIdx] == '2') {
                            tmpCodeSymbols.add((byte) 97);
                            continue;
                        } else if (input[inIdx] == '3') {
                            tmpCodeSymbols.add((byte) 96);
                            continue;
                        } else if (input[inIdx] == '4') {
                            tmpCodeSymbols.add((byte) 100);
                            continue;
                        }
                        // Any other letter after '{' in set B is invalid.
                        return null;
                    case C:
                        // Set C accepts only '{A', '{B' and '{1'; every other escape fails.
                        if (input[inIdx] == 'A') {
                            tmpCodeSymbols.add((byte) 101);
                            codeSet = CodeSet.A;
                            continue;
                        } else if (input[inIdx] == 'B') {
                            tmpCodeSymbols.add((byte) 100);
                            codeSet = CodeSet.B;
                            continue;
                        } else if (input[inIdx] == '1') {
                            tmpCodeSymbols.add((byte) 102);
                            continue;
                        }
                        return null;
                    // An escape right after a set B shift ends the shift back to B. A second '{S'
                    // is refused, and other escapes use the set A chain below.
                    case ShiftA:
                        codeSet = CodeSet.B;
                        if (input[inIdx] == 'S') {
                            return null;
                        }
                        break;
                }

                // These are the set A escapes. '{S' makes the next data character use set B rules,
                // and '{4' emits 101 here rather than the 100 of set B. '{{' and '{A' are not
                // accepted.
                if (input[inIdx] == 'S' ) {
                    tmpCodeSymbols.add((byte) 98);
                    codeSet = CodeSet.ShiftB;
                }
                else if (input[inIdx] == '1' ) {
                    tmpCodeSymbols.add((byte) 102);
                }
                else if (input[inIdx] == '2' ) {
                    tmpCodeSymbols.add((byte) 97);
                }
                else if (input[inIdx] == '3') {
                    tmpCodeSymbols.add((byte) 96);
                }
                else if (input[inIdx] == '4' ) {
                    tmpCodeSymbols.add((byte) 101);
                }
                else if (input[inIdx] == 'B' ) {
                    codeSet = CodeSet.B;
                    tmpCodeSymbols.add((byte) 100);
                }
                else if (input[inIdx] == 'C' ) {
                    codeSet = CodeSet.C;
                    tmpCodeSymbols.add((byte) 99);
                }
                else {
                    return null;
                }
            }
            // A character interpretation method changes in accordance with the character set
            else {
                switch (codeSet) {
                    // The set is restored to A before falling into set B, so only this one
                    // character uses the set B rules.
                    case ShiftB:
                        codeSet = CodeSet.A;
                        // The shifted character is read as code set B
                    case B:
                        // Set B accepts bytes from space upward and stores value - 32; for
                        // example, 'a' (97) becomes 65.
                        if ((input[inIdx] < ' ') || (127 < input[inIdx])) {
                            return null;
                        }
                        tmpCodeSymbols.add((byte) (input[inIdx] - ' '));
                        break;
                    case C:
                        // Set C takes each byte as a number 0–99 and stores it unchanged. For
                        // example, byte 12 becomes symbol 12, which toIntCodes later shows as the
                        // digits '1' and '2'.
                        if ((input[inIdx] < 0) || (99 < input[inIdx])) {
                            return null;
                        }
                        tmpCodeSymbols.add(input[inIdx]);
                        break;
                    // This branch is reached for A and ShiftA. A ShiftA character returns the set
                    // to B once it is read.
                    default:
                        if (codeSet == CodeSet.ShiftA) {
                            codeSet = CodeSet.B;
                        }
                        // Set A maps control bytes 0–31 to 64–95, so carriage return 13 becomes
                        // 77. Space through '_' map to value - 32, and any other byte fails.
                        if ((input[inIdx] >= 0) && (input[inIdx] <= 31)) {
                            tmpCodeSymbols.add((byte) (input[inIdx] + 64));
                        }
                        else if ((input[inIdx] >= ' ') && (input[inIdx] <= '_')) {
                            tmpCodeSymbols.add((byte) (input[inIdx] - ' '));
                        }
                        else {
                            return null;
                        }
                }
            }
        }

        // Encode elements
        int barcodeChecksum = tmpCodeSymbols.get(0);

        // The start symbol counts with weight 1 and each later symbol with its position, and the
        // total is taken mod 103. For "{BAB": 104 + 33×1 + 34×2 = 205, and 205 % 103 = 102, so the
        // check symbol always stays below 103.
        for (int symIdx = 1; symIdx < tmpCodeSymbols.size(); symIdx++) {
            barcodeChecksum += tmpCodeSymbols.get(symIdx) * symIdx;
        }

        int checkdigit = barcodeChecksum % 103;
        tmpCodeSymbols.add((byte) checkdigit);
        // Stop
        tmpCodeSymbols.add((byte) 106);

        // Generate the CODE128 Code Symbols
        byte[] bytes = new byte[tmpCodeSymbols.size()];
        for (int i = 0; i < tmpCodeSymbols.size(); i++) {
            bytes[i] = tmpCodeSymbols.get(i);
        }

        return bytes;
    }


	/**
	 * Rebuilds the human-readable values from the raw command. Data bytes pass through unchanged,
	 * set C numbers expand to two ASCII digits, and '{{' yields '{'. Function escapes yield the
	 * marker bytes 0x81–0x84, while set switches and shifts add nothing. Unknown escapes are
	 * skipped instead of rejected, and an input[1] other than 'A' or 'C' counts as B.
	 */
	private static int[] toIntCodes(byte[] input) {

		if (input.length <= 1) {
			return null;
		}

		CodeSet codeSet = CodeSet.B;

		switch (input[1]) {
			case 'A':
				codeSet = CodeSet.A;
				break;
			case 'C':
				codeSet = CodeSet.C;
				break;
		}

		List<Byte> result = new ArrayList<Byte>();

		// The loop starts at 2 to skip the leading '{' and the set letter.
		for (int i=2; i<input.length; i++) {

			if (input[i] == '{') {

				// This assumes a byte follows the '{', which buildCodeSymbols has already checked.
				i++;

				switch (codeSet) {
					case A:
						// NOP
						break;
					case ShiftB:
						codeSet = CodeSet.A;
						// The shifted character is read as code set B
					case B:
						if (input[i] == 'A') {
							codeSet = CodeSet.A;
							continue;
						} else if (input[i] == 'C') {
							codeSet = CodeSet.C;
							continue;
						} else if (input[i] == 'S') {
							codeSet = CodeSet.ShiftA;
							continue;
						} else if (input[i] == '{') {
							result.add((byte) '{');
							continue;
						} else if (input[i] == '1') {
							result.add((byte) 0x81);
							continue;
						} else if (input[i] == '2') {
							result.add((byte) 0x82);
							continue;
						} else if (input[i] == '3') {
							result.add((byte) 0x83);
							continue;
						} else if (input[i] == '4') {
							result.add((byte) 0x84);
							continue;
						}
						// Unknown set B escapes are skipped here without adding a value.
						continue;
					case C:
						if (input[i] == 'A') {
							codeSet = CodeSet.A;
							continue;
						} else if (input[i] == 'B') {
							codeSet = CodeSet.B;
							continue;
						} else if (input[i] == '1') {
							result.add((byte) 0x81);
							continue;
						}
						continue;
					case ShiftA:
						codeSet = CodeSet.B;
						// NOP
						break;
				}

				// This is the shared set A chain: function escapes add markers, '{S' starts a
				// one-character set B shift, and '{B' or '{C' switch sets without adding a value.
				if (input[i] == '1' ) {
					result.add((byte) 0x81);
				}
				else if (input[i] == '2' ) {
					result.add((byte) 0x82);
				}
				else if (input[i] == '3') {
					result.add((byte) 0x83);
				}
				else if (input[i] == '4' ) {
					result.add((byte) 0x84);
				}
				else if (input[i] == 'S') {
					codeSet = CodeSet.ShiftB;
				}
				else if (input[i] == 'B') {
					codeSet = CodeSet.B;
				}
				else if (input[i] == 'C') {
					codeSet = CodeSet.C;
				}
			}
			else {
				switch (codeSet) {
					case B:
						result.add(input[i]);
						break;
					case C:
						// Tens and ones digits become ASCII characters; for example, byte 7
						// becomes '0', '7' and byte 42 becomes '4', '2'.
						result.add((byte) (input[i] / 10 + '0'));
						result.add((byte) (input[i] % 10 + '0'));
						break;
					case ShiftA:
						result.add(input[i]);
						codeSet = CodeSet.B;
						break;
					case ShiftB:
						result.add(input[i]);
						codeSet = CodeSet.A;
						break;

					default:
						result.add(input[i]);
				}
			}
		}

		int[] intBytes = new int[result.size()];

		for (int i=0; i<result.size(); i++) {
			// Unboxing each Byte to int sign-extends it, so the markers 0x81–0x84 arrive as -127
			// to -124.
			intBytes[i] = result.get(i);
		}

		return intBytes;
	}

	/**
	 * Concatenates the module string of each symbol value, and returns null for a value with no
	 * table entry. For example, 104 then 33 gives "11010010000" followed by "10100011000".
	 */
	private static String toBarPattern(byte[] input) {

		SparseArray<String> bytePatternMap = new Code128Patterns();

		StringBuilder stringBuilder = new StringBuilder();

		for (int i=0; i<input.length; i++) {
			String barcharPattern = bytePatternMap.get(input[i]);
			if (barcharPattern == null) {
				return null;
			}
			stringBuilder.append(barcharPattern);
		}

		// Last element

		stringBuilder.append("11");

		// Two 1 modules are added after the stop symbol, so the length is 11 × symbols + 2; "{BAB"
		// has 5 symbols and gives 57.
		return stringBuilder.toString();
	}
}
