/*
 * Gson maps the server's basic reply into these public fields: a status and a list of messages.
 */
package ru.melsatix.android.model.utils.server.retrofit;

import java.util.List;

/**
 * Базовый ответ от сервера.
 *
 */
@SuppressWarnings("unused")
public class ApiResponse {
    public Integer status;
    public ApiResponse.Response response;

    public static class Response {
        public List<String> messages;
    }
}
