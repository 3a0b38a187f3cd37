/*
 * Turns integer codes into AdRequestError values and falls back to a new internal error with code
 * 1.
 */
package com.yandex.mobile.ads.mediation.base;

import com.yandex.mobile.ads.common.AdRequestError;

import java.util.HashMap;
import java.util.Map;

public final class AdRequestErrors {
    /**
     * Each code maps to an error whose own code is one higher, and the same shared instance is
     * returned every time. For example, key 2 gives code 3 with "Network error".
     */
    private static final Map<Integer, AdRequestError> errorsByCode =
            new HashMap<Integer, AdRequestError>() {
                {
                    put(0,
                                             new AdRequestError(1,
                                                                "Internal error"));
                    put(1,
                                             new AdRequestError(2,
                                                                "Invalid request"));
                    put(2, new AdRequestError(3,
                                                                             "Network error"));
                    put(3,
                                             new AdRequestError(4, "No fill"));
                }
            };

    /**
     * A null code, or any code outside 0 to 3, gets a fresh "Internal error" with code 1.
     */
    public static AdRequestError getErrorByCode(Integer code) {
        if (null != code) {
            AdRequestError error = errorsByCode.get(code);
            if (null != error) {
                return error;
            }
        }
        return createInternalError("Internal error");
    }

    public static AdRequestError createInternalError(String description) {
        return new AdRequestError(1, description);
    }

    public static AdRequestError createInvalidRequestError(String description) {
        return new AdRequestError(2, description);
    }
}
