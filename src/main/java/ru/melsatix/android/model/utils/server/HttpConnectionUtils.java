/*
 * Builds URLs to the API server from Settings, opens HttpURLConnections with common headers,
 * timeouts and a Cookie header, sends requests and turns the replies into ServerResponse,
 * HttpResponse or a header map. Cookies are shared state kept through App.getCookiesDao():
 * preExecute reads them into each API request, and postExecute writes Set-Cookie values from
 * successful or redirected replies back, so a later request carries cookies from an earlier reply.
 * Redirects with a Location header are followed by hand through recursive calls, with http
 * rewritten to https when Settings.isUseHttpsOnly() is set. execute maps failures to
 * ServerResponse status codes and switches App.appState between online and offline. Helpers also
 * write multipart form parts, check for an active network and read the version code from a
 * response.
 */
package ru.melsatix.android.model.utils.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.fcm.CmltFirebaseMessagingService;
import ru.melsatix.android.model.AppCookie;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Settings;
import ru.melsatix.android.model.User;
import ru.melsatix.android.model.utils.StringUtils;

/**
 * Утилиты для работы с подключением к хосту
 *
 */
public final class HttpConnectionUtils {

    /**
     * JSON key that getCurrentVersionCode reads as an int from the parsed response data.
     */
    public static final String JSON_FIELD_NAME_VERSION_CODE = "currentAppBuild";

    /**
     * Set on every connection in getDefaultConnection, with the value from Report.getClientInfo().
     */
    private static final String CLIENT_INFO_HEADER = "X-CMLT-Android-Client";
    /**
     * Set only by getDefaultAPIConnection. The same version also goes into the query string
     * through getApiVersionUrlParameter, so API requests carry it in both places.
     */
    private static final String API_VERSION_HEADER = "X-CMLT-API-Version";
    private static final String API_VERSION_URL_PARAMETER_NAME = "apiVersion";

    /**
     * Канал получения данных TLS.
     */
    public static final String PROTOCOL_HTTPS = "https";

    /**
     * Канал получения данных HTTP
     */
    public static final String PROTOCOL_HTTP = "http";

    public static final String CHARSET_UTF_8 = "utf-8";
    /**
     * Used for the Accept-Charset header and for the charset of the default form Content-Type.
     */
    public static final String CHARSET_DEFAULT = CHARSET_UTF_8;
    public static final String CHARSET_WIN_1251 = "windows-1251";

    /**
     * Таймаут соединения
     */
    private static final int TIMEOUT = 30000;

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";

    /**
     * Only GET and POST are accepted. getDefaultConnection turns any other value, such as "PUT" or
     * null, into GET without failing.
     */
    private static final Set<String> permittedMethods = new HashSet<>(Arrays.asList(METHOD_GET, METHOD_POST));

    /**
     * Must be the same in the Content-Type set by getMultipartFormConnection and in every part
     * written by sendBinaryFile and sendSimpleParameter, or the server cannot find the part
     * borders.
     */
    public static final String MULTIPART_FROM_BOUNDARY = "df45gfd45t344efv234v23";
    /**
     * Multipart framing needs CRLF line ends, not a bare "\n".
     */
    public static final String MULTIPART_FROM_CRLF = "\r\n";

    /**
     * Splits one Set-Cookie value into its attributes, e.g. "sid=abc; Path=/" gives ["sid=abc",
     * "Path=/"]. postExecute uses only the first element.
     */
    private static final Pattern PATTERN_HEADER_VALUES_SPLITTER = Pattern.compile("; ");
    /**
     * Used with a limit of 2 so that a value containing '=' stays whole: "t=a=b" gives ["t",
     * "a=b"].
     */
    private static final Pattern PATTERN_NAME_VALUE_SPLITTER = Pattern.compile("=");

    /**
     * Подготавливает параметр версии API для прикрепления к строке запроса.
     **/
    private static String getApiVersionUrlParameter() {
        // Gives "apiVersion=<version>" with no leading '?' or '&'. The caller adds the separator,
        // as buildURL does.
        return API_VERSION_URL_PARAMETER_NAME + "=" + Settings.getApiVersion();
    }

    /**
     * Формирует строку пути к обработчику запроса для проверки состояний на сервере.
     */
    public static String getUrlCheckStates() {
        StringBuilder sb = new StringBuilder()
            .append(PROTOCOL_HTTP)
            .append("://")
            .append(Settings.apiServerHost()).append(':').append(Settings.apiServerHTTPport())
            .append("/api/return-success")
            .append('?')
            .append(getApiVersionUrlParameter());
        return sb.toString();
    }

    /**
     * Получение настроенного подключения
     *
     * @param url
     *         адрес хоста
     * @param useCaches
     *         использовать кэш
     * @param method
     *         метод запроса
     * @return настроенное подключение
     * @throws IOException
     */
    public static HttpURLConnection getDefaultAPIConnection(URL url, boolean useCaches, String method) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, UnrecoverableKeyException {
        // The base connection is configured first. The version header and the Cookie header from
        // preExecute are added afterwards, so this must all happen before the connection is
        // connected.
        HttpURLConnection connection = getDefaultConnection(url, useCaches, method);

        connection.setRequestProperty(API_VERSION_HEADER, Settings.getApiVersion());
        preExecute(connection);
        return connection;
    }

    /**
     * Opens the connection without connecting it, so the caller can still add headers or a body. A
     * null url throws IllegalArgumentException before anything is opened.
     */
    public static HttpURLConnection getDefaultConnection(URL url, boolean useCaches, String method) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, UnrecoverableKeyException {
        if (url == null) {
            throw new IllegalArgumentException("url can't be null");
        }
        // An empty or unknown method falls back to GET instead of raising an error.
        if (StringUtils.isEmpty(method) || !permittedMethods.contains(method)) {
            method = METHOD_GET;
        }

        // openConnection does not contact the server yet. Every property set below must be set
        // before connect() or getResponseCode() is called.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // This flag is static and applies to every HttpURLConnection in the process. Redirects are
        // handled by hand in readServerResponse and executeHead so that cookies can be saved and
        // the URL rewritten first.
        HttpURLConnection.setFollowRedirects(false);
        connection.setRequestProperty("Accept-Charset", CHARSET_DEFAULT);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET_DEFAULT);
        connection.setRequestProperty(CLIENT_INFO_HEADER, Report.getClientInfo());

        // On API levels above HONEYCOMB_MR2, "Connection: Close" asks for a fresh connection on
        // each request.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            connection.setRequestProperty("Connection", "Close");
        }

        connection.setUseCaches(useCaches);
        connection.setRequestMethod(method);
        // Redirects are also turned off for this instance, so it no longer depends on the static
        // flag.
        connection.setInstanceFollowRedirects(false);
        connection.setDoInput(true);
        // The 30-second limit applies separately to connecting and to each read.
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);

        if (url.getProtocol().equals(PROTOCOL_HTTPS) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
            HttpsURLConnection.setFollowRedirects(true);
        }
        return connection;
    }

    /**
     * Получение настроенного подключения
     * @param path
     *         адрес страницы
     * @return настроенное подключение
     * @throws IOException
     */
    public static HttpURLConnection getMultipartFormConnection(String path) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException, UnrecoverableKeyException {
        // Without a path there is no request to build, so an empty path fails at once.
        if(StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("URL path can't be null or empty");
        }

        // Always a POST without caches to buildFullUrl(path, ""). The multipart Content-Type
        // replaces the form-urlencoded one set in getDefaultConnection, and doOutput lets the
        // caller write parts with sendBinaryFile and sendSimpleParameter into the output stream.
        HttpURLConnection connection = getDefaultAPIConnection(buildFullUrl(path, ""), false, METHOD_POST);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + MULTIPART_FROM_BOUNDARY);
        connection.setDoOutput(true);

        return connection;
    }

    /**
     * Отправка входного потока на сервер
     *
     * @param request
     *         поток вывода соединения с сервером
     * @param param
     *         имя параметра
     * @param fileIs
     *         входной поток
     * @param fileName
     *         имя файла, вносимое на сервере
     * @throws IOException
     */
    public static void sendBinaryFile(DataOutputStream request, String param, InputStream fileIs, String fileName) throws IOException {

        // Each part begins with "--" plus the boundary and CRLF, then its header line, then an
        // empty line (two CRLFs) before the content.
        request.writeBytes("--" + MULTIPART_FROM_BOUNDARY);
        request.writeBytes(MULTIPART_FROM_CRLF);
        // The header is written as UTF-8 bytes because DataOutputStream.writeBytes keeps only the
        // low byte of each char, which would damage non-ASCII names such as Cyrillic file names.
        request.write(("Content-Disposition: form-data; name=\"" + param + "\"; filename=\"" + fileName
                + "\"").getBytes(CHARSET_UTF_8));
        request.writeBytes(MULTIPART_FROM_CRLF);
        request.writeBytes(MULTIPART_FROM_CRLF);

        // Copies the stream in 1 KB chunks until read reports the end of the stream.
        byte[] buf = new byte[1024];
        int read;
        while ((read = fileIs.read(buf)) > 0) {
            request.write(buf, 0, read);
        }
        // The input stream is closed here once it has been copied, so the caller must not reuse
        // it.
        fileIs.close();
        // The CRLF ends the file content before the next boundary line.
        request.writeBytes(MULTIPART_FROM_CRLF);
    }

    /**
     * Отправка простого параметра на сервер
     *
     * @param request
     *         поток вывода соединения с сервером
     * @param param
     *         имя параметра
     * @param value
     *         значение параметра
     * @throws IOException
     */
    public static void sendSimpleParameter(DataOutputStream request, String param, String value) throws IOException {

        // Same framing as sendBinaryFile but without a filename, and the value is sent as UTF-8
        // text.
        request.writeBytes("--" + MULTIPART_FROM_BOUNDARY);
        request.writeBytes(MULTIPART_FROM_CRLF);
        request.write(("Content-Disposition: form-data; name=\"" + param + "\";").getBytes(CHARSET_UTF_8));
        request.writeBytes(MULTIPART_FROM_CRLF);
        request.writeBytes(MULTIPART_FROM_CRLF);
        // Отправка значение параметра
        request.write(value.getBytes(CHARSET_UTF_8));
        // value must be non-null, because calling getBytes on null throws NullPointerException.
        request.writeBytes(MULTIPART_FROM_CRLF);
    }

    /**
     * Отправка запроса на сервер
     *
     * @param path
     *         относительный путь до ресурса на сервере для запроса (включая параметры)
     * @param parameters
     *         параметры запроса
     * @return ответ от сервера на запрос
     */
    public static ServerResponse execute(String path, String parameters, String method) {
        // An empty path is treated as a programming error and throws; it is not turned into a
        // response code.
        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("url can't be null or empty");
        }

        // parameters are appended as they are, right after apiVersion, so they must already be
        // encoded and start with '&'. For example, path "items" with "&id=5" gives
        // "/api/items?apiVersion=<v>&id=5".
        return execute(buildFullUrl(path, parameters),method);
    }

    /**
     * Добавляет общие параметры (куки, тип клиента).
     * Выполняет запрос, получает ответ и формирует результат.
     * @param url  - адрес запроса.
     * @param method - метод запроса.
     * @return Ответ сервера.
     */
    private static ServerResponse execute(URL url, String method) {

        // Declared outside the try block so that finally can disconnect it even when setup fails
        // partway.
        HttpURLConnection connection = null;
        try {
            connection = getDefaultAPIConnection(url, false, method);

            return readServerResponse(connection);

        } catch (MalformedURLException e) {
            Report.sendAnalyticsEvent("Error", "Invalid URL" + e.getClass(), url.toString());
            Report.sendExceptionReport(e);
            return new ServerResponse(550);
        } catch (InterruptedIOException e) {
            Report.sendAnalyticsEvent("Error", "Connection Error" + e.getClass(), url.toString());
            Report.sendExceptionReport(e);
            return new ServerResponse(900);

        } catch (IOException e) {
            Report.sendAnalyticsEvent("Error", "Connection Error" + e.getClass(), url.toString());
            Report.sendExceptionReport(e);
            // An IOException is split by isNetworkAvailable. With no active network, the offline
            // text is connection_refused and the code is 551. Otherwise the server is taken as
            // unreachable, with the server_not_found text and code 501.
            if (!isNetworkAvailable()) {
                App.appState.setOffline(
                        App.getContext().getString(R.string.connection_refused_main_menu_text)
                );
                return new ServerResponse(551);
            } else {
                App.appState.setOffline(
                        App.getContext().getString(R.string.server_not_found_main_menu_text));
                return new ServerResponse(501);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Report.sendAnalyticsEvent("Error", "Connection Error" + e.getClass(), url.toString());
            Report.sendExceptionReport(e);
            return new ServerResponse(500);
        } catch (Throwable e) {
            Report.sendAnalyticsEvent("Error", "Connection Error" + e.getClass(), url.toString());
            Report.sendExceptionReport(e);
            return new ServerResponse(900);
        } finally {
            // Runs on every path, including after a redirect followed inside readServerResponse.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Asks for headers only by sending a GET with the extra parameter "head=true". It returns the
     * reply headers, or an empty map on failure or an unexpected status.
     */
    public static Map<String, List<String>> executeHead(String path, String parameters) {
        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("url can't be null or empty");
        }

        // A null or empty parameters string is replaced by the head parameter alone. Otherwise the
        // head parameter is appended after the existing parameters.
        if (StringUtils.isNotEmpty(parameters)) {
            parameters += RequestsToServer.encodeParameter("head", "true");
        } else {
            parameters = RequestsToServer.encodeParameter("head", "true");
        }

        URL url = buildFullUrl(path, parameters);

        return executeHead(url);
    }

    private static Map<String, List<String>> executeHead(URL url) {
        HttpURLConnection connection = null;
        String requestURL;
        int responseCode;

        try {
            // A GET is sent, not an HTTP HEAD. The server is expected to use the head parameter to
            // tell the two apart.
            connection = getDefaultAPIConnection(url, false, METHOD_GET);

            Log.d("CAMELOID", "HEAD REQUEST EXECUTE = " + connection.getURL());
            connection.connect();

            responseCode = connection.getResponseCode();
            Log.d("CAMELOID", "responseCode - " + responseCode);

            // On 301 or 302 with a Location header, cookies are saved first, then the target is
            // rewritten if needed and requested recursively with a new connection.
            if ((responseCode == HttpsURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpsURLConnection.HTTP_MOVED_PERM)
                    && connection.getHeaderField("Location") != null)
            {
                postExecute((connection));
                requestURL = connection.getHeaderField("Location");
                if (Settings.isUseHttpsOnly()) {
                    requestURL = requestURL
                            .replaceFirst("http:", "https:")
                            .replaceFirst(":" + Settings.apiServerHTTPport(), ":" + Settings
                                    .apiServerHTTPSport());
                }
                Log.d("CAMELOID", "requestURL (redirect) - " + requestURL);
                return executeHead(new URL(requestURL));
            } else if (responseCode == HttpsURLConnection.HTTP_OK
                    || responseCode == HttpsURLConnection.HTTP_NOT_MODIFIED
                    || responseCode == HttpsURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpsURLConnection.HTTP_MOVED_TEMP) {
                // A 301 or 302 without a Location header also reaches this branch, so its cookies
                // are stored and its headers returned.
                postExecute((connection));
                return connection.getHeaderFields();
            } else {
                // Other status codes give an empty map without any report. finally still closes
                // the connection.
                return Collections.emptyMap();
            }
        } catch (Throwable e) {
            // Failures are reported, and control falls through to the empty map at the end.
            Report.sendAnalyticsEvent("Error", "Invalid URL" + e.getClass(), url.toString());
            Report.sendExceptionReport(e);
        } finally {
            if (connection != null) {
                try {
                    // For error statuses getInputStream throws, and that is ignored so that
                    // disconnect still runs.
                    connection.getInputStream().close();
                } catch (Exception ignored) {
                }
                connection.disconnect();
            }
        }
        return Collections.emptyMap();
    }

    /**
     * @param path
     *            путь
     * @param parameters
     *            параметры
     * @return строку запроса
     */
    public static URL buildFullUrl(String path, String parameters) {
        // Protocol and port follow the same flag: https-only gives "https" with the HTTPS port,
        // otherwise "http" with the HTTP port.
        try {
            String protocol = Settings.isUseHttpsOnly() ? PROTOCOL_HTTPS : PROTOCOL_HTTP;
            int port = Settings.isUseHttpsOnly() ? Settings.apiServerHTTPSport() : Settings.apiServerHTTPport();
            return buildURL(protocol, Settings.apiServerHost(), port, path, parameters);
        } catch (MalformedURLException e) {
            Report.sendExceptionReport(e);
            // On a malformed URL the error is reported and null is returned, so callers receive a
            // null URL rather than an exception.
            return null;
        }
    }

    /**
     * @param protocol
     *            канал получения данных
     * @param host
     *            адрес хоста
     * @param port
     *            порт хоста
     * @param path
     *            путь до ресурса относительно документа хоста
     * @param parameters
     *            параметры запроса, передаваемые на сервер
     * @return объект типа URL
     * @throws MalformedURLException
     */
    private static URL buildURL(String protocol, String host, int port, String path, String parameters) throws MalformedURLException {
        // Добавление к запросу
        StringBuilder resultPath = new StringBuilder();
        // Normalises the path under /api. "/api/user" stays as it is, "/user" gets the "/api"
        // prefix, and "user" gets "/api/". All three give "/api/user".
        String apiRoot = "/api/";
        if (path.startsWith(apiRoot)) {
            apiRoot = "";
        } else if (path.startsWith("/")) {
            apiRoot = "/api";
        }
        // Uses '&' when the path already has a query: "/api/x?a=1" becomes
        // "/api/x?a=1&apiVersion=<v>", and the raw parameters follow.
        resultPath.append(apiRoot).append(path).append(path.contains("?") ? '&' : '?').append(getApiVersionUrlParameter()).append(parameters);
        return new URL(protocol, host, port, resultPath.toString());
    }

    /**
     * Connects, maps the status to a ServerResponse, follows redirects through execute and parses
     * a JSON body. Connection failures come out as IOException, which execute turns into status
     * codes.
     */
    public static ServerResponse readServerResponse(HttpURLConnection connection) throws IOException {
        int responseCode;

        ServerResponse response = null;
        try {
            Log.d("CAMELOID", "REQUEST EXECUTE = " + connection.getURL());
            connection.connect();

            responseCode = connection.getResponseCode();
            Log.d("CAMELOID", "id = " + connection.hashCode() + "    responseCode - " + responseCode);

            // Any reply at all, even an error status, means the server was reached, so the app is
            // marked online before the status is checked.
            App.appState.setOnline();
            JSONObject responseObject = null;

            if (responseCode == HttpsURLConnection.HTTP_NOT_FOUND
                    || responseCode == HttpsURLConnection.HTTP_BAD_GATEWAY
                    || responseCode == HttpsURLConnection.HTTP_UNAVAILABLE)
            {
                //Если сервер недоступен или в запросе ошибка
                return new ServerResponse(null, 201);
            } else if (responseCode == HttpsURLConnection.HTTP_INTERNAL_ERROR){
                //Ошибка конкретно сервера (неизвестная)
                return new ServerResponse(null, 300);
            } else {
                // Проверка на редирект
                if ((responseCode == HttpsURLConnection.HTTP_MOVED_TEMP || responseCode == HttpsURLConnection.HTTP_MOVED_PERM)
                        && connection.getHeaderField("Location") != null)
                {
                    // Cookies from the redirect reply are stored first. The follow-up request
                    // built by getDefaultAPIConnection reads the cookie store in preExecute, so it
                    // sends them back.
                    postExecute((connection));
                    String location = connection.getHeaderField("Location");
                    URL url;
                    if (location.startsWith(PROTOCOL_HTTP)) {
                        if (Settings.isUseHttpsOnly()) {
                            location = location
                                    .replaceFirst("http:", "https:")
                                    .replaceFirst(":" + Settings.apiServerHTTPport(), ":" + Settings.apiServerHTTPSport());
                        }
                        url = new URL(location);
                    } else {
                        url = buildFullUrl(location, "");
                    }

                    Log.d("CAMELOID", "id = " + connection.hashCode() + "    requestURL (redirect) - " + url);

                    // Follows the redirect with the same method. execute catches its own failures,
                    // so the result is always a ServerResponse, and this connection is
                    // disconnected in finally once the nested call returns.
                    return execute(url, connection.getRequestMethod());
                }

                // A 302 only gets here when it has no Location header. A 301 without Location, and
                // any status not handled above, gives code 900 without reading the body.
                if (responseCode == HttpsURLConnection.HTTP_OK
                        || responseCode == HttpsURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpsURLConnection.HTTP_NOT_MODIFIED) {
                    postExecute((connection));
                    InputStream is = null;
                    // The charset is taken from the headers before the body is read, with UTF-8 as
                    // the default.
                    Charset responseContentCharset = charsetFromConnection(connection);
                    try {
                        is = connection.getInputStream();
                        // A body that cannot be read or parsed is only reported. responseObject
                        // stays null and is still passed to JsonParser.
                        responseObject = getResponseJSON(is, responseContentCharset);
                    } catch (Exception e) {
                        Report.sendExceptionReport("Server response json error.", e);
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            }
                            catch(Throwable e) {
                            }
                        }
                    }
                } else {
                    return new ServerResponse(null, 900);
                }
                response = JsonParser.parseServerResponse(responseObject);
                // The headers of the connection that gave the final reply are attached to the
                // parsed result.
                response.headerFields = connection.getHeaderFields();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;

    }

    /**
     * Sends a request with API headers and cookies and returns the raw reply. Any exception is
     * reported and null is returned.
     */
    public static HttpResponse executeHttp(URL url, String method) {
        HttpURLConnection connection = null;
        try {
            connection = getDefaultAPIConnection(url, false, method);
            return readHttpResponse(connection);
        } catch (Exception e) {
            Report.sendExceptionReport("Http error (" + url + ")", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }


    /**
     * Unlike readServerResponse, this does not follow redirects or save cookies, and the body is
     * read whatever the status. For error statuses getInputStream throws an IOException that goes
     * to the caller.
     */
    public static HttpResponse readHttpResponse(HttpURLConnection connection) throws IOException {
        HttpResponse response = null;
        try {
            Log.d("CAMELOID", "REQUEST EXECUTE = " + connection.getURL());

            connection.connect();

            int responseCode = connection.getResponseCode();
            Charset responseContentCharset = charsetFromConnection(connection);

            String responseContentType = connection.getContentType();
            // Read after connecting, so it holds the address that actually answered.
            URL responseURL = connection.getURL();

            String responseString = null;
            InputStream is = null;
            try {
                is = connection.getInputStream();
                responseString = getStringFromStream(is, responseContentCharset);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch(Exception e) {
                    }
                }
            }

            response = new HttpResponse(responseURL, responseContentType, responseCode, responseString);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Takes the charset from Content-Type, e.g. "application/json; charset=windows-1251" gives
     * windows-1251. When several charset parts appear, the last one wins, and with no header the
     * result is UTF-8. An unknown or badly formed name makes Charset.forName throw.
     */
    private static Charset charsetFromConnection(HttpURLConnection connection) {
        String contentType = connection.getHeaderField("Content-Type");

        // A second lookup with the lowercase header name.
        if (contentType == null) {
            contentType = connection.getHeaderField("content-type");
        }

        String charsetName = CHARSET_UTF_8;
        if (StringUtils.isNotEmpty(contentType)) {
            String[] contentTypeParts = contentType.split(";");
            for (String contentTypePart : contentTypeParts) {
                String contentTypePartVal = contentTypePart.trim();
                // The prefix is matched without regard to case, and substring(8) skips the eight
                // characters of "charset=".
                if (contentTypePartVal.toLowerCase().startsWith("charset=")) {
                    charsetName = contentTypePartVal.substring(8);
                }
            }
        }

        return Charset.forName(charsetName);
    }

    /**
     * Сохраняет cookie из ответа сервера в базу данных
     *
     * @param connection
     *            соединение с сервером
     */
    @SuppressWarnings("unchecked")
    private static void postExecute(HttpURLConnection connection) {
        // Stores each cookie by name. Only the name=value before the first "; " is kept, so
        // "sid=abc; Path=/; HttpOnly" stores sid=abc. A later header with the same name replaces
        // an earlier one in the map.
        List<String> cookiesHeader = connection.getHeaderFields().get("Set-Cookie");
        if (cookiesHeader == null || cookiesHeader.isEmpty()) {
            return;
        }

        Log.d("CAMELOID", "id = " + connection.hashCode() + "    cookies-get " + cookiesHeader.get(cookiesHeader.size() - 1));
        Map<String, String> cookies = new HashMap<>();
        for (final String value : cookiesHeader) {
            final String[] session = PATTERN_HEADER_VALUES_SPLITTER.split(value);
            if (session.length == 0) {
                continue;
            }
            final String[] cookieData = PATTERN_NAME_VALUE_SPLITTER.split(session[0], 2);
            // Entries without '=' carry no value and are skipped.
            if ((cookieData != null) && (cookieData.length > 1)) {
                cookies.put(cookieData[0], cookieData[1]);
            }
        }
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            try {
                // Deleting all rows with the name before createOrUpdate keeps one stored value per
                // cookie name. A failure is reported for that cookie, and the remaining cookies
                // are still saved.
                App.getCookiesDao().delete(App.getCookiesDao().queryBuilder().where().eq("name", entry.getKey()).query());
                App.getCookiesDao().createOrUpdate(new AppCookie(entry.getKey(), entry.getValue()));
            } catch (Exception e) {
                Report.sendExceptionReport(e);
            }
        }
    }

    /**
     * @param connection
     *            соединение с сервером
     */
    private static void preExecute(HttpURLConnection connection) {
        // Replaces any Cookie header with everything in the cookie store. It must run before the
        // connection is connected.
        connection.setRequestProperty("Cookie", buildCookiesString());
    }

    /**
     * Строит запись, содержащую cookies из базы данных
     *
     * @return строка cookies
     */
    public static String buildCookiesString() {
        // Builds the header by joining AppCookie.toString() for every stored cookie, then adding
        // the device token and, when missing, the "ld" cookie. If the store cannot be read, the
        // result is an empty string.
        List<AppCookie> cookies;
        try {
            cookies = App.getCookiesDao().queryForAll();
        } catch (SQLException e) {
            Report.sendExceptionReport("Cookie error.", e);
            return "";
        }
        boolean dataContains = false;
        StringBuilder data = new StringBuilder("");
        for (AppCookie cookie : cookies) {
            data.append(cookie.toString());
            if ("ld".equals(cookie.getName())) {
                dataContains = true;
            }
        }
        String deviceToken = CmltFirebaseMessagingService.readTokenFromSharedPreferences();
        if (org.apache.commons.lang.StringUtils.isNotBlank(deviceToken)) {
            try {
                // The token is URL-encoded so that its characters cannot break the header. UTF-8
                // is always supported, so the catch is never reached in practice.
                deviceToken = URLEncoder.encode(deviceToken, "UTF-8");
                data.append(new AppCookie("deviceToken", deviceToken).toString());
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        // The "ld" cookie is built from the saved user only when the store has none. create() then
        // saves it, so later calls find it through queryForAll and skip this branch.
        if (!dataContains) {
            try {
                User user = User.getSavedUser();
                if (user != null) {
                    AppCookie ldCookie = new AppCookie("ld", user.getLoginData());
                    data.append(ldCookie.toString());
                    App.getCookiesDao().create(ldCookie);
                }
            } catch (SQLException e) {
                Report.sendExceptionReport("Cookie ld error.", e);
            }
        }

        return data.toString();
    }

    /**
     * Преобразует входной поток в JSONObject с возможностью распарсивания
     *
     * @param is
     *            входной поток данных
     * @return JSONObject с возможностью распарсивания
     */
    private static JSONObject getResponseJSON(InputStream is, Charset charset) throws IOException {
        try {
            // Tab characters are removed before parsing, and an empty body gives null. The catch
            // takes every Throwable, including IOException, so in practice this returns null
            // instead of throwing.
            String responseData = StringUtils.removeTabCharacters(getStringFromStream(is, charset));
            Log.d("CAMELOID", "responseData - " + responseData);
            if(StringUtils.isEmpty(responseData)) {
                return null;
            }

            return new JSONObject(responseData);
        } catch (Throwable e) {
            Report.sendExceptionReport(e);
            return null;
        }
    }

    /**
     * Reads the whole stream and joins the lines without separators, so "{\n\"a\":1\n}" becomes
     * "{\"a\":1}". The reader, and with it the stream, is closed on both the success path and the
     * failure path.
     */
    private static String getStringFromStream(InputStream is, Charset charset) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
        String result;
        try {
            StringBuilder responseData = new StringBuilder("");
            String data;
            while ((data = reader.readLine()) != null) {
                responseData.append(data);
            }
            result = responseData.toString();
        } catch (Throwable e) {
            try {
                reader.close();
            }
            catch(Throwable ignored) {
            }
            // Rethrows the original error after the close attempt. Java's precise rethrow lets it
            // pass as the declared IOException.
            throw e;
        }
        reader.close();
        return result;
    }

    /**
     *  Проверка подключения к сети
     * @return true если есть, false - нет.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Checks only that the system reports an active network. Whether that network is actually
        // connected is not tested.
        return activeNetworkInfo != null;
    }

    /**
     * Пытается получить код версии из ответа сервера.
     * @param serverResponse ответ сервера.
     * @return код версии, установленный в ответе сервера, или -1
     */
    public static int getCurrentVersionCode(ServerResponse serverResponse) {
        // Returns -1 when the response has no data, and also when the key is missing or is not an
        // int.
        if(!serverResponse.hasData()) {
            return -1;
        }
        try {
            return serverResponse.data.getInt(JSON_FIELD_NAME_VERSION_CODE);
        } catch (JSONException e) {
            Report.sendExceptionReport(e);
            return -1;
        }
    }

    /**
     * Only static members are used, so instances are not allowed.
     */
    private HttpConnectionUtils() {
    }
}
