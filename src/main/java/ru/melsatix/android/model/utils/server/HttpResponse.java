package ru.melsatix.android.model.utils.server;

import java.net.URL;

public class HttpResponse {

	/**
	 * Ссылка запроса
	 */
	public final URL url;

	/**
	 * Тип контента ответа
	 */
	public final String contentType;

	/**
	 * HTTP код ответа
	 */
	public final int responseCode;

	/**
	 * Содержимое ответа
	 */
	public final String content;

	public HttpResponse(URL url, String contentType, int responseCode, String content) {
		this.url = url;
		this.contentType = contentType;
		this.responseCode = responseCode;
		this.content = content;
	}

	/**
	 * Успешен ли ответ (код 2xx и тип контента text/html)
	 */
	public boolean isOk() {
		int n = 2; // для 200-299
		return ((responseCode >= (n * 100)) && (responseCode < (n + 1) * 100)) && ((contentType != null) && (contentType.startsWith("text/html")));
	}
}
