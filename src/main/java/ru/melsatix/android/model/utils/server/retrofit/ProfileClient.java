/*
 * Retrofit GET of the unread-message count with countUser=true, emitted as an Observable of
 * ProfileNewMessagesResponse.
 */
package ru.melsatix.android.model.utils.server.retrofit;

import io.reactivex.Observable;

import retrofit2.http.GET;

/**
 * ProfileClient.
 */
public interface ProfileClient {

    @GET("profile/messages/new-count?countUser=true")
    Observable<ProfileNewMessagesResponse> newMessagesCount();

}
