/*
 * Adds common request data to each API call before it goes out: an apiVersion query parameter, the
 * stored cookies and a User-Agent header. RetrofitManager installs it on the shared OkHttp client,
 * so every call made through FcmClient or ProfileClient passes through here.
 */
package ru.melsatix.android.model.utils.server.retrofit;

import android.os.Build;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;

import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Settings;
import ru.melsatix.android.model.utils.server.HttpConnectionUtils;

/**
 * Перехватчик запросов.
 */
public class ApiIntercepter implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        Request.Builder requestBuilder = original.newBuilder();

        HttpUrl originalUrl = original.url();
        String apiVersion = originalUrl.queryParameter("apiVersion");
        // An apiVersion the caller already set is kept; the value from Settings is only added when
        // none is present.
        if (StringUtils.isBlank(apiVersion)) {
            HttpUrl newUrl = originalUrl.newBuilder()
                .addQueryParameter("apiVersion", Settings.getApiVersion())
                .build();

            requestBuilder.url(newUrl);
        }

        String cookies = null;
        // If building the cookie string throws, the error is reported and the request still goes
        // out, just without a Cookie header.
        try {
            cookies = HttpConnectionUtils.buildCookiesString();
        } catch (Exception e) {
            Report.sendExceptionReport("Cookie error.", e);
        }

        if (StringUtils.isNotBlank(cookies)) {
            requestBuilder.addHeader("Cookie", cookies);
        }

        // header() replaces any User-Agent already on the request, giving for example "Android 10
        // Device Pixel 3".
        requestBuilder.header(
            "User-Agent",
            "Android " + Build.VERSION.RELEASE + " Device " + Build.MODEL
        );

        return chain.proceed(requestBuilder.build());
    }

}
