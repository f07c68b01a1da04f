/*
 * Parses JSON as a state machine fed one character at a time through consume, followed by one call
 * to finish at the end of input. The mode says what may come next, the containers stack holds the
 * closing character each open object or array still needs, and the token buffer collects a string
 * or bare literal until it ends. A bare literal has no closing mark, so it is ended by the first
 * character that cannot belong to it, which is then handled again as punctuation; finish flushes a
 * literal still pending at the end and rejects input that did not finish exactly one complete
 * top-level value.
 */
package com.zalsavel.android.json

/**
 * Reads JSON one character at a time and reports names, values and the start and end of objects
 * and arrays to the callbacks. A string value is reported unescaped, a literal (number, true,
 * false) as written, and null as null.
 */
class JsonLexer(private val callbacks: JsonParser.Callbacks, private val json: String) {
    private enum class Mode { VALUE, STRING, NAME, LITERAL, AFTER_VALUE, BEFORE_NAME, AFTER_NAME, ESCAPE, UNICODE }

    /**
     * Expected closer per open container, innermost last; checking a closer against the top
     * enforces nesting, so "[{]" fails because '}' is expected.
     */
    private val containers = ArrayDeque<Char>()
    private var mode = Mode.VALUE
    /**
     * Remembers whether an escape began inside a name so decoding returns to the right mode.
     */
    private var inName = false
    private val token = StringBuilder()
    private val unicode = StringBuilder()
    /**
     * Set once a top-level value is complete; anything but whitespace after that fails in the
     * after-value state, since no container is open.
     */
    private var done = false

    fun consume(parser: JsonParser, character: Char, index: Int) {
        when (mode) {
            // A quote ends a name and then requires ':', or ends a string value and reports it.
            Mode.STRING, Mode.NAME -> when (character) {
                '\\' -> { inName = mode == Mode.NAME; mode = Mode.ESCAPE }
                '"' -> if (mode == Mode.NAME) {
                    callbacks.onName(token.toString()); token.setLength(0); mode = Mode.AFTER_NAME
                } else {
                    callbacks.onValue(token.toString()); token.setLength(0); endValue()
                }
                else -> token.append(character)
            }
            Mode.ESCAPE -> {
                when (character) {
                    'n' -> token.append('\n')
                    't' -> token.append('\t')
                    'r' -> token.append('\r')
                    'b' -> token.append('\b')
                    'f' -> token.append('\u000c')
                    'u' -> { mode = Mode.UNICODE; return }
                    else -> token.append(character)
                }
                // Escaped characters not listed, such as a quote, backslash or slash, are kept as
                // written.
                mode = if (inName) Mode.NAME else Mode.STRING
            }
            Mode.UNICODE -> {
                unicode.append(character)
                if (unicode.length == 4) {
                    token.append(unicode.toString().toInt(16).toChar())
                    unicode.setLength(0)
                    mode = if (inName) Mode.NAME else Mode.STRING
                }
            }
            // A literal ends at the first character that is not a letter, digit, '.', '-' or '+';
            // that character is then consumed again after the value, so the comma in [1,2] still
            // separates the items.
            Mode.LITERAL -> if (character.isLetterOrDigit() || character == '.' || character == '-' || character == '+') {
                token.append(character)
            } else {
                finishLiteral(parser, index)
                mode = Mode.AFTER_VALUE
                consume(parser, character, index)
            }
            else -> if (!character.isWhitespace()) structural(character, index)
        }
    }

    private fun structural(character: Char, index: Int) {
        when (mode) {
            // A ']' where a value is expected is accepted only when the innermost container is an
            // array, which lets "[]" close; any other unquoted character begins a literal, such as
            // the t of true.
            Mode.VALUE -> when (character) {
                '{' -> { containers.addLast('}'); callbacks.onObjectStart(); mode = Mode.BEFORE_NAME }
                '[' -> { containers.addLast(']'); callbacks.onArrayStart(); mode = Mode.VALUE }
                '"' -> mode = Mode.STRING
                ']' -> if (containers.lastOrNull() == ']') close(character, index) else fail(character, index)
                else -> { token.append(character); mode = Mode.LITERAL }
            }
            Mode.BEFORE_NAME -> when (character) {
                '"' -> mode = Mode.NAME
                '}' -> close(character, index)
                else -> fail(character, index, '"', '}')
            }
            Mode.AFTER_NAME -> if (character == ':') mode = Mode.VALUE else fail(character, index, ':')
            // A comma leads to a name inside an object and to a value inside an array; the
            // expected closer ends the container, and anything else is an error.
            Mode.AFTER_VALUE -> when {
                character == ',' && containers.lastOrNull() == '}' -> mode = Mode.BEFORE_NAME
                character == ',' && containers.lastOrNull() == ']' -> mode = Mode.VALUE
                character == containers.lastOrNull() -> close(character, index)
                else -> fail(character, index, ',')
            }
            else -> fail(character, index)
        }
    }

    /**
     * Pops the container, reports its end, and treats the whole container as one finished value.
     */
    private fun close(character: Char, index: Int) {
        containers.removeLast()
        if (character == '}') callbacks.onObjectEnd() else callbacks.onArrayEnd()
        endValue()
    }

    private fun endValue() {
        mode = Mode.AFTER_VALUE
        if (containers.isEmpty()) done = true
    }

    /**
     * The literal is checked against the parser's number pattern before it is reported; the text
     * null is reported as a null value.
     */
    private fun finishLiteral(parser: JsonParser, index: Int) {
        val literal = token.toString()
        token.setLength(0)
        if (!JsonParser.numberPattern().matches(literal)) {
            throw JsonSyntaxException("Unexpected value ($literal) before index $index")
        }
        callbacks.onValue(if (literal == "null") null else literal)
        if (containers.isEmpty()) done = true
    }

    private fun fail(character: Char, index: Int, vararg expected: Char): Nothing =
        throw JsonSyntaxException(character, index, *expected)

    fun finish() {
        // Input such as "42" has no character after the literal, so it is flushed here with the
        // input length as index; then an empty document or an unclosed one such as "[1" is
        // rejected.
        if (mode == Mode.LITERAL) finishLiteral(JsonParser(), json.length)
        if (!done || containers.isNotEmpty()) throw JsonSyntaxException("Unexpected end of JSON input")
    }
}
