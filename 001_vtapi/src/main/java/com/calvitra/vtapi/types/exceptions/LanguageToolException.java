package com.calvitra.vtapi.types.exceptions;

/**
 * The type language tool exception.
 */
public class LanguageToolException extends Exception {
    /**
     * Instantiates a new language tool exception.
     *
     * @param message the detail message
     */
    public LanguageToolException( String message ) {
        // Carries only a message; any underlying cause has to be described in the text.
        super(message);
    }
}
