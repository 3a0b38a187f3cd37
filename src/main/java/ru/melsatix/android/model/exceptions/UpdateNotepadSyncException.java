/*
 * Specialises UpdateNotepadException so handlers can treat this case separately, while code
 * catching the parent type still receives it.
 */
package ru.melsatix.android.model.exceptions;

public class UpdateNotepadSyncException extends UpdateNotepadException {

    public UpdateNotepadSyncException() {
        super();
    }

    public UpdateNotepadSyncException(String detailMessage) {
        super(detailMessage);
    }

    public UpdateNotepadSyncException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
