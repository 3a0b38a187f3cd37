/*
 * Builds the shared Retrofit instance and the API client proxies from server settings and holds
 * them in an eagerly created singleton. init() must run before the getters return anything other
 * than null. refreshApiClient() rebuilds everything, so fresh clients reflect changed host, port
 * or HTTPS settings.
 */
package ru.melsatix.android.model.utils.server.retrofit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.melsatix.android.model.Settings;

/**
 * Менеджер Retrofit.
 */
public class RetrofitManager {
    private static final RetrofitManager ourInstance = new RetrofitManager();

    public static RetrofitManager getInstance() {
        return ourInstance;
    }

    // сервера api
    private Retrofit httpApiRetrofit;
    /**
     * Volatile, so that once init or refresh replaces these clients on one thread, other threads
     * reading them through the getters see the new proxies.
     */
    private volatile FcmClient fcmClient;
    private volatile ProfileClient profileClient;

    private RetrofitManager() {
        // no-op
    }

    public void init() {
        initApiClient();
    }

    public void refreshApiClient() {
        initApiClient();
    }

    public FcmClient getFcmClient() {
        return fcmClient;
    }

    public ProfileClient getProfileClient() {
        return profileClient;
    }

    /**
     * Инициализация API клиента.
     */
    private void initApiClient() {
        String scheme;
        int serverPort;

        // The HTTPS-only setting picks both the scheme and which configured port is used, so the
        // two always match.
        if (Settings.isUseHttpsOnly()) {
            scheme = "https";
            serverPort = Settings.apiServerHTTPSport();
        } else {
            scheme = "http";
            serverPort = Settings.apiServerHTTPport();
        }

        HttpUrl url = buildServerUrl(scheme, Settings.apiServerHost(), serverPort, true);

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // Each request from both clients passes through ApiIntercepter.
        httpClientBuilder.addInterceptor(new ApiIntercepter());
        OkHttpClient client = httpClientBuilder.build();

        httpApiRetrofit = new Retrofit.Builder()
            .client(client)
            .baseUrl(url.toString() + "/") // слеш тут нужен
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build();

        fcmClient = httpApiRetrofit.create(FcmClient.class);

        profileClient = httpApiRetrofit.create(ProfileClient.class);
    }

    /**
     * Построенеи URL для сервера.
     * @param scheme Протокол.
     * @param host Хост.
     * @param port Порт.
     * @param addApiSegment Добавить ли apiSegment.
     * @return Url.
     */
    private HttpUrl buildServerUrl(
        final String scheme,
        final String host,
        final int port,
        final boolean addApiSegment
    ) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
            .scheme(scheme)
            .host(host)
            .port(port);
        // When the flag is set, "api" is added as the single path segment under the host.
        if (addApiSegment) {
            builder.addPathSegment("api");
        }
        return builder.build();
    }

}
