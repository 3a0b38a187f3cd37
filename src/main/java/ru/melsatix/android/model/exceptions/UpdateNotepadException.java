/*
 * Checked exception with an optional message and cause; catching it also catches its
 * UpdateNotepadSyncException subtype.
 */
package ru.melsatix.android.model.exceptions;

public class UpdateNotepadException extends Exception {

    public UpdateNotepadException() {
        super();
    }

    public UpdateNotepadException(String detailMessage) {
        super(detailMessage);
    }

    public UpdateNotepadException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
