/*
 * Describes one notepad list filter (a column, its current value, a display name and a SELECT or
 * CHECKBOX type) that Android can pass between components as a Parcelable. writeToParcel and the
 * private Parcel constructor must handle fields in the same order: five strings, the valid-value
 * count, the valid values, then one boolean. Changing the value through setColumnValue broadcasts
 * two Intents announcing the change.
 */
package ru.melsatix.android.model.notepad;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.Report;

public class NotepadFilter implements Parcelable {
	public static final String NAME_USER_NOTEPAD = "Блокнот";
	public static final String NAME_LIFE_STATE = "Комментарий";
	public static final String NAME_WITH_COMMENT = "С комментарием";
	public static final String NAME_SORT = "Сортировать";

	public static final String SORT_VALUE_DEFAULT = "по дате добавления в блокнот";
	public static final String SORT_VALUE_ABC = "по алфавиту";
	public static final String SORT_VALUE_AD_DATE = "по дате объявления";
	public static final String SORT_VALUE_NOTEPAD_AD_CHANGE_DATE = "по дате изменения в блокноте";
	public static final String SORT_VALUE_OPEN_DATE = "по дате просмотра объявления";
	public static final String SORT_VALUE_PRICE_ASC = "цена, по возрастанию";
	public static final String SORT_VALUE_PRICE_DESC = "цена, по убыванию";

	/**
	 * Android unparcels this type through a public static field that must be named CREATOR. It
	 * delegates to the private Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public NotepadFilter createFromParcel(Parcel in) {
			return new NotepadFilter(in);
		}

		public NotepadFilter[] newArray(int size) {
			return new NotepadFilter[size];
		}
	};

	public final String columnName;
	public final String name;
	private String columnValue;
	public Type type;
	public String mainFieldName;
	public boolean canSelectAll;
	public String[] validValues;

	/**
	 * validValues starts as an empty array rather than null, while canSelectAll stays false and
	 * mainFieldName stays null unless the longer constructor sets them.
	 */
	public NotepadFilter(String columnName, String columnValue, String name, Type type) {
		this.columnName = columnName;
		this.name = name;
		validValues = new String[0];
		this.columnValue = columnValue;
		this.type = type;
	}

	public NotepadFilter(String columnName, String columnValue, String name, String[] validValues, boolean canSelectAll, Type type, String mainFieldName) {
		this(columnName, columnValue, name, type);
		this.validValues = validValues;
		this.canSelectAll = canSelectAll;
		this.mainFieldName = mainFieldName;
	}

	private NotepadFilter(Parcel in) {
		String[] data = new String[5];
		in.readStringArray(data);
		columnName = data[0];
		columnValue = data[1];
		name = data[2];
		// A filter written with a null type is parcelled as an empty string. valueOf("") then
		// throws IllegalArgumentException, which is reported and leaves type null, matching what
		// was written.
		try {
			type = Type.valueOf(data[3]);
		} catch (IllegalArgumentException exception) {
			Report.sendExceptionReport(exception);
		}
		mainFieldName = data[4];

		// The count written ahead of the array sizes the destination, because readStringArray only
		// fills an array whose length matches what was written.
		int validValuesCount = in.readInt();
		validValues = new String[validValuesCount];
		in.readStringArray(validValues);

		boolean[] booleans = new boolean[1];
		in.readBooleanArray(booleans);
		canSelectAll = booleans[0];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		String[] data = {columnName, columnValue, name, type == null ? "" : type.toString(), mainFieldName};
		dest.writeStringArray(data);

		// A null validValues is written as count 0 plus an empty array, so the receiving side gets
		// an empty array, not null.
		if (validValues == null) {
			dest.writeInt(0);
			dest.writeStringArray(new String[0]);
		} else {
			dest.writeInt(validValues.length);
			dest.writeStringArray(validValues);
		}

		boolean[] booleans = {canSelectAll};
		dest.writeBooleanArray(booleans);
	}

	public String getColumnValue() {
		return columnValue;
	}

	/**
	 * The field is updated before either broadcast is sent. Because add or remove is chosen by
	 * null-ness, clearing a filter means passing null.
	 */
	public void setColumnValue(String newColumnValue) {
		columnValue = newColumnValue;
		// Notify that this filter was added or removed
		App.getContext().sendBroadcast(new Intent(newColumnValue == null ? App.getContext().getString(R.string.intent_filter_remove_filter) : App.getContext().getString(R.string.intent_filter_add_new_filter)));
		// Send the new value under the filter's name
		App.getContext().sendBroadcast(new Intent(name).putExtra(App.getContext().getString(R.string.data_extra_name), newColumnValue));
	}

	public enum Type {
		SELECT, CHECKBOX
	}
}
