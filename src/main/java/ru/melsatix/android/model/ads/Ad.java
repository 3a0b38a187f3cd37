/*
 * Holds one ad as an ORMLite row in saved_ads, keyed by the server's first id, and builds or
 * refreshes it from server JSON. refreshFromJSON optionally reuses the stored row with the same
 * first id, overwrites its fields from the JSON, then passes it to refreshNotepadAdFromJSON. That
 * method applies the optional notepad sub-object, may start a background notepad sync when a named
 * life state or user notepad is not found locally, and may persist the ad with createOrUpdate.
 * isInNotepad answers from the database, not from the in-memory flag. Equality and hashing depend
 * only on text and title.
 */
package ru.melsatix.android.model.ads;

import android.os.AsyncTask;
import android.os.Build;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.model.notepad.NotepadLifeState;
import ru.melsatix.android.model.notepad.UserNotepad;
import ru.melsatix.android.model.utils.NotepadUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.server.JsonParser;

/**
 * firstId is the primary key, so createOrUpdate and the lookup in refreshFromJSON both match rows
 * by that value alone.
 */
@DatabaseTable(tableName = "saved_ads")
public class Ad extends AdAbstract {
    private static final long serialVersionUID = 3531736472695440326L;

    public static final String COLUMN_NAME_TEXT = "text";
    public static final String COLUMN_NAME_USER_NOTEPAD = "user_notepad";
    public static final String COLUMN_NAME_LIFE_STATE = "life_state";
    public static final String COLUMN_NAME_PUBLISH_DATE = "lastPublish";
    public static final String COLUMN_NAME_PUBLISH_DATE_MSEC = "lastPublishMsec";
    public static final String COLUMN_NAME_OPEN_DATE = "date";
    public static final String COLUMN_NAME_ADD_TO_NOTEPAD_DATE = "addToNotepadDate";
    public static final String COLUMN_NAME_CHANGE_IN_NOTEPAD_DATE = "changeInNotepadDate";
    public static final String COLUMN_NAME_IN_NOTEPAD = "notepaded";
    public static final String COLUMN_NAME_FIRST_ID = "server_ad_id";
    public static final String COLUMN_NAME_COMMENT = "comment";
    public static final String COLUMN_NAME_HIDDEN = "hidden";
    public static final String COLUMN_NAME_LATITUDE = "latitude";
    public static final String COLUMN_NAME_LONGITUDE = "longitude";
    public static final String COLUMN_NAME_APPROX = "approx";
    public static final String COLUMN_NAME_ZOOM = "zoom";
    public static final String COLUMN_NAME_IMAGES_COUNT_TEXT = "imagesCountText";
    public static final String COLUMN_NAME_ADDRESS = "address";
    public static final String COLUMN_NAME_LANDMARK = "landMark";
    public static final String COLUMN_NAME_STYLE_MARKERS = "styleMarkers";
    public static final String COLUMN_NAME_STYLE_TAGS = "styleTags";
    public static final String COLUMN_NAME_STYLE_BG_COLOR = "bgColor";
    public static final String COLUMN_NAME_STYLE_OLD_PRICE = "oldPrice";
    public static final String COLUMN_NAME_REDIRECT_LINK = "redirectLink";
    public static final String COLUMN_NAME_PAID = "paid";
    public static final String COLUMN_NAME_TITLE = "title";
    /**
     * Private column names, referenced only by the annotations in this class.
     */
    private static final String COLUMN_NAME_MANAGE_TOOLS_JSON = "manageToolsJSON";
    private static final String COLUMN_NAME_PRICE = "price";
    private static final String COLUMN_NAME_PROPERTIES = "properties";
    private static final String COLUMN_NAME_PREVIEW_TEXT = "previewText";
    private static final String COLUMN_NAME_RUBRIC = "rubric_id";
    private static final String COLUMN_NAME_INFORMATION = "information";
    private static final String COLUMN_NAME_CLIENT_INFO = "clientType";
    private static final String COLUMN_NAME_CONTACTS = "contacts";
    private static final String COLUMN_NAME_IMAGES = "images";
    private static final String COLUMN_NAME_ID = "id";
    private static final String COLUMN_NAME_LINK = "link";
    private static final String COLUMN_NAME_MESSAGE = "message";

    // JSON fields
    private static final String JSON_FIELD_NAME_NOTEPAD_AD = "notepadAd";
    /**
     * JSON keys for the server's ad object. Several reads in refreshFromJSON use literal strings
     * equal to these values instead of the constants, so renaming a constant does not change those
     * reads.
     */
    private static final String JSON_FIELD_NAME_LINK = "link";
    private static final String JSON_FIELD_NAME_ID = "id";
    private static final String JSON_FIELD_NAME_IMAGES = "images";
    private static final String JSON_FIELD_NAME_CHANGE_IN_NOTEPAD_DATE = "changeDate";
    private static final String JSON_FIELD_NAME_ADD_TO_NOTEPAD_DATE = "addToNotepadDate";
    private static final String JSON_FIELD_NAME_LIFE_STATE = "lifeState";
    private static final String JSON_FIELD_NAME_USER_NOTEPAD = "userNotepadName";
    private static final String JSON_FIELD_NAME_FIRST_ID = "firstId";
    private static final String JSON_FIELD_NAME_COMMENT = "comment";
    private static final String JSON_FIELD_NAME_HIDDEN = "hidden";
    private static final String JSON_FIELD_NAME_TEXT = "text";
    private static final String JSON_FIELD_NAME_TITLE = "title";
    private static final String JSON_FIELD_NAME_MESSAGE = "message";
    private static final String JSON_FIELD_NAME_CONTACTS = "contacts";
    private static final String JSON_FIELD_NAME_SEND_MSG_FORM = "sendMsgForm";
    private static final String JSON_FIELD_NAME_SEND_CLAIM_FORM = "sendClaimForm";
    private static final String JSON_FIELD_NAME_MANAGE_TOOLS = "manageTools";
    private static final String JSON_FIELD_NAME_PRICE = "price";
    private static final String JSON_FIELD_NAME_PROPERTIES = "properties";
    private static final String JSON_FIELD_NAME_PREVIEW_TEXT = "previewText";
    private static final String JSON_FIELD_NAME_INFORMATION = "information";
    private static final String JSON_FIELD_NAME_RUBRIC = "rubric";
    private static final String JSON_FIELD_NAME_AD_TYPE = "adType";
    private static final String JSON_FIELD_NAME_PUBLISH_DATE = "lastPublish";
    private static final String JSON_FIELD_NAME_PUBLISH_DATE_MSEC = "lastPublishMsec";
    private static final String JSON_FIELD_NAME_COORDINATES = "coordinates";
    private static final String JSON_FIELD_NAME_LATITUDE = "latitude";
    private static final String JSON_FIELD_NAME_LONGITUDE = "longitude";
    /**
     * The JSON key for zoom differs from its column name "zoom"; only the column name reaches the
     * database.
     */
    private static final String JSON_FIELD_NAME_ZOOM = "zoomGoogle";
    private static final String JSON_FIELD_NAME_APPROX = "approx";
    private static final String JSON_FIELD_NAME_IMAGES_COUNT_TEXT = "imagesCountText";
    private static final String JSON_FIELD_NAME_ADDRESS = "address";
    private static final String JSON_FIELD_NAME_LANDMARK = "landMark";
    public static final String JSON_FIELD_NAME_CLIENT_INFO = "clientInfo";
    private static final String JSON_FIELD_NAME_STYLE_TAGS = "styleTags";
    private static final String JSON_FIELD_NAME_STYLE_MARKERS = "styleMarkers";
    private static final String JSON_FIELD_NAME_STYLE_PAID = "paid";
    private static final String JSON_FIELD_NAME_STYLE_OLD_PRICE = "oldPrice";
    private static final String JSON_FIELD_NAME_STYLE_BG_COLOR = "bgColor";

    /**
     * Keys read only when the server actually sends them, so a reused row keeps its previous value
     * otherwise.
     */
    public static final String JSON_FIELD_NAME_VIEWED = "viewed";
    public static final String JSON_FIELD_NAME_REDIRECT_LINK = "redirectLink";
    public static final String JSON_FIELD_NAME_CLIENT_LOGO = "logoUrl";
    public static final String JSON_FIELD_NAME_CLIENT_PAGE_URL = "clientPageUrl";
    public static final String JSON_FIELD_NAME_CLIENT_NAME = "name";

    /**
     * Keys inside nested tag, marker, property and client objects; this class stores those objects
     * as raw JSON text and does not parse them itself.
     */
    public static final String JSON_FIELD_NAME_STYLE_TAG_NAME = "name";
    public static final String JSON_FIELD_NAME_STYLE_TAG_COLOR = "color";
    public static final String JSON_FIELD_NAME_STYLE_MARKER_URLS = "urls";
    public static final String JSON_FIELD_NAME_STYLE_MARKER_CHANGE_PERIOD = "changePeriod";
    public static final String JSON_FIELD_NAME_PROPERTY_NAME = "name";
    public static final String JSON_FIELD_NAME_PROPERTY_VALUE = "value";
    public static final String JSON_FIELD_NAME_PROPERTY_MEASURE_UNIT = "measureUnit";

    /**
     * Primary key and not-nullable; the constructor starts it as an empty string so a fresh object
     * never holds null here.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_FIRST_ID, id = true)
    public String firstId;

    /**
     * Separate numeric server id; the constructor sets -1, but refreshFromJSON overwrites it with
     * optLong, which yields 0 when the key is absent.
     */
    @DatabaseField(columnName = COLUMN_NAME_ID)
    public Long id;

    @DatabaseField(columnName = COLUMN_NAME_TEXT)
    public String text;

    @DatabaseField(columnName = COLUMN_NAME_TITLE)
    public String title;

    // inner informations. not from serv
    @DatabaseField(columnName = COLUMN_NAME_OPEN_DATE)
    public long lastOpenDate;


    /**
     * Falls back to changeInNotepadDate when the server sends no add date, see
     * refreshNotepadAdFromJSON.
     */
    @DatabaseField(columnName = COLUMN_NAME_ADD_TO_NOTEPAD_DATE)
    public long addToNotepadDate;


    // Associated user notepad
    @DatabaseField(foreign = true, foreignAutoCreate = false, columnName = COLUMN_NAME_USER_NOTEPAD, foreignAutoRefresh = true)
    public UserNotepad userNotepad;

    /**
     * Foreign row that is refreshed on load but never auto-created, so it must already exist
     * locally; it is null when the server's state name is not found.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = false, columnName = COLUMN_NAME_LIFE_STATE, foreignAutoRefresh = true)
    public NotepadLifeState lifeState;

    /**
     * Taken from the notepad sub-object's change date; 0 when that key is missing.
     */
    @DatabaseField(columnName = COLUMN_NAME_CHANGE_IN_NOTEPAD_DATE)
    public long changeInNotepadDate;
    /**
     * Set true when the JSON has a notepad object and false when its life state equals the
     * hidden-state literal. isInNotepad reads this column from the database, not this field.
     */
    @DatabaseField(columnName = COLUMN_NAME_IN_NOTEPAD)
    private boolean inNotepad;

    /**
     * Server-provided link, stored as given.
     */
    @DatabaseField(columnName = COLUMN_NAME_LINK)
    public String link;
    @DatabaseField(columnName = COLUMN_NAME_MESSAGE)
    public String message;

    /**
     * Foreign collection of images; refreshFromJSON replaces it with a plain list whose entries
     * point back to this ad.
     */
    @ForeignCollectionField(columnName = COLUMN_NAME_IMAGES)
    private Collection<AdImage> images;

    /**
     * Manage-tools data kept as raw JSON text.
     */
    @DatabaseField(columnName = COLUMN_NAME_MANAGE_TOOLS_JSON)
    public String manageToolsJSON;

    public String sendMsgToAuthorFormJSON;
    public String sendClaimJSON;

    /**
     * Null rather than empty when the JSON value under contacts is missing or not an array.
     */
    @DatabaseField(columnName = COLUMN_NAME_CONTACTS)
    public String contactsJSON;

    @DatabaseField(columnName = COLUMN_NAME_PRICE)
    public String price;

    @DatabaseField(columnName = COLUMN_NAME_PROPERTIES)
    public String properties;

    @DatabaseField(columnName = COLUMN_NAME_PREVIEW_TEXT)
    public String previewText;

    /**
     * foreignAutoCreate is true, so saving the ad also creates the rubric row when it does not
     * exist yet.
     */
    @DatabaseField(columnName = COLUMN_NAME_RUBRIC, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    public Rubric rubric;

    /**
     * Display string of the publication date; the millisecond form below defaults to 0 when
     * missing.
     */
    @DatabaseField(columnName = COLUMN_NAME_PUBLISH_DATE)
    public String publicationDate;

    @DatabaseField(columnName = COLUMN_NAME_PUBLISH_DATE_MSEC)
    public long publicationDateMsec;

    @DatabaseField(columnName = COLUMN_NAME_INFORMATION)
    public String information;

    /**
     * Stores the clientInfo JSON value as text, under a column named clientType.
     */
    @DatabaseField(columnName = COLUMN_NAME_CLIENT_INFO)
    public String clientType;

    /**
     * Set from the notepad sub-object; keeps its previous value when that object is absent.
     */
    @DatabaseField(columnName = COLUMN_NAME_HIDDEN)
    public boolean hidden;

    @DatabaseField(columnName = COLUMN_NAME_COMMENT)
    public String comment;

    /**
     * Latitude and longitude become 0 when the JSON has no coordinates object.
     */
    @DatabaseField(columnName = COLUMN_NAME_LATITUDE)
    public double latitude;

    @DatabaseField(columnName = COLUMN_NAME_LONGITUDE)
    public double longitude;

    /**
     * Read with optInt, so a fractional server value is truncated, e.g. 12.7 is stored as 12.0.
     */
    @DatabaseField(columnName = COLUMN_NAME_ZOOM)
    public float zoom;

    /**
     * Not persisted; false unless the JSON explicitly carries a viewed flag.
     */
    public boolean viewed = false;

    @DatabaseField(columnName = COLUMN_NAME_IMAGES_COUNT_TEXT)
    public String imagesCountText;

    @DatabaseField(columnName = COLUMN_NAME_ADDRESS)
    public String address;

    @DatabaseField(columnName = COLUMN_NAME_LANDMARK)
    public String landMark;

    /**
     * Read with optBoolean, so a missing key gives false.
     */
    @DatabaseField(columnName = COLUMN_NAME_PAID)
    public boolean paid;

    /**
     * Markers object as JSON text, or an empty string when absent.
     */
    @DatabaseField(columnName = Ad.COLUMN_NAME_STYLE_MARKERS)
    public String styleAdMarkersJSON;

    /**
     * Tag array as JSON text; kept non-null by both the constructor and refreshFromJSON.
     */
    @DatabaseField(columnName = Ad.COLUMN_NAME_STYLE_TAGS)
    public String styleAdTagsJSON;

    @DatabaseField(columnName = Ad.COLUMN_NAME_STYLE_OLD_PRICE)
    public String oldPrice;

    /**
     * Only overwritten when the key is present, so a reused row keeps its old colour otherwise.
     */
    @DatabaseField(columnName = Ad.COLUMN_NAME_STYLE_BG_COLOR)
    public String bgColor;

    @DatabaseField(columnName = Ad.COLUMN_NAME_REDIRECT_LINK)
    public String redirectLink;

    /**
     * Defaults to true whenever coordinates or their approx flag are missing.
     */
    @DatabaseField(columnName = Ad.COLUMN_NAME_APPROX)
    public boolean approx;

    /**
     * Repeats the kind set by the superclass and gives id, firstId and the tag JSON non-null
     * starting values.
     */
    public Ad() {
        kind = AdKind.AD;
        id = -1L;
        firstId = "";
        styleAdTagsJSON = "";
    }

    /**
     * Builds an ad from server JSON. With withSave it first looks for a stored row with the same
     * first id and updates that object, so local-only fields such as lastOpenDate survive;
     * syncNotepads is passed on and can also trigger saving.
     */
    public static Ad refreshFromJSON(JSONObject object, boolean withSave, boolean syncNotepads) {
        // The literal key matches JSON_FIELD_NAME_FIRST_ID.
        String serverId = object.optString("firstId");
        Ad ad = null;

        if (withSave) {
            try {
                // A database error is reported and treated like a missing row, so a fresh ad is
                // built instead.
                ad = App.getAdsDao().queryBuilder().where().eq(Ad.COLUMN_NAME_FIRST_ID, serverId).queryForFirst();
            } catch (SQLException e) {
                Report.sendExceptionReport(e);
            }
        }

        // Reached when saving is off, no row matched, or the lookup failed.
        if (ad == null) {
            ad = new Ad();
        }

        // optJSONArray returns null when the value is missing or not an array, which leaves
        // contactsJSON null.
        JSONArray contactsJSONArray = object.optJSONArray("contacts");

        // text and title get explicit empty defaults; the one-argument optString calls below also
        // yield an empty string for a missing key.
        ad.text = object.optString("text", "");
        ad.title = object.optString("title", "");
        ad.contactsJSON = contactsJSONArray != null
                ? contactsJSONArray.toString()
                : null;
        ad.message = object.optString("message");
        ad.price = object.optString("price");
        ad.previewText = object.optString("previewText");
        ad.information = object.optString("information");
        ad.properties = object.optString("properties");
        ad.imagesCountText = object.optString(Ad.JSON_FIELD_NAME_IMAGES_COUNT_TEXT);
        // The ad type is attached to the rubric, so it is set only when a rubric was parsed.
        ad.rubric = JsonParser.parseRubric(object.optJSONObject(Ad.JSON_FIELD_NAME_RUBRIC));

        if (ad.rubric != null) {
            ad.rubric.selectedType = JsonParser.parseAdType(object.optJSONObject(Ad.JSON_FIELD_NAME_AD_TYPE));
        }

        ad.publicationDate = object.optString(Ad.JSON_FIELD_NAME_PUBLISH_DATE);
        ad.publicationDateMsec = object.optLong(Ad.JSON_FIELD_NAME_PUBLISH_DATE_MSEC, 0L);
        ad.manageToolsJSON = object.optString(Ad.JSON_FIELD_NAME_MANAGE_TOOLS);
        // Overwrites the constructor's -1 even when the key is absent.
        ad.id = object.optLong(Ad.JSON_FIELD_NAME_ID);
        // Same key as serverId above, so the object's key always matches the one used for the
        // lookup.
        ad.firstId = object.optString(Ad.JSON_FIELD_NAME_FIRST_ID);
        ad.sendMsgToAuthorFormJSON = object.optString(Ad.JSON_FIELD_NAME_SEND_MSG_FORM);
        ad.sendClaimJSON = object.optString(Ad.JSON_FIELD_NAME_SEND_CLAIM_FORM);
        ad.link = object.optString(JSON_FIELD_NAME_LINK);
        ad.clientType = object.optString(JSON_FIELD_NAME_CLIENT_INFO);

        // Absent or non-array tags become an empty string, never null.
        JSONArray adTagsJSONArray = object.optJSONArray(JSON_FIELD_NAME_STYLE_TAGS);
        ad.styleAdTagsJSON = adTagsJSONArray == null ? "" : adTagsJSONArray.toString();

        // Markers are read as an object; any other JSON type gives null here and an empty string
        // is stored.
        JSONObject adMarkersJSONArray = object.optJSONObject(JSON_FIELD_NAME_STYLE_MARKERS);
        ad.styleAdMarkersJSON = adMarkersJSONArray != null
                ? adMarkersJSONArray.toString()
                : "";

        ad.oldPrice = object.optString(JSON_FIELD_NAME_STYLE_OLD_PRICE);
        ad.paid = object.optBoolean(JSON_FIELD_NAME_STYLE_PAID);

        // Coordinates are all-or-nothing: without the object, both axes are 0 and the position is
        // marked approximate.
        JSONObject coordinatesJSON = object.optJSONObject(JSON_FIELD_NAME_COORDINATES);
        if (coordinatesJSON != null) {
            ad.latitude = coordinatesJSON.optDouble(JSON_FIELD_NAME_LATITUDE, 0);
            ad.longitude = coordinatesJSON.optDouble(JSON_FIELD_NAME_LONGITUDE, 0);
            ad.approx = coordinatesJSON.optBoolean(JSON_FIELD_NAME_APPROX, true);
        } else {
            ad.latitude = 0;
            ad.longitude = 0;
            ad.approx = true;
        }

        ad.zoom = object.optInt(JSON_FIELD_NAME_ZOOM);
        ad.address = object.optString(JSON_FIELD_NAME_ADDRESS);
        ad.landMark = object.optString(JSON_FIELD_NAME_LANDMARK);

        // Images are replaced only when the array is present; otherwise a reused row keeps its
        // existing collection.
        final JSONArray imagesArray = object.optJSONArray(Ad.JSON_FIELD_NAME_IMAGES);
        if (imagesArray != null) {
            ArrayList<AdImage> images = new ArrayList<>(imagesArray.length());
            for (int i = 0; i < imagesArray.length(); i++) {
                JSONObject adImageJSON = imagesArray.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                if (adImageJSON == null) continue;
                // Each image gets a back-reference to this ad, which ties it to the foreign
                // collection.
                AdImage image = new AdImage(adImageJSON.optString("preview"),
                        adImageJSON.optString("bigFile"),
                        adImageJSON.optString("signature"),
                        ad, adImageJSON.optString("extRef"));
                images.add(image);
            }
            ad.setImages(images);
        }

        // These has checks keep a reused row's previous values when the keys are missing, unlike
        // the unconditional assignments above.
        if (object.has(Ad.JSON_FIELD_NAME_STYLE_BG_COLOR)) {
            ad.bgColor = object.optString(Ad.JSON_FIELD_NAME_STYLE_BG_COLOR);
        }

        if (object.has(Ad.JSON_FIELD_NAME_REDIRECT_LINK)) {
            ad.redirectLink = object.optString(Ad.JSON_FIELD_NAME_REDIRECT_LINK);
        }
        if (object.has(Ad.JSON_FIELD_NAME_VIEWED))
            ad.viewed = object.optBoolean(Ad.JSON_FIELD_NAME_VIEWED, false);

        // A missing notepad object is passed on as null; saving happens in the next method in
        // either case.
        final JSONObject notepadAdJSON = object.optJSONObject(Ad.JSON_FIELD_NAME_NOTEPAD_AD);
        return refreshNotepadAdFromJSON(ad, notepadAdJSON, syncNotepads, withSave);
    }

    /**
     * Applies the notepad sub-object, if any, and saves the ad when either flag is set. With no
     * notepad object, the in-notepad flag and the other notepad fields keep whatever the object
     * already held.
     */
    private static Ad refreshNotepadAdFromJSON(Ad ad, JSONObject notepadAdJSON, boolean syncNotepads, boolean withSave) {
        if (notepadAdJSON != null) {
            ad.inNotepad = true;
            ad.comment = notepadAdJSON.optString(Ad.JSON_FIELD_NAME_COMMENT);
            ad.hidden = notepadAdJSON.optBoolean(Ad.JSON_FIELD_NAME_HIDDEN);
            ad.changeInNotepadDate = notepadAdJSON.optLong(Ad.JSON_FIELD_NAME_CHANGE_IN_NOTEPAD_DATE);
            ad.addToNotepadDate = notepadAdJSON.optLong(Ad.JSON_FIELD_NAME_ADD_TO_NOTEPAD_DATE);
            // The change date stands in for a missing add date, e.g. no add date and a change date
            // of 1500 gives addToNotepadDate 1500.
            if (ad.addToNotepadDate == 0) {
                ad.addToNotepadDate = ad.changeInNotepadDate;
            }

            // Looks up the state by name locally; if it is not found, lifeState is still set to
            // null below and a sync is only requested for later.
            if (notepadAdJSON.has(Ad.JSON_FIELD_NAME_LIFE_STATE)) {
                NotepadLifeState lifeState = NotepadUtils.loadLifeStateByName(notepadAdJSON.optString(Ad.JSON_FIELD_NAME_LIFE_STATE));
                if (lifeState == null && syncNotepads) {
                    // On Honeycomb and later, plain execute runs tasks one at a time, so the
                    // thread pool executor lets this sync run in parallel; older versions use
                    // execute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new TasksUtils.QuietSyncNotepadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new TasksUtils.QuietSyncNotepadsTask().execute();
                    }
                }

                ad.lifeState = lifeState;
                // When the state name equals this literal, the ad is marked out of the notepad
                // even though the notepad object was present; isInNotepad checks for the same
                // state.
                if ("\u0441\u043a\u0440\u044b\u0442\u043e \u043d\u0435 \u0432 \u0431\u043b\u043e\u043a\u043d\u043e\u0442\u0435".equals(notepadAdJSON.optString(Ad.JSON_FIELD_NAME_LIFE_STATE))) {
                    ad.inNotepad = false;
                }
            }
            // Same pattern as the life state: an unknown notepad name leaves userNotepad null and
            // can start its own sync task, so two unknown names start two tasks.
            if (notepadAdJSON.has(Ad.JSON_FIELD_NAME_USER_NOTEPAD)) {
                UserNotepad userNotepad = NotepadUtils.loadUserNotepadByName(notepadAdJSON.optString(Ad.JSON_FIELD_NAME_USER_NOTEPAD));
                if (userNotepad == null && syncNotepads) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new TasksUtils.QuietSyncNotepadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new TasksUtils.QuietSyncNotepadsTask().execute();
                    }
                }

                ad.userNotepad = userNotepad;
            }
        }

        // With syncNotepads but not withSave, no stored row was looked up, so createOrUpdate on
        // the same first id replaces the stored row with this fresh object and resets local-only
        // fields such as lastOpenDate.
        if (withSave || syncNotepads) {
            try {
                App.getAdsDao().createOrUpdate(ad);
            } catch (Exception e) {
                Report.sendExceptionReport(e);
            }
        }
        return ad;
    }

    /**
     * Looks in the database for this ad's first id with the in-notepad column set and a life state
     * that is either null or not the hidden state. Unsaved changes to this object are not seen,
     * and any failure is reported and gives false.
     */
    public boolean isInNotepad() {
        try {
            // Same literal as in refreshNotepadAdFromJSON; when no such state exists locally, a
            // blank NotepadLifeState is used in the comparison instead.
            NotepadLifeState deletedState = NotepadUtils.loadLifeStateByName("\u0441\u043a\u0440\u044b\u0442\u043e \u043d\u0435 \u0432 \u0431\u043b\u043e\u043a\u043d\u043e\u0442\u0435");
            QueryBuilder<Ad, String> queryBuilder = App.getAdsDao().queryBuilder();
            // ORMLite's where.and and where.or combine the clauses built inside their arguments,
            // so the nesting gives (first id and in notepad) and (no state or state not hidden).
            Where<Ad, String> where = queryBuilder.where();
            where.and(
                    where.and(where.eq(Ad.COLUMN_NAME_FIRST_ID, this.firstId),
                            where.eq(Ad.COLUMN_NAME_IN_NOTEPAD, true)),
                    where.or(
                            where.isNull(Ad.COLUMN_NAME_LIFE_STATE),
                            where.and(
                                    where.isNotNull(Ad.COLUMN_NAME_LIFE_STATE),
                                    where.ne(Ad.COLUMN_NAME_LIFE_STATE, deletedState != null ? deletedState : new NotepadLifeState())
                            )
                    )
            );
            // Any matching row counts; the first id is the primary key, so at most one can exist.
            return where.queryForFirst() != null;
        } catch (Exception e) {
            Report.sendExceptionReport(e);
        }
        return false;
    }

    /**
     * Falls back to a fixed literal when no user notepad is linked.
     */
    public String getNotepadName() {
        return userNotepad != null
                ? userNotepad.name
                : "\u041e\u0441\u043d\u043e\u0432\u043d\u043e\u0439";
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Unlike the other setters, null is stored as an empty string.
        this.title = title != null ? title : "";
    }

    public String getFirstId() {
        return firstId;
    }

    public void setFirstId(String firstId) {
        this.firstId = firstId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns a new list each time, so changes to it do not reach the stored collection; null
     * gives an empty list.
     */
    public ArrayList<AdImage> getImages() {
        return images != null
                ? new ArrayList<>(images)
                : new ArrayList<AdImage>(0);
    }

    public void setImages(Collection<AdImage> images) {
        this.images = images;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getManageToolsJSON() {
        return manageToolsJSON;
    }

    public void setManageToolsJSON(String manageToolsJSON) {
        this.manageToolsJSON = manageToolsJSON;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    @Override
    public boolean equals(Object o) {
        // Only text and title are compared, so two ads with different first ids but the same text
        // and title are equal; null equals null for each field.
        return (o instanceof Ad)
                && (this.text != null && this.text.equals(((Ad) o).text)
                || this.text == null && ((Ad) o).text == null)
                && (this.title != null && this.title.equals(((Ad) o).title)
                || this.title == null && ((Ad) o).title == null);

    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, e.g. null text and title "a" gives 31 * 0 + 97 =
        // 97.
        int result = text != null ? text.hashCode() : 0;
        return 31 * result + (title != null ? title.hashCode() : 0);
    }

    /**
     * Changes only the field; isInNotepad will not reflect it until the ad is saved.
     */
    public void setInNotepad(boolean inNotepad) {
        this.inNotepad = inNotepad;
    }

    public String getContactsJSON() {
        return contactsJSON;
    }

    public void setContactsJSON(String contactsJSON) {
        this.contactsJSON = contactsJSON;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public long getLastOpenDate() {
        return lastOpenDate;
    }

    public void setLastOpenDate(long lastOpenDate) {
        this.lastOpenDate = lastOpenDate;
    }

    public long getChangeInNotepadDate() {
        return changeInNotepadDate;
    }

    public void setChangeInNotepadDate(long changeInNotepadDate) {
        this.changeInNotepadDate = changeInNotepadDate;
    }

    public long getAddToNotepadDate() {
        return addToNotepadDate;
    }

    public void setAddToNotepadDate(long addToNotepadDate) {
        this.addToNotepadDate = addToNotepadDate;
    }

    public String getPublicationDate() {
        return publicationDate;
    }

    public void setPublicationDate(String publicationDate) {
        this.publicationDate = publicationDate;
    }

    public Rubric getRubric() {
        return rubric;
    }

    public void setRubric(Rubric rubric) {
        this.rubric = rubric;
    }

    public String getPreviewText() {
        return previewText;
    }

    public void setPreviewText(String previewText) {
        this.previewText = previewText;
    }

    public String getInformation() {
        return information;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public NotepadLifeState getLifeState() {
        return lifeState;
    }

    public void setLifeState(NotepadLifeState lifeState) {
        this.lifeState = lifeState;
    }

    public UserNotepad getUserNotepad() {
        return userNotepad;
    }

    public void setUserNotepad(UserNotepad userNotepad) {
        this.userNotepad = userNotepad;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isApprox() {
        return approx;
    }

    public void setApprox(boolean approx) {
        this.approx = approx;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public String getImagesCountText() {
        return imagesCountText;
    }

    public void setImagesCountText(String imagesCountText) {
        this.imagesCountText = imagesCountText;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLandMark() {
        return landMark;
    }

    public void setLandMark(String landMark) {
        this.landMark = landMark;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public String getStyleAdMarkersJSON() {
        return styleAdMarkersJSON;
    }

    public void setStyleAdMarkersJSON(String styleAdMarkersJSON) {
        this.styleAdMarkersJSON = styleAdMarkersJSON;
    }

    public String getStyleAdTagsJSON() {
        return styleAdTagsJSON;
    }

    public void setStyleAdTagsJSON(String styleAdTagsJSON) {
        this.styleAdTagsJSON = styleAdTagsJSON;
    }

    public String getOldPrice() {
        return oldPrice;
    }

    public void setOldPrice(String oldPrice) {
        this.oldPrice = oldPrice;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getRedirectLink() {
        return redirectLink;
    }

    public void setRedirectLink(String redirectLink) {
        this.redirectLink = redirectLink;
    }

    public long getPublicationDateMsec() {
        return publicationDateMsec;
    }

    public void setPublicationDateMsec(long publicationDateMsec) {
        this.publicationDateMsec = publicationDateMsec;
    }

    /**
     * Shows only the first id, which is the primary key.
     */
    @Override
    public String toString() {
        return "Ad{" +
                "firstId='" + firstId + '\'' +
                '}';
    }

}
