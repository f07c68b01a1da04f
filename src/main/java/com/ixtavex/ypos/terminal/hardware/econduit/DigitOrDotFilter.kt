/*
 * Predicate that accepts only ASCII-or-Unicode digits and the '.' character.
 */
package com.ixtavex.ypos.terminal.hardware.econduit

internal object DigitOrDotFilter : (Char) -> Boolean {
    override fun invoke(c: Char) = c.isDigit() || c == '.'
}
