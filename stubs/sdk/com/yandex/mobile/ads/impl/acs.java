/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): the loader of a banner
 * response's HTML into its web view. Once loaded, the view goes to the controller as the loaded ad.
 */
package com.yandex.mobile.ads.impl;

import java.util.Collections;

public final class acs {
    private final y webView;
    private final acn controller;

    acs(y webView, acn controller) {
        this.webView = webView;
        this.controller = controller;
    }

    public void a(String htmlContent) {
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
        controller.a(webView, Collections.<String, String>emptyMap());
        controller.j();
    }

    public void b() {
        webView.stopLoading();
    }
}
