/*
 * Stores the saved account in the "users" table through ORMLite and keeps App.appState's user id
 * in step with it. updateUserData empties the table, then saves either a user built from a server
 * id and code or, failing that, one whose login data is the value of the "ld" cookie. Login data
 * holds the server id's digits followed by a CODE_LENGTH-character code, and the id and code
 * getters split it back apart when those columns are unset. SQL failures are sent to Report rather
 * than thrown.
 */
package ru.melsatix.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.utils.StringUtils;

@DatabaseTable(tableName = "users")
public class User {

    public static final String JSON_FIELD_NAME_SERVER_ID = "id";
    public static final String JSON_FIELD_NAME_SERVER_CODE = "code";
    public static final String JSON_FIELD_NAME_EMAIL = "email";

    /**
     * Length of the code suffix in loginData: the getters take the last 64 characters as the code
     * and parse everything before them as the id.
     */
    public static final int CODE_LENGTH = 64;

    private static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_SERVER_ID = "serverId";
    public static final String COLUMN_NAME_SERVER_CODE = "serverCode";
    private static final String COLUMN_NAME_LOGIN_DATA = "loginData";
    public static final String COLUMN_NAME_EMAIL = "email";

    @DatabaseField(columnName = COLUMN_NAME_ID,
                   generatedId = true)
    private long id;

    @DatabaseField(columnName = COLUMN_NAME_SERVER_ID)
    private int serverId;

    @DatabaseField(columnName = COLUMN_NAME_SERVER_CODE)
    private String serverCode;

    @DatabaseField(columnName = COLUMN_NAME_EMAIL,
                   canBeNull = false)
    private String email;

    @DatabaseField(columnName = COLUMN_NAME_LOGIN_DATA)
    private String loginData;

    public User() {
    }

    /**
     * Both arguments must be non-empty, or IllegalArgumentException is thrown; the email column is
     * also declared non-null.
     */
    public User(String email, String loginData) {
        if (StringUtils.isEmpty(email)) {
            throw new IllegalArgumentException("email can't be null or empty");
        }
        if (StringUtils.isEmpty(loginData)) {
            throw new IllegalArgumentException("loginData can't be null or empty");
        }
        this.email = email;
        this.loginData = loginData;
    }

    public User(String email, int serverId, String serverCode) {
        // Concatenates the id and code, e.g. id 42 and a 64-character code give a 66-character
        // loginData starting with "42".
        this(email, serverId + serverCode);
        this.serverId = serverId;
        this.serverCode = serverCode;
    }

    public static void updateUserData(String userName, int serverId, String serverCode) {
        // Clearing sets the user id to -1, which the next line overwrites; the id is set even when
        // an empty name means no row is stored.
        clearUsersTable();
        App.appState.setUserId(serverId);
        if (StringUtils.isEmpty(userName)) {
            return;
        }

        try {
            // Without a positive id and a non-empty code, falls back to the "ld" cookie as raw
            // login data; if that cookie is missing or empty, nothing is stored.
            if ((serverId > 0) && StringUtils.isNotEmpty(serverCode)) {
                App.getUsersDao().create(new User(userName, serverId, serverCode));
            } else {
                AppCookie userCookie = App.getCookiesDao().queryBuilder().where().eq("name", "ld").queryForFirst();
                if (userCookie != null && !StringUtils.isEmpty(userCookie.getValue())) {
                    App.getUsersDao().create(new User(userName, userCookie.getValue()));
                }
            }
        } catch (SQLException e) {
            Report.sendExceptionReport(e);
        }
    }

    public static void clearUsersTable() {
        try {
            // Deletes every row returned by queryForAll; the user id is reset to -1 even if this
            // fails.
            App.getUsersDao().delete(App.getUsersDao().queryForAll());
        } catch (SQLException e) {
            Report.sendExceptionReport(e);
        }
        App.appState.setUserId(-1L);
    }

    public static User getSavedUser() {
        User user = null;
        try {
            // Returns null when the table is empty or the query fails.
            user = App.getUsersDao().queryBuilder().queryForFirst();
        } catch (SQLException e) {
            Report.sendExceptionReport(e);
        }
        return user;
    }

    public static String getSavedUserName() {
        User user = getSavedUser();
        return (user == null? "" : user.email);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLoginData() {
        return loginData;
    }

    public void setLoginData(String loginData) {
        this.loginData = loginData;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getServerId() {
        // Derives the id only when the stored one is not positive: for loginData "42" plus 64
        // characters, the prefix "42" yields 42. A non-numeric prefix is reported and the stored
        // id is returned.
        if (serverId <= 0 && loginData != null && loginData.length() > CODE_LENGTH) {
            try {
                return Integer.parseInt(loginData.substring(0, loginData.length() - CODE_LENGTH));
            } catch (NumberFormatException e) {
                Report.sendExceptionReport(e);
            }
        }
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getServerCode() {
        // Falls back to the last 64 characters of loginData when no code is stored; loginData of
        // 64 characters or fewer leaves the stored null or empty code.
        if (StringUtils.isEmpty(serverCode) && loginData != null && loginData.length() > CODE_LENGTH) {
            return loginData.substring(loginData.length() - CODE_LENGTH);
        }
        return serverCode;
    }

    public void setServerCode(String serverCode) {
        this.serverCode = serverCode;
    }
}
