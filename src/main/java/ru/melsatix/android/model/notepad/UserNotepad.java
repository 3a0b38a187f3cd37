/*
 * Stores a notepad as a row of the ORMLite "user_notepads" table, keyed by a generated id. The
 * name column is unique and non-null, so the database rejects a second notepad with the same name
 * or one without a name.
 */
package ru.melsatix.android.model.notepad;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Пользовательский блокнот
 */
@DatabaseTable(tableName = "user_notepads")
public class UserNotepad implements Serializable {
	public static final String COLUMN_NAME_NAME = "notepad_name";
	private static final String COLUMN_NAME_ID = "id";

	@DatabaseField(generatedId = true, columnName = COLUMN_NAME_ID)
	private Integer id;
	@DatabaseField(unique = true, canBeNull = false, columnName = COLUMN_NAME_NAME)
	public String name;

	public UserNotepad() {
	}

	public UserNotepad(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
