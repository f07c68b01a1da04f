// Stand-in for the PAX GL external printer library (vendor SDK, served by no registry): written from
// its callers in this tree, with only the members they use.
package com.pax.gl.extprinter.impl;

final class InputValidator {
    private InputValidator() {
    }

    static boolean checkInput(String input, String regex) {
        return input != null && input.matches(regex);
    }
}
