/*
 * Lists the ad kinds in use and marks every kind except AD and CROSS as a banner through a fixed
 * lookup set.
 */
package ru.melsatix.android.model.ads;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum AdKind {
    AD,
    BANNER,
    BANNER_YANDEX,
    BANNER_MYTARGET,
    NATIVE_MYTARGET_CHAT,
    NATIVE_MYTARGET_CUSTOM,
    CROSS;

    private static Set<AdKind> banners = new HashSet<AdKind>(Arrays.asList(new AdKind[] {BANNER, BANNER_YANDEX, BANNER_MYTARGET, NATIVE_MYTARGET_CHAT, NATIVE_MYTARGET_CUSTOM}));

    /**
     * A null kind returns false.
     */
    public static boolean isBanner(AdKind kind) {
        return banners.contains(kind);
    }
}
