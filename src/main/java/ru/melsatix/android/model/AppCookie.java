/*
 * Maps one server cookie to a row of the ORMLite "cookies" table. The database generates the id on
 * insert. The public column-name constants let queries address the name and value columns, and
 * toString renders the pair for a Cookie header.
 */
package ru.melsatix.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Cookie, полученная от сервера и хранимая в базе данных
 */
@DatabaseTable(tableName = "cookies")
public class AppCookie {
	public static final String COLUMN_NAME_NAME = "name";
	public static final String COLUMN_NAME_VALUE = "value";
	private static final String COLUMN_NAME_ID = "id";

	@DatabaseField(generatedId = true, columnName = COLUMN_NAME_ID)
	private Integer id;
	@DatabaseField(columnName = COLUMN_NAME_NAME)
	private String name;
	@DatabaseField(columnName = COLUMN_NAME_VALUE)
	private String value;

	public AppCookie() {
	}

	public AppCookie(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/** Запись для заголовка Cookie: name=value; */
	@Override
	public String toString() {
		// For name "sid" and value "42" this gives "sid=42; ", so several cookies can be
		// concatenated straight into one header value.
		return name + "=" + value + "; ";
	}
}
