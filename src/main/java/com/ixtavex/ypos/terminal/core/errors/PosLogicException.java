/*
 * Unchecked exception that only passes its message to RuntimeException; marked deprecated.
 */
package com.ixtavex.ypos.terminal.core.errors;

@Deprecated
public class PosLogicException extends RuntimeException
{
    public PosLogicException(final String message)
    {
        super(message);
    }
}
