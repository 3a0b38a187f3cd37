/*
 * Describes the mediation adapter as a MediatedAdapterInfo, with a fixed adapter version, the
 * network name and the network SDK version read from SdkVersionProvider.
 */
package com.yandex.mobile.ads.mediation.base;

import com.yandex.mobile.ads.common.MediatedAdapterInfo;

/**
 * Utility class to provide info about mediating adapter.
 */
public final class MediationAdapterInfoProvider {

    private final SdkVersionProvider sdkVersionProvider;

    /**
     * Get info about mediating adapter.
     */
    public static MediatedAdapterInfo getAdapterInfo() {
        // Static and built fresh on every call, so no instance is needed.
        return new MediatedAdapterInfo.Builder()
                .setAdapterVersion("1.19.0")
                .setNetworkName("admob")
                .setNetworkSdkVersion(SdkVersionProvider.getSdkVersion())
                .build();
    }

    public MediationAdapterInfoProvider() {
        sdkVersionProvider = new SdkVersionProvider();
    }
}
