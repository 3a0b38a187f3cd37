/*
 * Holds one a.a.amb instance, created with the object, and exposes nothing.
 */
package com.yandex.mobile.ads.mediation.nativeads.a;

public final class amc
{
    private final com.yandex.mobile.ads.mediation.nativeads.a.a.amb a = new com.yandex.mobile.ads.mediation.nativeads.a.a.amb();
}
