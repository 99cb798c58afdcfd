package com.calvitra.vtapi.types.exceptions;

/**
 * Thrown when a long-running job detects that its thread was interrupted.
 */
public class InterruptLongJobException extends Exception {
    /**
     * Instantiates a new interrupt exception with the default message.
     */
    public InterruptLongJobException( ) {
        // No cause is attached, so the stack trace starts where this is thrown, not at the
        // interrupted call.
        super("Detected interruption of current thread");
    }

    /**
     * Instantiates a new interrupt exception.
     *
     * @param message the detail message
     */
    public InterruptLongJobException( String message ) {
        super(message);
    }
}
