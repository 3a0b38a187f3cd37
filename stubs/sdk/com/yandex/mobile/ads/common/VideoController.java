/*
 * Stand-in for the Yandex Mobile Ads SDK (not served here): the video controller of a banner,
 * over the video data its loader fills (none: this stand-in loads no video).
 */
package com.yandex.mobile.ads.common;

import com.yandex.mobile.ads.impl.gq;

public final class VideoController {
    private final gq videoData;

    public VideoController(gq videoData) {
        this.videoData = videoData;
    }
}
