/*
 * Reads mediation settings from two maps. Typed values come from objectParams: content URL, tags,
 * location, consent and sizes. String values come from stringParams: ad unit id, ad choices
 * corner, aspect ratio and requested sizes. Every getter turns a missing or wrongly typed value
 * into null or a fixed default instead of throwing. That lets AdRequestFactory test each setting
 * on its own.
 */
package com.yandex.mobile.ads.mediation.base;

import android.location.Location;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdGravityProvider {
    private final Map<String, Object> objectParams;
    private final Map<String, String> stringParams;

    /**
     * The same "ad_choices" value is looked up in two tables with different numbering. A position
     * defaults to the top_right entry 53, and a placement (below) defaults to the top_right entry
     * 1.
     */
    private static final Integer defaultAdChoicesPosition = 53;
    private static final Map<String, Integer> adChoicesPositions =
            new HashMap<String, Integer>() {
                {
                    put("top_left", 51);
                    put("top_right", 53);
                    put("bottom_left", 83);
                    put("bottom_right", 85);
                }
            };

    private static final Integer defaultAdChoicesPlacement = 1;
    private static final Map<String, Integer> adChoicesPlacements =
            new HashMap<String, Integer>() {
                {
                    put("top_left", 0);
                    put("top_right", 1);
                    put("bottom_left", 3);
                    put("bottom_right", 2);
                }
            };

    /**
     * A missing or unknown "media_aspect_ratio" gives 0, a value none of the keys map to.
     */
    private static final Integer defaultMediaAspectRatio = 0;
    private static final Map<String, Integer> mediaAspectRatios =
            new HashMap<String, Integer>() {
                {
                    put("any", 1);
                    put("landscape", 2);
                    put("portrait", 3);
                    put("square", 4);
                }
            };

    public AdGravityProvider(Map<String, Object> objectParams, Map<String, String> stringParams) {
        this.objectParams = objectParams;
        this.stringParams = stringParams;
    }

    public final String getAdUnitId() {
        return stringParams.get("ad_unit_id");
    }

    /**
     * An absent or unrecognized corner name falls back to the default. HashMap accepts the null
     * key, so a missing setting does not throw.
     */
    public final Integer getAdChoicesPlacement() {
        String adChoicesPosition = stringParams.get("ad_choices");
        Integer position = adChoicesPlacements.get(adChoicesPosition);
        return (position == null) ? defaultAdChoicesPlacement : position;
    }

    public final Integer getAdChoicesPosition() {
        String adChoicesPosition = stringParams.get("ad_choices");
        Integer position = adChoicesPositions.get(adChoicesPosition);
        return (position == null) ? defaultAdChoicesPosition : position;
    }

    public final String getContentUrl() {
        Object valueObject = objectParams.get("admob_content_url");
        return valueObject instanceof String ? (String)valueObject : null;
    }

    public final Integer getMediaAspectRatio() {
        String mediaAspectRatio = stringParams.get("media_aspect_ratio");
        Integer ratio = mediaAspectRatios.get(mediaAspectRatio);
        return (ratio == null) ? defaultMediaAspectRatio : ratio;
    }

    /**
     * Package-private; AdRequestFactory adds these as keywords. Any List is returned as stored,
     * and any other value gives null.
     */
    final List<String> getContextTags() {
        Object valueObject = objectParams.get("context_tags");
        if (valueObject instanceof List) {
            return (List)valueObject;
        }
        return null;
    }

    /**
     * The value must be an Integer in objectParams. If it is missing, the NullPointerException is
     * caught; if it is another type, the ClassCastException is caught. Both cases return null.
     */
    public final Integer getWidth() {
        try {
            return ((Integer)objectParams.get("width")).intValue();
        } catch (Exception e) {
            return null;
        }
    }

    public final Integer getHeight() {
        try {
            return ((Integer)objectParams.get("height")).intValue();
        } catch (Exception e) {
            return null;
        }
    }

    public final Location getLocation() {
        return (objectParams.get("location") instanceof Location) ? (Location)objectParams
               .get("location") : null;
    }

    /**
     * Unlike getWidth, this parses the "width" string from stringParams. For example, "320" gives
     * 320, while "320px" or a missing value makes Integer.valueOf throw, which returns null.
     */
    public final Integer getRequestedWidth() {
        try {
            return Integer.valueOf(stringParams.get("width"));
        } catch (Exception e) {
            return null;
        }
    }

    public final Integer getRequestedHeight() {
        try {
            return Integer.valueOf(stringParams.get("height"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when no Boolean is stored. AdRequestFactory treats null differently from false.
     */
    public final Boolean getUserConsent() {
        Object valueObject = objectParams.get("user_consent");
        return valueObject instanceof Boolean ? (Boolean)valueObject : null;
    }
}
