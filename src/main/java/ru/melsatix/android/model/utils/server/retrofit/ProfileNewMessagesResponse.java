/*
 * Gson maps the unread-count reply into these fields: a status, a profile-wide count, and a map of
 * counts keyed by string.
 */
package ru.melsatix.android.model.utils.server.retrofit;

import java.util.Map;

/**
 * Ответ от сервера.
 *
 */
@SuppressWarnings("unused")
public class ProfileNewMessagesResponse {
    public Integer status;
    public ProfileNewMessagesResponse.Response response;

    public static class Response {
        public Integer countProfile;
        public Map<String, Integer> countUser;
    }
}
