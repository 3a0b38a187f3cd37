package ru.melsatix.android.model.utils.server;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.fragments.error.APINotSupportedFragment;
import ru.melsatix.android.controller.fragments.error.ConnectionErrorFragment;
import ru.melsatix.android.controller.fragments.error.ServerNotFoundFragment;
import ru.melsatix.android.model.utils.DialogUtils;
import ru.melsatix.android.model.utils.StringUtils;

public class ServerResponse {

    public static final int CODE_SUCCESS = 100;

    /** Not logged in */
    public static final int CODE_NOT_LOGGED = 102;

    /** Already login. Например, пользователь передал данные для входа, хотя у него уже есть сессия */
    public static final int CODE_ALREADY_LOGIN = 101;

    /** Ошибка, возникшая при заполнении формы. Например, ошибка валидации */
    public static final int CODE_FORM_FILLING_ERROR = 103;

    /** Need register */
    public static final int CODE_NEED_REGISTER = 104;

    /** Need sync */
    public static final int CODE_NEED_SYNC = 105;

    /** Need show web */
    public static final int CODE_NEED_SHOW_WEB = 106;

    /** No data from local cache */
    public static final int CODE_NO_DATA = 110;

    /** Server return other error code */
    public static final int CODE_OTHER_ERROR = 900;

    /** Метод json апи не будет поддерживаться using this version. Need to update software */
    public static final int CODE_API_VERSION_NOT_SUPPORTED = 200;

    /** Требуемой Action версии API уже не существует (пробуем новый запрос) */
    public static final int CODE_ACTION_UNAVAILABLE = 201;

    /** Текущей версии API не соответствует ни одна требуемая Action json апи (Необходимо обновить приложение) */
    public static final int CODE_REQUIRED_API_VERSION_NOT_FOUND = 202;

    /** json api server return 500 error. Server fail or technical works */
    public static final int CODE_TECHNICAL_WORKS = 305;

    /** json api server return 501 error. Server not found */
    public static final int CODE_API_SERVER_UNAVAILABLE = 501;

    /** json api server response JSON parse error */
    public static final int CODE_JSON_PARSE_ERROR = 210;

    /**
     * Ошибка соединения, возникшая в результате активности пользователя:
     * 
     * ex. MalformedURLException, ProtocolException, UnsupportedEncodingException
     */
    public static final int CODE_CONNECTION_INVALID_PARAMETERS = 550;

    /** connection error (ex. IOException, SocketException, SocketTimeout and so more) */
    public static final int CODE_CONNECTION_ERROR = 500;

    /** Самая вероятная причина - отсутствие подключения к сети */
    public static final int CODE_CONNECTION_REFUSED = 551;

    /** json api server return other 300 error. For errors, that don't have special code */
    public static final int CODE_SERVER_ERROR = 300;

    /** JSON field name for response code */
    public static final String JSON_FIELD_NAME_STATUS = "status";

    /** JSON field name for response data */
    public static final String JSON_FIELD_NAME_RESPONSE_JSON = "response";

    /** JSON field name for error msg */
    public static final String JSON_FIELD_NAME_MESSAGE = "message";

    /** JSON field name for error msgs */
    public static final String JSON_FIELD_NAME_MESSAGES = "messages";

    /** JSON field name for error field */
    public static final String JSON_FIELD_NAME_FIELD = "field";

    /** Полученные данные от сервера */
    public JSONObject data;

    /** Полученный код от сервера */
    public int code;

    public Map<String, List<String>> headerFields;

    /**
     * 
     * Constructor de ServerResponse
     * 
     * @param code - set {@link #code}
     */
    public ServerResponse(int code) {
        this();
        this.code = code;
    }

    public ServerResponse() {
        this.code = 0;
        this.data = null;
    }

    public ServerResponse(JSONObject data, int code) {
        this.data = data;
        this.code = code;
    }

    /**
     * 
     * Checks {@link #code} field
     * 
     * @return true if {@link #code} is one of the error codes
     */
    public boolean isErrorResponse() {
        return this.isNotLogged() || CODE_ALREADY_LOGIN == code || CODE_JSON_PARSE_ERROR == code || CODE_OTHER_ERROR == code
                || CODE_API_VERSION_NOT_SUPPORTED == code || CODE_CONNECTION_ERROR == code || CODE_ACTION_UNAVAILABLE == code
                || CODE_API_SERVER_UNAVAILABLE == code || CODE_SERVER_ERROR == code || CODE_CONNECTION_REFUSED == code
                || CODE_REQUIRED_API_VERSION_NOT_FOUND == code || CODE_CONNECTION_INVALID_PARAMETERS == code
                || CODE_TECHNICAL_WORKS == code;
    }

    /**
     * Проверяет, что пользователь не залогинен
     * 
     * @return true - если код ответа равен {@link #CODE_NOT_LOGGED}
     */
    public boolean isNotLogged() {
        return CODE_NOT_LOGGED == code;
    }

    /**
     * 
     * Checks {@link #data} not null, length() > 0 and {@link #code} not equals to {@link #CODE_NO_DATA}.
     * 
     * @return true - если данные от сервера присутствуют
     */
    public boolean hasData() {
        return data != null && data.length() > 0 && CODE_NO_DATA != code;
    }

    public JSONArray getResponseJSONArray(String key) {
        return hasData() && this.data.has(key) ? this.data.optJSONArray(key) : null;
    }

    public JSONObject getResponseJSONObject(String key) {
        return hasData() && this.data.has(key) ? this.data.optJSONObject(key) : null;
    }

    public String getString(String key) {
        if (!hasData() || !this.data.has(key)) {
            return null;
        }

        try {
            return this.data.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    public Long getLong(String key) {
        if (!hasData() || !this.data.has(key)) {
            return null;
        }
        try {
            return data.getLong(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Проверяет ответ от сервера на коды ошибок и отображает диалового окна
     * 
     * 
     * @param activity - активность родителя диалогового окна
     * @return true, если произошла ошибка (данные не корректны и пользователю показан dialog)
     */
    public boolean checkServerResponseWithShowToast(Activity activity) {

        if (CODE_SUCCESS == code) {
            return false;
        }

        if (ServerResponse.CODE_API_VERSION_NOT_SUPPORTED == code) {

            if (activity instanceof MainActivity) {

                ((MainActivity) activity).showErrorPage(new APINotSupportedFragment());

                Log.d("CAMELOID", "data" + data);

            } else {
                Toast.makeText(App.getContext(), R.string.need_update_toast_text, Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (CODE_API_SERVER_UNAVAILABLE == code) {

            if (activity instanceof MainActivity) {
                ((MainActivity) activity).showErrorPage(new ServerNotFoundFragment());
            } else {

                DialogUtils.showMessageOnUiThread(activity, App.getContext(), R.string.server_not_found_toast_text, Toast.LENGTH_LONG);
            }

            return true;
        } else if (CODE_CONNECTION_REFUSED == code || CODE_CONNECTION_ERROR == code || CODE_CONNECTION_INVALID_PARAMETERS == code) {

            if (activity instanceof MainActivity) {

                ((MainActivity) activity).showErrorPage(new ConnectionErrorFragment());

            } else {

                DialogUtils.showMessageOnUiThread(activity,
                        App.getContext(),
                        App.getContext().getString(R.string.connection_refused_toast_text, App.getContext()
                                .getString(R.string.action_connection_error)), Toast.LENGTH_LONG);
            }

            return true;
        } else if (CODE_ALREADY_LOGIN == code) {
            if (activity != null) {
                activity.finish();
            }
            return true;
        }

        String msg = getServerResponseErrorMsg();

        if (!StringUtils.isEmpty(msg)) {
            DialogUtils.showMessageOnUiThread(activity, App.getContext(), msg, Toast.LENGTH_LONG);

            Log.d("CAMELOID", "data " + data + "\nCode " + code);

            return true;
        }

        return false;
    }

    /**
     * Внимательно сверяем код ответа сервера и возвращаем сообщение пользователю
     * 
     * @return сообщение, которое необходимо показать пользователю как ошибку, или null
     */
    public String getServerResponseErrorMsg() {
        if (CODE_JSON_PARSE_ERROR == code) {
            return App.getContext().getString(R.string.json_parse_error_msg);
        } else if (CODE_NOT_LOGGED == code) {
            return App.getContext().getString(R.string.not_logged_error_msg);
        } else if (ServerResponse.CODE_API_VERSION_NOT_SUPPORTED == code) {
            return App.getContext().getString(R.string.need_update_toast_text);
        } else if (ServerResponse.CODE_CONNECTION_REFUSED == code) {
            return App.getContext().getString(R.string.connection_refused_toast_text,
                    App.getContext().getString(R.string.action_connection_error));
        } else if (ServerResponse.CODE_CONNECTION_ERROR == code || ServerResponse.CODE_REQUIRED_API_VERSION_NOT_FOUND == code
                || ServerResponse.CODE_SERVER_ERROR == code || ServerResponse.CODE_ACTION_UNAVAILABLE == code
                || ServerResponse.CODE_API_SERVER_UNAVAILABLE == code || ServerResponse.CODE_TECHNICAL_WORKS == code) {
            return App.getContext().getString(R.string.connection_other_error);
        } else if (CODE_OTHER_ERROR == code) {
            if (hasData() && data.has(JSON_FIELD_NAME_MESSAGE)) {
                try {
                    return data.getString(JSON_FIELD_NAME_MESSAGE);

                } catch (JSONException ex) {
                    return App.getContext().getString(R.string.other_error_msg);
                }
            } else {
                return App.getContext().getString(R.string.other_error_msg);
            }
        }
        return null;
    }
}
