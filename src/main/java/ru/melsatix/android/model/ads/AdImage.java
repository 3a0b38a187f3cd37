/*
 * Persists one ad image as an ORMLite row in the ads_images table, linking preview and full-size
 * URLs, an optional signature and an external reference to its owning Ad through the ad_id foreign
 * column. The no-argument constructor lets ORMLite create instances when reading rows, while the
 * other constructor builds new images. isVideoExtRef reads a string resource through
 * App.getContext(), so it depends on that returning a usable context.
 */
package ru.melsatix.android.model.ads;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;

@DatabaseTable(tableName = "ads_images")
public class AdImage implements Serializable {

    public static final String COLUMN_NAME_AD = "ad_id";
    public static final String COLUMN_NAME_EXTREF = "extRef";
    public static final String COLUMN_NAME_PREVIEW_URL = "previewUrl";
    public static final String COLUMN_NAME_BIG_FILE_URL = "bigFileUrl";

    public static final String JSON_FIELD_NAME_PREVIEW = "preview";
    public static final String JSON_FIELD_NAME_BIG_FILE = "bigFile";
    public static final String JSON_FIELD_NAME_EXTREF = "extRef";
    public static final String JSON_FIELD_NAME_SIGNATURE = "signature";

    private static final String COLUMN_NAME_ID = "id";
    private static final String COLUMN_NAME_SIGNATURE = "signature";

    /**
     * The id is generated by the database on insert, so new images are built with it left at 0.
     */
    @DatabaseField(generatedId = true, columnName = COLUMN_NAME_ID)
    private long id;

    /**
     * Both URL columns are unique and non-null, so inserting a second image with the same preview
     * or big-file URL fails at the database, as does one with either URL null.
     */
    @DatabaseField(columnName = COLUMN_NAME_PREVIEW_URL, unique = true, canBeNull = false)
    public String previewUrl;

    @DatabaseField(columnName = COLUMN_NAME_BIG_FILE_URL, unique = true, canBeNull = false)
    public String bigFileUrl;

    /**
     * With foreignAutoRefresh, ORMLite loads the full Ad whenever an image is queried, instead of
     * leaving only its id set.
     */
    @DatabaseField(columnName = COLUMN_NAME_AD, foreign = true, foreignAutoRefresh = true)
    private Ad ad;

    @DatabaseField(columnName = COLUMN_NAME_SIGNATURE)
    public String signature;

    @DatabaseField(columnName = COLUMN_NAME_EXTREF)
    public String extRef;

    public AdImage() {
    }

    public AdImage(String previewUrl, String bigFileUrl, String signature, Ad ad, String ref) {
        this.previewUrl = previewUrl;
        this.bigFileUrl = bigFileUrl;
        this.ad = ad;
        this.signature = signature;
        this.extRef = ref;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBigFileUrl() {
        return bigFileUrl;
    }

    public void setBigFileUrl(String bigFileUrl) {
        this.bigFileUrl = bigFileUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public Ad getAd() {
        return ad;
    }

    public void setAd(Ad ad) {
        this.ad = ad;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getExtRef() {
        return extRef;
    }

    public void setExtRef(String extRef) {
        this.extRef = extRef;
    }

    /**
     * True when the external reference contains the video hosting name from resources as a
     * substring; a null extRef gives false without touching resources.
     */
    public boolean isVideoExtRef() {
        return (extRef != null && extRef.contains(App.getContext().getString(R.string.video_hosting_name)));
    }
}
