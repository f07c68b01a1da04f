/*
 * Turns a PosFail into an unchecked exception that keeps the fail in a public field. The exception
 * message joins the fail's type and message, and the string and type constructors build the
 * PosFail first.
 */
package com.ixtavex.ypos.terminal.core.errors;

import com.ixtavex.ypos.terminal.common.util.Utilities;

/**
 * Runtime exception that carries the underlying PosFail
 */
public class PosFailThrowable extends RuntimeException
{
    public final PosFail posFail;

    public PosFailThrowable(PosFail posFail)
    {
        // The first inner fail, if any, becomes the cause
        super("type: " + posFail.type + " message: " + posFail.message, (Utilities.isEmptyCollection(posFail.innerFails)) ? null : posFail.innerFails.get(0).toThrowable());
        this.posFail = posFail;
    }

    public PosFailThrowable(String message)
    {
        this(PosFail.fromString(message));
    }

    public PosFailThrowable(PosFailType type)
    {
        this(PosFail.fromType(type));
    }

    /**
     * Returns an existing PosFailThrowable as it is instead of wrapping it again.
     */
    public static PosFailThrowable fromThrowable(Throwable e)
    {
        if (e instanceof PosFailThrowable)
        {
            return (PosFailThrowable) e;
        }

        return new PosFailThrowable(PosFail.fromThrowable(e));
    }
}
