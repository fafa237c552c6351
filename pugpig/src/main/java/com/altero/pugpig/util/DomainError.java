/*
 * A checked exception that pairs a domain name with a numeric code and an optional underlying
 * exception.
 */
package com.altero.pugpig.util;

/**
 * An error in a named domain with a numeric code, for example the domain "HTTP" and the status
 * code 404. It may wrap the error that caused it.
 */
public class DomainError extends Exception
{
    private int code;
    private Exception originalError;

    public DomainError(String domain, int code) {
        this(domain, code, null);
    }

    public DomainError(String domain, int code, Exception originalError) {
        // The message reads as "HTTP error 404", and the wrapped error also becomes the standard
        // cause, so getCause and originalError return the same object.
        super(String.format("%s error %d", domain, code), originalError);
        this.code = code;
        this.originalError = originalError;
    }

    public int code() {
        return code;
    }

    /**
     * The error that caused this one, or null.
     */
    public Exception originalError() {
        return originalError;
    }
}
