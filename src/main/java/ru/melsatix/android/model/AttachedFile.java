/*
 * Describes one file attached on the client: its client code, signature, online-video code,
 * bitmap, source uri, and server ids for the file and its preview. It is Parcelable so it can be
 * passed between Android components. writeToParcel and the private Parcel constructor must keep
 * the same order: three strings, the bitmap, the uri, then two ints. equals and hashCode use every
 * field except signature, so two files that differ only in signature count as equal.
 */
package ru.melsatix.android.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Класс, хранящий для каждого файла его:
 * - клиентский код (так идентифицируются файлы с сервером);
 * - подпись;
 * - код онлайн-видео;
 * - Bitmap для просмотра изображения;
 * - ссылка на картинку для загрузки на сервер;
 * - ID файла на сервере
 * - ID маленького файла на сервере
 */

public class AttachedFile implements Parcelable {

    public final String code;
    public final Bitmap bitmap;
    public final Uri uri;
    public final int previewFileId;
    private final int fileId;
    /**
     * The only mutable field, and it is left out of equals and hashCode, so editing it does not
     * move the object within a hash-based collection.
     */
    public String signature;
    public final String onlineVideoCode;

    public AttachedFile(String theCode, int aFileId, Bitmap theBitmap, String theSignature, int aPreviewFileId, Uri theUri, final String onlineVideoCode) {
        code = theCode;
        signature = theSignature;
        bitmap = theBitmap;
        fileId = aFileId;
        previewFileId = aPreviewFileId;
        uri = theUri;
        this.onlineVideoCode = onlineVideoCode;
    }

    private AttachedFile(Parcel p) {
        // The length must match the three strings written in writeToParcel (code, signature,
        // onlineVideoCode, in that order); readStringArray rejects an array of a different length.
        String[] s = new String[3];
        p.readStringArray(s);
        code = s[0];
        signature = s[1];
        onlineVideoCode = s[2];

        // Bitmap is read before Uri because writeToParcel writes them in that order; a null class
        // loader works because both are framework classes.
        bitmap = p.readParcelable(null);
        uri = p.readParcelable(null);

        // Two ints in written order: fileId, then previewFileId.
        int i[] = new int[2];
        p.readIntArray(i);
        fileId = i[0];
        previewFileId = i[1];
    }

    public static final Creator<AttachedFile> CREATOR = new Creator<AttachedFile>() {
        @Override
        public AttachedFile createFromParcel(Parcel p) {
            return new AttachedFile(p);
        }

        @Override
        public AttachedFile[] newArray(int size) {
            return new AttachedFile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[] {code, signature, onlineVideoCode});
        dest.writeParcelable(bitmap, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeParcelable(uri, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeIntArray(new int[] {fileId, previewFileId});
    }

    @Override
    public boolean equals(Object obj) {
        // Each object field is compared null-safely: two nulls match, and a null never matches a
        // non-null. The primitive ids are compared directly.
        if (obj instanceof AttachedFile) {
            // сравниваем все параметры
            return (uri == null && ((AttachedFile) obj).uri == null || (uri != null && uri.equals(((AttachedFile) obj).uri)))
                    && (bitmap == null && ((AttachedFile) obj).bitmap == null || (bitmap != null && bitmap.equals(((AttachedFile) obj).bitmap)))
                    && (code == null && ((AttachedFile) obj).code == null || (code != null && code.equals(((AttachedFile) obj).code)))
                    && (fileId == ((AttachedFile) obj).fileId)
                    && (previewFileId == ((AttachedFile) obj).previewFileId)
                    && (onlineVideoCode == null && ((AttachedFile) obj).onlineVideoCode == null ||
                        onlineVideoCode != null && onlineVideoCode.equals(((AttachedFile) obj).onlineVideoCode));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines the same six fields as equals with the usual multiply-by-31 scheme, so equal
        // objects get equal hashes.
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (bitmap != null ? bitmap.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + fileId;
        result = 31 * result + previewFileId;
        result = 31 * result + (onlineVideoCode != null ? onlineVideoCode.hashCode() : 0);
        return result;
    }

    /**
     * Key names for file data in JSON.
     */
    public static final String JSON_FIELD_NAME_ID = "file";
    public static final String JSON_FIELD_NAME_CODE = "codedFile";
    public static final String JSON_FIELD_NAME_CLIENT_ID = "clientId";
    public static final String JSON_FIELD_NAME_MIDDLE_FILE_ID = "middleFile";
    public static final String JSON_FIELD_NAME_FILES_ARRAY = "files";
    public static final String JSON_FIELD_NAME_SIGNATURE = "signature";
    public static final String JSON_FIELD_NAME_MAX_SIGNATURE_SIZE = "maxSignatureLength";
    public static final String JSON_FIELD_NAME_ONLINE_VIDEO_CODE = "onlineVideoCode";
}
