/*
 * Lookup table from CODE128 symbol value 0–106 to its bar pattern, written as a string of 1 and 0
 * modules and read by Code128Encoder.toBarPattern. Keys are added with append in strictly rising
 * order, so SparseArray keeps its sorted keys without a search on each insert. A value outside
 * 0–106 gets null from get, which makes the encoder abort.
 */
package com.starmicronics.printer;

import android.util.SparseArray;

/**
 * A new table is built on every toBarPattern call and filled entirely in the constructor.
 */
final class Code128Patterns extends SparseArray<String> {

	Code128Patterns() {
		// Every pattern is 11 modules long. The trailing comments name the set B character for
		// values 0–94, whose ASCII code is the value plus 32; for example, 33 is 'A' (65).
		append(0,   "11011001100");	// ' '
		append(1,   "11001101100");	// '!'
		append(2,   "11001100110");	// '"'
		append(3,   "10010011000");	// '#'
		append(4,   "10010001100");	// '$'
		append(5,   "10001001100");	// '%'
		append(6,   "10011001000");	// '&'
		append(7,   "10011000100");	// '\''
		append(8,   "10001100100");	// '('
		append(9,   "11001001000");	// ')'
		append(10,   "11001000100");	// '*'
		append(11,   "11000100100");	// '+'
		append(12,   "10110011100");	// ','
		append(13,   "10011011100");	// '-'
		append(14,   "10011001110");	// '.'
		append(15,   "10111001100");	// '/'
		append(16,   "10011101100");	// '0'
		append(17,   "10011100110");	// '1'
		append(18,   "11001110010");	// '2'
		append(19,   "11001011100");	// '3'
		append(20,   "11001001110");	// '4'
		append(21,   "11011100100");	// '5'
		append(22,   "11001110100");	// '6'
		append(23,   "11101101110");	// '7'
		append(24,   "11101001100");	// '8'
		append(25,   "11100101100");	// '9'
		append(26,   "11100100110");	// ':'
		append(27,   "11101100100");	// ';'
		append(28,   "11100110100");	// '<'
		append(29,   "11100110010");	// '='
		append(30,   "11011011000");	// '>'
		append(31,   "11011000110");	// '?'
		append(32,   "11000110110");	// '@'
		append(33,   "10100011000");	// 'A'
		append(34,   "10001011000");	// 'B'
		append(35,   "10001000110");	// 'C'
		append(36,   "10110001000");	// 'D'
		append(37,   "10001101000");	// 'E'
		append(38,   "10001100010");	// 'F'
		append(39,   "11010001000");	// 'G'
		append(40,   "11000101000");	// 'H'
		append(41,   "11000100010");	// 'I'
		append(42,   "10110111000");	// 'J'
		append(43,   "10110001110");	// 'K'
		append(44,   "10001101110");	// 'L'
		append(45,   "10111011000");	// 'M'
		append(46,   "10111000110");	// 'N'
		append(47,   "10001110110");	// 'O'
		append(48,   "11101110110");	// 'P'
		append(49,   "11010001110");	// 'Q'
		append(50,   "11000101110");	// 'R'
		append(51,   "11011101000");	// 'S'
		append(52,   "11011100010");	// 'T'
		append(53,   "11011101110");	// 'U'
		append(54,   "11101011000");	// 'V'
		append(55,   "11101000110");	// 'W'
		append(56,   "11100010110");	// 'X'
		append(57,   "11101101000");	// 'Y'
		append(58,   "11101100010");	// 'Z'
		append(59,   "11100011010");	// '['
		append(60,   "11101111010");	// '\'
		append(61,   "11001000010");	// ']'
		append(62,   "11110001010");	// '^'
		append(63,   "10100110000");	// '_'
		// In set A, values 64–95 stand for control bytes 0–31 instead of the characters commented
		// here, since buildCodeSymbols adds 64 to those bytes.
		append(64,   "10100001100");	// '`'
		append(65,   "10010110000");	// 'a'
		append(66,   "10010000110");	// 'b'
		append(67,   "10000101100");	// 'c'
		append(68,   "10000100110");	// 'd'
		append(69,   "10110010000");	// 'e'
		append(70,   "10110000100");	// 'f'
		append(71,   "10011010000");	// 'g'
		append(72,   "10011000010");	// 'h'
		append(73,   "10000110100");	// 'i'
		append(74,   "10000110010");	// 'j'
		append(75,   "11000010010");	// 'k'
		append(76,   "11001010000");	// 'l'
		append(77,   "11110111010");	// 'm'
		append(78,   "11000010100");	// 'n'
		append(79,   "10001111010");	// 'o'
		append(80,   "10100111100");	// 'p'
		append(81,   "10010111100");	// 'q'
		append(82,   "10010011110");	// 'r'
		append(83,   "10111100100");	// 's'
		append(84,   "10011110100");	// 't'
		append(85,   "10011110010");	// 'u'
		append(86,   "11110100100");	// 'v'
		append(87,   "11110010100");	// 'w'
		append(88,   "11110010010");	// 'x'
		append(89,   "11011011110");	// 'y'
		append(90,   "11011110110");	// 'z'
		append(91,   "11110110110");	// '{'
		append(92,   "10101111000");	// '|'
		append(93,   "10100011110");	// '}'
		append(94,   "10001011110");	// '~'
		// Values 95–106 have no printable set B character. buildCodeSymbols emits 96 to 102 for
		// escapes and set switches.
		append(95,   "10111101000");
		append(96,   "10111100010");
		append(97,   "11110101000");
		append(98,   "11110100010");
		append(99,   "10111011110");
		append(100,   "10111101110");
		append(101,   "11101011110");
		append(102,   "11110101110");
		// Values 103, 104 and 105 are the start symbols that Code128StartMap gives for sets A, B
		// and C.
		append(103,   "11010000100");
		append(104,   "11010010000");
		append(105,   "11010011100");
		// 106 is the stop symbol, which buildCodeSymbols always appends last.
		append(106,   "11000111010");
	}
}
