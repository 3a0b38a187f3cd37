/*
 * Persists notepad life-state records in the notepad_life_state table through ORMLite annotations,
 * and treats two instances as the same state when their names match. The name is unique and
 * required at the database level, while id is generated on insert.
 */
package ru.melsatix.android.model.notepad;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Стадия жизни блокнота
 */
@DatabaseTable(tableName = "notepad_life_state")
public class NotepadLifeState implements Serializable {
	public static final String NAME_HIDDEN_NOT_IN_NOTEPAD = "скрыто не в блокноте";
	public static final String JSON_FIELD_NAME_NAME = "name";
	public static final String JSON_FIELD_NAME_FOR_DEVELOPER = "forDeveloper";
	public static final String COLUMN_NAME_NAME = "name";
	public static final String COLUMN_NAME_FOR_DEVELOPER = "for_developer";
	private static final String COLUMN_NAME_ID = "id";

	@DatabaseField(generatedId = true, columnName = COLUMN_NAME_ID)
	private long id;
	@DatabaseField(unique = true, canBeNull = false, columnName = COLUMN_NAME_NAME)
	public String name;
	@DatabaseField(columnName = COLUMN_NAME_FOR_DEVELOPER)
	private boolean forDeveloper;

	/**
	 * ORMLite builds rows through this no-argument constructor and then fills the fields.
	 */
	public NotepadLifeState() {
	}

	public NotepadLifeState(String name) {
		this.name = name;
	}

	public NotepadLifeState(String name, boolean forDeveloper) {
		this.name = name;
		this.forDeveloper = forDeveloper;
	}

	/** Проверка на равенство двух стадий. Это два разных экземпляра класса, но с одинаковым именем */
	@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
	@Override
	public boolean equals(Object o) {
		// Only names are compared, so a stored row and a freshly built NotepadLifeState("x") are
		// equal even when their id and forDeveloper differ.
		return !(o == null || !(o instanceof NotepadLifeState)) && ((NotepadLifeState) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		// Hashing the name alone keeps hashCode consistent with equals. A null name hashes to 0.
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getForDeveloper() {
		return forDeveloper;
	}

	public void setForDeveloper(boolean forDeveloper) {
		this.forDeveloper = forDeveloper;
	}
}
