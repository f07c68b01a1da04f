// Stand-in for the StarIO SDK (vendor SDK, served by no registry): a failed port operation.
package com.starmicronics.stario;

public class StarIOPortException extends Exception {

    public StarIOPortException(String message) {
        super(message);
    }
}
