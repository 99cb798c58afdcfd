package com.calvitra.vtapi.types.exceptions;

/**
 * The type timeout job exception.
 */
public class TimeoutJobException extends Exception {
}
