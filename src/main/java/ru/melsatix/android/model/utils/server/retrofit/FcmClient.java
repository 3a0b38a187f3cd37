/*
 * Retrofit endpoint that posts the device token and app version as form fields to device/register.
 * The reply is delivered as an Observable of ApiResponse.
 */
package ru.melsatix.android.model.utils.server.retrofit;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * FcmClient.
 */
public interface FcmClient {

    @FormUrlEncoded
    @POST("device/register")
    Observable<ApiResponse> registerToken(
        @Field("token") String fcmToken,
        @Field("appVersion") String appVersion
    );

}
