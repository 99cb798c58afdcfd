package com.calvitra.vtapi.types.exceptions;

/**
 * The type timeout regex exception.
 */
public class TimeoutRegexException extends Exception {
}
