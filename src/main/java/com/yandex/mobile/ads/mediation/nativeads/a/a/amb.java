/*
 * Declares no members; amc in the parent package creates one as a field.
 */
package com.yandex.mobile.ads.mediation.nativeads.a.a;

public final class amb
{
}
