/*
 * Checked exception with an optional message and cause, so callers must catch or declare it.
 */
package ru.melsatix.android.model.exceptions;

public class BadResponseException extends Exception {

    public BadResponseException() {
        super();
    }

    public BadResponseException(String detailMessage) {
        super(detailMessage);
    }

    public BadResponseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
