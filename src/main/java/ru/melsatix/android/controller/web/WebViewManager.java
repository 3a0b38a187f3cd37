/*
 * Process-wide singleton that fetches and caches the HTTP response for the top-rubrics widget
 * path. receiveTopRubricWidgetResponse loads on first use, loadTopRubricWidget always reloads, and
 * getTopRubricWidgetResponse only reads the cache.
 */
package ru.melsatix.android.controller.web;

import ru.melsatix.android.model.utils.server.HttpConnectionUtils;
import ru.melsatix.android.model.utils.server.HttpResponse;

public class WebViewManager {

    private static final WebViewManager ourInstance = new WebViewManager();
    private static final String TOP_RUBRIC_URL_STR = "/wv/top-rubrics-widget";

    /**
     * Volatile so that a response stored by a loading thread is seen by readers on other threads;
     * null means not loaded yet or failed.
     */
    private volatile HttpResponse topRubricWidgetResponse;

    private WebViewManager() {
        topRubricWidgetResponse = null;
    }

    public static WebViewManager getInstance() {
        return ourInstance;
    }

    public void loadTopRubricWidget() {
        topRubricWidgetResponse = loadWvResponse(TOP_RUBRIC_URL_STR);
    }

    public HttpResponse receiveTopRubricWidgetResponse() {
        if (topRubricWidgetResponse == null)
            loadTopRubricWidget();

        return topRubricWidgetResponse;
    }

    public HttpResponse getTopRubricWidgetResponse() {
        return topRubricWidgetResponse;
    }

    private HttpResponse loadWvResponse(String relativePath) {
        try {
            return HttpConnectionUtils.executeHttp(HttpConnectionUtils.buildFullUrl(relativePath, ""), "GET");
        } catch (Exception e) {
            // Any failure yields null, so a failed fetch is tried again on the next receive call.
            return null;
        }
    }
}
